/*
 * Extracts one integer part of a temporal value, in a time zone taken from an argument, for each
 * tuple, stopping early when an argument is missing or null. evaluate runs the value, part-name
 * and zone evaluators one at a time and checks each for missing with a TypeChecker before going
 * on, then asks the checker for a null verdict. Only then does it read the zone and set it on the
 * shared DateTimeInput. It then parses the value, looks up the DateComponent by name and
 * serializes its result as an AINT32. Unreadable input past those checks yields null.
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

public class DatePartTzEval$_EvaluatorGen implements IScalarEvaluator {
    private final IScalarEvaluator eval0;

    private final IScalarEvaluator eval1;

    private final IScalarEvaluator eval2;

    private final IPointable argPtr0 = new VoidPointable();

    private final IPointable argPtr1 = new VoidPointable();

    /**
     * strPtr1 and strPtr2 reread the part-name and zone argument bytes as UTF-8 strings.
     */
    private final UTF8StringPointable strPtr1 = new UTF8StringPointable();

    private final IPointable argPtr2 = new VoidPointable();

    private final UTF8StringPointable strPtr2 = new UTF8StringPointable();

    /**
     * Shared reader whose zone is set on each evaluate and stays set until the next one.
     */
    private final DateTimeInput dateTimeInput;

    /**
     * Out-parameters of readDateTime (type tag, zone flag, chronon, offset), passed together to
     * DateComponent.getValue.
     */
    private final Mutable<ATypeTag> aType = new MutableObject<>();

    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();

    private final AMutableInt64 aChrononArg = new AMutableInt64(0);

    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);

    private final AMutableInt32 aInt32 = new AMutableInt32(0);

    /**
     * resultPointable ends up pointing into this buffer, so each result lasts only until the next
     * evaluate resets it.
     */
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();

    private final DataOutput out = resultStorage.getDataOutput();

    @SuppressWarnings("unchecked")
    private final ISerializerDeserializer<AInt32> int32Serde =
            SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(BuiltinType.AINT32);

    private final FunctionIdentifier funcId;

    /**
     * One checker per evaluator; the argument-free isNull call below depends on what this checker
     * kept from the isMissing calls in the same evaluate.
     */
    private final TypeChecker typeChecker;

    DatePartTzEval$_EvaluatorGen(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            IScalarEvaluatorFactory eval2, DateTimeInput dateTimeInput, FunctionIdentifier funcId)
            throws HyracksDataException {
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.eval2 = eval2.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.funcId = funcId;
        typeChecker = new TypeChecker();
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        eval0.evaluate(tuple, argPtr0);
        // Arguments are evaluated one at a time so that a missing one stops work before later
        // arguments are evaluated; the checker is handed the result pointable to fill.
        if (typeChecker.isMissing(argPtr0, resultPointable)) {
            return;
        }
        eval1.evaluate(tuple, argPtr1);
        if (typeChecker.isMissing(argPtr1, resultPointable)) {
            return;
        }
        eval2.evaluate(tuple, argPtr2);
        if (typeChecker.isMissing(argPtr2, resultPointable)) {
            return;
        }
        // Must follow all three missing checks, since it takes only the result and so relies on
        // what those checks recorded.
        if (typeChecker.isNull(resultPointable)) {
            return;
        }
        TimeZone tz;

        // The zone is read before the value because the reader needs it to parse the value; an
        // unreadable zone gives null.
        tz = DateFunctionUtils.readTimeZone(argPtr2, strPtr2);
        if (tz == null) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // Passing null for the zone out-parameter keeps only the offset, which is all getValue
        // needs.
        dateTimeInput.setTimeZone(tz);
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChrononArg, aTimeZoneOffset, null, funcId,
                0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        if (!DateFunctionUtils.readString(argPtr1, strPtr1)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // An unknown part name gives null, not an error.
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
