package app.metadata;

import java.awt.geom.Path2D;

import org.jetbrains.annotations.NotNull;

/**
 * One command of SVG path data with its arguments, e.g. {@code c 1 2 3 4 5 6}.
 * A lower case command takes its coordinates relative to the current point.
 */
public final class PathSegment {

    private final char command;
    private final double[] args;

    PathSegment(char command, double @NotNull [] args) {
        this.command = command;
        this.args = args;
    }

    /**
     * Returns the number of points this segment adds to a path, plus one for
     * the current point it starts from; for an arc it is an upper bound.
     */
    public int pointCount() {
        return switch (Character.toUpperCase(command)) {
            case 'Z' -> 1;
            case 'M', 'L', 'H', 'V' -> 2;
            case 'Q', 'T' -> 3;
            case 'C', 'S' -> 4;
            // 13 is the start point plus 4 curves of 3 points each.
            case 'A' -> 13; // an arc becomes at most four cubic curves
            default -> throw new IllegalStateException("Unknown path command " + command);
        };
    }

    /**
     * Appends this segment to the path and updates the state for the next segment.
     */
    public void appendTo(@NotNull Path2D path, @NotNull PathState state) {
        char upper = Character.toUpperCase(command);
        boolean relative = command != upper;
        // Relative commands add the current point to their coordinates; absolute ones add 0.
        double ox = relative ? state.x : 0;
        double oy = relative ? state.y : 0;
        double[] a = args;
        switch (upper) {
            case 'M' -> {
                moveTo(path, state, ox + a[0], oy + a[1]);
                // Recorded so that a later Z returns to the start of this subpath.
                state.startX = state.x;
                state.startY = state.y;
            }
            case 'L' -> lineTo(path, state, ox + a[0], oy + a[1]);
            // H and V change one coordinate and keep the other from the current point.
            case 'H' -> lineTo(path, state, ox + a[0], state.y);
            case 'V' -> lineTo(path, state, state.x, oy + a[0]);
            case 'C' -> curveTo(path, state, ox + a[0], oy + a[1], ox + a[2], oy + a[3], ox + a[4], oy + a[5]);
            case 'S' -> {
                // The first control point mirrors the second control point of a previous C or S
                // about the current point, e.g. (8, 6) about (10, 10) gives (12, 14); otherwise it
                // is the current point.
                boolean reflect = state.lastCommand == 'C' || state.lastCommand == 'S';
                double x1 = reflect ? 2 * state.x - state.controlX : state.x;
                double y1 = reflect ? 2 * state.y - state.controlY : state.y;
                curveTo(path, state, x1, y1, ox + a[0], oy + a[1], ox + a[2], oy + a[3]);
            }
            case 'Q' -> quadTo(path, state, ox + a[0], oy + a[1], ox + a[2], oy + a[3]);
            case 'T' -> {
                // Same reflection as for S, using the control point of a previous Q or T.
                boolean reflect = state.lastCommand == 'Q' || state.lastCommand == 'T';
                double x1 = reflect ? 2 * state.x - state.controlX : state.x;
                double y1 = reflect ? 2 * state.y - state.controlY : state.y;
                quadTo(path, state, x1, y1, ox + a[0], oy + a[1]);
            }
            // Arguments are rx, ry, the x-axis rotation in degrees, two flags where nonzero means
            // true, and the end point.
            case 'A' -> arcTo(path, state, a[0], a[1], a[2], a[3] != 0, a[4] != 0, ox + a[5], oy + a[6]);
            case 'Z' -> {
                path.closePath();
                // Closing moves the current point back to the subpath start.
                state.x = state.startX;
                state.y = state.startY;
            }
            default -> throw new IllegalStateException("Unknown path command " + command);
        }
        // Stored in upper case so relative and absolute segments reflect alike; S and T read it
        // before this overwrite.
        state.lastCommand = upper;
    }

    private static void moveTo(Path2D path, PathState state, double x, double y) {
        path.moveTo(x, y);
        state.x = x;
        state.y = y;
    }

    private static void lineTo(Path2D path, PathState state, double x, double y) {
        path.lineTo(x, y);
        state.x = x;
        state.y = y;
    }

    private static void quadTo(Path2D path, PathState state, double x1, double y1, double x, double y) {
        path.quadTo(x1, y1, x, y);
        state.controlX = x1;
        state.controlY = y1;
        state.x = x;
        state.y = y;
    }

    private static void curveTo(Path2D path, PathState state,
                                double x1, double y1, double x2, double y2, double x, double y) {
        path.curveTo(x1, y1, x2, y2, x, y);
        // The second control point is kept because a following S reflects it.
        state.controlX = x2;
        state.controlY = y2;
        state.x = x;
        state.y = y;
    }

    /**
     * Appends an elliptical arc from the current point to (x, y) as cubic curves,
     * after converting the endpoint parameters to a center, as the SVG
     * specification describes in its implementation notes.
     */
    private static void arcTo(Path2D path, PathState state, double rx, double ry, double angle,
                              boolean largeArc, boolean sweep, double x, double y) {
        double x0 = state.x;
        double y0 = state.y;
        // Identical end points append nothing and leave the current point unchanged.
        if (x0 == x && y0 == y) return;
        // Negative radii act as their absolute values; a zero radius turns the arc into a straight
        // line.
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        if (rx == 0 || ry == 0) {
            lineTo(path, state, x, y);
            return;
        }
        double cos = Math.cos(Math.toRadians(angle));
        double sin = Math.sin(Math.toRadians(angle));

        // Start point in a coordinate system centered between both endpoints,
        // rotated so that the ellipse axes are the coordinate axes.
        double dx = (x0 - x) / 2;
        double dy = (y0 - y) / 2;
        double px = cos * dx + sin * dy;
        double py = -sin * dx + cos * dy;

        // Enlarge radii that are too small to reach the end point.
        double lambda = (px * px) / (rx * rx) + (py * py) / (ry * ry);
        // Scales both radii by sqrt(lambda) so the ellipse just reaches both end points, e.g.
        // lambda 4 doubles them.
        if (lambda > 1) {
            rx *= Math.sqrt(lambda);
            ry *= Math.sqrt(lambda);
        }

        double rxPy = rx * py;
        double ryPx = ry * px;
        // After enlarging, rounding can make the numerator slightly negative; max(0, ...) keeps
        // sqrt from returning NaN. The denominator is nonzero because equal end points returned
        // above.
        double factor = Math.sqrt(Math.max(0,
                ((rx * ry) * (rx * ry) - rxPy * rxPy - ryPx * ryPx) / (rxPy * rxPy + ryPx * ryPx)));
        // Of the two possible centers, this sign picks the one that matches the flags.
        if (largeArc == sweep) factor = -factor;
        double pcx = factor * rxPy / ry;
        double pcy = -factor * ryPx / rx;
        double cx = cos * pcx - sin * pcy + (x0 + x) / 2;
        double cy = sin * pcx + cos * pcy + (y0 + y) / 2;

        // Angles on the unit circle that the ellipse is mapped from.
        double start = Math.atan2((py - pcy) / ry, (px - pcx) / rx);
        double extent = Math.atan2((-py - pcy) / ry, (-px - pcx) / rx) - start;
        // Forces the sign of the extent to the sweep flag: positive for sweep, negative otherwise.
        if (sweep && extent < 0) {
            extent += 2 * Math.PI;
        } else if (!sweep && extent > 0) {
            extent -= 2 * Math.PI;
        }

        // Each piece spans at most 90 degrees, where a cubic curve is close to the arc.
        int pieces = Math.max(1, (int) Math.ceil(Math.abs(extent) / (Math.PI / 2) - 1e-7));
        double step = extent / pieces;
        // Distance of the control points along the tangent on the unit circle; for a 90-degree
        // step it is about 0.5523.
        double k = 4.0 / 3.0 * Math.tan(step / 4);
        double[] p = new double[6];
        for (int i = 0; i < pieces; i++) {
            double a1 = start + i * step;
            double a2 = a1 + step;
            double c1 = Math.cos(a1), s1 = Math.sin(a1);
            double c2 = Math.cos(a2), s2 = Math.sin(a2);
            p[0] = c1 - k * s1;
            p[1] = s1 + k * c1;
            p[2] = c2 + k * s2;
            p[3] = s2 - k * c2;
            p[4] = c2;
            p[5] = s2;
            // Maps the three unit-circle points by scaling with the radii, rotating by the angle
            // and moving to the center.
            for (int j = 0; j < 6; j += 2) {
                double ux = rx * p[j];
                double uy = ry * p[j + 1];
                p[j] = cos * ux - sin * uy + cx;
                p[j + 1] = sin * ux + cos * uy + cy;
            }
            // The last end point is set exactly to the target so rounding leaves no gap before the
            // next segment.
            if (i == pieces - 1) {
                p[4] = x;
                p[5] = y;
            }
            path.curveTo(p[0], p[1], p[2], p[3], p[4], p[5]);
        }
        state.x = x;
        state.y = y;
    }
}
