/*
 * Computes one integer part of a temporal value, in a time zone taken from an argument, for each
 * input tuple. evaluate runs the three argument evaluators (value, part name, zone) and reads the
 * zone first. It sets that zone on the shared DateTimeInput before parsing the value, then looks
 * up the DateComponent by name and asks it for the part. The part is written as an AINT32 into a
 * reused buffer. Any argument that cannot be read, or an unknown part name, yields null instead.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;
import java.util.TimeZone;

import org.apache.asterix.formats.nontagged.SerializerDeserializerProvider;
import org.apache.asterix.om.base.AInt32;
import org.apache.asterix.om.base.AMutableInt32;
import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.dataflow.value.ISerializerDeserializer;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

public class DatePartTzEval implements IScalarEvaluator {
    final IScalarEvaluator eval0;

    final IScalarEvaluator eval1;

    final IScalarEvaluator eval2;

    /**
     * Raw views of each argument's bytes, rebound on every evaluate; strPtr1 and strPtr2 read the
     * part-name and zone arguments as UTF-8 strings.
     */
    final IPointable argPtr0 = new VoidPointable();

    final IPointable argPtr1 = new VoidPointable();

    final UTF8StringPointable strPtr1 = new UTF8StringPointable();

    final IPointable argPtr2 = new VoidPointable();

    final UTF8StringPointable strPtr2 = new UTF8StringPointable();

    /**
     * Reader for the value argument; it keeps the zone set in evaluate, so that state carries from
     * one call to the next until it is set again.
     */
    final DateTimeInput dateTimeInput;

    /**
     * Out-parameters filled by readDateTime (type tag, zone flag, chronon, zone offset) and then
     * passed together to DateComponent.getValue.
     */
    final Mutable<ATypeTag> aType = new MutableObject<>();

    final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();

    final AMutableInt64 aChrononArg = new AMutableInt64(0);

    final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);

    final AMutableInt32 aInt32 = new AMutableInt32(0);

    /**
     * The result bytes live here and resultPointable points into them, so a result stays valid
     * only until the next evaluate resets the buffer.
     */
    final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();

    final DataOutput out = resultStorage.getDataOutput();

    @SuppressWarnings("unchecked")
    final ISerializerDeserializer<AInt32> int32Serde =
            SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(BuiltinType.AINT32);

    final FunctionIdentifier funcId;

    DatePartTzEval(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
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
        // All three arguments are evaluated up front, before any of them is checked.
        eval0.evaluate(tuple, argPtr0);
        eval1.evaluate(tuple, argPtr1);
        eval2.evaluate(tuple, argPtr2);

        TimeZone tz;

        // An unreadable zone makes the result null before the value is even parsed.
        tz = DateFunctionUtils.readTimeZone(argPtr2, strPtr2);
        if (tz == null) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // Set before readDateTime, so that parsing the first argument uses the zone from the
        // third.
        dateTimeInput.setTimeZone(tz);
        // The zone out-parameter is null because only the offset feeds getValue; a false return
        // means the value could not be read, and the result is null.
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChrononArg, aTimeZoneOffset, null, funcId,
                0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        if (!DateFunctionUtils.readString(argPtr1, strPtr1)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // An unknown part name gives null rather than an error.
        DateComponent dtComp = DateComponent.findByName(strPtr1);
        if (dtComp == null) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        int value =
                dtComp.getValue(aType.getValue(), aTypeWithTimeZone.getValue(), aChrononArg.getLongValue(),
                        aTimeZoneOffset.getIntegerValue());
        // Reset first so the buffer holds only this call's AINT32.
        resultStorage.reset();
        aInt32.setValue(value);
        int32Serde.serialize(aInt32, out);
        resultPointable.set(resultStorage);
    }
}
