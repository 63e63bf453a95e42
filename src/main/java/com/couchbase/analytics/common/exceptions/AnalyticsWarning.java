/*
 * Wraps a Hyracks Warning as an IFormattedException so that AnalyticsError's mapping table can
 * turn it into an analytics coded message. The component, code, message, source location and
 * params accessors all forward to the wrapped warning. The factory of returns the mapped message,
 * or logs and returns null when no mapping exists.
 */
package com.couchbase.analytics.common.exceptions;

import java.io.Serializable;
import java.util.Optional;

import org.apache.asterix.common.api.ICodedMessage;
import org.apache.hyracks.api.exceptions.IError;
import org.apache.hyracks.api.exceptions.IFormattedException;
import org.apache.hyracks.api.exceptions.SourceLocation;
import org.apache.hyracks.api.exceptions.Warning;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsWarning implements IFormattedException {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Throwable[] EMPTY_THROWABLE_ARRAY = new Throwable[0]; // NOSONAR constant array

    private final Warning warning;

    private AnalyticsWarning(Warning warning) {
        this.warning = warning;
    }

    public static ICodedMessage of(Warning warning) {
        AnalyticsWarning analyticsWarning = new AnalyticsWarning(warning);
        AnalyticsError mappedWarning = AnalyticsError.ofFormatted(analyticsWarning);
        // The identity check works because ofFormatted falls back to the shared INTERNAL_ERROR
        // constant when the lookup by component plus code finds no mapping.
        if (mappedWarning == AnalyticsError.INTERNAL_ERROR) {
            // An internal error means we weren't able to map the warning to any of our defined warnings
            LOGGER.warn("unmapped warning {}", warning);
            // Callers receive null for an unmapped warning and must handle that case.
            return null;
        } else {
            return mappedWarning;
        }
    }

    @Override
    public String getComponent() {
        return warning.getComponent();
    }

    @Override
    public int getErrorCode() {
        return warning.getCode();
    }

    @Override
    public String getMessage() {
        return warning.getMessage();
    }

    /**
     * The wrapper has no IError to report, so this is always empty.
     */
    public Optional<IError> getError() {
        return Optional.empty();
    }

    /**
     * Returns one shared empty array, because a wrapped warning never has suppressed throwables.
     */
    public Throwable[] getSuppressed() {
        return EMPTY_THROWABLE_ARRAY;
    }

    @Override
    public SourceLocation getSourceLocation() {
        return warning.getSourceLocation();
    }

    @Override
    public Serializable[] getParams() {
        return warning.getParams();
    }
}
