/*
 * Base class for system log events. The timestamp is taken once in the constructor, as UTC with
 * millisecond precision. toJson then builds a flat JSON object from that timestamp, the fixed
 * "analytics" component and the severity, number and description from id(). Subclasses can
 * override two hooks, subcomponent and extraAttributesNullable, to add fields. Severity comes from
 * the EventId unless a subclass overrides it.
 */
package com.couchbase.analytics.eventlog;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.TimeZone;

public abstract class AbstractSystemLogEvent implements ISystemLogEvent {
    protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");
    protected static final int MAX_LENGTH_BYTES = 3072;
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own formatter. The 'Z' is a
     * literal, so the text is only correct because the zone is set to UTC.
     */
    protected static final ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(UTC_TZ);
        return df;
    });
    private static final String ANALYTICS_COMPONENT = "analytics";
    private String timestamp;

    protected AbstractSystemLogEvent() {
        // The time recorded is when the event was created, not when it is serialized.
        this.timestamp = sdf.get().format(new Date());
    }

    @Override
    public final ObjectNode toJson() {
        ObjectNode result = OBJECT_MAPPER.createObjectNode();
        result.put("timestamp", timestamp);
        result.put("component", ANALYTICS_COMPONENT);
        result.put("severity", severity().stringValue());
        result.put("event_id", id().intValue());
        result.put("description", id().description());
        // The "sub_component" and "extra_attributes" keys are left out entirely when the hooks
        // return nothing, instead of being written as null.
        subcomponent().ifPresent(subcomponent -> result.put("sub_component", subcomponent));
        extraAttributes().ifPresent(jsonNodes -> result.set("extra_attributes", jsonNodes));
        return result;
    }

    @Override
    public Severity severity() {
        return id().severity();
    }

    protected Optional<String> subcomponent() {
        return Optional.empty();
    }

    protected final Optional<ObjectNode> extraAttributes() {
        return Optional.ofNullable(extraAttributesNullable());
    }

    /**
     * The base returns null, which extraAttributes turns into an empty Optional, so there are no
     * extra attributes by default.
     */
    protected ObjectNode extraAttributesNullable() {
        return null;
    }

}
