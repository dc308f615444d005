package app.metadata;

import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;

public final class RectangleUtil {

    /**
     * @param r rectangle
     * @return true when the given rectangle object
     * is empty or has a NaN width or height.
     */
    public static boolean isEmptyOrNaN(@NotNull Rectangle2D r) {
        // isEmpty compares width and height with <= 0, which is false for NaN. NaN sizes therefore
        // need their own checks.
        return r.isEmpty() || Double.isNaN(r.getWidth()) || Double.isNaN(r.getHeight());
    }
}
