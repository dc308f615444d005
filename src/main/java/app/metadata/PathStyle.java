package app.metadata;

import java.awt.geom.Path2D;

/**
 * The fill rule of a path, i.e. how a path decides which points lie inside it.
 */
public enum PathStyle {
    /**
     * Each constant carries the matching Path2D winding rule constant.
     */
    NON_ZERO(Path2D.WIND_NON_ZERO),
    EVEN_ODD(Path2D.WIND_EVEN_ODD);

    /** {@link Path2D#WIND_NON_ZERO} or {@link Path2D#WIND_EVEN_ODD}. */
    public final int windingRule;

    PathStyle(int windingRule) {
        this.windingRule = windingRule;
    }
}
