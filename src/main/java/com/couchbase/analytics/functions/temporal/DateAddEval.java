/*
 * Evaluates a date-add call. For each tuple it evaluates three argument expressions, reads a
 * date/time, an integer count and a component name from them, asks the matching DateComponent to
 * shift the value, and writes the result through the configured DateTimeOutput. Input parsing and
 * output formatting are supplied by the descriptor, so the same evaluator serves the numeric and
 * string forms. A missing or null argument is propagated. An unreadable value, an unknown
 * component or a failed add yields null.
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

class DateAddEval implements IScalarEvaluator {

    /**
     * Argument evaluators built once from the factories; each call fills argPtr0 to argPtr2 with
     * their results.
     */
    private final IScalarEvaluator eval0;
    private final IScalarEvaluator eval1;
    private final IScalarEvaluator eval2;

    private final DateTimeInput dateTimeInput;
    private final DateTimeOutput dateTimeOutput;

    private final IPointable argPtr0 = new VoidPointable();
    private final IPointable argPtr1 = new VoidPointable();
    private final IPointable argPtr2 = new VoidPointable();
    private final UTF8StringPointable strPtr2 = new UTF8StringPointable();

    /**
     * Holders the reader fills with type, zone flag, chronon, offset, zone and separator. aChronon
     * and aTimeZoneOffset are later overwritten with the shifted result.
     */
    private final Mutable<ATypeTag> aType = new MutableObject();
    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject();
    /**
     * Starts as '\0', which the string output in AbstractDateTimeOutputString replaces with T if
     * the reader does not set it.
     */
    private final Mutable<Character> aDateTimeSeparator = new MutableObject<>(Character.valueOf('\0'));
    private final AMutableInt64 aChronon = new AMutableInt64(0);
    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);
    private final AMutableInt64 aCount = new AMutableInt64(0);
    private final Mutable<TimeZone> aTimeZone = new MutableObject<>();

    private final TimeZoneHelper tzHelper = new TimeZoneHelper();
    /**
     * Reused for every result. The pointable set on result refers to it, so a result stays valid
     * only until the next evaluate call.
     */
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();

    private final FunctionIdentifier funcId;
    private final int dateTimeArgIdx;

    DateAddEval(IEvaluatorContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            IScalarEvaluatorFactory eval2, DateTimeInput dateTimeInput, DateTimeOutput dateTimeOutput,
            FunctionIdentifier funcId) throws HyracksDataException {
        this(ctx, eval0, eval1, eval2, dateTimeInput, dateTimeOutput, funcId, 0);
    }

    /**
     * dateTimeArgIdx is the position of the date/time argument in the call, for functions that
     * pass their arguments in another order.
     */
    DateAddEval(IEvaluatorContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            IScalarEvaluatorFactory eval2, DateTimeInput dateTimeInput, DateTimeOutput dateTimeOutput,
            FunctionIdentifier funcId, int dateTimeArgIdx) throws HyracksDataException {
        this.dateTimeArgIdx = dateTimeArgIdx;
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.eval2 = eval2.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.dateTimeOutput = dateTimeOutput;
        this.funcId = funcId;
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable result) throws HyracksDataException {
        eval0.evaluate(tuple, argPtr0);
        eval1.evaluate(tuple, argPtr1);
        eval2.evaluate(tuple, argPtr2);

        // Returns early, with result set to missing or null, when any argument is one of those.
        if (PointableHelper.checkAndSetMissingOrNull(result, argPtr0, argPtr1, argPtr2)) {
            return;
        }

        // Read date/time (first argument).
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset,
                aTimeZone, aDateTimeSeparator, funcId, dateTimeArgIdx)) {
            PointableHelper.setNull(result);
            return;
        }
        // The input values are copied out before add runs, because add writes its result into
        // aChronon and aTimeZoneOffset.
        long chronon = aChronon.getLongValue();
        ATypeTag type = aType.getValue();
        boolean typeWithTimeZone = aTypeWithTimeZone.getValue();
        int timeZoneOffset = aTimeZoneOffset.getIntegerValue();
        TimeZone timeZone = aTimeZone.getValue();

        // Read count (second argument).
        if (!DateFunctionUtils.readInt64(argPtr1, funcId, 1, aCount)) {
            PointableHelper.setNull(result);
            return;
        }

        // Read component (third argument).
        if (!DateFunctionUtils.readString(argPtr2, strPtr2)) {
            PointableHelper.setNull(result);
            return;
        }
        // An unrecognised component name gives null, as does an add that returns false.
        DateComponent dateComponent = DateComponent.findByName(strPtr2);
        if (dateComponent == null || !dateComponent.add(type, typeWithTimeZone, chronon, timeZoneOffset,
                timeZone, aCount.getLongValue(), aChronon, aTimeZoneOffset, tzHelper)) {
            PointableHelper.setNull(result);
            return;
        }

        // Write result.
        resultStorage.reset();
        // A null format selects the default layout, using the separator captured from the input.
        dateTimeOutput.writeDateTime(type, typeWithTimeZone, aChronon, aTimeZoneOffset.getIntegerValue(),
                aDateTimeSeparator.getValue(), null, out);
        result.set(resultStorage);
    }

}
