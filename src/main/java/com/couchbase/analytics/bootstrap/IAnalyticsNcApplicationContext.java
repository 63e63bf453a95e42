/*
 * Gives the NC side of the analytics context its NC properties, which also serve as the common
 * properties, and a topology monitor.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.couchbase.analytics.topology.ITopologyMonitor;

import org.apache.asterix.common.api.INcApplicationContext;

public interface IAnalyticsNcApplicationContext extends INcApplicationContext, IAnalyticsApplicationContext {

    AnalyticsNcProperties getNcProperties();

    @Override
    default AnalyticsCommonProperties getCommonProperties() {
        return getNcProperties();
    }

    ITopologyMonitor getTopologyMonitor();
}
