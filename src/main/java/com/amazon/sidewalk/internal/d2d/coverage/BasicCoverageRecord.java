/*
 * CoverageRecord with only the base fields, passed unchanged to the superclass.
 */
package com.amazon.sidewalk.internal.d2d.coverage;

public final class BasicCoverageRecord extends CoverageRecord {
    public BasicCoverageRecord(int i, long j, long rssi) {
        super(i, j, rssi);
    }
}
