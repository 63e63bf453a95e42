/*
 * Records a change of the partitions topology as a system log event. Only the getInstance factory
 * can build one. extraAttributesNullable copies the topology's revision, balanced flag and replica
 * count into a fresh JSON object.
 */
package com.couchbase.analytics.eventlog;

import com.couchbase.analytics.topology.PartitionsTopology;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class PartitionsTopologyUpdatedEvent extends AbstractSystemLogEvent {
    private final PartitionsTopology topology;

    private PartitionsTopologyUpdatedEvent(PartitionsTopology topology) {
        this.topology = topology;
    }

    public static PartitionsTopologyUpdatedEvent getInstance(PartitionsTopology topology) {
        return new PartitionsTopologyUpdatedEvent(topology);
    }

    public EventId id() {
        return EventId.PARTITIONS_TOPOLOGY_UPDATED;
    }

    protected ObjectNode extraAttributesNullable() {
        ObjectNode extraAttributes = OBJECT_MAPPER.createObjectNode();
        // The topology is read here, not when the event is built, so a null topology only fails at
        // this point, with a NullPointerException.
        extraAttributes.put("revision", topology.getRevision());
        extraAttributes.put("balanced", topology.isBalanced());
        extraAttributes.put("num_replicas", topology.getNumReplicas());
        return extraAttributes;
    }
}
