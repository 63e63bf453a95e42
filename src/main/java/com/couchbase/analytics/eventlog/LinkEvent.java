package com.couchbase.analytics.eventlog;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.asterix.common.metadata.DataverseName;

/**
 * Base for events about one link: every such event names the link's scope and the link itself.
 */
public abstract class LinkEvent extends AbstractSystemLogEvent {
    private final DataverseName dataverseName;
    private final String linkName;

    protected LinkEvent(DataverseName dataverseName, String linkName) {
        this.dataverseName = dataverseName;
        this.linkName = linkName;
    }

    @Override
    protected ObjectNode extraAttributesNullable() {
        ObjectNode result = OBJECT_MAPPER.createObjectNode();
        result.put("scope", dataverseName.getCanonicalForm());
        result.put("link_name", linkName);
        return result;
    }
}
