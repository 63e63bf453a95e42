/*
 * Computes the weekday of one date or datetime argument per tuple and returns it as a UTF-8
 * string. evaluate runs the argument evaluator and has DateTimeInput decode the bytes into a type
 * tag, a has-time-zone flag, a chronon and an offset. It hands those four to
 * DateComponent.DAY_OF_WEEK and has DateFunctionUtils write the weekday into a buffer that the
 * result then points at. All holders and the buffer are fields reused on every call, so calls on
 * one instance must not overlap.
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
import org.apache.hyracks.util.string.UTF8StringWriter;

class WeekdayEval implements IScalarEvaluator {
    // date arg
    final IScalarEvaluator dateEval;
    final IPointable dateArgPtr = new VoidPointable();
    /**
     * Out-parameters of readDateTime, overwritten on each successful read and then passed
     * unchanged to DAY_OF_WEEK.
     */
    final Mutable<ATypeTag> aType = new MutableObject();
    final Mutable<Boolean> aTypeWithTimeZone = new MutableObject();
    final AMutableInt64 aChronon = new AMutableInt64(0);
    final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);
    final DateTimeInput dateTimeInput;

    // For storing the result.
    final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    /**
     * Writes into resultStorage, the same buffer resultPointable is later pointed at.
     */
    final DataOutput out = resultStorage.getDataOutput();
    final UTF8StringWriter utf8Writer = new UTF8StringWriter();

    final FunctionIdentifier funcId;

    WeekdayEval(IHyracksTaskContext ctx, IScalarEvaluatorFactory dateEvalFactory, DateTimeInput dateTimeInput,
            FunctionIdentifier funcId) throws HyracksDataException {
        // The argument evaluator is built once here and reused for every tuple.
        this.dateEval = dateEvalFactory.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.funcId = funcId;
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        dateEval.evaluate(tuple, dateArgPtr);

        // A false return means the argument could not be read as a temporal value; the function
        // then yields null instead of throwing.
        if (!dateTimeInput.readDateTime(dateArgPtr, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null, funcId,
                0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // The offset decoded with the value is used as is, so the weekday is taken at the value's
        // own offset.
        int weekday = DateComponent.DAY_OF_WEEK.getValue((ATypeTag) aType.getValue(), aTypeWithTimeZone.getValue(),
                aChronon.getLongValue(), aTimeZoneOffset.getIntegerValue());

        // Without this reset the new string would be appended after the previous tuple's bytes,
        // and the result would point at both.
        resultStorage.reset();
        DateFunctionUtils.writeWeekDay(weekday, utf8Writer, out);
        resultPointable.set(resultStorage);
    }
}
