/*
 * Parses one error-mapping line of the form `[*]source[pattern]=code[:message][::description]`
 * into an immutable ErrorMapping. parse runs private steps in a fixed order; each step reads the
 * front of the remaining text, sets fields and returns what is left for the next step.
 */
package com.couchbase.analytics.common.exceptions;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ErrorMapping {

    private static final String CAN_BE_RETRIED_FLAG = "*";
    private static final String MAP_SEPARATOR = "=";
    private static final String MESSAGE_SEPARATOR = ":";
    private static final String DESCRIPTION_SEPARATOR = "::";

    private static final Pattern ERROR_CODE_PATTERN = Pattern.compile("(\\d+)", Pattern.MULTILINE);
    /**
     * The lazy group stops the message at the first "::" or at the end of input, so any
     * description is left for DESCRIPTION_PATTERN.
     */
    private static final Pattern MESSAGE_PATTERN =
            Pattern.compile("(" + MESSAGE_SEPARATOR + ")(.*?)(" + DESCRIPTION_SEPARATOR + "|\\Z)", Pattern.MULTILINE);
    private static final Pattern DESCRIPTION_PATTERN =
            Pattern.compile("(" + DESCRIPTION_SEPARATOR + ")(.*)", Pattern.MULTILINE);

    private int errorCode;
    private String srcErrorCode;
    private String message;
    private String description;
    private boolean canBeRetried;
    private String pattern;

    private ErrorMapping() {

    }

    /**
     * For example, "*FOO[bar]=123:Msg::Desc" yields canBeRetried true, srcErrorCode "FOO", pattern
     * "bar", errorCode 123, message "Msg" and description "Desc"; reordering the calls would break
     * this because each step expects its predecessor's prefix already removed.
     */
    public static ErrorMapping parse(String line) {
        Objects.requireNonNull(line, "line must not be null");

        final ErrorMapping parsedMapping = new ErrorMapping();
        String parsedLine = parseCanBeRetriedFlag(parsedMapping, line);
        parsedLine = parseSrcErrorCode(parsedMapping, parsedLine);
        parsedLine = parseErrorCode(parsedMapping, parsedLine);
        parsedLine = parseOptionalMessage(parsedMapping, parsedLine);
        parseOptionalDescription(parsedMapping, parsedLine);
        return parsedMapping;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getSrcErrorCode() {
        return srcErrorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getDescription() {
        return description;
    }

    public boolean canBeRetried() {
        return canBeRetried;
    }

    public boolean hasPattern() {
        return pattern != null;
    }

    public String getPattern() {
        return pattern;
    }

    private static String parseCanBeRetriedFlag(ErrorMapping map, String line) {
        map.canBeRetried = line.startsWith(CAN_BE_RETRIED_FLAG);
        return map.canBeRetried ? strip(line, CAN_BE_RETRIED_FLAG) : line;
    }

    private static String parseSrcErrorCode(ErrorMapping map, String line) {
        // A line without "=" gives indexOf -1, so substring throws
        // StringIndexOutOfBoundsException.
        final String key = line.substring(0, line.indexOf(MAP_SEPARATOR)).trim();
        final int patternOpen = key.indexOf('[');
        if (patternOpen != -1) {
            map.srcErrorCode = key.substring(0, patternOpen).trim();
            // The final character of the key is dropped as the closing bracket, so "FOO[bar]"
            // gives pattern "bar".
            map.pattern = key.substring(patternOpen + 1, key.length() - 1).trim();
        } else {
            map.srcErrorCode = key;
        }
        return strip(line, MAP_SEPARATOR);
    }

    private static String parseErrorCode(ErrorMapping map, String line) {
        final Matcher matcher = ERROR_CODE_PATTERN.matcher(line);
        // The first run of digits after "=" is taken as the code; a line with none fails here.
        if (!matcher.find()) {
            throw new IllegalStateException();
        }
        final String errorCodeStr = matcher.group();
        // A digit run beyond int range makes parseInt throw NumberFormatException.
        map.errorCode = Integer.parseInt(errorCodeStr);
        return strip(line, errorCodeStr);
    }

    private static String parseOptionalMessage(ErrorMapping map, String line) {
        // optional
        if (line.startsWith(DESCRIPTION_SEPARATOR)) {
            return line;
        }
        final Matcher matcher = MESSAGE_PATTERN.matcher(line);
        if (matcher.find()) {
            map.message = matcher.group(2).trim();
        }
        // Cutting after the message text leaves "::Desc" (or an empty string) for the description
        // step.
        return map.message != null ? strip(line, map.message) : line;
    }

    private static void parseOptionalDescription(ErrorMapping map, String line) {
        final Matcher matcher = DESCRIPTION_PATTERN.matcher(line);
        if (matcher.find()) {
            map.description = matcher.group(2).trim();
        }
    }

    /**
     * Cuts at the first occurrence of part and trims, so everything up to and including it is
     * consumed.
     */
    private static String strip(String whole, String part) {
        return whole.substring(whole.indexOf(part) + part.length()).trim();
    }

}
