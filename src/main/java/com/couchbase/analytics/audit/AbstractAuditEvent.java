/*
 * Builds the JSON fields shared by all audit events. The constructor records the creation
 * timestamp and the acting user's id and audit domain. getEventGenericFields then puts these into
 * a fresh Jackson ObjectNode, along with local and remote address objects, for callers to extend
 * with event-specific fields.
 */
package com.couchbase.analytics.audit;

import com.couchbase.analytics.auth.IUser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractAuditEvent implements IAuditEvent {
    protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    protected String user;
    protected String domain;
    /**
     * Neither address is assigned in this class, so each stays null until set elsewhere, and
     * putAddress then writes a placeholder for it.
     */
    protected Pair<String, Integer> remoteHostPort;

    protected Pair<String, Integer> localHostPort;
    private String timestamp;

    protected AbstractAuditEvent(IUser user) {
        // A new formatter per event, as SimpleDateFormat is not thread-safe. Three S letters
        // print the milliseconds, followed by three literal zeros for six digits, so 123 ms prints
        // as 123000. XXX prints the offset, for example +05:30, or Z for UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'XXX");
        timestamp = sdf.format(new Date());
        this.user = user.getId();
        // The audit domain, not the raw one, so every non-EXTERNAL user is recorded as LOCAL.
        this.domain = user.getDomainForAuditing().toString();
    }

    protected ObjectNode getEventGenericFields() {
        // A new node on each call, so one event's fields never leak into another's output.
        ObjectNode genericFields = OBJECT_MAPPER.createObjectNode();
        genericFields.put("timestamp", timestamp);
        // ObjectNode keeps insertion order, so the output lists timestamp, real_userid, local and
        // remote in that order.
        putRealUserObject(genericFields);
        putAddress(genericFields, "local", localHostPort);
        putAddress(genericFields, "remote", remoteHostPort);
        return genericFields;
    }

    private void putRealUserObject(ObjectNode baseObject) {
        ObjectNode realUserObject = baseObject.putObject("real_userid");
        realUserObject.put("user", this.user);
        realUserObject.put("domain", this.domain);
    }

    private static void putAddress(ObjectNode baseObject, String name,
            Pair<String, Integer> hostPort) {
        ObjectNode addressObj = baseObject.putObject(name);
        // With no address, the keys are still written, with ip "" and port -1, so the object
        // always has the same shape.
        if (hostPort == null) {
            addressObj.put("ip", "");
            addressObj.put("port", -1);
        } else {
            addressObj.put("ip", hostPort.getLeft());
            addressObj.put("port", hostPort.getRight());
        }
    }
}
