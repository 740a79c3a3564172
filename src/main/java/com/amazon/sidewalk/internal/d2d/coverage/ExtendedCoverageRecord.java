/*
 * CoverageRecord with three extra int parts; the second to fourth constructor arguments become
 * part1 to part3, and the rest go to the superclass.
 */
package com.amazon.sidewalk.internal.d2d.coverage;

public final class ExtendedCoverageRecord extends CoverageRecord {
    public final int part1;
    public final int part2;
    public final int part3;

    public ExtendedCoverageRecord(int i, int i2, int i3, int i4, long j, long rssi) {
        super(i, j, rssi);
        this.part1 = i2;
        this.part2 = i3;
        this.part3 = i4;
    }
}
