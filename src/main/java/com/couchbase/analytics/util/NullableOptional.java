package com.couchbase.analytics.util;

import java.util.NoSuchElementException;

/**
 * Like {@link java.util.Optional}, but a present value may be null: "a result that is null" and
 * "no result" stay apart.
 */
public final class NullableOptional<T> {
    private static final NullableOptional<?> EMPTY = new NullableOptional<>(false, null);

    private final boolean present;
    private final T value;

    private NullableOptional(boolean present, T value) {
        this.present = present;
        this.value = value;
    }

    public static <T> NullableOptional<T> of(T value) {
        return new NullableOptional<>(true, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> NullableOptional<T> empty() {
        return (NullableOptional<T>) EMPTY;
    }

    public boolean isPresent() {
        return present;
    }

    public T get() {
        if (!present) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }
}
