/*
 * Extends the shared DCP client settings with one node-level value, the mutation count for
 * broadcasting DCP state, read once from the node properties when the object is created.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.analytics.bootstrap.IAnalyticsNcApplicationContext;
import com.couchbase.analytics.config.AnalyticsNcProperties;

public class DcpClientNcProperties extends DcpClientProperties {

    private static final long serialVersionUID = 1L;

    private final long dcpStateBroadcastMutationCount;

    /**
     * Builds the properties from the node application context; the constructor is private.
     */
    public static DcpClientNcProperties of(IAnalyticsNcApplicationContext ctx) {
        return new DcpClientNcProperties(ctx.getNcProperties());
    }

    private DcpClientNcProperties(AnalyticsNcProperties ncProperties) {
        super(ncProperties);
        dcpStateBroadcastMutationCount = ncProperties.getBroadcastDcpStateMutationCount();
    }

    public long getDcpStateBroadcastMutationCount() {
        return dcpStateBroadcastMutationCount;
    }

}
