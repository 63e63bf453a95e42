/*
 * Logs a dropped link as an event; the LinkEvent base writes the link's scope and name as
 * attributes.
 */
package com.couchbase.analytics.eventlog;

import com.couchbase.analytics.external.ILinkReference;

/**
 * Event for a link that was dropped.
 */
public class LinkDroppedEvent extends LinkEvent {

    /**
     * Private, so instances are made through of, which reads both names from the reference.
     */
    private LinkDroppedEvent(ILinkReference linkRef) {
        super(linkRef.getDataverseName(), linkRef.getLinkName());
    }

    public static LinkDroppedEvent of(ILinkReference linkRef) {
        return new LinkDroppedEvent(linkRef);
    }

    @Override
    public EventId id() {
        return EventId.LINK_DROPPED;
    }
}
