/*
 * Receives the SDK's log messages with their severity.
 */
package com.amazon.sidewalk

/**
 * Interface to receive log messages from the Sidewalk SDK.
 */
public interface SidewalkLogging {
    public fun log(sidewalkLogLevel: SidewalkLogLevel, message: String)
}
