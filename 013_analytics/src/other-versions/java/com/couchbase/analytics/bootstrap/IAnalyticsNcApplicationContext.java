package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.config.AnalyticsNcProperties;

import org.apache.asterix.common.api.INcApplicationContext;

/**
 * Application context for NCs in analytics
 */
public interface IAnalyticsNcApplicationContext extends INcApplicationContext, IAnalyticsApplicationContext {

    /**
     * Gets the NC configuration
     *
     * @return the NC configuration
     */
    AnalyticsNcProperties getNcProperties();

    /**
     * On the NC, the shared properties are the NC properties object itself.
     */
    @Override
    default AnalyticsCommonProperties getCommonProperties() {
        return getNcProperties();
    }
}
