package app.metadata;

/**
 * The state carried from one path segment to the next.
 */
public final class PathState {

    /** The current point. */
    double x, y;
    /** The start of the current subpath, where a closepath returns to. */
    double startX, startY;
    /** The last control point, used for the reflection by S and T. */
    double controlX, controlY;
    /** The upper case command of the previous segment, or 0 at the start. */
    char lastCommand;
}
