/*
 * Functional source of a non-null value of type T, fetched through get.
 */
package app.metadata;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface Provider<T> {

    @NotNull
    T get();
}
