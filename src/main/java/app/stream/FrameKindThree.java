package app.stream;

/**
 * A singleton frame kind whose code, as returned by getCode, is 3.
 */
public final class FrameKindThree extends FrameKind {
    public static final FrameKindThree INSTANCE = new FrameKindThree();

    public FrameKindThree() {
        super(3);
    }
}
