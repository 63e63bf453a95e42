/*
 * Runs a two-argument date formatting function over each tuple and returns early on MISSING or
 * NULL inputs. Each argument is evaluated into its own VoidPointable and screened in order by one
 * TypeChecker. Surviving input is decoded into four mutable holders by readDateTime. The decoded
 * type, time-zone flag, chronon and offset then go to writeDateTime, together with the format
 * string or an empty one. The output lives in an ArrayBackedValueStorage owned by the instance,
 * and the result pointable is pointed at it.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;

import org.apache.asterix.om.base.AMutableInt32;
import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

/**
 * Variant of {@link DateFormatEval} that returns early when an argument is missing or null.
 */
class DateFormatEval$_EvaluatorGen1 implements IScalarEvaluator {

    private static final UTF8StringPointable EMPTY_STR = UTF8StringPointable.generateUTF8Pointable("");

    private final IScalarEvaluator eval0;
    private final IScalarEvaluator eval1;

    private final DateTimeInput dateTimeInput;
    private final DateTimeOutput dateTimeOutput;

    private final IPointable argPtr0 = new VoidPointable();
    private final IPointable argPtr1 = new VoidPointable();

    private final UTF8StringPointable strPtr1 = new UTF8StringPointable();

    private final Mutable<ATypeTag> aType = new MutableObject<>();
    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    private final AMutableInt64 aChronon = new AMutableInt64(0);
    /**
     * These four holders are out-parameters for readDateTime and are reused on every call, so no
     * objects are allocated per tuple.
     */
    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);

    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();

    private final FunctionIdentifier funcId;

    private final TypeChecker typeChecker;

    DateFormatEval$_EvaluatorGen1(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            DateTimeInput dateTimeInput, DateTimeOutput dateTimeOutput, FunctionIdentifier funcId)
            throws HyracksDataException {
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.dateTimeOutput = dateTimeOutput;
        this.funcId = funcId;
        this.typeChecker = new TypeChecker();
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        resultStorage.reset();

        eval0.evaluate(tuple, argPtr0);
        if (typeChecker.isMissing(argPtr0, resultPointable)) {
            return;
        }

        // Runs only after arg0 has passed its MISSING check, so a MISSING first argument saves the
        // cost of evaluating the format.
        eval1.evaluate(tuple, argPtr1);
        if (typeChecker.isMissing(argPtr1, resultPointable)) {
            return;
        }

        // A NULL argument does not stop either isMissing check; it is acted on only here, after
        // both arguments are known not to be MISSING.
        if (typeChecker.isNull(resultPointable)) {
            return;
        }

        // On success the holders carry the parsed type tag, time-zone flag, chronon and offset; on
        // failure the result is NULL and the format argument is never read.
        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, funcId,
                0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        ATypeTag type = aType.getValue();
        // getValue returns a Boolean that is unboxed here, so a true return from readDateTime has
        // to leave this holder set, or a NullPointerException follows.
        boolean typeWithTimeZone = aTypeWithTimeZone.getValue();
        int timeZoneOffset = aTimeZoneOffset.getIntegerValue();

        // A false result (a format that is not a readable string) does not fail the call;
        // EMPTY_STR is used in its place.
        boolean haveFormat = DateFunctionUtils.readString(argPtr1, strPtr1);

        dateTimeOutput.writeDateTime(type, typeWithTimeZone, aChronon, timeZoneOffset, haveFormat ? strPtr1 : EMPTY_STR,
                out);
        resultPointable.set(resultStorage);
    }
}
