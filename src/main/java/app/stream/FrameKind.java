/*
 * The base for frame kinds: each subclass passes a fixed integer code, which getCode returns
 * unchanged.
 */
package app.stream;

public abstract class FrameKind {
    public static final FrameKindCompanion companion = new FrameKindCompanion();
    public final int value;

    public FrameKind(int value) {
        this.value = value;
    }

    public final int getCode() {
        return this.value;
    }
}
