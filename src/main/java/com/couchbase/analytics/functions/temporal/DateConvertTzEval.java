/*
 * Re-serialises a temporal value in another time zone. The first argument is parsed by
 * DateTimeInput, the second is resolved to a java.util.TimeZone, and DateTimeOutput is given that
 * zone before it writes the value. Missing or null arguments propagate, while an unreadable value
 * or an unresolvable zone both yield null. The DateTimeOutput is shared state: setTimeZone changes
 * it in place and the zone stays set afterwards, so each call must set it before writing, as this
 * one does.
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
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

class DateConvertTzEval implements IScalarEvaluator {
    private final IScalarEvaluator eval0;
    private final IScalarEvaluator eval1;
    private final IPointable argPtr0 = new VoidPointable();

    private final Mutable<ATypeTag> aType = new MutableObject<>();
    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    private final AMutableInt64 aChronon = new AMutableInt64(0);
    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);
    private final Mutable<Character> aDateTimeSeparator;
    private final IPointable argPtr1 = new VoidPointable();
    private final UTF8StringPointable strPtr1 = new UTF8StringPointable();
    private final DateTimeInput dateTimeInput;
    private final DateTimeOutput dateTimeOutput;
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();
    private final FunctionIdentifier funcId;

    DateConvertTzEval(IEvaluatorContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            DateTimeInput dateTimeInput, DateTimeOutput dateTimeOutput, FunctionIdentifier funcId)
            throws HyracksDataException {
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.dateTimeOutput = dateTimeOutput;
        this.funcId = funcId;
        // Unlike the other converters here, the separator holder starts as 'T'. Whatever it holds
        // after readDateTime is what writeDateTime uses.
        aDateTimeSeparator = new MutableObject<>(Character.valueOf('T'));
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        eval0.evaluate(tuple, argPtr0);
        eval1.evaluate(tuple, argPtr1);
        if (PointableHelper.checkAndSetMissingOrNull(resultPointable, argPtr0, argPtr1)) {
            return;
        }

        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null,
                aDateTimeSeparator, funcId, 0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        TimeZone tz = DateFunctionUtils.readTimeZone(argPtr1, strPtr1);
        // A null zone means the second argument did not resolve to a zone. This is checked only
        // after the value itself has parsed, and either failure gives null.
        if (tz == null) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        resultStorage.reset();
        // Set right before writing so the zone from an earlier call cannot carry into this result.
        dateTimeOutput.setTimeZone(tz);
        // The format stays null, so DateTimeOutput uses no format string and only the zone it was
        // given changes the output.
        dateTimeOutput.writeDateTime(aType.getValue(), aTypeWithTimeZone.getValue(), aChronon,
                aTimeZoneOffset.getIntegerValue(), aDateTimeSeparator.getValue(), null, out);
        resultPointable.set(resultStorage);
    }
}
