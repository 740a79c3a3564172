package app.stream;

/**
 * A singleton frame kind whose code, as returned by getCode, is 7.
 */
public final class FrameKindSeven extends FrameKind {
    public static final FrameKindSeven INSTANCE = new FrameKindSeven();

    public FrameKindSeven() {
        super(7);
    }
}
