/*
 * Evaluates date truncation of one datetime argument to a component named by a second, string
 * argument. Each call runs both argument evaluators and stops early on missing or null. It reads
 * the first argument through the injected DateTimeInput and looks up the component by name. It
 * then lets DateComponent.trunc write the truncated chronon and offset back into the shared
 * holders, and serializes them with the injected DateTimeOutput. A failed read, an unknown name or
 * a failed truncation yields null. The holders and result storage are reused across calls.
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
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

class DateTruncEval implements IScalarEvaluator {
    /**
     * Produces the datetime value; eval1 produces the component name.
     */
    private final IScalarEvaluator eval0;
    private final IScalarEvaluator eval1;
    private final DateTimeInput dateTimeInput;
    private final DateTimeOutput dateTimeOutput;
    private final IPointable argPtr0 = new VoidPointable();
    private final IPointable argPtr1 = new VoidPointable();
    private final UTF8StringPointable strPtr1 = new UTF8StringPointable();
    /**
     * These holders are filled by readDateTime, and aChronon and aTimeZoneOffset are then reused
     * as the output of trunc.
     */
    private final Mutable<ATypeTag> aType = new MutableObject<>();
    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    private final AMutableInt64 aChronon = new AMutableInt64(0);
    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);
    private final Mutable<TimeZone> aTimeZone = new MutableObject<>();
    /**
     * Starts as '\0' so getValue still has a character when the input reader never sets a
     * separator, as DateTimeInputNumber never does.
     */
    private final Mutable<Character> aDateTimeSeparator = new MutableObject<>('\0');
    /**
     * Passed to every trunc call; no zone is set on it in this class.
     */
    private final TimeZoneHelper tzHelper = new TimeZoneHelper();
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();
    private final FunctionIdentifier funcId;

    DateTruncEval(IEvaluatorContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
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
        eval0.evaluate(tuple, argPtr0);
        eval1.evaluate(tuple, argPtr1);
        // Missing or null in either argument sets the result and ends the call.
        if (PointableHelper.checkAndSetMissingOrNull(resultPointable, argPtr0, argPtr1)) {
            return;
        }
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, aTimeZone,
                aDateTimeSeparator, funcId, 0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // The values are copied out before trunc runs because trunc writes its results into the
        // same aChronon and aTimeZoneOffset holders.
        ATypeTag type = aType.getValue();
        boolean typeWithTimeZone = aTypeWithTimeZone.getValue();
        long chronon = aChronon.getLongValue();
        int timeZoneOffset = aTimeZoneOffset.getIntegerValue();
        TimeZone timeZone = aTimeZone.getValue();

        if (!DateFunctionUtils.readString(argPtr1, strPtr1)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // An unknown name gives null here, and trunc returning false is treated the same way.
        DateComponent dateComponent = DateComponent.findByName(strPtr1);
        if (dateComponent != null && dateComponent.trunc(typeWithTimeZone, chronon, timeZoneOffset, timeZone, aChronon,
                aTimeZoneOffset, tzHelper)) {
            // Reset so the storage holds only this call's result.
            resultStorage.reset();
            // The type and zone flag carry over from the input, so a DATE stays a DATE. The offset
            // is the one trunc wrote, and no format is supplied.
            dateTimeOutput.writeDateTime(type, typeWithTimeZone, aChronon, aTimeZoneOffset.getIntegerValue(),
                    aDateTimeSeparator.getValue(), null, out);
            resultPointable.set(resultStorage);
        } else {
            PointableHelper.setNull(resultPointable);
        }
    }
}
