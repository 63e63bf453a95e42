/*
 * Re-serialises a single temporal argument without a format. DateTimeInput parses the argument
 * into a type, time-zone flag, chronon, offset and separator, and DateTimeOutput writes those back
 * out. A missing or null argument yields the same, and an argument that cannot be read yields
 * null. The holders and result buffer are fields reused on every call, so one instance handles one
 * evaluation at a time, and a result stays valid only until the next call resets the buffer.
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
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

class DateConvertEval implements IScalarEvaluator {
    private final IScalarEvaluator eval0;
    private final DateTimeInput dateTimeInput;
    private final DateTimeOutput dateTimeOutput;
    private final IPointable argPtr0 = new VoidPointable();

    private final Mutable<ATypeTag> aType = new MutableObject<>();
    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    private final AMutableInt64 aChronon = new AMutableInt64(0);
    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);
    /**
     * Starts as '\0' and is not reset between calls. writeDateTime receives whatever value it
     * holds once readDateTime returns.
     */
    private final Mutable<Character> aDateTimeSeparator;
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();
    private final FunctionIdentifier funcId;

    DateConvertEval(IEvaluatorContext ctx, IScalarEvaluatorFactory eval0, DateTimeInput dateTimeInput,
            DateTimeOutput dateTimeOutput, FunctionIdentifier funcId) throws HyracksDataException {
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.dateTimeOutput = dateTimeOutput;
        this.funcId = funcId;
        aDateTimeSeparator = new MutableObject<>(Character.valueOf('\0'));
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        eval0.evaluate(tuple, argPtr0);
        // Returns early after setting the result to missing or null when the argument is either.
        if (PointableHelper.checkAndSetMissingOrNull(resultPointable, argPtr0)) {
            return;
        }

        // A false return means the argument could not be read as a temporal value, and the result
        // becomes null rather than an error.
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null,
                aDateTimeSeparator, funcId, 0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // Cleared first so the buffer holds only this call's bytes. resultPointable then refers
        // into this buffer and does not copy it.
        resultStorage.reset();
        dateTimeOutput.writeDateTime(aType.getValue(), aTypeWithTimeZone.getValue(), aChronon,
                aTimeZoneOffset.getIntegerValue(), aDateTimeSeparator.getValue(), null, out);
        resultPointable.set(resultStorage);
    }
}
