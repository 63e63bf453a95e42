/*
 * Reads one date/time argument per tuple and writes it back out through a DateTimeOutput with no
 * format, after screening the argument with a TypeChecker. A missing argument returns early
 * through isMissing, and a null one through isNull. Otherwise readDateTime fills the holder fields
 * and writeDateTime serializes them into resultStorage. The checker, holders and buffers are
 * fields reused on every call, so concurrent calls on one instance would overwrite each other.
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
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

/**
 * Runtime for date conversion of a single date/time argument.
 */
class DateConvertEval$_EvaluatorGen1 implements IScalarEvaluator {
    private final IScalarEvaluator eval0;

    private final DateTimeInput dateTimeInput;
    private final DateTimeOutput dateTimeOutput;

    private final IPointable argPtr0 = new VoidPointable();
    private final Mutable<ATypeTag> aType = new MutableObject<>();
    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    private final AMutableInt64 aChronon = new AMutableInt64(0L);
    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);

    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();

    private final FunctionIdentifier funcId;

    /**
     * The checker is created once per evaluator. isNull takes no argument, so it depends on what
     * this checker recorded during the preceding isMissing call.
     */
    private final TypeChecker typeChecker;

    DateConvertEval$_EvaluatorGen1(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0, DateTimeInput dateTimeInput,
            DateTimeOutput dateTimeOutput, FunctionIdentifier funcId) throws HyracksDataException {
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.dateTimeOutput = dateTimeOutput;
        this.funcId = funcId;
        typeChecker = new TypeChecker();
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable result) throws HyracksDataException {
        eval0.evaluate(tuple, argPtr0);

        // The missing check must stay ahead of the null check. On either early return evaluate
        // does not touch result, which is left as the checker set it.
        if (typeChecker.isMissing(argPtr0, result)) return;
        if (typeChecker.isNull(result)) return;

        // Only input that is neither missing nor null reaches this read. A false return still
        // yields null for values the checker let through but readDateTime cannot decode.
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null, funcId,
                0)) {
            PointableHelper.setNull(result);
            return;
        }

        resultStorage.reset();
        dateTimeOutput.writeDateTime(aType.getValue(), aTypeWithTimeZone.getValue(), aChronon,
                aTimeZoneOffset.getIntegerValue(), null, out);
        // result references resultStorage's bytes, which stay valid only until the next evaluate
        // call resets the buffer.
        result.set(resultStorage);
    }
}
