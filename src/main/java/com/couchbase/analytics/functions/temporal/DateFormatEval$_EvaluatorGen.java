/*
 * Formats a date-time value with a format string for each input tuple, and stops before any
 * parsing when an argument is MISSING or NULL. The constructor builds one evaluator per argument.
 * evaluate runs the first one and screens it with the TypeChecker, then runs and screens the
 * second. After a NULL check it parses the first argument through DateTimeInput, and
 * DateTimeOutput writes the formatted bytes into a reused buffer. All pointables, holders and the
 * buffer are instance state that every call overwrites, so an instance must not serve two evaluate
 * calls at once.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;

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

/**
 * Variant of {@link DateFormatEval} that returns early when an argument is missing or null.
 */
class DateFormatEval$_EvaluatorGen implements IScalarEvaluator {

    /**
     * Fallback format passed to writeDateTime when the second argument cannot be read as a string;
     * it is static and never written here, so all instances share it.
     */
    private static final UTF8StringPointable EMPTY_STR = UTF8StringPointable.generateUTF8Pointable("");

    private final IScalarEvaluator eval0;
    private final IScalarEvaluator eval1;

    private final DateTimeInput dateTimeInput;
    private final DateTimeOutput dateTimeOutput;

    private final IPointable argPtr0 = new VoidPointable();
    private final IPointable argPtr1 = new VoidPointable();

    private final UTF8StringPointable strPtr1 = new UTF8StringPointable();

    private final Mutable<ATypeTag> aType = new MutableObject<>();
    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    private final AMutableInt64 aChronon = new AMutableInt64(0);
    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);

    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();

    private final FunctionIdentifier funcId;

    private final TypeChecker typeChecker;

    DateFormatEval$_EvaluatorGen(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            DateTimeInput dateTimeInput, DateTimeOutput dateTimeOutput, FunctionIdentifier funcId)
            throws HyracksDataException {
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.dateTimeOutput = dateTimeOutput;
        this.funcId = funcId;
        this.typeChecker = new TypeChecker();
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        // Clears the bytes left from the previous tuple; without this, writeDateTime would append
        // after them.
        resultStorage.reset();

        eval0.evaluate(tuple, argPtr0);
        // Checking the first argument before evaluating the second means eval1 never runs for a
        // tuple whose arg0 is MISSING; the method returns without writing resultPointable itself.
        if (typeChecker.isMissing(argPtr0, resultPointable)) {
            return;

        }
        eval1.evaluate(tuple, argPtr1);
        if (typeChecker.isMissing(argPtr1, resultPointable)) {
            return;
        }
        // This call gets no argument pointer, so it can only answer from what the TypeChecker kept
        // during the two isMissing calls; it has to come after both of them.
        if (typeChecker.isNull(resultPointable)) {
            return;
        }

        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, funcId,
                0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        ATypeTag type = aType.getValue();
        boolean typeWithTimeZone = aTypeWithTimeZone.getValue();
        int timeZoneOffset = aTimeZoneOffset.getIntegerValue();

        boolean haveFormat = DateFunctionUtils.readString(argPtr1, strPtr1);

        // Writes through out directly into resultStorage; aChronon is passed as the holder object,
        // not as its long value.
        dateTimeOutput.writeDateTime(type, typeWithTimeZone, aChronon, timeZoneOffset, haveFormat ? strPtr1 : EMPTY_STR,
                out);
        resultPointable.set(resultStorage);
    }
}
