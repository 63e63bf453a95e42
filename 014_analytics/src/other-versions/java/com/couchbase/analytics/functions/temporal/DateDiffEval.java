/*
 * Computes, per tuple, the difference between two date/time values in a unit named by a string
 * argument and returns it as a 64-bit integer. The evaluator is built once with one child
 * evaluator per argument, then evaluate runs for each tuple: it evaluates the three children,
 * decodes the two temporal arguments through DateTimeInput, resolves the unit with
 * DateComponent.findByName, and lets that component compute the difference. The decoding holders
 * and the output buffer are instance state reused by every call, so one instance cannot serve two
 * evaluations at once and each result stays valid only until the next call.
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

class DateDiffEval implements IScalarEvaluator {

    final IScalarEvaluator eval0;
    final IScalarEvaluator eval1;
    final IScalarEvaluator eval2;

    final DateTimeInput dateTimeInput;
    final IPointable argPtr0 = new VoidPointable();
    final IPointable argPtr1 = new VoidPointable();
    final IPointable argPtr2 = new VoidPointable();
    final UTF8StringPointable strPtr2 = new UTF8StringPointable();
    /**
     * These holders are output parameters of readDateTime and are shared by both temporal
     * arguments; each read overwrites them.
     */
    final Mutable<ATypeTag> aChrononType = new MutableObject<>();
    final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    /**
     * Receives each decoded chronon and, once diff succeeds, holds the difference that gets
     * serialized.
     */
    final AMutableInt64 aChronon = new AMutableInt64(0);

    final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);


    final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    final DataOutput out = resultStorage.getDataOutput();

    final ISerializerDeserializer<AInt64> int64Serde;
    final FunctionIdentifier funcId;

    /**
     * Child evaluators are created from the factories with the same task context, and the int64
     * serializer is looked up once here instead of per tuple.
     */
    DateDiffEval(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            IScalarEvaluatorFactory eval2, DateTimeInput dateTimeInput, FunctionIdentifier funcId)
            throws HyracksDataException {
        this.int64Serde = SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(BuiltinType.AINT64);
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.eval2 = eval2.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.funcId = funcId;
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        // All three arguments are evaluated before any is checked, so later arguments are computed
        // even when an earlier one will fail to decode.
        eval0.evaluate(tuple, argPtr0);
        eval1.evaluate(tuple, argPtr1);
        eval2.evaluate(tuple, argPtr2);

        // The trailing 0 is the position of the argument being decoded, passed with funcId; a
        // false return for unreadable input makes the whole result null.
        if (!dateTimeInput.readDateTime(argPtr0, aChrononType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null, funcId, 0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // Copy the first argument's values out now, because the next readDateTime call writes into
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
        // The result is also null when the unit name is unknown or diff returns false. The second
        // argument's values fill diff's leading parameters and the first argument's follow;
        // aChronon, already copied out, is reused as the output slot.
        if (dateComponent == null || !dateComponent.diff(chronon2Type, chronon2TypeWithTimeZone, chronon2, chronon2TimeZoneOffset, chronon1Type, chronon1TypeWithTimeZone, chronon1, chronon1TimeZoneOffset, aChronon)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // Clearing the buffer first keeps the previous tuple's bytes out, so the pointable spans
        // exactly this serialized int64.
        resultStorage.reset();
        int64Serde.serialize(aChronon, out);
        resultPointable.set(resultStorage);
    }
}
