/*
 * Returns the weekday of one date-time argument as a string. evaluate yields missing or null when
 * the argument is missing or null. Otherwise it asks the injected DateTimeInput to decode the
 * argument into a type tag, a has-zone flag, an instant and a zone offset, and returns null when
 * that fails. DAY_OF_WEEK turns those four values into a weekday number, which DateFunctionUtils
 * writes as a UTF-8 string into reused storage. The descriptor's choice of DateTimeInput decides
 * which argument forms are accepted.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;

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
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;
import org.apache.hyracks.util.string.UTF8StringWriter;

class WeekdayEval implements IScalarEvaluator {
    private final IScalarEvaluator eval0;
    private final IPointable argPtr0 = new VoidPointable();
    /**
     * These are output slots that readDateTime fills on each call, and they keep the previous
     * tuple's values until overwritten, so they are read only after a successful read.
     */
    private final Mutable<ATypeTag> aType = new MutableObject<>();
    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    private final AMutableInt64 aChronon = new AMutableInt64(0);
    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);
    private final DateTimeInput dateTimeInput;
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();
    private final UTF8StringWriter utf8Writer = new UTF8StringWriter();
    private final FunctionIdentifier funcId;

    WeekdayEval(IEvaluatorContext ctx, IScalarEvaluatorFactory eval0, DateTimeInput dateTimeInput,
            FunctionIdentifier funcId) throws HyracksDataException {
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.funcId = funcId;
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        eval0.evaluate(tuple, argPtr0);
        if (PointableHelper.checkAndSetMissingOrNull(resultPointable, argPtr0)) {
            return;
        }

        // A false return means the argument could not be read as a date-time, and that becomes a
        // null result rather than an error.
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null, null,
                funcId, 0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // This uses the offset decoded from the argument itself, whereas WeekdayTzEval substitutes
        // an offset taken from its zone argument.
        int weekday = DateComponent.DAY_OF_WEEK.getValue(aType.getValue(), aTypeWithTimeZone.getValue(),
                aChronon.getLongValue(), aTimeZoneOffset.getIntegerValue());

        // The storage is reset first so this call's string replaces the last tuple's before the
        // result pointable is aimed at it.
        resultStorage.reset();
        DateFunctionUtils.writeWeekDay(weekday, utf8Writer, out);
        resultPointable.set(resultStorage);
    }
}
