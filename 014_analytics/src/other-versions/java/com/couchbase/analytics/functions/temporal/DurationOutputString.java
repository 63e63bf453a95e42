/*
 * Writes a duration chronon, taken as nanoseconds, as text.
 */
package com.couchbase.analytics.functions.temporal;

import org.apache.asterix.common.api.Duration;
import org.apache.asterix.om.base.AInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

class DurationOutputString extends AbstractDateTimeOutputString {
    @Override
    void writeDateTime(ATypeTag type, boolean typeWithTimeZone, AInt64 aChronon, int timeZoneOffset,
            UTF8StringPointable format, StringBuilder out) {
        // Type, time-zone flag, offset and format are all ignored; only the chronon's long value
        // is formatted.
        Duration.formatNanos(aChronon.getLongValue(), out);
    }
}
