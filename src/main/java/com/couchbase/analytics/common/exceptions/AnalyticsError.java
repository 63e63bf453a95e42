package com.couchbase.analytics.common.exceptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.asterix.common.api.ICodedMessage;
import org.apache.hyracks.api.exceptions.IFormattedException;
import org.apache.hyracks.api.util.ErrorMessageUtil;
import org.apache.hyracks.api.util.ExceptionUtils;
import org.apache.hyracks.util.LogRedactionUtil;

/**
 * Encapsulates a code and message
 */
public class AnalyticsError implements ICodedMessage {

    /**
     * Built while the class initializes, when this field is still null. The error map must
     * therefore contain the CBAS internal-error code, or the lookup returns null and
     * initialization fails.
     */
    public static final AnalyticsError INTERNAL_ERROR = ofFormatted(
            new AnalyticsHyracksException(ErrorCode.INTERNAL_ERROR)); // NOSONAR constant... define as static
    private static final String ERROR_CODE_MAP_PATH = "cbas_errormsg/error_map_en.properties";
    /**
     * Codes with no entry resolve to null, which callers turn into INTERNAL_ERROR.
     */
    private static final AnalyticsErrorResolver NULL_RESOLVER = ex -> null; // NOSONAR

    /**
     * Not final: ofFormatted fills in the message after lookup when the mapping has none.
     */
    private String message;
    private int code;

    private AnalyticsError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * @param t The throwable
     * @return The mapped error associated with {@code t}
     */
    public static AnalyticsError of(Throwable t) {
        // Only the root cause is mapped; anything that is not an IFormattedException becomes
        // INTERNAL_ERROR.
        Throwable rootCause = ExceptionUtils.unwrap(t);
        if (rootCause instanceof IFormattedException) {
            return ofFormatted((IFormattedException) rootCause);
        }
        return INTERNAL_ERROR;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code + ":" + message;
    }

    private static AnalyticsError getOrDefaultToInternalError(IFormattedException ex) {
        AnalyticsError error = AnalyticsErrorCodeMapHolder.INSTANCE.get(ex);
        return error != null ? error : INTERNAL_ERROR;
    }

    /**
     * Maps an {@link IFormattedException} to {@link AnalyticsError}
     *
     * @param ex Exception to map
     * @return the mapped exception; If no mappings exists, {@link AnalyticsError#INTERNAL_ERROR}
     */
    public static AnalyticsError ofFormatted(IFormattedException ex) {
        AnalyticsError error = getOrDefaultToInternalError(ex);
        // A mapping without text takes the exception's own message, with the component prefix and
        // log tags removed.
        if (error.getMessage() == null) {
            error.message = extractMessageText(ex);
        }
        return error;
    }

    public static String extractMessage(Throwable th) {
        Throwable unwrapped = ExceptionUtils.unwrap(th);
        if (unwrapped instanceof IFormattedException) {
            return extractMessageText((IFormattedException) unwrapped);
        } else {
            return String.valueOf(unwrapped);
        }
    }

    public static String extractMessageText(IFormattedException ex) {
        // An empty component means the message has no "CODE: " prefix to strip.
        return stripLogTags(
                ex.getComponent().equals("") ? ex.getMessage() : stripSrcErrorComponent(ex));
    }

    public static String stripSrcErrorComponent(IFormattedException ex) {
        return stripSrcErrorComponent(ex, ex.getMessage());
    }

    public static String stripSrcErrorComponent(IFormattedException ex, String message) {
        // Example: "ASX1001: Syntax error" becomes "Syntax error".
        return ex.getComponent().equals("") ? message : message.substring(message.indexOf(": ") + 2);
    }

    /**
     * strip tags from exceptions since information may be redacted
     *
     * @param message
     * @return new string with tags stripped
     */
    private static String stripLogTags(String message) {
        return LogRedactionUtil.unredactUserData(message);
    }

    /**
     * Loaded on first use. A missing or unreadable map file surfaces as an IllegalStateException
     * during class initialization.
     */
    private static class AnalyticsErrorCodeMapHolder {
        private static final AnalyticsErrorCodeMapHolder INSTANCE = new AnalyticsErrorCodeMapHolder();
        private final Map<String, AnalyticsErrorResolver> analyticsErrorMap;

        private AnalyticsErrorCodeMapHolder() {
            try (InputStream resourceStream = AnalyticsError.class.getClassLoader()
                    .getResourceAsStream(ERROR_CODE_MAP_PATH)) {
                analyticsErrorMap = loadFromFile(resourceStream);
            } catch (Exception e) {
                // programmer error, wrap in runtime
                throw new IllegalStateException(e);
            }
        }

        //Given a hyracks error, try to convert it to an AnalyticsError, and
        //return null if that's not possible.
        private AnalyticsError get(IFormattedException ex) {
            // The key is the component followed by the number, e.g. "CBAS" and 22 give "CBAS22".
            String errorCode = ex.getComponent() + ex.getErrorCode();
            AnalyticsError error = null;
            //Try to look up error using the error code from the exception.  This is
            //done by looking up a entry in a static mapping table (which is loaded
            //from a file on startup), to produce an AnalyticsError. The AnalyticsError
            //may have additional pattern-matching callbacks to determine params to
            //substitute in the AnalyticsError message, producing a new AnalyticsError.
            AnalyticsErrorResolver resolver = analyticsErrorMap.getOrDefault(errorCode, NULL_RESOLVER);
            error = resolver.resolve(ex);
            if (error != null) {
                //The error message may still contain some %0, %1 etc. placeholders.  For example,
                //Java exceptions like class cast exception contain such placeholders.
                //This step tries to replace those placeholders using the values from the exception's
                //params.
                String msg = error.getMessage();
                if (msg != null) {
                    Serializable[] params = ex.getParams();
                    // Placeholders are filled only when the exception carries parameters;
                    // otherwise the mapped text is kept as is.
                    if (params != null && params.length > 0) {
                        msg = ErrorMessageUtil.formatMessage("", error.getCode(), error.getMessage(),
                                ex.getSourceLocation(), params);
                    }
                }
                //Duplicate the AnalyticsError with a formatted message
                return new AnalyticsError(error.getCode(), msg);
            }
            return null;
        }

        private static Map<String, AnalyticsErrorResolver> loadFromFile(InputStream resourceStream) {
            Map<String, AnalyticsErrorResolver> errorsMap = new HashMap<>();
            new BufferedReader(new InputStreamReader(resourceStream, StandardCharsets.UTF_8)).lines()
                    .filter(line -> !line.startsWith("#") && line.length() > 0).forEach(line -> {
                        ErrorMapping mapping = ErrorMapping.parse(line);
                        // Pattern lines for one code build up a single composite resolver. A later
                        // plain line for that code replaces it, and a plain line before a pattern
                        // line makes the cast below fail.
                        if (mapping.hasPattern()) {
                            errorsMap.putIfAbsent(mapping.getSrcErrorCode(), new AnalyticsErrorCompositeResolver());
                            AnalyticsErrorCompositeResolver resolver = (AnalyticsErrorCompositeResolver) errorsMap
                                    .get(mapping.getSrcErrorCode());
                            resolver.addComposite(mapping.getPattern(),
                                    new AnalyticsError(mapping.getErrorCode(), mapping.getMessage()));
                        } else {
                            errorsMap.put(mapping.getSrcErrorCode(), AnalyticsErrorResolver
                                    .identityResolver(new AnalyticsError(mapping.getErrorCode(), mapping.getMessage()))); // NOSONAR instantiate in loop
                        }
                    });
            return errorsMap;
        }

    }
}
