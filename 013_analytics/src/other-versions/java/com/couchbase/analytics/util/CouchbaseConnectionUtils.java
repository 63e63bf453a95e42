/*
 * Holds shared retry delays and timeouts for cluster connections. These are a linear delay for the
 * config provider, an exponential delay for DCP channels, and a one-minute limit for fetching
 * bucket state with a fixed retry delay.
 */
package com.couchbase.analytics.util;

import com.couchbase.client.core.time.Delay;

import java.util.concurrent.TimeUnit;

import org.apache.hyracks.util.IDelay;

public class CouchbaseConnectionUtils {
    private CouchbaseConnectionUtils() {
    }

    public static final Delay CONFIG_PROVIDER_DELAY = Delay.linear(TimeUnit.SECONDS, 5, 1);
    public static final Delay DCP_CHANNEL_DELAY =
            Delay.exponential(TimeUnit.MILLISECONDS, TimeUnit.SECONDS.toMillis(4), 200);

    public static final long FETCH_BUCKET_STATE_TIMEOUT = TimeUnit.MINUTES.toMillis(1);
    /**
     * The attempt number is ignored, so every retry waits 1000 ms.
     */
    public static final IDelay FETCH_BUCKET_STATE_DELAY = (attempt) -> TimeUnit.SECONDS.toMillis(1);
}
