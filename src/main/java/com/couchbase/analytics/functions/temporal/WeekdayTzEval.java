/*
 * Returns, as a string, the weekday of an instant from the first argument as seen in a time zone
 * named by the second. evaluate yields missing or null when either argument is missing or null. It
 * then decodes the first argument through the injected DateTimeInput and the second through
 * DateFunctionUtils.readTimeZone, returning null when either cannot be read. TimeZoneHelper gives
 * the zone's offset for that exact instant, so daylight saving counts only when the instant falls
 * inside it. DAY_OF_WEEK combines the instant with that offset, and the number is written as a
 * UTF-8 string into reused storage.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;
import java.util.TimeZone;

import org.apache.asterix.om.base.AMutableInt32;
import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;
import org.apache.hyracks.util.string.UTF8StringWriter;

class WeekdayTzEval implements IScalarEvaluator {
    private final IScalarEvaluator eval0;
    private final IPointable argPtr0 = new VoidPointable();
    private final Mutable<ATypeTag> aType = new MutableObject<>();
    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    private final AMutableInt64 aChronon = new AMutableInt64(0);
    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);
    private final DateTimeInput dateTimeInput;

    private final IScalarEvaluator eval1;
    private final IPointable argPtr1 = new VoidPointable();
    private final UTF8StringPointable utf8Ptr1 = new UTF8StringPointable();
    private final TimeZoneHelper tzHelper;

    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();
    private final UTF8StringWriter utf8Writer = new UTF8StringWriter();
    private final FunctionIdentifier funcId;

    WeekdayTzEval(IEvaluatorContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            DateTimeInput dateTimeInput, FunctionIdentifier funcId) throws HyracksDataException {
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.funcId = funcId;
        // Each evaluator owns its helper because setTimeZone overwrites the cached zone and
        // offsets on every call.
        this.tzHelper = new TimeZoneHelper();
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        eval0.evaluate(tuple, argPtr0);
        eval1.evaluate(tuple, argPtr1);
        if (PointableHelper.checkAndSetMissingOrNull(resultPointable, argPtr0, argPtr1)) {
            return;
        }

        // The instant is decoded before the zone, so a failure here returns null without reading
        // the second argument.
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null, null,
                funcId, 0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        TimeZone tz = DateFunctionUtils.readTimeZone(argPtr1, utf8Ptr1);
        if (tz == null) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // The zone is set again on every call because each tuple may carry a different zone
        // string.
        tzHelper.setTimeZone(tz);

        long chronon = aChronon.getLongValue();
        // Example: for a zone with a raw offset of 3,600,000 and savings of 3,600,000, tzOffset is
        // -7,200,000 inside daylight time and -3,600,000 outside it.
        int tzOffset = tzHelper.getTimeZoneOffset(chronon);

        // The offset computed from the zone argument takes the place of the one decoded from the
        // first argument, so the zone argument decides which day the instant falls on.
        int weekday = DateComponent.DAY_OF_WEEK.getValue(aType.getValue(), aTypeWithTimeZone.getValue(), chronon,
                tzOffset);

        resultStorage.reset();
        DateFunctionUtils.writeWeekDay(weekday, utf8Writer, out);
        resultPointable.set(resultStorage);
    }
}
