/*
 * Callback for a newly updated partitions topology and for removing metadata replicas.
 */
package com.couchbase.analytics.topology;

public interface ITopologyMonitor {

    void topologyUpdated(PartitionsTopology topology);

    void removeMetadataReplicas();

}
