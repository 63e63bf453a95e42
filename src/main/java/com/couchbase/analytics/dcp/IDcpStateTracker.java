/*
 * Tracks DCP state per dataset and storage resource as ingestion initializes, updates and stops
 * it; sendStorageDcpState is what StorageDcpStateRequest invokes on a node.
 */
package com.couchbase.analytics.dcp;

import java.util.Set;

import org.apache.asterix.common.metadata.DatasetFullyQualifiedName;
import org.apache.asterix.common.storage.ResourceReference;

public interface IDcpStateTracker {
    void stateInitialized(DatasetFullyQualifiedName dataset, ResourceReference resourceRef, IBucketDcpState state);

    void stateUpdated(DatasetFullyQualifiedName dataset, ResourceReference resourceRef, IBucketDcpState state);

    void ingestionStopped(DatasetFullyQualifiedName dataset, ResourceReference resourceRef);

    void sendStorageDcpState(Set<DatasetFullyQualifiedName> datasets) throws Exception;
}
