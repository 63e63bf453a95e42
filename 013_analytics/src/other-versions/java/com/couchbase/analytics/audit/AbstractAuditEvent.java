package com.couchbase.analytics.audit;

import com.couchbase.analytics.auth.IUser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Base for audit events. The timestamp and user are fixed when the event is built. Subclasses set
 * the host/port pairs before the generic fields are read.
 */
public abstract class AbstractAuditEvent implements IAuditEvent {

    /**
     * For creating the audit event map
     */
    protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    protected String user;
    protected String domain;
    protected Pair<String, Integer> remoteHostPort;
    protected Pair<String, Integer> localHostPort;
    private String timestamp;

    protected AbstractAuditEvent(IUser user) {
        // A new formatter is made per event because SimpleDateFormat is not thread-safe. S counts
        // milliseconds, so SSS prints three digits and a literal 000 fills the fraction to six
        // digits (123 ms prints as 123000). XXX prints the zone offset, such as +02:00 or Z.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'XXX");
        timestamp = sdf.format(new Date());
        this.user = user.getId();
        // The user and its domain must be non-null. The domain is stored in its lowercase form.
        this.domain = user.getDomain().toString();
    }

    protected ObjectNode getEventGenericFields() {
        ObjectNode genericFields = OBJECT_MAPPER.createObjectNode();
        genericFields.put("timestamp", timestamp);
        putRealUserObject(genericFields);
        putAddress(genericFields, "local", localHostPort);
        putAddress(genericFields, "remote", remoteHostPort);
        return genericFields;
    }

    /**
     * Adds a "real_userid" object to the passed base object. Creates two string fields of "domain" and "user" under the
     * "real_userid" object.
     *
     * @param baseObject
     */
    private void putRealUserObject(ObjectNode baseObject) {
        ObjectNode realUserObject = baseObject.putObject("real_userid");
        realUserObject.put("user", user);
        realUserObject.put("domain", domain);
    }

    /**
     * Adds a "local" and/or "remote" object(s) (or whatever the passed name is) to the passed base object. Creates an
     * "ip" and "port" field under the object specified by name.
     *
     * @param baseObject
     * @param name
     * @param hostPort
     */
    private static void putAddress(ObjectNode baseObject, String name, Pair<String, Integer> hostPort) {
        ObjectNode addressObj = baseObject.putObject(name);
        // A null pair still writes the object, with an empty ip and port -1, so the output always
        // has the same shape.
        if (hostPort == null) {
            addressObj.put("ip", "");
            addressObj.put("port", -1);
        } else {
            addressObj.put("ip", hostPort.getLeft());
            addressObj.put("port", hostPort.getRight());
        }
    }
}
