package app.stream;

/**
 * A singleton frame kind whose code, as returned by getCode, is 1.
 */
public final class FrameKindOne extends FrameKind {
    public static final FrameKindOne INSTANCE = new FrameKindOne();

    public FrameKindOne() {
        super(1);
    }
}
