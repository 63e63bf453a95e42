/*
 * Implements date-add for one tuple at a time: it reads the first argument as a date or time
 * value, the second as a 64-bit count and the third as a component name, then shifts the value by
 * that many units. The constructor builds one evaluator per argument. evaluate reuses the same
 * scratch holders and output buffer on every call. Unreadable arguments, an unknown name or a
 * failed addition all yield null.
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

class DateAddEval implements IScalarEvaluator {
    /**
     * Argument evaluators in position order: the date or time value, the count, then the component
     * name.
     */
    final IScalarEvaluator eval0;
    final IScalarEvaluator eval1;
    final IScalarEvaluator eval2;
    final DateTimeInput dateTimeInput;
    final DateTimeOutput dateTimeOutput;
    final IPointable argPtr0 = new VoidPointable();
    final IPointable argPtr1 = new VoidPointable();
    final IPointable argPtr2 = new VoidPointable();
    final UTF8StringPointable strPtr2 = new UTF8StringPointable();
    /**
     * Out-parameters filled by readDateTime; aChronon and aTimeZoneOffset later also receive the
     * output of DateComponent.add.
     */
    final Mutable<ATypeTag> aType = new MutableObject<>();
    final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    final AMutableInt64 aChronon = new AMutableInt64(0);
    final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);
    final AMutableInt64 aCount = new AMutableInt64(0);
    final Mutable<TimeZone> aTimeZone = new MutableObject<>();
    final TimeZoneHelper tzHelper = new TimeZoneHelper();
    /**
     * resultPointable is set to point into this buffer, so a result only stays valid until the
     * next evaluate call resets it.
     */
    final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    final DataOutput out = resultStorage.getDataOutput();
    final FunctionIdentifier funcId;

    DateAddEval(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            IScalarEvaluatorFactory eval2, DateTimeInput dateTimeInput, DateTimeOutput dateTimeOutput,
            FunctionIdentifier funcId) throws HyracksDataException {
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.eval2 = eval2.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.dateTimeOutput = dateTimeOutput;
        this.funcId = funcId;
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        // All three arguments are evaluated before any is read, so the count and name evaluators
        // still run when the first argument turns out to be unreadable.
        eval0.evaluate(tuple, argPtr0);
        eval1.evaluate(tuple, argPtr1);
        eval2.evaluate(tuple, argPtr2);

        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, aTimeZone,
                funcId, 0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // The inputs are copied to locals because the same aChronon and aTimeZoneOffset holders
        // receive add's result below.
        long chronon = aChronon.getLongValue();
        ATypeTag type = aType.getValue();
        boolean typeWithTimeZone = aTypeWithTimeZone.getValue();
        int timeZoneOffset = aTimeZoneOffset.getIntegerValue();
        TimeZone timeZone = aTimeZone.getValue();

        if (!DateFunctionUtils.readInt64(argPtr1, funcId, 1, aCount)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        if (!DateFunctionUtils.readString(argPtr2, strPtr2)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // An unmatched name and a false return from add are both turned into null rather than an
        // exception.
        DateComponent dateComponent = DateComponent.findByName(strPtr2);
        if (dateComponent == null || !dateComponent.add(type, typeWithTimeZone, chronon, timeZoneOffset, timeZone,
                aCount.getLongValue(), aChronon, aTimeZoneOffset, tzHelper)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // The old bytes are cleared first. The output keeps the input's type tag and time-zone
        // flag, takes the offset produced by add, and passes null for the TimeZone.
        resultStorage.reset();
        dateTimeOutput.writeDateTime(type, typeWithTimeZone, aChronon, aTimeZoneOffset.getIntegerValue(), null, out);
        resultPointable.set(resultStorage);
    }
}
