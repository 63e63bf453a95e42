/*
 * Records a change of one configuration option's value, in either the service or the node scope,
 * as a system log event. The event's extra attributes carry the scope, the option name and the old
 * and new values. A static initializer runs once at class load and measures how many UTF-8 bytes
 * the serialized event takes outside these attributes, so each event can add that base to its own
 * attribute size.
 */
package com.couchbase.analytics.config;

import com.couchbase.analytics.eventlog.AbstractSystemLogEvent;
import com.couchbase.analytics.eventlog.EventId;
import com.couchbase.analytics.eventlog.ISystemLogEvent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.control.common.controllers.NCConfig;

/**
 * Log event for one option changing value within a scope. Old and new values are written through
 * the option's own type serializer.
 */
public class SettingsChangedLogEvent extends AbstractSystemLogEvent {
    private final Scope scope;
    private final IOption option;
    private final Object oldValue;
    private final Object newValue;
    private static final int SETTINGS_CHANGE_BASE_LENGTH_BYTES;

    static {
        try {
            // Builds a sample event and subtracts its extra attributes' byte length from its whole
            // toJson byte length, which leaves the length of everything outside the attributes.
            // While this runs, the constant still holds its default of zero.
            final SettingsChangedLogEvent event = (SettingsChangedLogEvent) of(Scope.SERVICE, NCConfig.Option.JVM_ARGS,
                    "", "");
            SETTINGS_CHANGE_BASE_LENGTH_BYTES =
                    OBJECT_MAPPER.writeValueAsString(event.toJson()).getBytes(StandardCharsets.UTF_8).length
                            - OBJECT_MAPPER.writeValueAsString(event.extraAttributesNullable())
                                    .getBytes(StandardCharsets.UTF_8).length;
        } catch (JsonProcessingException e) {
            // A serialization failure here makes class initialization fail.
            throw new IllegalStateException(e);
        }
    }

    public SettingsChangedLogEvent(final Scope scope, final IOption option, final Object oldValue,
            final Object newValue) {
        this.scope = scope;
        this.option = option;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * Factory that returns the event through its interface type; the static initializer also
     * builds its sample through it.
     */
    public static ISystemLogEvent of(final Scope scope, final IOption option, final Object oldValue,
            final Object newValue) {
        return new SettingsChangedLogEvent(scope, option, oldValue, newValue);
    }

    @Override
    public EventId id() {
        return EventId.SETTINGS_CHANGED;
    }

    @Override
    protected ObjectNode extraAttributesNullable() {
        final ObjectNode result = OBJECT_MAPPER.createObjectNode();
        // Written as "service" or "node" (see Scope.id).
        result.put("scope", scope.id());
        result.put("option_name", option.camelCase());
        // Each value goes through the option type's own serializer, so its JSON form depends on
        // that type.
        option.type().serializeJSONField("old_value", oldValue, result);
        option.type().serializeJSONField("new_value", newValue, result);
        try {
            // Estimated size of the whole event: the UTF-8 length of these attributes plus the
            // measured base.
            final int len = OBJECT_MAPPER.writeValueAsString(result).getBytes(StandardCharsets.UTF_8).length
                    + SETTINGS_CHANGE_BASE_LENGTH_BYTES;
            // size check currently has no effect; oversized events are kept as they are
            if (len > 3 * 1024) { // NOSONAR
            }
        } catch (JsonProcessingException e) {
            // Rethrows the checked exception as an unchecked one, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
        return result;
    }

    public enum Scope {
        SERVICE,
        NODE;

        String id() {
            // Lower-cased constant name, e.g. NODE gives "node".
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
