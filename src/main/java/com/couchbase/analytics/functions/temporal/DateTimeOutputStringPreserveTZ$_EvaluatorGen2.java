/*
 * Prints a datetime as text in its source zone: the chronon is shifted by the offset supplied with
 * it and printed alongside that offset.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.IOException;

import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

class DateTimeOutputStringPreserveTZ$_EvaluatorGen2 extends AbstractDateTimeOutputStringTZ$_EvaluatorGen2 {

    private final TypeChecker typeChecker = new TypeChecker();

    @Override
    void writeDateTimeWithTimeZone(ATypeTag type, long chronon, int timeZoneOffset, UTF8StringPointable format,
            StringBuilder out) throws IOException {
        // The shift uses the caller's offset; this class keeps no zone of its own.
        long tzChronon = cal.adjustChrononByTimezone(chronon, timeZoneOffset);
        print(type, tzChronon, true, timeZoneOffset, format, out);
    }
}
