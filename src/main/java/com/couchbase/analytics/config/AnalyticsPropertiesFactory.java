/*
 * Property factory that swaps in the analytics storage properties, so storage settings come from
 * the subclass with its extra metadata and reserved dataset counts.
 */
package com.couchbase.analytics.config;

import org.apache.asterix.common.config.PropertiesAccessor;
import org.apache.asterix.common.config.PropertiesFactory;
import org.apache.asterix.common.config.StorageProperties;

public class AnalyticsPropertiesFactory extends PropertiesFactory {
    public AnalyticsPropertiesFactory(PropertiesAccessor propertiesAccessor) {
        super(propertiesAccessor);
    }

    @Override
    public StorageProperties newStorageProperties() {
        return new AnalyticsStorageProperties(propertiesAccessor);
    }
}
