/*
 * Audit event that records a configuration change as two maps of option values, one from before
 * and one from after. The static factory of fills in the event id, both maps, and the local and
 * remote host-port pairs. toJson starts from the generic event fields and adds config_before and
 * config_after objects. Each option is written under its camelCase name by its own type's
 * serializer.
 */
package com.couchbase.analytics.audit;

import com.couchbase.analytics.auth.IUser;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.api.config.IOption;

@SuppressWarnings("unused")
public class ConfigChangeEvent extends AbstractAuditEvent {
    private Map<IOption, Object> before;
    private Map<IOption, Object> after;
    private AuditEventId id;

    /**
     * A private constructor, so instances come only from of, which sets every field.
     */
    private ConfigChangeEvent(IUser user) {
        super(user);
    }

    public static ConfigChangeEvent of(AuditEventId id, IUser user, Map<IOption, Object> before,
            Map<IOption, Object> after, Pair<String, Integer> localHostPort, Pair<String, Integer> remoteHostPort) {
        final ConfigChangeEvent event = new ConfigChangeEvent(user);
        event.id = id;
        event.before = before;
        event.after = after;
        // These endpoint fields are inherited from AbstractAuditEvent and are assigned directly,
        // since the parent constructor takes only the user.
        event.localHostPort = localHostPort;
        event.remoteHostPort = remoteHostPort;
        return event;
    }

    @Override
    public AuditEventId getId() {
        return id;
    }

    @Override
    public ObjectNode toJson() {
        final ObjectNode json = getEventGenericFields();
        ObjectNode beforeJson = json.putObject("config_before");
        appendAsJson(before, beforeJson);
        ObjectNode afterJson = json.putObject("config_after");
        appendAsJson(after, afterJson);
        return json;
    }

    /**
     * The map must be non-null because forEach is called on it directly, and an empty map yields
     * an empty JSON object.
     */
    private static void appendAsJson(Map<IOption, Object> config, ObjectNode json) {
        config.forEach((k, v) -> k.type().serializeJSONField(k.camelCase(), v, json));
    }
}
