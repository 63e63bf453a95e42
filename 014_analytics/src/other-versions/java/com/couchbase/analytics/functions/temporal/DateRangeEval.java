/*
 * Unnests a range of temporal values. init reads a start, an end, a part name and an optional step
 * from one tuple. Each later step call then emits one value and moves forward by step units of
 * that part. The start fixes the type, zone flag, zone and offset used for emitted values, and the
 * end must match its type and zone flag. The state set by init (current and end chronon, part,
 * step, sign, error flag) is consumed by step, so init must run before each sequence. Any
 * unreadable or mismatched argument sets error, and the sequence is then empty.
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
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.algebricks.runtime.base.IUnnestingEvaluator;
import org.apache.hyracks.api.context.IHyracksTaskContext;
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

    /**
     * Null when the range has no step argument; init then uses a step of 1.
     */
    private final IScalarEvaluator eval3;

    private final IPointable argPtr0 = new VoidPointable();

    private final IPointable argPtr1 = new VoidPointable();

    private final IPointable argPtr2 = new VoidPointable();

    private final IPointable argPtr3 = new VoidPointable();

    private final UTF8StringPointable strPtr2 = new UTF8StringPointable();

    private final DateTimeInput dateTimeInput;

    private final DateTimeOutput dateTimeOutput;

    private FunctionIdentifier funcId;

    private final Mutable<ATypeTag> aType = new MutableObject<>();

    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject<>();

    /**
     * Scratch chronon: it holds each argument read in init, and in step it holds first the value
     * to write and then the next value computed by add.
     */
    private final AMutableInt64 aChronon = new AMutableInt64(0);

    /**
     * Offset read from the start value; add overwrites it with the offset of each next value, and
     * the writer uses it for every element.
     */
    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);

    private final Mutable<TimeZone> aTimeZone = new MutableObject<>();

    private final TimeZoneHelper tzHelper = new TimeZoneHelper();

    private final AMutableInt64 aStep = new AMutableInt64(0);

    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();

    private final DataOutput out = resultStorage.getDataOutput();

    /**
     * Copied from the start value because reading the end reuses the same out-parameters and would
     * overwrite them.
     */
    private ATypeTag type;

    private boolean typeWithTimeZone;

    private TimeZone timeZone;

    private long chrononCurrent;

    private long chrononEnd;

    private DateComponent dateComponent;

    private long step;

    /**
     * Direction of travel: 1 ascending, -1 descending, 0 finished; a step of 0 gives sign 0 and so
     * no elements at all.
     */
    private int stepSign;

    /**
     * Set when init fails; step then returns false at once, so bad input produces an empty
     * sequence rather than a null.
     */
    private boolean error;

    DateRangeEval(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1,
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
        // Cleared on every init so that one bad tuple does not end the sequences of later tuples.
        error = false;

        if (!dateTimeInput.readDateTime(argPtr0, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, aTimeZone,
                funcId, 0)) {
            error = true;
            return;
        }
        chrononCurrent = aChronon.getLongValue();
        type = aType.getValue();
        typeWithTimeZone = aTypeWithTimeZone.getValue();
        timeZone = aTimeZone.getValue();

        // The end is read with null offset and zone outputs, so only its chronon, type and zone
        // flag are used.
        if (!dateTimeInput.readDateTime(argPtr1, aType, aTypeWithTimeZone, aChronon, null, null, funcId, 1)) {
            error = true;
            return;
        }
        // Start and end must have the same type and agree on carrying a zone; otherwise the
        // sequence is empty.
        if (type != aType.getValue() || typeWithTimeZone != aTypeWithTimeZone.getValue()) {
            error = true;
            return;
        }
        chrononEnd = aChronon.getLongValue();

        if (!DateFunctionUtils.readString(argPtr2, strPtr2)) {
            error = true;
            return;
        }
        dateComponent = DateComponent.findByName(strPtr2);
        if (dateComponent == null) {
            error = true;
            return;
        }

        if (eval3 != null) {
            eval3.evaluate(tuple, argPtr3);
            // A step that cannot be read as a 64-bit integer empties the sequence.
            if (!DateFunctionUtils.readInt64(argPtr3, funcId, 3, aStep)) {
                error = true;
                return;
            }
            step = aStep.getLongValue();
        } else {
            step = 1;
        }
        stepSign = Long.signum(step);
    }

    @Override
    public boolean step(IPointable result) throws HyracksDataException {
        if (error) {
            return false;
        }

        // The end is exclusive: the product is positive only while current still lies short of end
        // in the step's direction. Example with chronons advancing by 1: current 0, end 3, sign 1
        // yields 0, 1, 2 and stops at 3. With sign -1, current 3 and end 0 yields 3, 2, 1.
        if ((chrononEnd - chrononCurrent) * stepSign > 0) {
            resultStorage.reset();
            // The current value is written from the scratch chronon before add reuses it for the
            // next value.
            aChronon.setValue(chrononCurrent);

            dateTimeOutput.writeDateTime(type, typeWithTimeZone, aChronon, aTimeZoneOffset.getIntegerValue(), null,
                    out);
            result.set(resultStorage);

            // add computes the next value from the current chronon and offset, and writes the new
            // chronon and offset into aChronon and aTimeZoneOffset.
            if (dateComponent.add(type, typeWithTimeZone, chrononCurrent, aTimeZoneOffset.getIntegerValue(),
                    timeZone, step, aChronon, aTimeZoneOffset, tzHelper)) {
                // A next value equal to the current one would repeat forever, so it is handled
                // like a failed add.
                if (chrononCurrent != aChronon.getLongValue()) {
                    chrononCurrent = aChronon.getLongValue();
                    return true;
                }
            }
            // The current value is still yielded; stepSign 0 ends the sequence on the next call.
            stepSign = 0;
            return true;
        }
        return false;
    }
}
