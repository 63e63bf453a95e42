/*
 * Renders a duration chronon, read as nanoseconds, as text appended to a StringBuilder.
 */
package com.couchbase.analytics.functions.temporal;

import org.apache.asterix.common.api.Duration;
import org.apache.asterix.om.base.AInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

class DurationOutputString$_EvaluatorGen1 extends AbstractDateTimeOutputString$_EvaluatorGen1 {
    private final TypeChecker typeChecker;

    DurationOutputString$_EvaluatorGen1(){
        typeChecker = new TypeChecker();
    }
    @Override
    void writeDateTime(ATypeTag type, boolean typeWithTimeZone, AInt64 aChronon, int timeZoneOffset,
            UTF8StringPointable format, StringBuilder out) {
        // Only the chronon is used. Type, time-zone flag, offset and format do not affect the
        // output, so any format argument, including null, gives the same text.
        Duration.formatNanos(aChronon.getLongValue(), out);
    }
}
