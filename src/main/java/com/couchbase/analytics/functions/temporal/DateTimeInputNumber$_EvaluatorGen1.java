/*
 * Decodes a 64-bit integer argument as a datetime chronon and reports it as a DATETIME with a time
 * zone. The offset and zone reported come from a TimeZoneHelper owned by the instance, which is
 * set at construction or later through setTimeZone. Only the out-holders passed as non-null are
 * written, and only after a successful read.
 */
package com.couchbase.analytics.functions.temporal;

import java.util.TimeZone;

import org.apache.asterix.om.base.AMutableInt32;
import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;

class DateTimeInputNumber$_EvaluatorGen1 implements DateTimeInput {

    /**
     * Created by its field initializer, so it is ready when the constructor calls setTimeZone.
     */
    private final TimeZoneHelper tzHelper = new TimeZoneHelper();

    private final TypeChecker typeChecker;

    /**
     * A null tz skips setTimeZone, keeping the helper's starting zone.
     */
    DateTimeInputNumber$_EvaluatorGen1(TimeZone tz) {
        if (tz != null) {
            setTimeZone(tz);
        }
        typeChecker = new TypeChecker();
    }

    @Override
    public void setTimeZone(TimeZone tz) {
        tzHelper.setTimeZone(tz);
    }

    @Override
    public boolean readDateTime(IPointable ptr, Mutable<ATypeTag> typeOut, Mutable<Boolean> typeWithTimeZoneOut,
            AMutableInt64 chrononOut, AMutableInt32 timeZoneOffsetOut, Mutable<TimeZone> timeZoneOut,
            FunctionIdentifier funcId, int argIdx) throws HyracksDataException {
        // On a failed read, false is returned and none of the out-holders is touched.
        if (DateFunctionUtils.readInt64(ptr, funcId, argIdx, chrononOut)) {
            if (typeOut != null) {
                typeOut.setValue(ATypeTag.DATETIME);
            }
            if (typeWithTimeZoneOut != null) {
                typeWithTimeZoneOut.setValue(true);
            }
            if (timeZoneOffsetOut != null) {
                // The offset is computed from the chronon just read, so it is found for each value
                // separately.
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
