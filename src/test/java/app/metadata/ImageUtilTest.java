/*
 * Checks the size and type of the image createImageForSurface makes for a canvas whose transform
 * both rotates and scales.
 */
package app.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImageUtilTest {

    @Test
    void imageForSurfaceHasTheScaledSize() {
        AffineTransform transform = AffineTransform.getRotateInstance(Math.PI / 2);
        transform.scale(2, 3);
        Canvas canvas = () -> transform;

        BufferedImage image = ImageUtil.createImageForSurface(canvas, 10, 10.5);

        // Scales 2 and 3 apply despite the 90-degree rotation: 10 × 2 = 20 wide, and 10.5 × 3 =
        // 31.5, which becomes 32 high.
        assertEquals(20, image.getWidth());
        assertEquals(32, image.getHeight());
        assertEquals(BufferedImage.TYPE_INT_ARGB_PRE, image.getType());
    }
}
