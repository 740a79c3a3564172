/*
 * Exposes a flow of updates for callers to collect.
 */
package ble.protocol;

import kotlinx.coroutines.flow.Flow;

public interface FlowSource {
    Flow observeUpdates();
}
