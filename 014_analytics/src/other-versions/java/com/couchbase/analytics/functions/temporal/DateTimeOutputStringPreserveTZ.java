/*
 * Prints a datetime as text in the zone it arrived with: the chronon is shifted by the supplied
 * source offset and printed with that same offset, so no configured zone is involved.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.IOException;

import org.apache.asterix.om.types.ATypeTag;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

/**
 * Datetime output for a string in the source timezone.
 */
class DateTimeOutputStringPreserveTZ extends AbstractDateTimeOutputStringTZ {
    @Override
    void writeDateTimeWithTimeZone(ATypeTag type, long chronon, int timeZoneOffset, UTF8StringPointable format,
            StringBuilder out) throws IOException {
        long tzChronon = cal.adjustChrononByTimezone(chronon, timeZoneOffset);
        print(type, tzChronon, true, timeZoneOffset, format, out);
    }
}
