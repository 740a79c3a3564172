package app.stream;

/**
 * A singleton frame kind whose code, as returned by getCode, is 4.
 */
public final class FrameKindFour extends FrameKind {
    public static final FrameKindFour INSTANCE = new FrameKindFour();

    public FrameKindFour() {
        super(4);
    }
}
