/*
 * Checks that a GraphicsStateSaver, used through the Canvas.Restorable type, puts back the paint,
 * stroke, transform and composite a Graphics2D had when the saver was built. Each of the four is
 * changed after the snapshot, then compared with the value captured beforehand once restore has
 * run.
 */
package app.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class GraphicsStateSaverTest {

    @Test
    void restoresSavedState() {
        Graphics2D g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB).createGraphics();
        Paint paint = g.getPaint();
        Stroke stroke = g.getStroke();
        AffineTransform transform = g.getTransform();
        Composite composite = g.getComposite();

        // Built before any change, so the snapshot holds the defaults read just above.
        Canvas.Restorable saved = new GraphicsStateSaver(g);
        g.setPaint(Color.RED);
        g.setStroke(new BasicStroke(5));
        g.translate(3, 4);
        g.setComposite(AlphaComposite.Clear);
        saved.restore();

        assertEquals(paint, g.getPaint());
        assertEquals(stroke, g.getStroke());
        assertEquals(transform, g.getTransform());
        assertEquals(composite, g.getComposite());
        g.dispose();
    }
}
