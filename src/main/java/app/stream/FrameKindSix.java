package app.stream;

/**
 * A singleton frame kind whose code, as returned by getCode, is 6.
 */
public final class FrameKindSix extends FrameKind {
    public static final FrameKindSix INSTANCE = new FrameKindSix();

    public FrameKindSix() {
        super(6);
    }
}
