/*
 * Shared constants for bucket connections and bucket state fetches; the fetch timeout and fetch
 * delay set the retry window and pause used when DcpUtil reads bucket state.
 */
package com.couchbase.analytics.util;

import com.couchbase.client.core.time.Delay;

import java.util.concurrent.TimeUnit;

import org.apache.hyracks.util.IDelay;

public class CouchbaseConnectionUtils {
    private CouchbaseConnectionUtils() {
    }

    public static final int DEFAULT_CONNECTION_BUFFER_SIZE = 131072;
    public static final int DEFAULT_NO_OP_INTERVAL = 2 * 60;
    public static final int BUFFER_ACK_WATERMARK = 20;

    public static final Delay CONFIG_PROVIDER_DELAY = Delay.linear(TimeUnit.SECONDS, 5, 1);
    public static final Delay DCP_CHANNEL_DELAY =
            Delay.exponential(TimeUnit.MILLISECONDS, TimeUnit.SECONDS.toMillis(4), 200);

    public static final long FETCH_BUCKET_STATE_TIMEOUT = TimeUnit.MINUTES.toMillis(1);
    /**
     * Ignores the attempt number, so every retry waits one second; within the one-minute window
     * that allows about sixty attempts.
     */
    public static final IDelay FETCH_BUCKET_STATE_DELAY = attempt -> TimeUnit.SECONDS.toMillis(1L);

}
