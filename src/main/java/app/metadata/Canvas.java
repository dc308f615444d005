package app.metadata;

import java.awt.geom.AffineTransform;

import org.jetbrains.annotations.NotNull;

/**
 * A drawing surface with a current user-space to device-space transform.
 */
public interface Canvas {

    /**
     * Returns the current user-space to device-space transform, never null.
     */
    @NotNull
    AffineTransform getTransform();

    /**
     * A saved drawing state that can be put back.
     */
    interface Restorable {

        void restore();
    }
}
