/*
 * Extends the base storage properties so that the count of metadata datasets includes one extra
 * dataset for analytics metadata.
 */
package com.couchbase.analytics.config;

import org.apache.asterix.common.config.PropertiesAccessor;
import org.apache.asterix.common.config.StorageProperties;

public class AnalyticsStorageProperties extends StorageProperties {
    /*
     * accounts for the additional analytics metadata dataset
     */
    private static final int ANALYTICS_ADDITIONAL_METADATA_DATASETS = 1;

    public AnalyticsStorageProperties(PropertiesAccessor propertiesAccessor) {
        super(propertiesAccessor);

    }

    @Override
    protected int getMetadataDatasets() {
        // Adds one to whatever the base class reports, so a base count of N becomes N + 1.
        return super.getMetadataDatasets() + ANALYTICS_ADDITIONAL_METADATA_DATASETS;
    }
}
