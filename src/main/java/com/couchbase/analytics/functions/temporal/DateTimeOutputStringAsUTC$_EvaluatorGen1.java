/*
 * Prints a datetime as text with a zero offset: the chronon is not shifted, and the timeZoneOffset
 * passed in plays no part.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.IOException;

import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

class DateTimeOutputStringAsUTC$_EvaluatorGen1 extends AbstractDateTimeOutputStringTZ$_EvaluatorGen1 {

    private final TypeChecker typeChecker = new TypeChecker();

    @Override
    void writeDateTimeWithTimeZone(ATypeTag type, long chronon, int timeZoneOffset, UTF8StringPointable format,
            StringBuilder out) throws IOException {
        // No adjustment is applied because the printed offset is zero.
        print(type, chronon, true, 0, format, out);
    }
}
