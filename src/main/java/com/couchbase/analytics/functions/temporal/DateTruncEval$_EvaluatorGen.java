/*
 * For each tuple, truncates a temporal value to a date component named by a second argument.
 * Missing and null arguments are screened through a TypeChecker first. Then a DateTimeInput
 * decodes the value into shared mutable holders, DateComponent.trunc rewrites its chronon and
 * offset, and a DateTimeOutput writes the result into a buffer this evaluator owns, keeping the
 * input's type tag. Decode, lookup or truncation failures give null rather than an error.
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

class DateTruncEval$_EvaluatorGen implements IScalarEvaluator {
    /**
     * Child evaluators: eval0 yields the temporal value and eval1 the component name.
     */
    private final IScalarEvaluator eval0;

    private final IScalarEvaluator eval1;

    private final DateTimeInput dateTimeInput;

    private final DateTimeOutput dateTimeOutput;

    /**
     * Per-call scratch: pointables, holders and the output buffer are overwritten on each
     * evaluate, so an instance is for one caller at a time.
     */
    private final IPointable argPtr0 = new VoidPointable();

    private final IPointable argPtr1 = new VoidPointable();

    private final UTF8StringPointable strPtr1 = new UTF8StringPointable();

    private final Mutable<ATypeTag> aType = new MutableObject();

    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject();

    private final AMutableInt64 aChronon = new AMutableInt64(0);

    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);

    private final Mutable<TimeZone> aTimeZone = new MutableObject();

    private final TimeZoneHelper tzHelper = new TimeZoneHelper();

    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();

    private final DataOutput out = resultStorage.getDataOutput();

    private final FunctionIdentifier funcId;

    /**
     * Consulted after each child evaluation so evaluation stops early on missing or null
     * arguments.
     */
    private final TypeChecker typeChecker;

    DateTruncEval$_EvaluatorGen(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            DateTimeInput dateTimeInput, DateTimeOutput dateTimeOutput, FunctionIdentifier funcId)
            throws HyracksDataException {
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.dateTimeOutput = dateTimeOutput;
        this.funcId = funcId;
        typeChecker = new TypeChecker();
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        // Each argument is checked right after it is evaluated, so a missing first argument
        // returns before the second is even evaluated.
        eval0.evaluate(tuple, argPtr0);
        // When the checker reports missing, this method returns without touching resultPointable,
        // so whatever the checker placed there stands as the result.
        if (typeChecker.isMissing(argPtr0, resultPointable)) {
            return;
        }
        eval1.evaluate(tuple, argPtr1);
        if (typeChecker.isMissing(argPtr1, resultPointable)) {
            return;
        }
        // Null is tested once, after both arguments have passed the missing checks, so a missing
        // argument takes precedence over a null one.
        if (typeChecker.isNull(resultPointable)) {
            return;
        }
        // A value the reader cannot decode gives null; index 0 marks it as the first argument.
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, aTimeZone,
                funcId, 0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // The decoded inputs are copied to locals because trunc writes its output into the same
        // aChronon and aTimeZoneOffset holders.
        ATypeTag type = aType.getValue();
        boolean typeWithTimeZone = aTypeWithTimeZone.getValue();
        long chronon = aChronon.getLongValue();
        int timeZoneOffset = aTimeZoneOffset.getIntegerValue();
        TimeZone timeZone = aTimeZone.getValue();
        if (!DateFunctionUtils.readString(argPtr1, strPtr1)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // findByName returns null for an unrecognised name; that case and a false from trunc both
        // end in a null result.
        DateComponent dateComponent = DateComponent.findByName(strPtr1);
        if (dateComponent == null || !dateComponent.trunc(typeWithTimeZone, chronon, timeZoneOffset, timeZone,
                aChronon, aTimeZoneOffset, tzHelper)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // Reset clears the previous tuple's bytes. The output uses the input's type tag and
        // time-zone flag with the truncated chronon and offset, and no format.
        resultStorage.reset();
        dateTimeOutput.writeDateTime(type, typeWithTimeZone, aChronon, aTimeZoneOffset.getIntegerValue(), null, out);
        // The result points into this evaluator's buffer and stays valid only until the next
        // evaluate resets it.
        resultPointable.set(resultStorage);
    }
}
