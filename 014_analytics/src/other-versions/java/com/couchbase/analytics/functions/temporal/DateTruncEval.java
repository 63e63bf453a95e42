/*
 * Truncates a temporal value to a named date component for each input tuple. Two child evaluators
 * supply the value and the component name. A DateTimeInput decodes the value into a type tag,
 * chronon, offset and zone, held in reusable mutable holders. DateComponent.trunc then rewrites
 * the chronon and offset, and a DateTimeOutput writes the result, keeping the input's type tag,
 * into a buffer this evaluator owns. A failure to read the value, read the name, find the
 * component or truncate gives null rather than an error.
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

class DateTruncEval implements IScalarEvaluator {

    /**
     * Child evaluators for the temporal value (argument 0) and the component name (argument 1),
     * created once from the factories.
     */
    final IScalarEvaluator eval0;
    final IScalarEvaluator eval1;
    final DateTimeInput dateTimeInput;
    final DateTimeOutput dateTimeOutput;

    /**
     * These pointables, holders and the buffer are reused on every call and overwritten by each
     * evaluate, so one instance serves one caller at a time.
     */
    final IPointable argPtr0 = new VoidPointable();
    final IPointable argPtr1 = new VoidPointable();
    final UTF8StringPointable strPtr1 = new UTF8StringPointable();
    final Mutable<ATypeTag> aType = new MutableObject<>();
    final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    final AMutableInt64 aChronon = new AMutableInt64(0);
    final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);
    final Mutable<TimeZone> aTimeZone = new MutableObject<>();
    final TimeZoneHelper tzHelper = new TimeZoneHelper();
    final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    final DataOutput out = resultStorage.getDataOutput();

    final FunctionIdentifier funcId;

    DateTruncEval(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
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
        // When the reader cannot decode the first argument, the result is null rather than an
        // exception.
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, aTimeZone,
                funcId, 0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // The inputs are copied to locals here because trunc writes its output back into aChronon
        // and aTimeZoneOffset. Reading those holders after the call would give the truncated
        // values, not the originals.
        ATypeTag type = aType.getValue();
        boolean typeWithTimeZone = aTypeWithTimeZone.getValue();
        long chronon = aChronon.getLongValue();
        int timeZoneOffset = aTimeZoneOffset.getIntegerValue();
        TimeZone timeZone = aTimeZone.getValue();
        if (!DateFunctionUtils.readString(argPtr1, strPtr1)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // findByName gives null for an unrecognised name, and that case, like a false from trunc,
        // makes the whole result null.
        DateComponent dateComponent = DateComponent.findByName(strPtr1);
        if (dateComponent == null || !dateComponent.trunc(typeWithTimeZone, chronon, timeZoneOffset, timeZone,
                aChronon, aTimeZoneOffset, tzHelper)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // The buffer is cleared so no bytes from the previous tuple remain. The result keeps the
        // input's type tag and time-zone flag, and no format is supplied.
        resultStorage.reset();
        dateTimeOutput.writeDateTime(type, typeWithTimeZone, aChronon, aTimeZoneOffset.getIntegerValue(), null, out);
        // resultPointable now refers to this evaluator's buffer, which the next evaluate resets,
        // so callers must copy the value to keep it longer.
        resultPointable.set(resultStorage);
    }
}
