/*
 * Immutable pair of a short partition number and a long uuid, both set only in the constructor.
 */
package com.couchbase.analytics.adapter;

public class PartitionUuid {

    private final short partition;
    private final long uuid;

    public PartitionUuid(short partition, long uuid) {
        this.partition = partition;
        this.uuid = uuid;
    }

    public short getPartition() {
        return partition;
    }

    public long getUuid() {
        return uuid;
    }

}
