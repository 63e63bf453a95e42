/*
 * Cluster-controller side of the analytics application context, joining the base CC context and
 * the shared analytics context and adding per-link monitors, a topology manager and a link stats
 * tracker. Its getCommonProperties default hands back the CC properties, so an implementer only
 * has to supply getCcProperties.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsCcProperties;
import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.external.ICbLinkReference;
import com.couchbase.analytics.metadata.ILinkMonitor;
import com.couchbase.analytics.stats.ILinkStatsTracker;
import com.couchbase.analytics.topology.ITopologyManager;

import java.util.Collection;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public interface IAnalyticsCcApplicationContext extends ICcApplicationContext, IAnalyticsApplicationContext {
    AnalyticsCcProperties getCcProperties();

    void ensureLinkMonitor(ICbLinkReference link, Collection<String> collectionNames) throws HyracksDataException;

    void stopLinkMonitor(ICbLinkReference link) throws HyracksDataException;

    ILinkMonitor getLinkMonitor(ICbLinkReference linkRef);

    /**
     * Satisfies the shared context's common-properties accessor by returning the CC properties
     * object itself.
     */
    @Override
    default AnalyticsCommonProperties getCommonProperties() {
        return getCcProperties();
    }

    ITopologyManager getTopologyManager();

    ILinkStatsTracker getLinkStatsTracker();
}
