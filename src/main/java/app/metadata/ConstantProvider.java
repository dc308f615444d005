/*
 * Provider whose get always returns the one non-null value fixed at construction.
 */
package app.metadata;

import org.jetbrains.annotations.NotNull;

public final class ConstantProvider<T> implements Provider<T> {

    @NotNull
    private final T value;

    public ConstantProvider(@NotNull T value) {
        this.value = value;
    }

    @Override
    public @NotNull T get() {
        return value;
    }
}
