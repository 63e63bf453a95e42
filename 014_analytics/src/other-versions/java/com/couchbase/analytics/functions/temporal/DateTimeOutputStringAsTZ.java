/*
 * Prints a datetime as text in a configurable zone. For each value it asks its TimeZoneHelper for
 * that zone's offset at the chronon, shifts the chronon by that offset, and prints it with that
 * offset, ignoring the source offset passed in.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.IOException;
import java.util.TimeZone;

import org.apache.asterix.om.types.ATypeTag;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

/**
 * Datetime output for a string in an arbitrary timezone.
 */
class DateTimeOutputStringAsTZ extends AbstractDateTimeOutputStringTZ {
    final TimeZoneHelper tzHelper = new TimeZoneHelper();

    /**
     * A null tz leaves the helper's starting zone in place.
     */
    DateTimeOutputStringAsTZ(TimeZone tz) {
        if (tz != null) {
            setTimeZone(tz);
        }
    }

    @Override
    public void setTimeZone(TimeZone tz) {
        tzHelper.setTimeZone(tz);
    }

    @Override
    void writeDateTimeWithTimeZone(ATypeTag type, long chronon, int timeZoneOffset, UTF8StringPointable format,
            StringBuilder out) throws IOException {
        int tzOffset = tzHelper.getTimeZoneOffset(chronon);
        long tzChronon = cal.adjustChrononByTimezone(chronon, tzOffset);
        print(type, tzChronon, true, tzOffset, format, out);
    }
}
