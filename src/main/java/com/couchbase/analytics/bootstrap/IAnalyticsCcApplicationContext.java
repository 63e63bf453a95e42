/*
 * Adds the CC-only parts to the analytics context: CC properties, a topology manager, and per-link
 * monitors that can be ensured with split points, looked up and stopped.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsCcProperties;
import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.external.ICbLinkReference;
import com.couchbase.analytics.metadata.ILinkMonitor;
import com.couchbase.analytics.topology.ITopologyManager;

import java.util.Collection;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public interface IAnalyticsCcApplicationContext extends ICcApplicationContext, IAnalyticsApplicationContext {

    AnalyticsCcProperties getCcProperties();

    void ensureLinkMonitor(ICbLinkReference link, Collection<String> splitPoints) throws HyracksDataException;

    void stopLinkMonitor(ICbLinkReference link) throws HyracksDataException;

    ILinkMonitor getLinkMonitor(ICbLinkReference link);

    /**
     * Resolves the shared getCommonProperties to the CC properties, so common and CC settings come
     * from the same object.
     */
    @Override
    default AnalyticsCommonProperties getCommonProperties() {
        return getCcProperties();
    }

    ITopologyManager getTopologyManager();
}
