/*
 * Records a cluster state transition as a system log event. The constructor or the of factory
 * captures the previous and new states, id reports the event kind, and extraAttributesNullable
 * returns a fresh JSON object holding both states as strings.
 */
package com.couchbase.analytics.eventlog;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.asterix.common.api.IClusterManagementWork;

public class ClusterStateUpdatedEvent extends AbstractSystemLogEvent {
    private final IClusterManagementWork.ClusterState prevState;
    private final IClusterManagementWork.ClusterState newState;

    public ClusterStateUpdatedEvent(IClusterManagementWork.ClusterState prevState, IClusterManagementWork.ClusterState newState) {
        this.prevState = prevState;
        this.newState = newState;
    }

    public static ISystemLogEvent of(IClusterManagementWork.ClusterState prevState, IClusterManagementWork.ClusterState newState) {
        return new ClusterStateUpdatedEvent(prevState, newState);
    }

    public EventId id() {
        return EventId.CLUSTER_STATE_UPDATED;
    }

    protected ObjectNode extraAttributesNullable() {
        ObjectNode extraAttributes = OBJECT_MAPPER.createObjectNode();
        // String.valueOf turns a null state into the text "null" rather than throwing, so an event
        // with no previous state still produces attributes.
        extraAttributes.put("prev_state", String.valueOf(prevState));
        extraAttributes.put("new_state", String.valueOf(newState));
        return extraAttributes;
    }
}
