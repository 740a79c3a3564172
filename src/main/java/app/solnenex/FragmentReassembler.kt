/*
 * Handed to SidewalkRegistrar.provisionDevice (DeviceRegistrar) to put the device's provisioning
 * data back together from flex frames (FLEX_KEY_FRAGMENT_DATA, key 63) with the codec it holds.
 * The registrar's use decides its members; nothing in the tree calls one yet.
 */
package app.solnenex

import com.amazon.sidewalk.SidewalkLogging

class FragmentReassembler(
    private val flexCodec: FlexCodec,
    private val logger: SidewalkLogging,
)
