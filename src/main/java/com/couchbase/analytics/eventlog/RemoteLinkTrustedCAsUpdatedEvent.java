/*
 * Records a change to a remote link's trusted CA version as a link event. It carries the old and
 * new version numbers alongside the dataverse and link name held by LinkEvent. id reports the
 * event kind, and extraAttributesNullable adds both versions to the parent's attributes.
 */
package com.couchbase.analytics.eventlog;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.asterix.common.metadata.DataverseName;

public class RemoteLinkTrustedCAsUpdatedEvent extends LinkEvent {
    private final int oldVersion;
    private final int newVersion;

    public RemoteLinkTrustedCAsUpdatedEvent(DataverseName dataverseName, String linkName, int oldVersion, int newVersion) {
        super(dataverseName, linkName);
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    public static RemoteLinkTrustedCAsUpdatedEvent of(DataverseName dataverseName, String linkName, int oldVersion, int newVersion) {
        return new RemoteLinkTrustedCAsUpdatedEvent(dataverseName, linkName, oldVersion, newVersion);
    }

    public EventId id() {
        return EventId.REMOTE_LINK_TRUSTED_CAS_VERSION_UPDATED;
    }

    @Override
    protected ObjectNode extraAttributesNullable() {
        // put is called directly on the node the parent returns, so this relies on LinkEvent
        // returning a non-null node.
        ObjectNode extraAttributes = super.extraAttributesNullable();
        extraAttributes.put("old_version", oldVersion);
        extraAttributes.put("new_version", newVersion);
        return extraAttributes;
    }
}
