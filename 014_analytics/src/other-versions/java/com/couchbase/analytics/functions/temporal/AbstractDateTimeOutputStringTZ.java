/*
 * Routes date-time output by whether the value's type carries a time zone. writeDateTime unwraps
 * the chronon and sends zoned values, with their offset, to the subclass's
 * writeDateTimeWithTimeZone; it sends all other values to the inherited print with no zone. Both
 * dispatching methods are final, so subclasses supply only the zoned writer.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.IOException;

import org.apache.asterix.om.base.AInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

abstract class AbstractDateTimeOutputStringTZ extends AbstractDateTimeOutputString {

    @Override
    final void writeDateTime(ATypeTag type, boolean typeWithTimeZone, AInt64 aChronon, int timeZoneOffset,
            UTF8StringPointable format, StringBuilder out) throws IOException {
        if (typeWithTimeZone) {
            writeDateTimeWithTimeZone(type, aChronon.getLongValue(), timeZoneOffset, format, out);
        } else {
            writeDateTimeWithoutTimeZone(type, aChronon.getLongValue(), format, out);
        }
    }

    final void writeDateTimeWithoutTimeZone(ATypeTag type, long chronon, UTF8StringPointable format,
            StringBuilder out) throws IOException {
        // The false and 0 tell print there is no zone, so an offset such as 60 passed to
        // writeDateTime is dropped on this path.
        print(type, chronon, false, 0, format, out);
    }

    abstract void writeDateTimeWithTimeZone(ATypeTag type, long chronon, int timeZoneOffset,
            UTF8StringPointable format, StringBuilder out) throws IOException;

}
