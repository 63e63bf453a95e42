/*
 * Reads a string argument as a day-time duration. readDateTime first extracts the UTF-8 string
 * into a reused pointable through DateFunctionUtils.readString. parseDuration then converts the
 * text to nanoseconds with Duration.parseDurationStringToNanos and tags the result DAYTIMEDURATION
 * with no time zone. A string that will not parse gives false instead of an exception.
 */
package com.couchbase.analytics.functions.temporal;

import java.util.TimeZone;

import org.apache.asterix.common.api.Duration;
import org.apache.asterix.om.base.AMutableInt32;
import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

class DurationInputString implements DateTimeInput {

    /**
     * Reused for every value read, so an instance carries per-call state between readString and
     * parseDuration.
     */
    private final UTF8StringPointable utf8Ptr = new UTF8StringPointable();

    @Override
    public boolean readDateTime(IPointable ptr, Mutable<ATypeTag> typeOut, Mutable<Boolean> typeWithTimeZoneOut,
            AMutableInt64 chrononOut, AMutableInt32 timeZoneOffsetOut, Mutable<TimeZone> timeZoneOut,
            Mutable<Character> dateTimeSeparatorOut, FunctionIdentifier funcId, int argIdx) {
        // The && short-circuits, so parsing is tried only after the argument was read as a string.
        return DateFunctionUtils.readString(ptr, utf8Ptr) && parseDuration(utf8Ptr, typeOut, typeWithTimeZoneOut, chrononOut);
    }

    private boolean parseDuration(UTF8StringPointable utf8Ptr, Mutable<ATypeTag> typeOut, Mutable<Boolean> typeWithTimeZoneOut, AMutableInt64 chrononOut) {
        try {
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
