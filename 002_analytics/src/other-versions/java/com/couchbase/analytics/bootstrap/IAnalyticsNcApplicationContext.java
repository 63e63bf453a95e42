/*
 * Node-controller side of the analytics application context, adding NC properties, a topology
 * monitor and trackers for backup stats and request result status. As in the CC variant, the
 * default getCommonProperties returns getNcProperties, so one properties object serves both views.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.couchbase.analytics.stats.IBackupStatsTracker;
import com.couchbase.analytics.stats.IRequestResultStatusTracker;
import com.couchbase.analytics.topology.ITopologyMonitor;

import org.apache.asterix.common.api.INcApplicationContext;

public interface IAnalyticsNcApplicationContext extends INcApplicationContext, IAnalyticsApplicationContext {
    AnalyticsNcProperties getNcProperties();

    @Override
    default AnalyticsCommonProperties getCommonProperties() {
        return getNcProperties();
    }

    ITopologyMonitor getTopologyMonitor();

    IBackupStatsTracker getBackupStatsTracker();

    IRequestResultStatusTracker getRequestResultStatusTracker();
}
