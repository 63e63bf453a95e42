/*
 * Collects what is known about one statement request into an audit event, then renders it as JSON
 * on top of the base class's timestamp, user and address fields. Callers set the fields through
 * setters in any order before toJson; setEventId matters most, since the id decides whether the
 * statement and its arguments are written at all. getEventId maps a statement's kind, or for
 * extension statements its name, to an event id. setRequestReference both supplies the request id
 * and sets the remote address used by the base class.
 */
package com.couchbase.analytics.audit;

import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.lang.CbasStatement;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

import org.apache.asterix.app.result.ResponseMetrics;
import org.apache.asterix.common.api.ICodedMessage;
import org.apache.asterix.common.api.IRequestReference;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Audit event of one request of the query service: the statement, its arguments, the user, the
 * outcome and the metrics. The servlet fills it before and after the statement runs.
 */
public class StatementExecutionEvent extends AbstractAuditEvent {

    /**
     * Stays UNRECOGNIZED until setEventId is called.
     */
    private AuditEventId id = AuditEventId.UNRECOGNIZED;
    /**
     * Null until setRequestReference, and getRequestId then returns null.
     */
    private IRequestReference requestReference;
    private String statement;
    /**
     * False unless setIsAdHoc is called.
     */
    private boolean isAdHoc;
    private String clientContextId;
    private Map<String, JsonNode> namedArgs;
    private List<JsonNode> positionalArgs;
    private String status;
    private ResponseMetrics metrics;
    private List<ICodedMessage> errors;

    public StatementExecutionEvent(IUser user) {
        super(user);
    }

    /**
     * The event id of the statement that ran: its kind, or for the statements of this dialect its
     * name.
     */
    public static AuditEventId getEventId(IStatementExecutor.StatementProperties properties) {
        // Checked before the switch because switching on a null enum throws NullPointerException.
        if (properties.getKind() == null) {
            return AuditEventId.UNRECOGNIZED;
        }
        switch (properties.getKind()) {
            case QUERY:
                return AuditEventId.SELECT;
            case CREATE_DATAVERSE:
                return AuditEventId.CREATE_DATAVERSE;
            case DATAVERSE_DROP:
                return AuditEventId.DROP_DATAVERSE;
            case DATASET_DECL:
                return AuditEventId.CREATE_DATASET;
            case DATASET_DROP:
                return AuditEventId.DROP_DATASET;
            case CREATE_INDEX:
                return AuditEventId.CREATE_INDEX;
            case INDEX_DROP:
                return AuditEventId.DROP_INDEX;
            // Extension statements share one kind, so their name picks the event id.
            case EXTENSION:
                return getExtensionEventId(properties.getName());
            default:
                return AuditEventId.UNRECOGNIZED;
        }
    }

    /**
     * A linear scan over the enum instead of valueOf, so an unknown or null name falls through to
     * UNRECOGNIZED rather than throwing; for example "LINK_DROP" gives DROP_LINK, while any other
     * enum constant beyond the six listed also gives UNRECOGNIZED.
     */
    private static AuditEventId getExtensionEventId(String name) {
        for (CbasStatement stmt : CbasStatement.values()) {
            if (stmt.name().equals(name)) {
                switch (stmt) {
                    case LINK_CREATE:
                        return AuditEventId.CREATE_LINK;
                    case LINK_ALTER:
                        return AuditEventId.ALTER_LINK;
                    case LINK_DROP:
                        return AuditEventId.DROP_LINK;
                    case LINK_CONNECT:
                        return AuditEventId.CONNECT_LINK;
                    case LINK_DISCONNECT:
                        return AuditEventId.DISCONNECT_LINK;
                    case COLLECTION_ALTER:
                        return AuditEventId.ALTER_COLLECTION;
                    default:
                        break;
                }
            }
        }
        return AuditEventId.UNRECOGNIZED;
    }

    /**
     * Replaces the user and domain taken in the constructor; the user must be non-null.
     */
    public void setUser(IUser user) {
        this.user = user.getId();
        this.domain = user.getDomainForAuditing().toString();
    }

    public void setEventId(AuditEventId id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The reference must be non-null. The remote port is not known here, so it is stored as -1;
     * with no remote address the field stays null and the base class writes ip "" and port -1.
     */
    public void setRequestReference(IRequestReference requestReference) {
        this.requestReference = requestReference;
        this.remoteHostPort = requestReference.getRemoteAddr() == null ? null
                : Pair.of(requestReference.getRemoteAddr(), -1);
    }

    public void setStatement(String statement) {
        this.statement = statement;
    }

    public void setIsAdHoc(boolean isAdHoc) {
        this.isAdHoc = isAdHoc;
    }

    public void setClientContextId(String clientContextId) {
        this.clientContextId = clientContextId;
    }

    public void setNamedArgs(Map<String, JsonNode> namedArgs) {
        this.namedArgs = namedArgs;
    }

    public void setPositionalArgs(List<JsonNode> positionalArgs) {
        this.positionalArgs = positionalArgs;
    }

    public void setMetrics(ResponseMetrics metrics) {
        this.metrics = metrics;
    }

    public void setErrors(List<ICodedMessage> errors) {
        this.errors = errors;
    }

    /**
     * Null until a request reference is set.
     */
    public String getRequestId() {
        return requestReference == null ? null : requestReference.getUuid();
    }

    @Override
    public AuditEventId getId() {
        return id;
    }

    /**
     * The statement text and its arguments are left out of events that may carry secrets.
     */
    @Override
    public ObjectNode toJson() {
        // Jackson writes a null string as a JSON null, so request_id, client_context_id and status
        // appear as null when unset rather than being left out.
        ObjectNode json = getEventGenericFields();
        json.put("request_id", getRequestId());
        json.put("client_context_id", clientContextId);
        json.put("is_adhoc", isAdHoc);
        json.put("status", status);
        // The statement key is written even when the text is null, but null argument collections
        // leave out their keys entirely.
        if (!id.hasSensitiveData()) {
            json.put("statement", statement);
            if (namedArgs != null) {
                json.putObject("named_args").setAll(namedArgs);
            }
            if (positionalArgs != null) {
                json.putArray("positional_args").addAll(positionalArgs);
            }
        }
        // The metrics object appears only when metrics were set, so events built before execution
        // ends carry no metrics.
        if (metrics != null) {
            ObjectNode metricsJson = json.putObject("metrics");
            metricsJson.put("elapsed_time", metrics.getElapsedTime());
            metricsJson.put("execution_time", metrics.getExecutionTime());
            metricsJson.put("result_count", metrics.getResultCount());
            metricsJson.put("result_size", metrics.getResultSize());
            metricsJson.put("error_count", metrics.getErrorCount());
            metricsJson.put("warning_count", metrics.getWarnCount());
        }
        if (errors != null) {
            ArrayNode errorsJson = json.putArray("errors");
            // Each error becomes one object with its code and message, in list order.
            errors.forEach(e -> errorsJson.addObject().put("code", e.getCode()).put("msg", e.getMessage()));
        }
        return json;
    }

    @Override
    public String toString() {
        // Holds only the id, request id and status, leaving out the statement text and arguments.
        return "StatementExecutionEvent{id=" + id + ", request=" + getRequestId() + ", status=" + status + '}';
    }
}
