/*
 * Reads a numeric argument as a day-time duration for the temporal conversion evaluators.
 * readDateTime lets DateFunctionUtils.readInt64 fill chrononOut, and only when that read succeeds
 * does it tag the value DAYTIMEDURATION with no time zone.
 */
package com.couchbase.analytics.functions.temporal;

import java.util.TimeZone;

import org.apache.asterix.om.base.AMutableInt32;
import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;

public class DurationInputNumber implements DateTimeInput {

    /**
     * The class holds no fields, so this one instance can be reused by every caller.
     */
    static final DurationInputNumber INSTANCE = new DurationInputNumber();

    @Override
    public boolean readDateTime(IPointable ptr, Mutable<ATypeTag> typeOut, Mutable<Boolean> typeWithTimeZoneOut,
            AMutableInt64 chrononOut, AMutableInt32 timeZoneOffsetOut, Mutable<TimeZone> timeZoneOut,
            Mutable<Character> dateTimeSeparatorOut, FunctionIdentifier funcId, int argIdx)
            throws HyracksDataException {
        // The integer is kept unchanged as the chronon. The offset, zone and separator outputs are
        // never touched, and false comes back whenever readInt64 reports failure.
        if (DateFunctionUtils.readInt64(ptr, funcId, argIdx, chrononOut)) {
            typeOut.setValue(ATypeTag.DAYTIMEDURATION);
            typeWithTimeZoneOut.setValue(false);
            return true;
        }
        return false;
    }
}
