package app.metadata;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Lazily instantiated instance of T: the instance gets created the very first time
 * this provider gets queried and is cached afterwards.
 * @param <T> type of the instance
 */
public final class LazyProvider<T> implements Provider<T> {

    @NotNull
    private final Supplier<@NotNull T> supplier;

    /**
     * Cached result.
     */
    private T cached;

    public LazyProvider(@NotNull Supplier<@NotNull T> supplier) {
        this.supplier = supplier;
    }

    /**
     * Invokes the supplier function on the first call
     * and returns the cached non-null result.
     *
     * @return non-null value
     */
    @Override
    public @NotNull T get() {
        // null marks "not yet computed". A null result from the supplier makes every call run it
        // again. Access is unsynchronized, so concurrent first calls may each run the supplier.
        if (cached == null) {
            cached = supplier.get();
        }
        return cached;
    }
}
