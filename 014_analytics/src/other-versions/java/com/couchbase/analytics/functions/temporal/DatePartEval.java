/*
 * Extracts one component, named by a string argument, from a date/time value and returns it as a
 * 32-bit integer. Each evaluate call runs both child evaluators, decodes the first argument with
 * DateTimeInput, reads the second as a string, looks up the matching DateComponent and asks it for
 * the value. Unreadable input or an unknown component name yields null. The decoding holders,
 * aInt32 and the output buffer are reused across calls, so a result stays valid only until the
 * next call.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;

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

class DatePartEval implements IScalarEvaluator {

    final IScalarEvaluator eval0;
    final IScalarEvaluator eval1;

    final DateTimeInput dateTimeInput;
    final IPointable argPtr0 = new VoidPointable();
    final IPointable argPtr1 = new VoidPointable();
    final UTF8StringPointable strPtr1 = new UTF8StringPointable();
    final Mutable<ATypeTag> aType = new MutableObject<>();
    final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    /**
     * Filled by readDateTime and passed straight to getValue; with a single temporal argument
     * nothing needs copying out between reads.
     */
    final AMutableInt64 aChrononArg = new AMutableInt64(0);

    final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);

    /**
     * Reused wrapper so the int from getValue can be handed to the AInt32 serializer without
     * allocating per tuple.
     */
    final AMutableInt32 aInt32 = new AMutableInt32(0);

    final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    final DataOutput out = resultStorage.getDataOutput();

    final ISerializerDeserializer<AInt32> int32Serde;
    final FunctionIdentifier funcId;

    DatePartEval(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            DateTimeInput dateTimeInput, FunctionIdentifier funcId) throws HyracksDataException {
        this.int32Serde = SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(BuiltinType.AINT32);
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.funcId = funcId;
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        // Both arguments are evaluated before either is checked.
        eval0.evaluate(tuple, argPtr0);
        eval1.evaluate(tuple, argPtr1);

        // The trailing 0 is the position of the argument being decoded; a false return means the
        // input could not be read as a date/time, and the result becomes null.
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChrononArg, aTimeZoneOffset, null, funcId, 0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        if (!DateFunctionUtils.readString(argPtr1, strPtr1)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        DateComponent dtComp = DateComponent.findByName(strPtr1);
        if (dtComp == null) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // getValue has no failure signal here, so once the name resolves its return value is
        // always serialized.
        int value = dtComp.getValue(aType.getValue(), aTypeWithTimeZone.getValue(), aChrononArg.getLongValue(), aTimeZoneOffset.getIntegerValue());
        // Clearing the buffer before writing keeps the previous tuple's bytes out; resultPointable
        // then refers to this evaluator's own storage.
        resultStorage.reset();
        aInt32.setValue(value);
        int32Serde.serialize(aInt32, out);
        resultPointable.set(resultStorage);
    }
}
