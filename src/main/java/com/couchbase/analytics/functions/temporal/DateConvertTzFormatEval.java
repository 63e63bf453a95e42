/*
 * Converts one temporal value into text in a time zone and format chosen per call, turning three
 * argument evaluators into one serialized result per tuple. Argument 0 is decoded by the supplied
 * DateTimeInput into the mutable holders below, argument 1 is resolved to a TimeZone and argument
 * 2 gives the format. The holders are then passed to the supplied DateTimeOutput, which writes
 * into a reused buffer. The holders and the buffer belong to the instance and are overwritten by
 * every evaluate call.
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

class DateConvertTzFormatEval implements IScalarEvaluator {

    /**
     * Built once in the constructor from the factories, in argument order: temporal value, time
     * zone name, format.
     */
    private final IScalarEvaluator eval0, eval1, eval2;

    private final IPointable argPtr0 = new VoidPointable();
    /**
     * Output holders for dateTimeInput.readDateTime on argument 0, passed unchanged to
     * writeDateTime; each tuple overwrites the previous tuple's values.
     */
    private final Mutable<ATypeTag> aType = new MutableObject<>();
    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    private final AMutableInt64 aChronon = new AMutableInt64(0L);
    private final Mutable<Character> aDateTimeSeparator = new MutableObject<>('\0');
    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);

    private final IPointable argPtr1 = new VoidPointable();
    private final UTF8StringPointable strPtr1 = new UTF8StringPointable();

    private final IPointable argPtr2 = new VoidPointable();
    private final UTF8StringPointable strPtr2 = new UTF8StringPointable();

    private final DateTimeInput dateTimeInput;
    private final DateTimeOutput dateTimeOutput;
    /**
     * Result bytes are written through out into this reused buffer, and resultPointable is pointed
     * at it rather than given a copy.
     */
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();

    private final FunctionIdentifier funcId;

    DateConvertTzFormatEval(IEvaluatorContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            IScalarEvaluatorFactory eval2, DateTimeInput dateTimeInput, DateTimeOutput dateTimeOutput,
            FunctionIdentifier funcId) throws HyracksDataException {
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.eval2 = eval2.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.dateTimeOutput = dateTimeOutput;
        this.funcId = funcId;
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        eval0.evaluate(tuple, argPtr0);
        eval1.evaluate(tuple, argPtr1);
        eval2.evaluate(tuple, argPtr2);

        // All three arguments are evaluated before this check, so a missing or null value in any
        // of them sets the result to missing or null.
        if (PointableHelper.checkAndSetMissingOrNull(resultPointable, argPtr0, argPtr1, argPtr2)) {
            return;
        }

        // The function identifier and argument position 0 are passed along with the value; a false
        // return makes the result null rather than raising an error.
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null,
                aDateTimeSeparator, funcId, 0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // readTimeZone yields null when argument 1 is not a string, and this check also covers a
        // null from the zone lookup.
        TimeZone tz = DateFunctionUtils.readTimeZone(argPtr1, strPtr1);
        if (tz == null) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // A non-string format does not null the result; the shared empty string is used as the
        // format instead.
        boolean haveFormat = DateFunctionUtils.readString(argPtr2, strPtr2);
        UTF8StringPointable format = haveFormat ? strPtr2 : DateFunctionUtils.EMPTY_STR;

        // Cleared before writing so that bytes from the previous tuple do not stay in front of the
        // new result.
        resultStorage.reset();

        // The zone is set on the writer first because writeDateTime is not given it as a
        // parameter.
        dateTimeOutput.setTimeZone(tz);
        dateTimeOutput.writeDateTime(aType.getValue(), aTypeWithTimeZone.getValue(), aChronon,
                aTimeZoneOffset.getIntegerValue(), aDateTimeSeparator.getValue(), format, out);

        resultPointable.set(resultStorage);
    }
}
