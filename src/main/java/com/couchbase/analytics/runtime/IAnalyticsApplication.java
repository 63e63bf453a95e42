/*
 * Extends the Hyracks application contract with service-context access and an analytics-specific
 * application context.
 */
package com.couchbase.analytics.runtime;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;

import org.apache.hyracks.api.application.IApplication;
import org.apache.hyracks.api.application.IServiceContext;

public interface IAnalyticsApplication extends IApplication {
    IServiceContext getServiceContext();

    /**
     * Narrows the inherited return type, so callers get the analytics context without casting.
     */
    @Override
    IAnalyticsApplicationContext getApplicationContext();
}
