package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsCcProperties;
import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.external.ICbLinkReference;
import com.couchbase.analytics.metadata.ILinkMonitor;

import java.util.Collection;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;

/**
 * Application context for CCs in analytics
 */
public interface IAnalyticsCcApplicationContext extends ICcApplicationContext, IAnalyticsApplicationContext {

    /**
     * Gets the CC configuration
     *
     * @return the CC config
     */
    AnalyticsCcProperties getCcProperties();

    /**
     * Ensures a monitor exists for the provided link reference and bucket names
     *
     * @param linkRef
     * @param bucketNames
     */
    void ensureLinkMonitor(ICbLinkReference linkRef, Collection<String> bucketNames) throws HyracksDataException;

    /**
     * Stops a running link monitor
     *
     * @param linkRef
     * @throws HyracksDataException
     */
    void stopLinkMonitor(ICbLinkReference linkRef) throws HyracksDataException;

    /**
     * Gets the link monitor associated with a link reference, if one exists.
     *
     * @param linkRef
     * @return the link monitor, if one exists
     */
    ILinkMonitor getLinkMonitor(ICbLinkReference linkRef);

    /**
     * On the CC, the shared properties are the CC properties themselves. So AnalyticsCcProperties
     * must stay a subtype of AnalyticsCommonProperties. This default also settles
     * getCommonProperties from IAnalyticsApplicationContext.
     */
    @Override
    default AnalyticsCommonProperties getCommonProperties() {
        return getCcProperties();
    }
}
