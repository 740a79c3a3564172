/*
 * CoverageRecord with only the base fields, passed unchanged to the superclass.
 */
package com.amazon.sidewalk.internal.d2d.coverage

class BasicCoverageRecord(identifier: Int, timeStampMs: Long, gpsTimestampMs: Long) :
    CoverageRecord(identifier, timeStampMs, gpsTimestampMs)
