/*
 * Reads an argument as a 64-bit integer and reports it as a day-time duration whose chronon is
 * that integer, with no time zone.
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
     * One shared instance suffices because the class keeps no fields.
     */
    static final DurationInputNumber INSTANCE = new DurationInputNumber();

    @Override
    public boolean readDateTime(IPointable ptr, Mutable<ATypeTag> typeOut, Mutable<Boolean> typeWithTimeZoneOut,
            AMutableInt64 chrononOut, AMutableInt32 timeZoneOffsetOut, Mutable<TimeZone> timeZoneOut,
            FunctionIdentifier funcId, int argIdx) throws HyracksDataException {
        // Only the chronon, type and time-zone flag are set, and the offset and zone holders keep
        // whatever they held before. On failure, the type and flag are left unchanged.
        if (DateFunctionUtils.readInt64(ptr, funcId, argIdx, chrononOut)) {
            typeOut.setValue(ATypeTag.DAYTIMEDURATION);
            typeWithTimeZoneOut.setValue(false);
            return true;
        }
        return false;
    }
}
