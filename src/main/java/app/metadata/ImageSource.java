package app.metadata;

import java.awt.Toolkit;

import org.jetbrains.annotations.NotNull;

/**
 * Supplies the factory that turns image producers into images.
 */
@FunctionalInterface
public interface ImageSource {

    /**
     * Must never return null, per the annotation.
     */
    @NotNull
    Toolkit getImageFactory();
}
