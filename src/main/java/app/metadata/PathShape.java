package app.metadata;

import java.awt.geom.Path2D;

import org.jetbrains.annotations.NotNull;

/**
 * A path backed by a {@link Path2D} geometry.
 */
public record PathShape(@NotNull Path2D path) implements ParsedPath {
}
