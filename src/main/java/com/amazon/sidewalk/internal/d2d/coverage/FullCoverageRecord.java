/*
 * CoverageRecord with four extra int parts; the first, sixth and seventh arguments go to the
 * superclass, and the middle four fill part1 to part4 in order.
 */
package com.amazon.sidewalk.internal.d2d.coverage;

public final class FullCoverageRecord extends CoverageRecord {
    public final int part1;
    public final int part2;
    public final int part3;
    public final int part4;

    public FullCoverageRecord(int i, int i2, int i3, int i4, int i5, long j, long rssi) {
        super(i, j, rssi);
        this.part1 = i2;
        this.part2 = i3;
        this.part3 = i4;
        this.part4 = i5;
    }
}
