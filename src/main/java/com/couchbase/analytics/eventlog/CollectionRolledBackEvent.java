/*
 * Turns a shadow dataset truncation into a system log event: the static factory builds it from a
 * scope and dataset name, and those two values become the event's extra JSON attributes.
 */
package com.couchbase.analytics.eventlog;

import org.apache.asterix.common.metadata.DataverseName;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Log event for a shadow dataset whose data was rolled back in full (truncated) to follow the
 * bucket's history.
 */
public class CollectionRolledBackEvent extends AbstractSystemLogEvent {
    private final DataverseName dataverseName;
    private final String datasetName;

    public CollectionRolledBackEvent(DataverseName dataverseName, String datasetName) {
        this.dataverseName = dataverseName;
        this.datasetName = datasetName;
    }

    public static ISystemLogEvent of(DataverseName dataverseName, String datasetName) {
        return new CollectionRolledBackEvent(dataverseName, datasetName);
    }

    public EventId id() {
        return EventId.COLLECTION_ROLLED_BACK;
    }

    /**
     * Builds a new JSON object on every call, with the scope as the dataverse name's canonical
     * form and the dataset name under the key collection.
     */
    protected ObjectNode extraAttributesNullable() {
        ObjectNode extraAttributes = OBJECT_MAPPER.createObjectNode();
        extraAttributes.put("scope", dataverseName.getCanonicalForm());
        extraAttributes.put("collection", datasetName);
        return extraAttributes;
    }
}
