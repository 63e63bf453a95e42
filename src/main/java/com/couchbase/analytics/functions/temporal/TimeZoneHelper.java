/*
 * Caches a time zone's raw offset and daylight saving amount, and returns the negated total offset
 * in milliseconds for a given instant.
 */
package com.couchbase.analytics.functions.temporal;

import java.util.Date;
import java.util.TimeZone;

class TimeZoneHelper {

    private final Date dt = new Date(0);
    private TimeZone tz;
    private int tzRawOffset;
    private int tzDSTSavings;

    TimeZone getTimeZone() {
        return tz;
    }

    void setTimeZone(TimeZone tz) {
        this.tz = tz;
        tzRawOffset = tz.getRawOffset();
        tzDSTSavings = tz.getDSTSavings();
    }

    int getTimeZoneOffset(long chronon) {
        int tzOffset = tzRawOffset;
        dt.setTime(chronon);
        if (tz.inDaylightTime(dt)) {
            tzOffset += tzDSTSavings;
        }
        // Example: with a raw offset of 3,600,000 and savings of 3,600,000, an instant inside
        // daylight time gives -7,200,000. setTimeZone must run before this method.
        return -tzOffset;
    }
}
