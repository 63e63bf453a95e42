/*
 * Reads a datetime argument stored as a 64-bit integer chronon and always reports it as a zoned
 * DATETIME. The offset comes from the configured zone. readDateTime hands the integer read to
 * DateFunctionUtils.readInt64, which fills chrononOut. The optional outputs are filled only when
 * that read succeeds. The separator output is never written here.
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

class DateTimeInputNumber implements DateTimeInput {
    /**
     * Holds the zone given through setTimeZone and is asked for both the zone itself and its
     * offset at a given chronon.
     */
    private final TimeZoneHelper tzHelper = new TimeZoneHelper();

    /**
     * A null zone skips setTimeZone, so the helper stays in its default state.
     */
    DateTimeInputNumber(TimeZone tz) {
        if (tz != null) {
            setTimeZone(tz);
        }
    }

    @Override
    public void setTimeZone(TimeZone tz) {
        tzHelper.setTimeZone(tz);
    }

    @Override
    public boolean readDateTime(IPointable ptr, Mutable<ATypeTag> typeOut, Mutable<Boolean> typeWithTimeZoneOut,
            AMutableInt64 chrononOut, AMutableInt32 timeZoneOffsetOut, Mutable<TimeZone> timeZoneOut,
            Mutable<Character> dateTimeSeparatorOut, FunctionIdentifier funcId, int argIdx) throws HyracksDataException {
        // Every output except chrononOut may be null and is written only when supplied. If the
        // integer read fails, false is returned and none of the optional outputs are touched.
        if (DateFunctionUtils.readInt64(ptr, funcId, argIdx, chrononOut)) {
            if (typeOut != null) {
                typeOut.setValue(ATypeTag.DATETIME);
            }
            if (typeWithTimeZoneOut != null) {
                typeWithTimeZoneOut.setValue(true);
            }
            if (timeZoneOffsetOut != null) {
                // The offset is looked up at this exact chronon, so a zone with daylight saving
                // can give different offsets for different instants.
                int tzOffset = tzHelper.getTimeZoneOffset(chrononOut.getLongValue());
                timeZoneOffsetOut.setValue(tzOffset);
            }
            if (timeZoneOut != null) {
                timeZoneOut.setValue(tzHelper.getTimeZone());
            }
            return true;
        }

        return false;
    }
}
