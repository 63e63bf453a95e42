/*
 * Converts a date/time value into a given time zone, as a two-argument scalar evaluator. Each call
 * evaluates both argument expressions and decodes the first through DateTimeInput into reusable
 * holders: type tag, time-zone flag, chronon and offset. It resolves the second argument to a
 * TimeZone through DateFunctionUtils, sets that zone on DateTimeOutput and writes the value into
 * resultStorage. If either decode fails, the result is set to null instead.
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

@SuppressWarnings("Duplicates")
class DateConvertTzEval implements IScalarEvaluator {
    final IScalarEvaluator eval0;
    final IScalarEvaluator eval1;
    /**
     * Scratch holders that readDateTime fills from the first argument and writeDateTime reads
     * back. They are overwritten on every successful call, so nothing from an earlier tuple is
     * used.
     */
    final IPointable argPtr0 = new VoidPointable();
    final Mutable<ATypeTag> aType = new MutableObject<>();
    final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    final AMutableInt64 aChronon = new AMutableInt64(0);
    final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);
    final IPointable argPtr1 = new VoidPointable();
    /**
     * String view handed to readTimeZone so the time-zone argument can be decoded without
     * allocating per tuple.
     */
    final UTF8StringPointable strPtr1 = new UTF8StringPointable();
    final DateTimeInput dateTimeInput;
    final DateTimeOutput dateTimeOutput;

    /**
     * Buffer that holds the result bytes; out writes into it, and it is reset before each write so
     * only the current tuple's encoding remains.
     */
    final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    final DataOutput out = resultStorage.getDataOutput();
    final FunctionIdentifier funcId;

    DateConvertTzEval(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1, DateTimeInput dateTimeInput,
                           DateTimeOutput dateTimeOutput, FunctionIdentifier funcId) throws HyracksDataException {
        // Child evaluators are created once, here, and reused for every tuple.
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.dateTimeOutput = dateTimeOutput;
        this.funcId = funcId;
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        // Both arguments are evaluated before either is checked, so the second evaluator runs even
        // when the first value turns out to be unreadable.
        eval0.evaluate(tuple, argPtr0);
        eval1.evaluate(tuple, argPtr1);

        // A false return means the first argument could not be read as a date/time value, and the
        // function yields null for this tuple.
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null, funcId,
                0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // The zone is resolved only after the date/time is known to be readable. A null TimeZone
        // means the second argument gave no usable zone, which also makes the result null.
        TimeZone tz = DateFunctionUtils.readTimeZone(argPtr1, strPtr1);
        if (tz == null) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // Resetting before the write keeps only this call's bytes. The zone is held as state on
        // dateTimeOutput rather than passed to writeDateTime, so setTimeZone must come first.
        resultStorage.reset();
        dateTimeOutput.setTimeZone(tz);
        // The decoded type tag, time-zone flag, chronon and offset are passed through unchanged,
        // with no format pattern (null).
        dateTimeOutput.writeDateTime(aType.getValue(), aTypeWithTimeZone.getValue(), aChronon,
                aTimeZoneOffset.getIntegerValue(), null, out);
        resultPointable.set(resultStorage);
    }
}
