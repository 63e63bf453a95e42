/*
 * Prints a datetime as text in a configurable zone. Each value's chronon is shifted by the offset
 * that the TimeZoneHelper gives for that chronon, then printed with that offset; the
 * timeZoneOffset argument is not used.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.IOException;
import java.util.TimeZone;

import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

class DateTimeOutputStringAsTZ$_EvaluatorGen extends AbstractDateTimeOutputStringTZ$_EvaluatorGen {

    private final TimeZoneHelper tzHelper = new TimeZoneHelper();

    private final TypeChecker typeChecker;

    /**
     * A null tz skips setTimeZone, so the helper keeps its starting zone.
     */
    DateTimeOutputStringAsTZ$_EvaluatorGen(TimeZone tz) {
        if (tz != null) {
            setTimeZone(tz);
        }
        typeChecker = new TypeChecker();
    }

    @Override
    public void setTimeZone(TimeZone tz) {
        tzHelper.setTimeZone(tz);
    }

    @Override
    void writeDateTimeWithTimeZone(ATypeTag type, long chronon, int timeZoneOffset, UTF8StringPointable format,
            StringBuilder out) throws IOException {
        // The offset is looked up at this chronon rather than taken from the caller.
        int tzOffset = tzHelper.getTimeZoneOffset(chronon);
        long tzChronon = cal.adjustChrononByTimezone(chronon, tzOffset);
        print(type, tzChronon, true, tzOffset, format, out);
    }
}
