package com.couchbase.analytics.functions.temporal;

import java.io.IOException;

import org.apache.asterix.om.types.ATypeTag;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

/**
 * Datetime output for a string in UTC.
 */
class DateTimeOutputStringAsUTC extends AbstractDateTimeOutputStringTZ {
    /**
     * The chronon is printed without any adjustChrononByTimezone call, so the text shows UTC time.
     */
    @Override
    void writeDateTimeWithTimeZone(ATypeTag type, long chronon, int timeZoneOffset, UTF8StringPointable format,
            StringBuilder out) throws IOException {
        // the source offset is ignored; the chronon is printed with a zero offset
        print(type, chronon, true, 0, format, out);
    }
}
