/*
 * Closed set of three singleton severities that are passed to the SDK logger.
 */
package com.amazon.sidewalk

/**
 * Sealed class to represent different log levels for the Sidewalk SDK.
 */
public sealed class SidewalkLogLevel {
    public object DEBUG : SidewalkLogLevel()

    public object INFO : SidewalkLogLevel()

    public object ERROR : SidewalkLogLevel()
}
