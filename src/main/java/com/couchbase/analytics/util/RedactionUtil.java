/*
 * Prepares text for logs. User data is wrapped in <ud> tags line by line, and whatever follows a
 * sensitive AWS S3 or Couchbase remote link parameter name in a statement is replaced.
 * unredactUserData strips the tags again. The JSON placeholder stands in for secret values
 * elsewhere.
 */
package com.couchbase.analytics.util;

import com.couchbase.analytics.metadata.CbMetadataConstants;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.hyracks.util.ILogRedactor;

public class RedactionUtil {
    private RedactionUtil() {
    }

    /**
     * Shown in place of a sensitive value (a secret of a link, a sensitive metakv entry).
     */
    public static final JsonNode REDACTED_SENSITIVE_ENTRY_VALUE = TextNode.valueOf("<redacted sensitive entry>");

    private static final String USER_DATA_START_TAG = "<ud>";
    private static final String USER_DATA_END_TAG = "</ud>";
    /**
     * $0 is the whole match, so each matched line is placed between the tags unchanged.
     */
    private static final String WRAPPED_USER_DATA = USER_DATA_START_TAG + "$0" + USER_DATA_END_TAG;
    private static final Pattern PATTERN = Pattern.compile(USER_DATA_START_TAG + "|" + USER_DATA_END_TAG);
    /**
     * "." stops at line terminators, so each non-empty line is wrapped separately and empty lines
     * stay bare; "a\nb" becomes "<ud>a</ud>\n<ud>b</ud>".
     */
    private static final Pattern SINGLE_LINE_TEXT_PATTERN = Pattern.compile(".+");

    // matches a sensitive parameter name and everything after it
    private static final Pattern STATEMENT_PATTERN = Pattern
            .compile("(" + Stream
                    .concat(CbMetadataConstants.AwsS3.SENSITIVE_PARAMETERS.stream(),
                            CbMetadataConstants.CouchbaseRemote.SENSITIVE_PARAMETERS.stream())
                    .map(CbMetadataConstants.Parameter::getName).collect(Collectors.joining("|")) + ").*",
                    Pattern.CASE_INSENSITIVE);
    /**
     * Keeps the matched parameter name (group 1) and replaces the rest of that line. ".*" does not
     * cross newlines, so later lines survive.
     */
    private static final String STATEMENT_REPLACEMENT = "$1...<redacted sensitive data>";

    public static final ILogRedactor LOG_REDACTOR = new ILogRedactor() {
        @Override
        public final String userData(String text) {
            return SINGLE_LINE_TEXT_PATTERN.matcher(text).replaceAll(WRAPPED_USER_DATA);
        }

        @Override
        public String statement(String text) {
            // Sensitive tails are replaced first, while newlines still bound each match. Newlines
            // then become the two characters backslash and n, so the whole statement is one line
            // and gets a single tag pair: "a\nb" becomes "<ud>a\\nb</ud>".
            return userData(STATEMENT_PATTERN.matcher(text).replaceAll(STATEMENT_REPLACEMENT).replace("\n", "\\n"));
        }

        @Override
        public final String unredactUserData(String text) {
            // Removes every start and end tag and keeps the content between them. Text replaced by
            // statement is not restored.
            return PATTERN.matcher(text).replaceAll("");
        }
    };
}
