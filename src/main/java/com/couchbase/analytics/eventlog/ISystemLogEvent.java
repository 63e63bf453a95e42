/*
 * Event with an id, a severity and a JSON form for the system log.
 */
package com.couchbase.analytics.eventlog;

import com.fasterxml.jackson.databind.node.ObjectNode;

public interface ISystemLogEvent {

    EventId id();

    ObjectNode toJson();

    Severity severity();


}
