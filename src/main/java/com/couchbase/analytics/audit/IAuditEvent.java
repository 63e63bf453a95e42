/*
 * Pairs an audit event's identifier with its JSON object form.
 */
package com.couchbase.analytics.audit;

import com.fasterxml.jackson.databind.node.ObjectNode;

public interface IAuditEvent {

    AuditEventId getId();

    ObjectNode toJson();
}
