/*
 * Parses one SVG-style path string under both winding rules and checks the resulting Path2D by its
 * bounds and by point containment, then checks that malformed path data is rejected with
 * IllegalArgumentException.
 */
package app.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

class PathFactoryTest {

    // A 100x100 square, a 50x50 square inside it (relative commands, numbers
    // without separators) and a half disc of radius 25 to its right (an arc).
    private static final String PATH =
            "M0-0H1e2V100H0Z m25 25h50v5e1h-.5e2z M1e2 25a25,25 0 01 0 50z";

    @Test
    void parsesPathWithBothWindingRules() {
        Path2D nonZero = ((PathShape) PathFactory.parsePath(PATH, PathStyle.NON_ZERO)).path();
        Path2D evenOdd = ((PathShape) PathFactory.parsePath(PATH, PathStyle.EVEN_ODD)).path();

        // The arc adds a half disc centred at (100,50) with radius 25, pushing the right edge from
        // 100 to 125.
        assertEquals(new Rectangle2D.Double(0, 0, 125, 100), nonZero.getBounds2D());
        for (Path2D path : new Path2D[] {nonZero, evenOdd}) {
            assertTrue(path.contains(10, 10));
            assertTrue(path.contains(120, 50));
            // (120,30) lies about 28.3 from the arc's centre, outside radius 25, while (120,50)
            // lies 20 away and is inside.
            assertFalse(path.contains(120, 30));
        }
        // Both squares are drawn in the same direction, so the inner area has winding number 2:
        // inside under the non-zero rule, outside under even-odd.
        assertTrue(nonZero.contains(50, 50));
        assertFalse(evenOdd.contains(50, 50));
    }

    @Test
    void rejectsInvalidPathData() {
        // The L command lacks its y coordinate.
        assertThrows(IllegalArgumentException.class, () -> PathFactory.parsePath("M0 0L10", PathStyle.NON_ZERO));
        // 2 is given as the large-arc flag, which accepts only 0 or 1.
        assertThrows(IllegalArgumentException.class, () -> PathFactory.parsePath("M0 0A5 5 0 2 0 9 9", PathStyle.NON_ZERO));
    }
}
