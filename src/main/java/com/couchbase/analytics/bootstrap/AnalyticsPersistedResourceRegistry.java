/*
 * Extends the base persisted-resource registry so that the name-to-class table also includes
 * MaintainDcpCallbackFactory.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.metadata.MaintainDcpCallbackFactory;

import org.apache.asterix.app.io.PersistedResourceRegistry;

public class AnalyticsPersistedResourceRegistry extends PersistedResourceRegistry {

    @Override
    protected void registerClasses() {
        // Runs first so the base entries exist before this class is added alongside them.
        super.registerClasses();
        registeredClasses.put("MaintainDcpCallbackFactory", MaintainDcpCallbackFactory.class);
    }
}
