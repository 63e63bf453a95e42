/*
 * Storage properties that count one more metadata dataset than the parent and report one dataset
 * reserved for rebalance.
 */
package com.couchbase.analytics.config;

import org.apache.asterix.common.config.PropertiesAccessor;
import org.apache.asterix.common.config.StorageProperties;

public class AnalyticsStorageProperties extends StorageProperties {
    private static final int ANALYTICS_ADDITIONAL_METADATA_DATASETS = 1;
    private static final int REBALANCE_RESERVED_DATASETS = 1;

    public AnalyticsStorageProperties(PropertiesAccessor accessor) {
        super(accessor);
    }

    @Override
    protected int getMetadataDatasets() {
        // For example a parent count of 5 gives 6.
        return super.getMetadataDatasets() + ANALYTICS_ADDITIONAL_METADATA_DATASETS;
    }

    protected int geSystemReservedDatasets() {
        return REBALANCE_RESERVED_DATASETS;
    }

}
