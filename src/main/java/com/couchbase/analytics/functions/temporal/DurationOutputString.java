/*
 * Turns a duration chronon back into text by formatting its nanosecond count with
 * Duration.formatNanos.
 */
package com.couchbase.analytics.functions.temporal;

import org.apache.asterix.common.api.Duration;
import org.apache.asterix.om.base.AInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

class DurationOutputString extends AbstractDateTimeOutputString {

    @Override
    void writeDateTime(ATypeTag type, boolean typeWithTimeZone, AInt64 aChronon, int timeZoneOffset,
            char dateTimeSeparator, UTF8StringPointable format, StringBuilder out) {
        // Only the chronon is used; the type, zone offset, separator and format arguments are
        // ignored.
        Duration.formatNanos(aChronon.getLongValue(), out);
    }

}
