package app.stream;

/**
 * A singleton frame kind whose code, as returned by getCode, is 2.
 */
public final class FrameKindTwo extends FrameKind {
    public static final FrameKindTwo INSTANCE = new FrameKindTwo();

    public FrameKindTwo() {
        super(2);
    }
}
