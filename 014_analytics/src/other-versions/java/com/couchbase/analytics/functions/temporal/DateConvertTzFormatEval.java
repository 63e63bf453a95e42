/*
 * Converts a date/time value into a given time zone and renders it with an optional format string,
 * as a three-argument scalar evaluator. Each call evaluates all three argument expressions and
 * decodes the first through DateTimeInput into reusable holders. It resolves the second to a
 * TimeZone and reads the third as a string, falling back to DateFunctionUtils.EMPTY_STR when the
 * third is not one. DateTimeOutput then gets the zone and writes the value and format into
 * resultStorage. An unreadable date/time or zone yields null, but an unusable format does not.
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
class DateConvertTzFormatEval implements IScalarEvaluator {
    final IScalarEvaluator eval0;
    final IScalarEvaluator eval1;
    final IScalarEvaluator eval2;
    final IPointable argPtr0 = new VoidPointable();
    /**
     * Scratch holders filled by readDateTime from the first argument and read back by
     * writeDateTime. They are overwritten on every successful call.
     */
    final Mutable<ATypeTag> aType = new MutableObject<>();
    final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    final AMutableInt64 aChronon = new AMutableInt64(0);
    final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);
    final IPointable argPtr1 = new VoidPointable();
    final UTF8StringPointable strPtr1 = new UTF8StringPointable();
    /**
     * Slot and string view for the format argument; strPtr2 is only used as the format when
     * readString succeeds on argPtr2.
     */
    final IPointable argPtr2 = new VoidPointable();
    final UTF8StringPointable strPtr2 = new UTF8StringPointable();
    final DateTimeInput dateTimeInput;
    final DateTimeOutput dateTimeOutput;

    /**
     * Result buffer written through out. It is reset before each write, so bytes from the previous
     * tuple are discarded.
     */
    final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    final DataOutput out = resultStorage.getDataOutput();
    final FunctionIdentifier funcId;

    DateConvertTzFormatEval(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
                            IScalarEvaluatorFactory eval2, DateTimeInput dateTimeInput, DateTimeOutput dateTimeOutput,
                            FunctionIdentifier funcId) throws HyracksDataException {
        // The three child evaluators are built once and reused for every tuple.
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.eval2 = eval2.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.dateTimeOutput = dateTimeOutput;
        this.funcId = funcId;
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        // All three arguments are evaluated up front, before any of them is validated.
        eval0.evaluate(tuple, argPtr0);
        eval1.evaluate(tuple, argPtr1);
        eval2.evaluate(tuple, argPtr2);

        // If the first argument cannot be read as a date/time value, the result is null and the
        // zone and format are never examined.
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null, funcId,
                0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // A null TimeZone means the second argument did not give a usable zone. The result is then
        // null, and the format is not read.
        TimeZone tz = DateFunctionUtils.readTimeZone(argPtr1, strPtr1);
        if (tz == null) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // The format is read only after the date/time and zone have both succeeded. For example, a
        // non-string third argument makes readString return false, and EMPTY_STR is used instead
        // of a null result.
        boolean haveFormat = DateFunctionUtils.readString(argPtr2, strPtr2);
        UTF8StringPointable format = haveFormat ? strPtr2 : DateFunctionUtils.EMPTY_STR;

        // The zone is state on dateTimeOutput, not a parameter of writeDateTime, so it must be set
        // before the write; the reset comes first so the buffer holds only this call's output.
        resultStorage.reset();
        dateTimeOutput.setTimeZone(tz);
        // The decoded type, time-zone flag, chronon and offset are written unchanged, together
        // with the chosen format.
        dateTimeOutput.writeDateTime(aType.getValue(), aTypeWithTimeZone.getValue(), aChronon,
                aTimeZoneOffset.getIntegerValue(), format, out);
        resultPointable.set(resultStorage);
    }
}
