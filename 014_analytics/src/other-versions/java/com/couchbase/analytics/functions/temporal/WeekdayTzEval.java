/*
 * Computes the weekday of a date or datetime argument as seen in a time zone given by a second
 * argument, and returns it as a UTF-8 string. evaluate runs both argument evaluators and decodes
 * the temporal value with DateTimeInput. It resolves the zone through
 * DateFunctionUtils.readTimeZone, asks TimeZoneHelper for that zone's offset at the value's
 * chronon, and passes the chronon with that offset to DateComponent.DAY_OF_WEEK. An unreadable
 * value or an unresolved zone gives null. Holders, the zone helper and the output buffer are
 * fields reused on every call, so calls must not overlap.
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
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;
import org.apache.hyracks.util.string.UTF8StringWriter;

class WeekdayTzEval implements IScalarEvaluator {
    // date arg
    final IScalarEvaluator dateEval;
    final IPointable dateArgPtr = new VoidPointable();
    final Mutable<ATypeTag> aType = new MutableObject();
    final Mutable<Boolean> aTypeWithTimeZone = new MutableObject();
    final AMutableInt64 aChronon = new AMutableInt64(0);
    final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);
    final DateTimeInput dateTimeInput;

    // time zone Arg
    final IScalarEvaluator tzEval;
    final IPointable tzArgPtr = new VoidPointable();
    /**
     * Passed to readTimeZone along with the zone argument.
     */
    final UTF8StringPointable tzUtf8Ptr = new UTF8StringPointable();
    /**
     * Keeps the zone from the last call that reached setTimeZone; each call sets it before asking
     * for an offset, so no zone leaks from one tuple to the next.
     */
    final TimeZoneHelper tzHelper;

    // For storing the result.
    final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    final DataOutput out = resultStorage.getDataOutput();
    final UTF8StringWriter utf8Writer = new UTF8StringWriter();

    final FunctionIdentifier funcId;

    WeekdayTzEval(IHyracksTaskContext ctx, IScalarEvaluatorFactory dateEvalFactory,
            IScalarEvaluatorFactory tzEvalFactory, DateTimeInput dateTimeInput, FunctionIdentifier funcId)
            throws HyracksDataException {
        this.dateEval = dateEvalFactory.createScalarEvaluator(ctx);
        this.tzEval = tzEvalFactory.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.funcId = funcId;
        // One helper per evaluator, its zone replaced on each call that gets past both reads.
        this.tzHelper = new TimeZoneHelper();
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        dateEval.evaluate(tuple, dateArgPtr);
        // Both arguments are evaluated before either is checked, so the zone argument is computed
        // even when the date later proves unreadable.
        tzEval.evaluate(tuple, tzArgPtr);

        // A false return means the date argument could not be read; the result is null and the
        // zone is never resolved.
        if (!dateTimeInput.readDateTime(dateArgPtr, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null, funcId,
                0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        TimeZone tz = DateFunctionUtils.readTimeZone(tzArgPtr, tzUtf8Ptr);
        // When readTimeZone returns null the result is null, the same outcome as an unreadable
        // date.
        if (tz == null) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        tzHelper.setTimeZone(tz);

        // Apply time zone
        long chronon = aChronon.getLongValue();
        // The offset is asked for at this chronon and replaces the one decoded into
        // aTimeZoneOffset, which this method never reads.
        int tzOffset = tzHelper.getTimeZoneOffset(chronon);

        int weekday = DateComponent.DAY_OF_WEEK.getValue((ATypeTag) aType.getValue(), aTypeWithTimeZone.getValue(),
                chronon, tzOffset);

        // Reset first, or the new string would follow the previous tuple's bytes in the buffer.
        resultStorage.reset();
        DateFunctionUtils.writeWeekDay(weekday, utf8Writer, out);
        resultPointable.set(resultStorage);
    }

}
