/*
 * Answers isMatch through a swappable strategy that starts as metadata-only and switches to
 * matching all datasets once the metadata partition is reported as -1.
 */
package com.couchbase.analytics.control.rebalance;

import org.apache.asterix.common.replication.AllDatasetsReplicationStrategy;
import org.apache.asterix.common.replication.IReplicationStrategy;
import org.apache.asterix.common.replication.MetadataOnlyReplicationStrategy;

public class CBReplicationStrategy implements IReplicationStrategy {

    /**
     * Volatile so isMatch callers on other threads see the swap; nothing in this class ever
     * switches it back.
     */
    private volatile IReplicationStrategy replicationStrategy = new MetadataOnlyReplicationStrategy();

    @Override
    public boolean isMatch(int datasetId) {
        return replicationStrategy.isMatch(datasetId);
    }

    public void metadataPartitionUpdated(int metadataPartition) {
        // Any other partition value leaves the current strategy unchanged.
        if (metadataPartition == -1) {
            replicationStrategy = new AllDatasetsReplicationStrategy();
        }
    }
}
