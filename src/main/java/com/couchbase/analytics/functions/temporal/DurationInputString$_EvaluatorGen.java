/*
 * Parses a string argument as a duration in nanoseconds and reports it as a day-time duration
 * without a time zone. readDateTime reads the argument as a string, and only if that succeeds does
 * parseDuration convert the text. If either step fails it returns false, so the caller can treat
 * the value as unreadable.
 */
package com.couchbase.analytics.functions.temporal;

import java.util.TimeZone;

import org.apache.asterix.common.api.Duration;
import org.apache.asterix.om.base.AMutableInt32;
import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

class DurationInputString$_EvaluatorGen implements DateTimeInput {
    /**
     * Repointed at the argument on each call, so an instance carries state between calls.
     */
    private final UTF8StringPointable utf8Ptr = new UTF8StringPointable();

    private final TypeChecker typeChecker;

    DurationInputString$_EvaluatorGen(){
        typeChecker = new TypeChecker();
    }

    @Override
    public boolean readDateTime(IPointable ptr, Mutable<ATypeTag> typeOut, Mutable<Boolean> typeWithTimeZoneOut,
            AMutableInt64 chrononOut, AMutableInt32 timeZoneOffsetOut, Mutable<TimeZone> timeZoneOut,
            FunctionIdentifier funcId, int argIdx) {
        // The offset and time-zone holders are left as they were; the type and flag are written
        // only after a successful parse.
        return DateFunctionUtils.readString(ptr, utf8Ptr)
                && parseDuration(utf8Ptr, typeOut, typeWithTimeZoneOut, chrononOut);
    }

    private boolean parseDuration(UTF8StringPointable utf8Ptr, Mutable<ATypeTag> typeOut,
            Mutable<Boolean> typeWithTimeZoneOut, AMutableInt64 chrononOut) {
        try {
            // The UTF-8 bytes are turned into a Java string before parsing, which allocates on
            // every call.
            long duration = Duration.parseDurationStringToNanos(utf8Ptr.toString());
            chrononOut.setValue(duration);
            typeOut.setValue(ATypeTag.DAYTIMEDURATION);
            typeWithTimeZoneOut.setValue(false);
            return true;
        } catch (HyracksDataException e) {
            return false;
        }
    }
}
