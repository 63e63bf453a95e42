/*
 * Message addressed to a node controller asking it to report its storage DCP state for a set of
 * datasets. On arrival, handle reaches the node's analytics application context and delegates to
 * its DCP state tracker; this class sends nothing back itself.
 */
package com.couchbase.analytics.dcp;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;

import java.util.Set;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.messaging.api.INcAddressedMessage;
import org.apache.asterix.common.metadata.DatasetFullyQualifiedName;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorageDcpStateRequest implements INcAddressedMessage {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger();

    private final Set<DatasetFullyQualifiedName> datasets;

    public StorageDcpStateRequest(Set<DatasetFullyQualifiedName> datasets) {
        this.datasets = datasets;
    }

    @Override
    public void handle(INcApplicationContext appCtx) throws HyracksDataException, InterruptedException {
        // The cast assumes the service's application context is the analytics one; any other type
        // throws ClassCastException.
        IAnalyticsApplicationContext analyticsAppCtx =
                (IAnalyticsApplicationContext) appCtx.getServiceContext().getApplicationContext();
        IDcpStateTracker dcpStateTracker = analyticsAppCtx.getDcpStateTracker();
        try {
            dcpStateTracker.sendStorageDcpState(datasets);
        } catch (Exception e) {
            // Failures are logged at info and swallowed, so a tracker error never propagates out
            // of handle.
            LOGGER.info("failed to send storage dcp state", e);
        }
    }

    @Override
    public boolean isWhispered() {
        return true;
    }
}
