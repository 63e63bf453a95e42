/*
 * Formats a date-time value with a format string for each tuple without screening for MISSING or
 * NULL first. Both argument evaluators run on every call. readDateTime then decides the outcome:
 * on a false return the result is NULL, and otherwise writeDateTime serialises the value into a
 * reused buffer. Fields are package-private and are overwritten on each call, so one instance
 * handles one call at a time.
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
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

/**
 * Formats a date-time according to a format string.
 * Arguments:
 * arg0 - date-time to be formatted
 * arg1 - formatting string; an empty format is used if it cannot be read as a string
 * Returns null if arg0 cannot be read as a date-time.
 */
class DateFormatEval implements IScalarEvaluator {

    /**
     * Used when the second argument is not a readable string; it is never modified, so one static
     * copy is enough.
     */
    static final UTF8StringPointable EMPTY_STR = UTF8StringPointable.generateUTF8Pointable("");

    final IScalarEvaluator eval0;
    final IScalarEvaluator eval1;

    final DateTimeInput dateTimeInput;
    final DateTimeOutput dateTimeOutput;

    final IPointable argPtr0 = new VoidPointable();
    final IPointable argPtr1 = new VoidPointable();

    final UTF8StringPointable strPtr1 = new UTF8StringPointable();

    final Mutable<ATypeTag> aType = new MutableObject<>();
    final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    final AMutableInt64 aChronon = new AMutableInt64(0);
    final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);

    final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    final DataOutput out = resultStorage.getDataOutput();

    final FunctionIdentifier funcId;

    DateFormatEval(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            DateTimeInput dateTimeInput, DateTimeOutput dateTimeOutput, FunctionIdentifier funcId)
            throws HyracksDataException {
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.dateTimeOutput = dateTimeOutput;
        this.funcId = funcId;
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        // Resets the reused output buffer so that bytes from the last tuple do not precede this
        // tuple's result.
        resultStorage.reset();

        eval0.evaluate(tuple, argPtr0);
        // Both arguments are evaluated unconditionally, even when the first one will fail to
        // parse, so every input, including MISSING or NULL, goes down the readDateTime path.
        eval1.evaluate(tuple, argPtr1);

        // A false return is the only way this method produces NULL; the format argument is then
        // ignored.
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, funcId,
                0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        ATypeTag type = aType.getValue();
        boolean typeWithTimeZone = aTypeWithTimeZone.getValue();
        int timeZoneOffset = aTimeZoneOffset.getIntegerValue();

        // When the format cannot be read, EMPTY_STR is substituted and the date is still written.
        boolean haveFormat = DateFunctionUtils.readString(argPtr1, strPtr1);

        dateTimeOutput.writeDateTime(type, typeWithTimeZone, aChronon, timeZoneOffset, haveFormat ? strPtr1 : EMPTY_STR,
                out);
        // The result aliases resultStorage, so it stays valid only until the next evaluate call
        // resets it.
        resultPointable.set(resultStorage);
    }
}
