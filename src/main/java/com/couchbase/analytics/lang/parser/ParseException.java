package com.couchbase.analytics.lang.parser;

/**
 * A syntax error found while parsing a statement of this package's SQL++ dialect.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
