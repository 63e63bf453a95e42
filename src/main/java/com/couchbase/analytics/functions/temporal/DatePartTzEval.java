/*
 * Evaluates a date-part function whose zone is given per row. All three arguments are evaluated
 * and missing or null inputs are passed through. The zone named by the third argument is then
 * installed on the DateTimeInput before the first argument is decoded into a type tag, chronon and
 * offset. The second argument names a DateComponent, which extracts an int from those decoded
 * values, and that int is serialized as int32 into a reused buffer. A bad zone, an unreadable
 * date-time, a non-string component or an unknown component name each yield null rather than an
 * error.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;
import java.util.TimeZone;

import org.apache.asterix.formats.nontagged.SerializerDeserializerProvider;
import org.apache.asterix.om.base.AMutableInt32;
import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.dataflow.value.ISerializerDeserializer;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

public class DatePartTzEval implements IScalarEvaluator {

    private final IScalarEvaluator eval0;
    private final IScalarEvaluator eval1;
    private final IScalarEvaluator eval2;
    private final DateTimeInput dateTimeInput;
    private final IPointable argPtr0 = new VoidPointable();
    private final IPointable argPtr1 = new VoidPointable();
    /**
     * Reused on every row to decode the component name and the zone name without allocating.
     */
    private final UTF8StringPointable strPtr1 = new UTF8StringPointable();
    private final IPointable argPtr2 = new VoidPointable();
    private final UTF8StringPointable strPtr2 = new UTF8StringPointable();

    /**
     * Outputs of readDateTime for the first argument, overwritten on each row and then consumed by
     * DateComponent.getValue.
     */
    private final Mutable<ATypeTag> aType = new MutableObject<>();
    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    private final AMutableInt64 aChrononArg = new AMutableInt64(0);
    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);

    private final AMutableInt32 aInt32 = new AMutableInt32(0);
    /**
     * resultPointable is left pointing into this buffer, so a result stays valid only until the
     * next evaluate call resets it.
     */
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();
    private final ISerializerDeserializer int32Serde =
            SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(BuiltinType.AINT32);

    private final FunctionIdentifier funcId;

    DatePartTzEval(IEvaluatorContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            IScalarEvaluatorFactory eval2, DateTimeInput dateTimeInput, FunctionIdentifier funcId)
            throws HyracksDataException {
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.eval2 = eval2.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.funcId = funcId;
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        eval0.evaluate(tuple, argPtr0);
        eval1.evaluate(tuple, argPtr1);
        eval2.evaluate(tuple, argPtr2);

        // Checked before any decoding, so a missing or null argument in any position sets that
        // result and skips the zone and component lookups.
        if (PointableHelper.checkAndSetMissingOrNull(resultPointable, argPtr0, argPtr1, argPtr2)) {
            return;
        }

        TimeZone tz = DateFunctionUtils.readTimeZone(argPtr2, strPtr2);
        if (tz == null) {
            PointableHelper.setNull(resultPointable);
            return;
        } else {
            // The zone must be set before readDateTime so the number is interpreted in this row's
            // zone. The same DateTimeInput is reused, so each row overwrites the previous row's
            // zone.
            dateTimeInput.setTimeZone(tz);
        }
        // Null holders are passed for zone and separator because only the type, chronon and offset
        // are needed; index 0 identifies the first argument.
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChrononArg, aTimeZoneOffset, null, null,
                funcId, 0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        if (!DateFunctionUtils.readString(argPtr1, strPtr1)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // An unrecognized component name gives null instead of failing the query.
        DateComponent dtComp = DateComponent.findByName(strPtr1);
        if (dtComp == null) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        int value = dtComp.getValue(aType.getValue(), aTypeWithTimeZone.getValue(), aChrononArg.getLongValue(),
                aTimeZoneOffset.getIntegerValue());

        resultStorage.reset();
        aInt32.setValue(value);
        int32Serde.serialize(aInt32, out);
        resultPointable.set(resultStorage);
    }
}
