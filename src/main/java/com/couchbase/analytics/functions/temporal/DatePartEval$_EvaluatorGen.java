/*
 * Extracts one component, named by a string argument, from a date/time value and returns it as a
 * 32-bit integer. evaluate checks each argument for missing right after evaluating it, then asks
 * the TypeChecker about null, and only then decodes the first argument with DateTimeInput and
 * reads the second as a string. The name is resolved through DateComponent.findByName, and the
 * matching component computes the value. Decoding holders, the checker, aInt32 and the output
 * buffer are reused on every call, so a result stays valid only until the next call.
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
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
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

class DatePartEval$_EvaluatorGen implements IScalarEvaluator {

    private final IScalarEvaluator eval0;
    private final IScalarEvaluator eval1;

    private final DateTimeInput dateTimeInput;
    private final IPointable argPtr0 = new VoidPointable();
    private final IPointable argPtr1 = new VoidPointable();
    private final UTF8StringPointable strPtr1 = new UTF8StringPointable();
    private final Mutable<ATypeTag> aType = new MutableObject<>();
    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    private final AMutableInt64 aChrononArg = new AMutableInt64(0);

    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);

    private final AMutableInt32 aInt32 = new AMutableInt32(0);

    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();

    private final ISerializerDeserializer<AInt32> int32Serde;
    private final FunctionIdentifier funcId;
    /**
     * Carries argument checks through one evaluate call and writes missing or null into the result
     * when it reports them.
     */
    private final TypeChecker typeChecker;

    DatePartEval$_EvaluatorGen(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            DateTimeInput dateTimeInput, FunctionIdentifier funcId) throws HyracksDataException {
        this.int32Serde = SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(BuiltinType.AINT32);
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.funcId = funcId;
        typeChecker = new TypeChecker();
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        eval0.evaluate(tuple, argPtr0);
        // A missing first argument ends the call before the second is evaluated; the checker has
        // resultPointable so it can fill the result first.
        if (typeChecker.isMissing(argPtr0, resultPointable)) {
            return;
        }
        eval1.evaluate(tuple, argPtr1);
        if (typeChecker.isMissing(argPtr1, resultPointable)) {
            return;
        }
        // isNull takes no argument, so it answers from the preceding isMissing checks; running it
        // last means missing takes precedence over null.
        if (typeChecker.isNull(resultPointable)) {
            return;
        }

        // The trailing 0 is the position of the argument being decoded; if it cannot be read as a
        // date/time, the result is null.
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChrononArg, aTimeZoneOffset, null, funcId, 0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        if (!DateFunctionUtils.readString(argPtr1, strPtr1)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // Unknown names give null rather than an error.
        DateComponent dtComp = DateComponent.findByName(strPtr1);
        if (dtComp == null) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // getValue has no failure signal, so a resolved name always produces a serialized int.
        int value = dtComp.getValue(aType.getValue(), aTypeWithTimeZone.getValue(), aChrononArg.getLongValue(), aTimeZoneOffset.getIntegerValue());
        // Clearing the buffer first keeps earlier bytes out; resultPointable then refers to this
        // evaluator's own storage.
        resultStorage.reset();
        aInt32.setValue(value);
        int32Serde.serialize(aInt32, out);
        resultPointable.set(resultStorage);
    }
}
