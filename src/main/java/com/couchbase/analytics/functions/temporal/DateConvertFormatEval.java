/*
 * Re-serialises a temporal value with a format taken from a second argument. The first argument is
 * parsed by DateTimeInput, the second is read as a string, and DateTimeOutput writes the value
 * using that format. A missing or null in either argument short-circuits the result, and an
 * unreadable first argument gives null. The parse holders and output buffer are per-instance
 * fields reused on every call, so each result is valid only until the next call.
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
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

class DateConvertFormatEval implements IScalarEvaluator {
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
    private final Mutable<Character> aDateTimeSeparator;
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();
    private final FunctionIdentifier funcId;

    DateConvertFormatEval(IEvaluatorContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            DateTimeInput dateTimeInput, DateTimeOutput dateTimeOutput, FunctionIdentifier funcId)
            throws HyracksDataException {
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.dateTimeOutput = dateTimeOutput;
        this.funcId = funcId;
        aDateTimeSeparator = new MutableObject<>(Character.valueOf('\0'));
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        eval0.evaluate(tuple, argPtr0);
        eval1.evaluate(tuple, argPtr1);
        // Both arguments are evaluated before this check, so a missing or null in either one
        // decides the result before any parsing.
        if (PointableHelper.checkAndSetMissingOrNull(resultPointable, argPtr0, argPtr1)) {
            return;
        }

        // The format is looked at only after this parse succeeds, so an unreadable value gives
        // null whatever the second argument holds.
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null,
                aDateTimeSeparator, funcId, 0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // A second argument that readString cannot read does not produce null. It falls back to
        // EMPTY_STR, so writeDateTime always gets a non-null format here, unlike DateConvertEval,
        // which passes null.
        boolean haveFormat = DateFunctionUtils.readString(argPtr1, strPtr1);
        UTF8StringPointable format = haveFormat ? strPtr1 : DateFunctionUtils.EMPTY_STR;

        // Reset before writing so the result holds only this call's value. The pointable then
        // refers into the shared buffer.
        resultStorage.reset();
        dateTimeOutput.writeDateTime(aType.getValue(), aTypeWithTimeZone.getValue(), aChronon,
                aTimeZoneOffset.getIntegerValue(), aDateTimeSeparator.getValue(), format, out);
        resultPointable.set(resultStorage);
    }
}
