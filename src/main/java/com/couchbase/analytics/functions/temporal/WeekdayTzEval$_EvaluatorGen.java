/*
 * Computes the weekday of a date or datetime argument as seen in a time zone given by a second
 * argument, returning it as a UTF-8 string. evaluate first lets a TypeChecker stop the call on a
 * missing date, a missing zone or a null. It then decodes the date with DateTimeInput, resolves
 * the zone with DateFunctionUtils.readTimeZone, and gets that zone's offset at the value's chronon
 * from TimeZoneHelper. DateComponent.DAY_OF_WEEK takes the chronon with that offset, and the
 * weekday is written into a reused buffer. Unreadable dates and unresolved zones give null. All
 * state lives in fields reused across calls, so calls must not overlap.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;
import java.util.TimeZone;

import org.apache.asterix.om.base.AMutableInt32;
import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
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

class WeekdayTzEval$_EvaluatorGen implements IScalarEvaluator {
    // date arg
    private final IScalarEvaluator dateEval;
    private final IPointable dateArgPtr = new VoidPointable();
    private final Mutable<ATypeTag> aType = new MutableObject();
    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject();
    private final AMutableInt64 aChronon = new AMutableInt64(0);
    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);
    private final DateTimeInput dateTimeInput;

    // time zone Arg
    private final IScalarEvaluator tzEval;
    private final IPointable tzArgPtr = new VoidPointable();
    private final UTF8StringPointable tzUtf8Ptr = new UTF8StringPointable();
    /**
     * Holds the zone from the last call that got past both reads; it is set again before each
     * offset lookup.
     */
    private final TimeZoneHelper tzHelper;

    // For storing the result.
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();
    private final UTF8StringWriter utf8Writer = new UTF8StringWriter();

    private final FunctionIdentifier funcId;

    private final TypeChecker typeChecker;

    WeekdayTzEval$_EvaluatorGen(IHyracksTaskContext ctx, IScalarEvaluatorFactory dateEvalFactory,
            IScalarEvaluatorFactory tzEvalFactory, DateTimeInput dateTimeInput, FunctionIdentifier funcId)
            throws HyracksDataException {
        this.dateEval = dateEvalFactory.createScalarEvaluator(ctx);
        this.tzEval = tzEvalFactory.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.funcId = funcId;
        // The helper and checker are created once and reused for every tuple.
        this.tzHelper = new TimeZoneHelper();
        this.typeChecker = new TypeChecker();

    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        dateEval.evaluate(tuple, dateArgPtr);

        // A missing date ends the call before the zone argument is even evaluated.
        if (typeChecker.isMissing(dateArgPtr, resultPointable)) {
            return;
        }

        // Evaluated only after the date passed the missing check, so a missing date skips this
        // evaluator entirely.
        tzEval.evaluate(tuple, tzArgPtr);

        // Either argument being missing stops the call here, before any null check, with
        // resultPointable as the checker set it.
        if (typeChecker.isMissing(tzArgPtr, resultPointable)) {
            return;
        }

        // A single null check follows both missing checks; it sees only resultPointable, so it
        // must stay after them.
        if (typeChecker.isNull(resultPointable)) {
            return;
        }


        // A date that passed every check can still fail to decode, which gives null, and the zone
        // is then never resolved.
        if (!dateTimeInput.readDateTime(dateArgPtr, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null, funcId,
                0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        TimeZone tz = DateFunctionUtils.readTimeZone(tzArgPtr, tzUtf8Ptr);
        // When readTimeZone returns null the result is null, the same as for an unreadable date.
        if (tz == null) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        tzHelper.setTimeZone(tz);

        // Apply time zone
        long chronon = aChronon.getLongValue();
        // The offset is asked for at this chronon and replaces the one decoded into
        // aTimeZoneOffset, which this method does not read.
        int tzOffset = tzHelper.getTimeZoneOffset(chronon);

        int weekday = DateComponent.DAY_OF_WEEK.getValue((ATypeTag) aType.getValue(), aTypeWithTimeZone.getValue(),
                chronon, tzOffset);

        // Reset first, or the string would follow the previous tuple's bytes in the buffer.
        resultStorage.reset();
        DateFunctionUtils.writeWeekDay(weekday, utf8Writer, out);
        resultPointable.set(resultStorage);
    }


}
