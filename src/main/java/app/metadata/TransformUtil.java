package app.metadata;

import java.awt.geom.AffineTransform;

import org.jetbrains.annotations.Nullable;

/**
 * Scale factors of affine transforms; a null transform stands for the identity.
 */
public final class TransformUtil {

    /**
     * Not instantiable; only static helpers.
     */
    private TransformUtil() {}

    /**
     * Returns the length that a horizontal unit vector has after the transform.
     */
    public static double horizontalScale(@Nullable AffineTransform transform) {
        if (transform == null) return 1;
        // Length of the first column (scaleX, shearY), the image of (1,0); a 90° rotation maps it
        // to (0,1), giving 1.
        return Math.hypot(transform.getScaleX(), transform.getShearY());
    }

    /**
     * Returns the length that a vertical unit vector has after the transform.
     */
    public static double verticalScale(@Nullable AffineTransform transform) {
        if (transform == null) return 1;
        // Length of the second column (shearX, scaleY), the image of (0,1).
        return Math.hypot(transform.getShearX(), transform.getScaleY());
    }
}
