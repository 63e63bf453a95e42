/*
 * Immutable value pairing a dataset id with a partition number, usable as a key in hash-based
 * collections.
 */
package com.couchbase.analytics.bootstrap;

public class DatasetPartitionId {
    private final int datasetId;
    private final int partition;

    public DatasetPartitionId(int datasetId, int partition) {
        this.datasetId = datasetId;
        this.partition = partition;
    }

    public int getDatasetId() {
        return datasetId;
    }

    public int getPartition() {
        return partition;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // For dataset 2 and partition 3 this gives 31*1+2 = 33, then 31*33+3 = 1026.
        result = prime * result + datasetId;
        result = prime * result + partition;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means a subclass instance is never equal to this one, even with
        // the same two fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DatasetPartitionId other = (DatasetPartitionId) obj;
        return (other.datasetId == datasetId) && (other.partition == partition);
    }
}
