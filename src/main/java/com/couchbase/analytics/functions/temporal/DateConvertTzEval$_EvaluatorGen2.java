/*
 * Converts a date/time value into a given time zone, as a two-argument scalar evaluator that first
 * screens its arguments for missing and null values. Each argument is evaluated in turn, and
 * TypeChecker stops the call as soon as one is missing. A null check follows once both have
 * passed. Only then is the first argument decoded through DateTimeInput and the second resolved to
 * a TimeZone, and DateTimeOutput writes the converted value into resultStorage. An unreadable
 * date/time or zone sets the result to null.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;
import java.util.TimeZone;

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

@SuppressWarnings("Duplicates")
class DateConvertTzEval$_EvaluatorGen2 implements IScalarEvaluator {
    private final IScalarEvaluator eval0;
    private final IScalarEvaluator eval1;
    private final IPointable argPtr0 = new VoidPointable();
    /**
     * Scratch holders filled by readDateTime and read back for writeDateTime. They are overwritten
     * on every call that gets past the checks.
     */
    private final Mutable<ATypeTag> aType = new MutableObject<>();
    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();
    private final AMutableInt64 aChronon = new AMutableInt64(0);
    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);
    private final IPointable argPtr1 = new VoidPointable();
    private final UTF8StringPointable strPtr1 = new UTF8StringPointable();
    private final DateTimeInput dateTimeInput;
    private final DateTimeOutput dateTimeOutput;
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();
    private final FunctionIdentifier funcId;
    /**
     * One TypeChecker per evaluator, consulted after each argument and once more before decoding.
     */
    private final TypeChecker typeChecker;

    DateConvertTzEval$_EvaluatorGen2(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0,
            IScalarEvaluatorFactory eval1, DateTimeInput dateTimeInput, DateTimeOutput dateTimeOutput,
            FunctionIdentifier funcId) throws HyracksDataException {
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.dateTimeOutput = dateTimeOutput;
        this.funcId = funcId;
        // Child evaluators and the checker are created once and reused for every tuple.
        typeChecker = new TypeChecker();
    }

    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        // Arguments are evaluated one at a time. A missing first argument returns before the
        // second evaluator ever runs.
        this.eval0.evaluate(tuple, this.argPtr0);
        // When isMissing reports true, evaluate returns at once and leaves resultPointable as the
        // checker set it.
        if (typeChecker.isMissing(this.argPtr0, resultPointable)) {
            return;
        }
        this.eval1.evaluate(tuple, this.argPtr1);
        if (typeChecker.isMissing(this.argPtr1, resultPointable)) {
            return;
        }
        // The null check runs only after both missing checks pass, so a missing argument takes
        // precedence over a null one.
        if (typeChecker.isNull(resultPointable)) {
            return;
        }
        // If readDateTime returns false, the first argument is not a readable date/time and the
        // result is null.
        if (!this.dateTimeInput.readDateTime(this.argPtr0, this.aType, this.aTypeWithTimeZone, this.aChronon,
                this.aTimeZoneOffset, null, this.funcId, 0)) {
            PointableHelper.setNull(resultPointable);
        } else {
            // The zone is resolved only once the date/time has been decoded. A null TimeZone means
            // no usable zone was given and also produces null.
            TimeZone tz = DateFunctionUtils.readTimeZone(this.argPtr1, this.strPtr1);
            if (tz == null) {
                PointableHelper.setNull(resultPointable);
            } else {
                // The buffer is reset so it holds only this call's bytes. The zone is set as state
                // on dateTimeOutput because writeDateTime takes no zone, so this order is
                // required.
                this.resultStorage.reset();
                this.dateTimeOutput.setTimeZone(tz);
                // The decoded type tag, time-zone flag, chronon and offset go through unchanged,
                // with no format pattern (null).
                this.dateTimeOutput.writeDateTime(this.aType.getValue(), this.aTypeWithTimeZone.getValue(),
                        this.aChronon, this.aTimeZoneOffset.getIntegerValue(), null, this.out);
                resultPointable.set(this.resultStorage);
            }
        }
    }
}
