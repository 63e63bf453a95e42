// Stand-in for the key-value client library's retry delay, not the real library: linear and
// exponential back-off between a lower and an upper bound.
package com.couchbase.client.core.time;

import java.util.concurrent.TimeUnit;

public abstract class Delay {
    private final TimeUnit unit;

    Delay(TimeUnit unit) {
        this.unit = unit;
    }

    public TimeUnit unit() {
        return unit;
    }

    /** Delay before the given attempt (counted from 1), in {@link #unit()}. */
    public abstract long calculate(long attempt);

    public static Delay linear(TimeUnit unit, long upper) {
        return linear(unit, upper, 0, 1);
    }

    public static Delay linear(TimeUnit unit, long upper, long lower) {
        return linear(unit, upper, lower, 1);
    }

    public static Delay linear(TimeUnit unit, long upper, long lower, long growBy) {
        return new Delay(unit) {
            @Override
            public long calculate(long attempt) {
                return Math.max(lower, Math.min(upper, attempt * growBy));
            }
        };
    }

    public static Delay exponential(TimeUnit unit, long upper) {
        return exponential(unit, upper, 0, 1);
    }

    public static Delay exponential(TimeUnit unit, long upper, long lower) {
        return exponential(unit, upper, lower, 1);
    }

    public static Delay exponential(TimeUnit unit, long upper, long lower, long growBy) {
        return new Delay(unit) {
            @Override
            public long calculate(long attempt) {
                if (attempt <= 0) {
                    return lower;
                }
                double step = growBy * Math.pow(2, Math.min(attempt - 1, 62));
                return Math.max(lower, (long) Math.min(upper, step));
            }
        };
    }
}
