/*
 * Decodes a string argument as a duration, converting its text to nanoseconds and reporting it as
 * a day-time duration with no time zone. readDateTime first reads the argument as a string, then
 * hands the text to parseDuration. A false from either step means the value could not be read.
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
     * Reused on every call: readString repoints it at the current argument, so an instance keeps
     * state between calls.
     */
    final UTF8StringPointable utf8Ptr = new UTF8StringPointable();

    @Override
    public boolean readDateTime(IPointable ptr, Mutable<ATypeTag> typeOut, Mutable<Boolean> typeWithTimeZoneOut,
            AMutableInt64 chrononOut, AMutableInt32 timeZoneOffsetOut, Mutable<TimeZone> timeZoneOut,
            FunctionIdentifier funcId, int argIdx) {
        // The && skips parsing when the argument cannot be read as a string. The offset and zone
        // holders are never written.
        return DateFunctionUtils.readString(ptr, utf8Ptr)
                && parseDuration(utf8Ptr, typeOut, typeWithTimeZoneOut, chrononOut);
    }

    final boolean parseDuration(UTF8StringPointable utf8Ptr, Mutable<ATypeTag> typeOut,
            Mutable<Boolean> typeWithTimeZoneOut, AMutableInt64 chrononOut) {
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
