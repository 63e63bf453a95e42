/*
 * Reads one date/time argument per tuple and writes it back out through a DateTimeOutput with no
 * format. evaluate passes the argument bytes from eval0 to DateTimeInput.readDateTime, which fills
 * the four holder fields, and writeDateTime then serializes those holders into resultStorage. If
 * the read fails, the result is null instead. All holders and buffers are fields reused on every
 * call, so concurrent calls on one instance would overwrite each other.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;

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
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

/**
 * Runtime for date conversion of a single date/time argument.
 */
class DateConvertEval implements IScalarEvaluator {
    final IScalarEvaluator eval0;

    final DateTimeInput dateTimeInput;
    final DateTimeOutput dateTimeOutput;

    final IPointable argPtr0 = new VoidPointable();
    /**
     * These four holders receive readDateTime's output and are read back by writeDateTime within
     * the same call. Their values carry no meaning between tuples.
     */
    final Mutable<ATypeTag> aType = new MutableObject<>();
    final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    final AMutableInt64 aChronon = new AMutableInt64(0L);
    final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);

    final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    final DataOutput out = resultStorage.getDataOutput();

    final FunctionIdentifier funcId;

    DateConvertEval(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0, DateTimeInput dateTimeInput,
            DateTimeOutput dateTimeOutput, FunctionIdentifier funcId) throws HyracksDataException {
        // The child evaluator is built once here and reused for every tuple.
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.dateTimeOutput = dateTimeOutput;
        this.funcId = funcId;
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable result) throws HyracksDataException {
        eval0.evaluate(tuple, argPtr0);

        // A false return means the argument could not be decoded as a date/time, so the caller
        // gets null and nothing is written to resultStorage.
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null, funcId,
                0)) {
            PointableHelper.setNull(result);
            return;
        }

        resultStorage.reset();
        dateTimeOutput.writeDateTime(aType.getValue(), aTypeWithTimeZone.getValue(), aChronon,
                aTimeZoneOffset.getIntegerValue(), null, out);
        // result references resultStorage's bytes, so its content holds only until the next
        // evaluate call resets the buffer.
        result.set(resultStorage);
    }
}
