/*
 * The companion object of FrameKind, held in FrameKind.companion.
 */
package app.stream;

public final class FrameKindCompanion {
}
