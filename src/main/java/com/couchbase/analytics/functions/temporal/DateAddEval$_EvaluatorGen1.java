/*
 * Implements date-add per tuple: the first argument is read as a date or time value, the second as
 * a 64-bit count and the third as a date component name, and the value is shifted by that many
 * units of the component. Each argument is evaluated and checked for missing in turn, and the
 * first missing one ends the call, leaving the result to the type checker. After that a single
 * null check runs, then the arguments are decoded. The constructor builds the argument evaluators
 * and one TypeChecker. evaluate reuses the same scratch fields and output buffer on every call.
 * Unreadable input, an unknown name or a failed addition yields null.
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

class DateAddEval$_EvaluatorGen1 implements IScalarEvaluator {

    /**
     * Argument evaluators in position order: date or time value, count, component name.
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
     * Out-parameters filled by readDateTime; aChronon and aTimeZoneOffset are reused again as
     * add's outputs.
     */
    private final Mutable<ATypeTag> aType = new MutableObject<>();

    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();

    private final AMutableInt64 aChronon = new AMutableInt64(0);

    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);

    private final AMutableInt64 aCount = new AMutableInt64(0);

    private final Mutable<TimeZone> aTimeZone = new MutableObject<>();

    private final TimeZoneHelper tzHelper = new TimeZoneHelper();

    /**
     * The result points into this buffer, so it is only valid until the next call resets it.
     */
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();

    private final DataOutput out = resultStorage.getDataOutput();

    private final FunctionIdentifier funcId;

    /**
     * Receives resultPointable in every check, so an early return leaves the result as the checker
     * set it.
     */
    private final TypeChecker typeChecker;

    DateAddEval$_EvaluatorGen1(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            IScalarEvaluatorFactory eval2, DateTimeInput dateTimeInput, DateTimeOutput dateTimeOutput,
            FunctionIdentifier funcId) throws HyracksDataException {
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.eval2 = eval2.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.dateTimeOutput = dateTimeOutput;
        this.funcId = funcId;

        typeChecker = new TypeChecker();
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        // Arguments are evaluated one at a time, so a missing first argument means the count and
        // name evaluators never run for this tuple.
        eval0.evaluate(tuple, argPtr0);
        if (typeChecker.isMissing(argPtr0, resultPointable)) {
            return;
        }

        eval1.evaluate(tuple, argPtr1);
        if (typeChecker.isMissing(argPtr1, resultPointable)) {
            return;
        }

        eval2.evaluate(tuple, argPtr2);
        if (typeChecker.isMissing(argPtr2, resultPointable)) {
            return;
        }

        // Runs only once all three arguments have passed the missing check, so a missing argument
        // takes precedence over a null one.
        if (typeChecker.isNull(resultPointable)) {
            return;
        }

        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, aTimeZone,
                funcId, 0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // Copied to locals because add below writes its result into the same aChronon and
        // aTimeZoneOffset holders.
        long chronon = aChronon.getLongValue();
        ATypeTag type = aType.getValue();
        boolean typeWithTimeZone = aTypeWithTimeZone.getValue();
        int timeZoneOffset = aTimeZoneOffset.getIntegerValue();
        TimeZone timeZone = aTimeZone.getValue();

        if (!DateFunctionUtils.readInt64(argPtr1, funcId, 1, aCount)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        if (!DateFunctionUtils.readString(argPtr2, strPtr2)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // Both an unmatched name and a false return from add give null instead of an error.
        DateComponent dateComponent = DateComponent.findByName(strPtr2);
        if (dateComponent == null || !dateComponent.add(type, typeWithTimeZone, chronon, timeZoneOffset, timeZone,
                aCount.getLongValue(), aChronon, aTimeZoneOffset, tzHelper)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // The output keeps the input's type tag and time-zone flag with the offset from add; the
        // TimeZone is passed as null.
        resultStorage.reset();
        dateTimeOutput.writeDateTime(type, typeWithTimeZone, aChronon, aTimeZoneOffset.getIntegerValue(), null, out);
        resultPointable.set(resultStorage);
    }
}
