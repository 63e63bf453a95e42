/*
 * Computes the difference between two temporal values in a unit named by a string, as a 64-bit
 * integer. Arguments 0 and 1 are decoded one after the other through the same mutable holders, so
 * the first value's fields are copied into locals before the second read. Argument 2 is looked up
 * as a DateComponent, whose diff writes its result into aChronon, which is then serialized as an
 * int64. The result is null when either value cannot be read, when the unit is not a string or not
 * a known name, or when diff reports failure.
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

class DateDiffEval implements IScalarEvaluator {

    private final IScalarEvaluator eval0, eval1, eval2;
    private final DateTimeInput dateTimeInput;

    private final IPointable argPtr0 = new VoidPointable();
    private final IPointable argPtr1 = new VoidPointable();

    private final IPointable argPtr2 = new VoidPointable();
    private final UTF8StringPointable strPtr2 = new UTF8StringPointable();

    /**
     * Shared targets for both readDateTime calls; aChronon is also reused as the output of
     * DateComponent.diff.
     */
    private final Mutable<ATypeTag> aChrononType = new MutableObject<>();
    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    private final AMutableInt64 aChronon = new AMutableInt64(0L);
    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);

    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();
    private final ISerializerDeserializer int64Serde =
            SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(BuiltinType.AINT64);

    private final FunctionIdentifier funcId;
    /**
     * Argument position reported with the first value; the second value is always read with
     * position 1.
     */
    private final int firstArgIdx;

    DateDiffEval(IEvaluatorContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            IScalarEvaluatorFactory eval2, DateTimeInput dateTimeInput, FunctionIdentifier funcId)
            throws HyracksDataException {
        // Callers that pass their arguments in call order read the first value as position 0.
        this(ctx, eval0, eval1, eval2, dateTimeInput, funcId, 0);
    }

    /**
     * firstArgIdx is the position in the call of the value read first, for functions that pass
     * their arguments in another order.
     */
    DateDiffEval(IEvaluatorContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            IScalarEvaluatorFactory eval2, DateTimeInput dateTimeInput, FunctionIdentifier funcId, int firstArgIdx)
            throws HyracksDataException {
        this.firstArgIdx = firstArgIdx;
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

        if (PointableHelper.checkAndSetMissingOrNull(resultPointable, argPtr0, argPtr1, argPtr2)) {
            return;
        }

        if (!dateTimeInput.readDateTime(argPtr0, aChrononType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null,
                null, funcId, firstArgIdx)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // Copied out now because the second readDateTime writes into the same holders and would
        // overwrite these values.
        long chronon1 = aChronon.getLongValue();
        ATypeTag chronon1Type = aChrononType.getValue();
        boolean chronon1TypeWithTimeZone = aTypeWithTimeZone.getValue();
        int chronon1TimeZoneOffset = aTimeZoneOffset.getIntegerValue();

        if (!dateTimeInput.readDateTime(argPtr1, aChrononType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null,
                null, funcId, 1)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        long chronon2 = aChronon.getLongValue();
        ATypeTag chronon2Type = aChrononType.getValue();
        boolean chronon2TypeWithTimeZone = aTypeWithTimeZone.getValue();
        int chronon2TimeZoneOffset = aTimeZoneOffset.getIntegerValue();

        // Unlike the format in the conversion evaluator, a non-string unit here makes the result
        // null.
        if (!DateFunctionUtils.readString(argPtr2, strPtr2)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // diff receives the second value's fields first and the first value's fields after; an
        // unknown name or a false return from diff gives null, and aChronon holds the difference
        // on success.
        DateComponent dateComponent = DateComponent.findByName(strPtr2);
        if (dateComponent == null || !dateComponent.diff(chronon2Type, chronon2TypeWithTimeZone, chronon2,
                chronon2TimeZoneOffset, chronon1Type, chronon1TypeWithTimeZone, chronon1, chronon1TimeZoneOffset,
                aChronon)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        resultStorage.reset();

        // Only after diff has succeeded does the buffer get reset and the 64-bit value serialized
        // into it.
        int64Serde.serialize(aChronon, out);

        resultPointable.set(resultStorage);
    }
}
