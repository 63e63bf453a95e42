/*
 * Computes, per tuple, the difference between two date/time values in a unit named by a string
 * argument and returns it as a 64-bit integer. evaluate checks each argument for missing right
 * after evaluating it and, once all three are present, asks the TypeChecker about null before any
 * decoding. It then decodes both temporal arguments with DateTimeInput, resolves the unit through
 * DateComponent.findByName and lets that component compute the difference. The decoding holders,
 * the checker and the output buffer are instance state reused by every call, so one instance
 * cannot serve concurrent evaluations and each result lives only until the next call.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;

import org.apache.asterix.formats.nontagged.SerializerDeserializerProvider;
import org.apache.asterix.om.base.AInt64;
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

class DateDiffEval$_EvaluatorGen implements IScalarEvaluator {

    private final IScalarEvaluator eval0;
    private final IScalarEvaluator eval1;
    private final IScalarEvaluator eval2;

    private final DateTimeInput dateTimeInput;
    private final IPointable argPtr0 = new VoidPointable();
    private final IPointable argPtr1 = new VoidPointable();
    private final IPointable argPtr2 = new VoidPointable();
    private final UTF8StringPointable strPtr2 = new UTF8StringPointable();
    private final Mutable<ATypeTag> aChrononType = new MutableObject<>();
    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    private final AMutableInt64 aChronon = new AMutableInt64(0);

    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);


    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();

    private final ISerializerDeserializer<AInt64> int64Serde;
    private final FunctionIdentifier funcId;
    /**
     * Carries the argument checks through one evaluate call; isMissing and isNull both write into
     * the result pointable they are given.
     */
    private final TypeChecker typeChecker;

    DateDiffEval$_EvaluatorGen(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            IScalarEvaluatorFactory eval2, DateTimeInput dateTimeInput, FunctionIdentifier funcId)
            throws HyracksDataException {
        // The int64 serializer and the child evaluators are set up once per instance, each child
        // from its factory with the same task context.
        this.int64Serde = SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(BuiltinType.AINT64);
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
        // When an argument is missing the method returns at once, so later arguments are never
        // evaluated; resultPointable is passed in so the checker can fill the result before that
        // return.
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
        // isNull gets no argument pointer, so its answer rests on what the checker saw in the
        // three isMissing calls; checking only after all three lets a missing argument anywhere
        // win over a null one.
        if (typeChecker.isNull(resultPointable)) {
            return;
        }

        // The trailing 0 is the position of the argument being decoded, passed with funcId; a
        // false return for unreadable input gives a null result.
        if (!dateTimeInput.readDateTime(argPtr0, aChrononType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null, funcId, 0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // Copy the first argument's values out now, because the next readDateTime call overwrites
        // the same holders.
        long chronon1 = aChronon.getLongValue();
        ATypeTag chronon1Type = aChrononType.getValue();
        boolean chronon1TypeWithTimeZone = aTypeWithTimeZone.getValue();
        int chronon1TimeZoneOffset = aTimeZoneOffset.getIntegerValue();

        if (!dateTimeInput.readDateTime(argPtr1, aChrononType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null, funcId, 1)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        long chronon2 = aChronon.getLongValue();
        ATypeTag chronon2Type = aChrononType.getValue();
        boolean chronon2TypeWithTimeZone = aTypeWithTimeZone.getValue();
        int chronon2TimeZoneOffset = aTimeZoneOffset.getIntegerValue();

        if (!DateFunctionUtils.readString(argPtr2, strPtr2)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        DateComponent dateComponent = DateComponent.findByName(strPtr2);
        // Null also results when the unit name is unknown or diff returns false. The second
        // argument's values fill diff's leading parameters and the first's follow; aChronon is
        // reused as the output slot.
        if (dateComponent == null || !dateComponent.diff(chronon2Type, chronon2TypeWithTimeZone, chronon2, chronon2TimeZoneOffset, chronon1Type, chronon1TypeWithTimeZone, chronon1, chronon1TimeZoneOffset, aChronon)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // Resetting first keeps the previous tuple's bytes out of the buffer that resultPointable
        // now refers to.
        resultStorage.reset();
        int64Serde.serialize(aChronon, out);
        resultPointable.set(resultStorage);
    }
}
