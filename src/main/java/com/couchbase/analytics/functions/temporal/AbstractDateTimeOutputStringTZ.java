/*
 * Splits string output on whether the value's type carries a time zone. Zoned types go to the
 * subclass hook with the effective offset. Unzoned types are printed through print with no zone
 * suffix and a zero offset.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.IOException;

import org.apache.asterix.om.base.AInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

abstract class AbstractDateTimeOutputStringTZ extends AbstractDateTimeOutputString {

    @Override
    final void writeDateTime(ATypeTag type, boolean typeWithTimeZone, AInt64 aChronon,
            int effectiveTimeZoneOffset, char dateTimeSeparator, UTF8StringPointable format,
            StringBuilder out) throws IOException {
        if (typeWithTimeZone) {
            writeDateTimeWithTimeZone(type, aChronon.getLongValue(), effectiveTimeZoneOffset,
                    dateTimeSeparator, format, out);
        } else {
            writeDateTimeWithoutTimeZone(type, aChronon.getLongValue(), dateTimeSeparator, format, out);
        }
    }

    abstract void writeDateTimeWithTimeZone(ATypeTag type, long chronon, int effectiveTimeZoneOffset,
            char dateTimeSeparator, UTF8StringPointable format, StringBuilder out) throws IOException;

    private void writeDateTimeWithoutTimeZone(ATypeTag type, long chronon, char dateTimeSeparator,
            UTF8StringPointable format, StringBuilder out) throws IOException {
        // With printTimeZone false the zero offset itself is never printed. A format sample that
        // includes a zone still prints the JVM default zone's offset.
        print(type, chronon, false, 0, dateTimeSeparator, format, out);
    }

}
