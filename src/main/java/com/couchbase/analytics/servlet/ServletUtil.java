/*
 * Builds JSON error responses: ErrorsPrinter writes the given errors into an object, and "status"
 * is then set to "errors", returned either as a string or in the caller's object.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.common.exceptions.AnalyticsError;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.List;

import org.apache.asterix.app.result.fields.ErrorsPrinter;
import org.apache.asterix.common.api.ICodedMessage;
import org.apache.hyracks.util.JSONUtil;

public class ServletUtil {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static final String FIELD_STATUS = "status";
    public static final String STATUS_ERRORS = "errors";

    private ServletUtil() {
        // Throwing here also stops instantiation through reflection.
        throw new AssertionError();
    }

    public static String toResponse(ErrorCode errorCode) {
        // Wraps the bare code in an exception so it goes through the same errors printer as the
        // varargs form.
        return toResponse(AnalyticsError.of(new AnalyticsHyracksException(errorCode)));
    }

    public static String toResponse(AnalyticsError... errors) {
        ErrorsPrinter ep = new ErrorsPrinter(Arrays.asList(errors));
        ObjectNode response = ep.appendTo(OBJECT_MAPPER.createObjectNode());
        response.put(FIELD_STATUS, STATUS_ERRORS);
        return JSONUtil.convertNodeUnchecked(response);
    }

    /**
     * Mutates the caller's object in place and returns nothing; any existing "status" field is
     * overwritten.
     */
    public static void appendToObject(List<ICodedMessage> errors, ObjectNode o) {
        ErrorsPrinter ep = new ErrorsPrinter(errors);
        ObjectNode response = ep.appendTo(o);
        response.put(FIELD_STATUS, STATUS_ERRORS);
    }

}
