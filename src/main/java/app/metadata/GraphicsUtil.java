package app.metadata;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.jetbrains.annotations.NotNull;

/**
 * Creation of graphics objects.
 */
public final class GraphicsUtil {

    /**
     * Holds static helpers only, so it cannot be instantiated.
     */
    private GraphicsUtil() {}

    /**
     * Returns a new graphics object that draws into the given image;
     * the caller has to dispose it.
     */
    @NotNull
    public static Graphics2D createGraphics(@NotNull BufferedImage image) {
        return image.createGraphics();
    }
}
