package app.stream;

/**
 * A singleton frame kind whose code, as returned by getCode, is 5.
 */
public final class FrameKindFive extends FrameKind {
    public static final FrameKindFive INSTANCE = new FrameKindFive();

    public FrameKindFive() {
        super(5);
    }
}
