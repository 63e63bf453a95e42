/*
 * Decodes a 64-bit integer argument as a datetime chronon and reports it as a DATETIME that
 * carries a time zone, with the offset and zone taken from a per-instance TimeZoneHelper. The zone
 * can be set at construction or later through setTimeZone, and each readDateTime call uses the
 * zone current at that moment.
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

/**
 * Datetime input for a number.
 */
class DateTimeInputNumber implements DateTimeInput {
    final TimeZoneHelper tzHelper = new TimeZoneHelper();

    /**
     * A null tz skips setTimeZone and leaves the helper's starting zone in place; tzHelper already
     * exists here because field initializers run before the constructor body.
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
            FunctionIdentifier funcId, int argIdx) throws HyracksDataException {
        // If the read fails, false is returned and no out-holder is written, so they keep whatever
        // values they held before.
        if (DateFunctionUtils.readInt64(ptr, funcId, argIdx, chrononOut)) {
            if (typeOut != null) {
                typeOut.setValue(ATypeTag.DATETIME);
            }
            if (typeWithTimeZoneOut != null) {
                typeWithTimeZoneOut.setValue(true);
            }
            if (timeZoneOffsetOut != null) {
                // The offset is looked up for this particular chronon instead of once per zone.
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
