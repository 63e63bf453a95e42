/*
 * Formats a zoned datetime in the offset it carried. The chronon is shifted by that offset and
 * printed with it, so a value read with an offset is written back with the same offset.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.IOException;

import org.apache.asterix.om.types.ATypeTag;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

class DateTimeOutputStringPreserveTZ extends AbstractDateTimeOutputStringTZ {
    @Override
    void writeDateTimeWithTimeZone(ATypeTag type, long chronon, int timeZoneOffset, char dateTimeSeparator,
            UTF8StringPointable format, StringBuilder out) throws IOException {
        long tzChronon = cal.adjustChrononByTimezone(chronon, timeZoneOffset);
        print(type, tzChronon, true, timeZoneOffset, dateTimeSeparator, format, out);
    }
}
