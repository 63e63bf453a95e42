/*
 * Event severity levels; stringValue gives the lowercase name, such as "warn".
 */
package com.couchbase.analytics.eventlog;

public enum Severity {
    INFO,
    ERROR,
    WARN,
    FATAL,;

    public String stringValue() {
        return this.name().toLowerCase();
    }
}
