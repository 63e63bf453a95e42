/*
 * Marks user data in log text by wrapping it in ud tags and can strip those tags again. One shared
 * instance is exposed, and the private constructor keeps other code from creating more.
 */
package com.couchbase.analytics.util;

import java.util.regex.Pattern;

import org.apache.hyracks.util.ILogRedactor;

public class AnalyticsLogRedactor implements ILogRedactor {
    public static final ILogRedactor INSTANCE = new AnalyticsLogRedactor();
    private static final String USER_DATA_START_TAG = "<ud>";
    private static final String USER_DATA_END_TAG = "</ud>";
    private static final String WRAPPED_USER_DATA = USER_DATA_START_TAG + "$0" + USER_DATA_END_TAG;
    private static final Pattern PATTERN = Pattern.compile(USER_DATA_START_TAG + '|' + USER_DATA_END_TAG);
    private static final Pattern SINGLE_LINE_TEXT_PATTERN = Pattern.compile(".+");

    private AnalyticsLogRedactor() { //NOSONAR
    }

    @Override
    public final String userData(String text) {
        // Dot does not match line terminators, so each non-empty line is wrapped separately and
        // "a\nb" becomes "<ud>a</ud>\n<ud>b</ud>".
        return SINGLE_LINE_TEXT_PATTERN.matcher(text).replaceAll(WRAPPED_USER_DATA);
    }

    /**
     * Statements carry user data, so they are tagged the same way.
     */
    @Override
    public final String statement(String text) {
        return userData(text);
    }

    @Override
    public final String unredactUserData(String text) {
        // Removes every start and end tag wherever it occurs, including tags already present in
        // the original text.
        return PATTERN.matcher(text).replaceAll("");
    }

}
