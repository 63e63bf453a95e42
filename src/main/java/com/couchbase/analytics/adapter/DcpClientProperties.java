/*
 * Reads the DCP client timeouts from the common analytics properties once and keeps them as
 * milliseconds for later reads. Callers build it through of(), which takes the properties from the
 * application context; subclasses may call the constructor with properties directly. There are no
 * setters, so a changed setting only takes effect in a newly built instance.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.config.AnalyticsCommonProperties;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * The timeouts are configured in seconds and stored in milliseconds, so a setting of 30 gives
 * 30000. The values are fixed at construction.
 */
public class DcpClientProperties implements Serializable {

    private static final long serialVersionUID = 1L;
    private final long configProviderAttemptTimeout;
    private final long dcpChannelAttemptTimeout;
    private final long configProviderTotalTimeout;
    private final long dcpChannelTotalTimeout;
    private final long dcpCollectionTimeout;

    /**
     * Reads the common properties at call time, so each call gives a snapshot of the settings as
     * they stand then.
     */
    public static DcpClientProperties of(IAnalyticsApplicationContext ctx) {
        return new DcpClientProperties(ctx.getCommonProperties());
    }

    /**
     * TimeUnit.toMillis multiplies by 1000 and saturates instead of overflowing, so a huge setting
     * becomes Long.MAX_VALUE, and a negative one stays negative, so -1 gives -1000.
     */
    protected DcpClientProperties(AnalyticsCommonProperties props) {
        // All getters return these millisecond values, not the original seconds.
        configProviderTotalTimeout = TimeUnit.SECONDS.toMillis(props.getBucketConfigTotalTimeout());
        configProviderAttemptTimeout = TimeUnit.SECONDS.toMillis(props.getBucketConfigAttemptTimeout());
        dcpChannelAttemptTimeout = TimeUnit.SECONDS.toMillis(props.getDcpChannelConnectAttemptTimeout());
        dcpChannelTotalTimeout = TimeUnit.SECONDS.toMillis(props.getDcpChannelConnectTotalTimeout());
        dcpCollectionTimeout = TimeUnit.SECONDS.toMillis(props.getCollectDcpStateFromNodesTimeout());
    }

    /**
     * Returns milliseconds from the bucket config attempt setting, not seconds.
     */
    public long getConfigProviderAttemptTimeout() {
        return configProviderAttemptTimeout;
    }

    public long getDcpChannelAttemptTimeout() {
        return dcpChannelAttemptTimeout;
    }

    public long getConfigProviderTotalTimeout() {
        return configProviderTotalTimeout;
    }

    public long getDcpChannelTotalTimeout() {
        return dcpChannelTotalTimeout;
    }

    public long getDcpCollectionTimeout() {
        // Taken from the setting for collecting DCP state from nodes.
        return dcpCollectionTimeout;
    }
}
