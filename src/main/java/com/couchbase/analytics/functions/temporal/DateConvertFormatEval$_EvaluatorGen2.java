/*
 * Reads a date/time argument and a format argument per tuple and writes the date/time back out
 * through a DateTimeOutput using that format, after screening both arguments with a TypeChecker.
 * Each argument is checked for missing right after it is evaluated, and one null check follows
 * both. readDateTime then fills the holder fields, the second argument is read as a string, and
 * writeDateTime serializes the holders with that format into resultStorage. The checker, holders
 * and buffers are fields reused on every call, so concurrent calls on one instance would overwrite
 * each other.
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
 * Runtime for date conversion of a date/time argument with a text format argument.
 */
class DateConvertFormatEval$_EvaluatorGen2 implements IScalarEvaluator {
    private final IScalarEvaluator eval0;
    private final IScalarEvaluator eval1;

    private final DateTimeInput dateTimeInput;
    private final DateTimeOutput dateTimeOutput;

    private final IPointable argPtr0 = new VoidPointable();
    private final IPointable argPtr1 = new VoidPointable();
    private final UTF8StringPointable strPtr1 = new UTF8StringPointable();

    private final Mutable<ATypeTag> aType = new MutableObject<>();
    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    private final AMutableInt64 aChronon = new AMutableInt64(0L);
    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);

    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();

    private final FunctionIdentifier funcId;

    /**
     * The checker is created once per evaluator. isNull takes no argument, so it relies on what
     * this checker recorded across the isMissing calls before it.
     */
    private final TypeChecker typeChecker;

    DateConvertFormatEval$_EvaluatorGen2(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0,
            IScalarEvaluatorFactory eval1, DateTimeInput dateTimeInput, DateTimeOutput dateTimeOutput,
            FunctionIdentifier funcId) throws HyracksDataException {
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.dateTimeOutput = dateTimeOutput;
        this.funcId = funcId;
        typeChecker = new TypeChecker();
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable result) throws HyracksDataException {
        eval0.evaluate(tuple, argPtr0);
        // Because this check runs before eval1, a missing first argument returns without ever
        // evaluating the second.
        if (typeChecker.isMissing(argPtr0, result)) return;
        eval1.evaluate(tuple, argPtr1);
        if (typeChecker.isMissing(argPtr1, result)) return;
        // isNull runs only after both missing checks, so a missing value in either argument takes
        // precedence over a null in either. On these early returns result is left as the checker
        // set it.
        if (typeChecker.isNull(result)) return;

        // A false return yields null for a first argument that passed the checker but cannot be
        // decoded as a date/time.
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null, funcId,
                0)) {
            PointableHelper.setNull(result);
            return;
        }

        boolean haveFormat = DateFunctionUtils.readString(argPtr1, strPtr1);
        // If argPtr1 does not read as a string, the shared DateFunctionUtils.EMPTY_STR is passed
        // instead, so a non-string format does not make the result null.
        UTF8StringPointable format = haveFormat ? strPtr1 : DateFunctionUtils.EMPTY_STR;
        resultStorage.reset();
        dateTimeOutput.writeDateTime(aType.getValue(), aTypeWithTimeZone.getValue(), aChronon,
                aTimeZoneOffset.getIntegerValue(), format, out);
        // result references resultStorage's bytes, which stay valid only until the next evaluate
        // call resets the buffer.
        result.set(resultStorage);
    }
}
