package com.couchbase.analytics.bootstrap;

import java.util.concurrent.Flow;

import org.apache.logging.log4j.LogManager;

/**
 * A {@link Flow.Subscriber} that only needs {@link #onNext}; the subscription, error and
 * completion signals are accepted and, for errors, logged.
 */
@FunctionalInterface
public interface DefaultSubscriber<T> extends Flow.Subscriber<T> {

    @Override
    default void onSubscribe(Flow.Subscription subscription) {
        // no flow control
    }

    @Override
    default void onError(Throwable throwable) {
        LogManager.getLogger().warn("subscriber {} got error", this, throwable);
    }

    @Override
    default void onComplete() {
        // nothing to release
    }
}
