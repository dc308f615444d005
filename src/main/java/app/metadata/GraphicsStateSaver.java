/*
 * Takes a snapshot of a Graphics2D's composite, paint, stroke and transform when it is
 * constructed, and writes those four back on restore. Drawing code can change them for a while and
 * then undo the changes. Calling restore more than once sets the same snapshot values each time.
 */
package app.metadata;

import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

import org.jetbrains.annotations.NotNull;

public class GraphicsStateSaver implements Canvas.Restorable {

    private final Graphics2D graphics;
    private final Composite composite;
    private final Paint paint;
    private final Stroke stroke;
    private final AffineTransform transform;

    /**
     * The snapshot is taken here, so create the saver before changing the graphics.
     */
    public GraphicsStateSaver(@NotNull Graphics2D graphics) {
        this.graphics = graphics;
        this.composite = graphics.getComposite();
        this.paint = graphics.getPaint();
        this.stroke = graphics.getStroke();
        this.transform = graphics.getTransform();
    }

    /**
     * Restores the composite, paint, stroke and transform that the
     * graphics object had when this saver was created.
     */
    @Override
    public void restore() {
        graphics.setComposite(composite);
        graphics.setPaint(paint);
        graphics.setStroke(stroke);
        graphics.setTransform(transform);
    }
}
