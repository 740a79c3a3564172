package app.stream;

/**
 * A singleton frame kind whose code, as returned by getCode, is 0.
 */
public final class FrameKindZero extends FrameKind {
    public static final FrameKindZero INSTANCE = new FrameKindZero();

    public FrameKindZero() {
        super(0);
    }
}
