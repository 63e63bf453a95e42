/*
 * Formats a zoned datetime as text in the configured zone, ignoring the offset the value carried.
 * writeDateTimeWithTimeZone looks up the zone's offset at the chronon and shifts the chronon by
 * it. It then passes both to the inherited print with the zone flag set.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.IOException;
import java.util.TimeZone;

import org.apache.asterix.om.types.ATypeTag;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

class DateTimeOutputStringAsTZ extends AbstractDateTimeOutputStringTZ {
    private final TimeZoneHelper tzHelper = new TimeZoneHelper();

    /**
     * A null zone skips setTimeZone, leaving the helper at its default.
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
    void writeDateTimeWithTimeZone(ATypeTag type, long chronon, int timeZoneOffset, char dateTimeSeparator,
            UTF8StringPointable format, StringBuilder out) throws IOException {
        // The incoming timeZoneOffset parameter is unused. The offset is taken from the configured
        // zone at this instant, so it follows that zone's daylight-saving rules.
        int tzOffset = tzHelper.getTimeZoneOffset(chronon);
        long tzChronon = cal.adjustChrononByTimezone(chronon, tzOffset);
        print(type, tzChronon, true, tzOffset, dateTimeSeparator, format, out);
    }
}
