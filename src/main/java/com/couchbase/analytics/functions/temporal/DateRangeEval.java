/*
 * Generates a sequence of date-times from a start up to an exclusive end. init decodes both
 * bounds, the component name and the optional step for one input tuple; each step call writes the
 * current value and advances it by the step in that component. Start and end must decode to the
 * same type tag. Any decoding failure, a type mismatch or an unknown component makes the sequence
 * empty instead of failing. The start's offset, zone and separator shape every emitted value, and
 * DateComponent.add computes each next chronon and its offset.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;
import java.util.TimeZone;

import org.apache.asterix.om.base.AMutableInt32;
import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.algebricks.runtime.base.IUnnestingEvaluator;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

class DateRangeEval implements IUnnestingEvaluator {

    private final IScalarEvaluator eval0;
    private final IScalarEvaluator eval1;
    private final IScalarEvaluator eval2;
    private final IScalarEvaluator eval3;
    private final DateTimeInput dateTimeInput;
    private final DateTimeOutput dateTimeOutput;
    private FunctionIdentifier funcId;

    private final IPointable argPtr0 = new VoidPointable();
    private final IPointable argPtr1 = new VoidPointable();
    private final IPointable argPtr2 = new VoidPointable();
    private final IPointable argPtr3 = new VoidPointable();
    private final UTF8StringPointable strPtr2 = new UTF8StringPointable();

    // start
    private final Mutable<ATypeTag> aType1 = new MutableObject<>();
    /**
     * Decoded start value. add rewrites the offset as stepping proceeds. The separator is captured
     * only for the start, so every output reuses it.
     */
    private final Mutable<Boolean> aTypeWithTimeZone1 = new MutableObject<>();
    private final AMutableInt64 aChronon1 = new AMutableInt64(0);
    private final AMutableInt32 aTimeZoneOffset1 = new AMutableInt32(0);
    private final Mutable<TimeZone> aTimeZone1 = new MutableObject<>();
    private final Mutable<Character> aDateTimeSeparator1 = new MutableObject<>('\0');

    // end
    private final Mutable<ATypeTag> aType2 = new MutableObject<>();
    private final Mutable<Boolean> aTypeWithTimeZone2 = new MutableObject<>();
    private final AMutableInt64 aChronon2 = new AMutableInt64(0);
    private final AMutableInt32 aTimeZoneOffset2 = new AMutableInt32(0);
    private final Mutable<TimeZone> aTimeZone2 = new MutableObject<>();

    private final TimeZoneHelper tzHelper = new TimeZoneHelper();

    /**
     * Holds the fourth argument when a step was given; otherwise step defaults to 1.
     */
    private final AMutableInt64 aStep = new AMutableInt64(0);
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();

    private ATypeTag type1;
    private ATypeTag type2;
    private final AMutableInt64 aChronon = new AMutableInt64(0);
    private boolean typeWithTimeZone1;
    private TimeZone timeZone1;

    /**
     * Iteration state set by init and advanced by step. error forces step to return false, so a
     * bad input produces no rows.
     */
    private long chrononCurrent;
    private long chrononEnd;
    private DateComponent dateComponent;
    private long step;
    private int stepSign;
    private boolean error;

    DateRangeEval(IEvaluatorContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
            IScalarEvaluatorFactory eval2, IScalarEvaluatorFactory eval3, DateTimeInput dateTimeInput,
            DateTimeOutput dateTimeOutput, FunctionIdentifier funcId) throws HyracksDataException {
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.eval2 = eval2.createScalarEvaluator(ctx);
        this.eval3 = eval3 != null ? eval3.createScalarEvaluator(ctx) : null;
        this.dateTimeInput = dateTimeInput;
        this.dateTimeOutput = dateTimeOutput;
        this.funcId = funcId;
    }

    @Override
    public void init(IFrameTupleReference tuple) throws HyracksDataException {
        eval0.evaluate(tuple, argPtr0);
        eval1.evaluate(tuple, argPtr1);
        eval2.evaluate(tuple, argPtr2);

        // Cleared on each init because the evaluator is reused across tuples, and a previous
        // failure must not suppress this tuple.
        error = false;

        if (!dateTimeInput.readDateTime(argPtr0, aType1, aTypeWithTimeZone1, aChronon1, aTimeZoneOffset1, aTimeZone1,
                aDateTimeSeparator1, funcId, 0)) {
            error = true;
            return;
        }
        chrononCurrent = aChronon1.getLongValue();
        type1 = aType1.getValue();
        typeWithTimeZone1 = aTypeWithTimeZone1.getValue();
        timeZone1 = aTimeZone1.getValue();

        if (!dateTimeInput.readDateTime(argPtr1, aType2, aTypeWithTimeZone2, aChronon2, aTimeZoneOffset2, aTimeZone2,
                null, funcId, 1)) {
            error = true;
            return;
        }
        chrononEnd = aChronon2.getLongValue();
        type2 = aType2.getValue();
        // Only the type tags are compared; bounds with different tags give an empty range.
        if (type1 != type2) {
            error = true;
            return;
        }

        if (!DateFunctionUtils.readString(argPtr2, strPtr2)) {
            error = true;
            return;
        }

        dateComponent = DateComponent.findByName(strPtr2);
        if (dateComponent == null) {
            error = true;
            return;
        }

        // eval3 is null for the variants without a step argument. When present, it is evaluated
        // only after the other inputs have been validated.
        if (eval3 != null) {
            eval3.evaluate(tuple, argPtr3);
            if (!DateFunctionUtils.readInt64(argPtr3, funcId, 3, aStep)) {
                error = true;
                return;
            }
            step = aStep.getLongValue();
        } else {
            step = 1L;
        }

        // The sign alone decides direction. With current 10, end 40 and a positive step, 30 * 1 >
        // 0 yields a value. A negative step needs the end below the start. A zero step yields
        // nothing at all.
        stepSign = Long.signum(step);
    }

    @Override
    public boolean step(IPointable result) throws HyracksDataException {
        // The end is exclusive: once the current chronon reaches or passes the end, the product
        // drops to zero or below and iteration stops.
        if (!error && (chrononEnd - chrononCurrent) * stepSign > 0) {

            // The result pointable refers to this reused buffer, so the caller must consume each
            // value before the next step call.
            resultStorage.reset();
            aChronon.setValue(chrononCurrent);
            dateTimeOutput.writeDateTime(type1, typeWithTimeZone1, aChronon, aTimeZoneOffset1.getIntegerValue(),
                    aDateTimeSeparator1.getValue(), null, out);
            result.set(resultStorage);

            // add also overwrites aTimeZoneOffset1, so the next value is written with the offset
            // in effect at its own instant. When add fails or leaves the chronon unchanged, the
            // current value is the last one yielded, which keeps a step that does not move from
            // looping forever.
            if (dateComponent.add(type1, typeWithTimeZone1, chrononCurrent, aTimeZoneOffset1.getIntegerValue(),
                    timeZone1, step, aChronon, aTimeZoneOffset1, tzHelper) && chrononCurrent != aChronon.getLongValue()) {
                chrononCurrent = aChronon.getLongValue();
                return true;
            }
            // A zero sign makes the next call fail the loop test, so the value just written is the
            // final one.
            stepSign = 0;
            return true;
        }

        return false;

    }
}
