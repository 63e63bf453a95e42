/*
 * Search key for the bucket metadata index, built as a prefix tuple from dataverse, link and
 * bucket names, whose length depends on which names are set.
 */
package com.couchbase.analytics.metadata;

import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.metadata.MetadataNode;
import org.apache.asterix.metadata.api.ExtensionMetadataDatasetId;
import org.apache.asterix.metadata.api.IExtensionMetadataSearchKey;
import org.apache.hyracks.dataflow.common.data.accessors.ITupleReference;

public class BucketSearchKey implements IExtensionMetadataSearchKey {

    private static final long serialVersionUID = 1L;
    private final DataverseName dataverse;
    private final String link;
    private final String bucket;

    public BucketSearchKey(DataverseName dataverse, String link, String bucket) {
        this.dataverse = dataverse;
        this.link = link;
        this.bucket = bucket;
    }

    @Override
    public ExtensionMetadataDatasetId getDatasetId() {
        return CBMetadataIndexes.CB_BUCKET_INDEX_ID;
    }

    @Override
    public ITupleReference getSearchKey() {
        // Names are used left to right up to the first null. Dataverse and link set with bucket
        // null gives a two-field key covering that link's buckets; a null dataverse gives an empty
        // key, whatever the other fields hold.
        return dataverse == null ? MetadataNode.createTuple()
                : link == null ? MetadataNode.createTuple(dataverse)
                        : bucket == null ? MetadataNode.createTuple(dataverse, link)
                                : MetadataNode.createTuple(dataverse, link, bucket);
    }
}
