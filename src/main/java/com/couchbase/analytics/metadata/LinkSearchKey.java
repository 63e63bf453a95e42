/*
 * Search key for the link metadata dataset that matches links by a prefix of dataverse and link
 * name.
 */
package com.couchbase.analytics.metadata;

import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.metadata.MetadataNode;
import org.apache.asterix.metadata.api.ExtensionMetadataDatasetId;
import org.apache.asterix.metadata.api.IExtensionMetadataSearchKey;
import org.apache.hyracks.dataflow.common.data.accessors.ITupleReference;

public class LinkSearchKey implements IExtensionMetadataSearchKey {

    private static final long serialVersionUID = 1L;
    private final DataverseName dataverse;
    private final String link;

    public LinkSearchKey(DataverseName dataverse, String link) {
        this.dataverse = dataverse;
        this.link = link;
    }

    @Override
    public ExtensionMetadataDatasetId getDatasetId() {
        return CBMetadataIndexes.CB_LINK_DATASET_ID;
    }

    @Override
    public ITupleReference getSearchKey() {
        // Builds a tuple of zero, one or two fields. A null dataverse gives an empty tuple and
        // ignores the link, which is the widest search and the one getLinks uses to list every
        // link; a dataverse alone matches every link in it; both together give an exact key.
        return dataverse == null ? MetadataNode.createTuple()
                : link == null ? MetadataNode.createTuple(dataverse) : MetadataNode.createTuple(dataverse, link);
    }

}
