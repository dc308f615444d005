package app.metadata;

/**
 * A path created by {@link PathFactory}.
 */
public interface ParsedPath {
}
