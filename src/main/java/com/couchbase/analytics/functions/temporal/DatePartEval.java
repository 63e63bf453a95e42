/*
 * Extracts one named part of a temporal value and returns it as a 32-bit integer. Argument 0 is
 * decoded by the supplied DateTimeInput into the mutable holders, argument 1 must be a string
 * naming a DateComponent, and that component's getValue computes the part from the decoded type,
 * zone flag, chronon and offset. The result is null when the value cannot be read or the name is
 * not a string or not known. Holders and the result buffer are reused by every evaluate call on
 * this instance.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;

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

class DatePartEval implements IScalarEvaluator {

    private final IScalarEvaluator eval0, eval1;
    private final DateTimeInput dateTimeInput;

    private final IPointable argPtr0 = new VoidPointable();
    private final IPointable argPtr1 = new VoidPointable();
    private final UTF8StringPointable strPtr1 = new UTF8StringPointable();

    private final Mutable<ATypeTag> aType = new MutableObject<>();
    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    private final AMutableInt64 aChrononArg = new AMutableInt64(0L);
    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);
    /**
     * Reused wrapper for the int result, since the serializer takes an object rather than a
     * primitive int.
     */
    private final AMutableInt32 aInt32 = new AMutableInt32(0);

    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();
    private final ISerializerDeserializer int32Serde =
            SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(BuiltinType.AINT32);

    private final FunctionIdentifier funcId;

    DatePartEval(IEvaluatorContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            DateTimeInput dateTimeInput, FunctionIdentifier funcId) throws HyracksDataException {
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.funcId = funcId;
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        eval0.evaluate(tuple, argPtr0);
        eval1.evaluate(tuple, argPtr1);

        // Both arguments are evaluated before the check, so a missing or null value in either one
        // sets the result to missing or null.
        if (PointableHelper.checkAndSetMissingOrNull(resultPointable, argPtr0, argPtr1)) {
            return;
        }

        // Argument position 0 is reported with the function identifier; a failed read gives null.
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChrononArg, aTimeZoneOffset, null, null,
                funcId, 0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // A non-string part name gives null before any name lookup.
        if (!DateFunctionUtils.readString(argPtr1, strPtr1)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // Names that DateComponent.findByName does not know give null.
        DateComponent dtComp = DateComponent.findByName(strPtr1);
        if (dtComp == null) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // All four decoded fields are passed so the component can account for the value's type and
        // time zone offset.
        int value = dtComp.getValue(aType.getValue(), aTypeWithTimeZone.getValue(), aChrononArg.getLongValue(),
                aTimeZoneOffset.getIntegerValue());

        // Reset only after every check has passed, so a null result never touches the buffer.
        resultStorage.reset();

        aInt32.setValue(value);
        int32Serde.serialize(aInt32, out);

        resultPointable.set(resultStorage);
    }
}
