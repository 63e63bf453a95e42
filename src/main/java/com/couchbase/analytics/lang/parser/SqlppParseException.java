/*
 * A ParseException that carries the SourceLocation given at construction. The message goes to the
 * ParseException constructor, and getSourceLocation returns the stored location as is.
 */
package com.couchbase.analytics.lang.parser;

import org.apache.hyracks.api.exceptions.SourceLocation;

/**
 * a kind of {@link ParseException} with precise source location
 */
public final class SqlppParseException extends ParseException {

    private static final long serialVersionUID = -5832102195106795098L;

    private final SourceLocation sourceLoc;

    public SqlppParseException(SourceLocation sourceLoc, String message) {
        super(message);
        this.sourceLoc = sourceLoc;
    }

    public SourceLocation getSourceLocation() {
        return sourceLoc;
    }
}
