/*
 * Formats a zoned datetime as UTC text: the chronon is printed unshifted with offset 0, and the
 * offset the value carried is discarded.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.IOException;

import org.apache.asterix.om.types.ATypeTag;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

class DateTimeOutputStringAsUTC extends AbstractDateTimeOutputStringTZ {
    @Override
    void writeDateTimeWithTimeZone(ATypeTag type, long chronon, int timeZoneOffset, char dateTimeSeparator,
            UTF8StringPointable format, StringBuilder out) throws IOException {
        print(type, chronon, true, 0, dateTimeSeparator, format, out);
    }
}
