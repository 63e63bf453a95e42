/*
 * Computes the weekday of one date or datetime argument as a UTF-8 string, screening missing and
 * null inputs with a TypeChecker before decoding. evaluate runs the argument evaluator and lets
 * the checker stop the call early. It then decodes the value with DateTimeInput, feeds type,
 * time-zone flag, chronon and offset to DateComponent.DAY_OF_WEEK, and writes the weekday into a
 * reused buffer. Every holder, the checker and the buffer are fields shared across calls, so calls
 * must not overlap.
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
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;
import org.apache.hyracks.util.string.UTF8StringWriter;

class WeekdayEval$_EvaluatorGen implements IScalarEvaluator {
    // date arg
    private final IScalarEvaluator dateEval;
    private final IPointable dateArgPtr = new VoidPointable();
    private final Mutable<ATypeTag> aType = new MutableObject();
    private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject();
    private final AMutableInt64 aChronon = new AMutableInt64(0);
    private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);
    private final DateTimeInput dateTimeInput;

    // For storing the result.
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();
    private final UTF8StringWriter utf8Writer = new UTF8StringWriter();

    private final FunctionIdentifier funcId;

    /**
     * isNull is given only the result pointable, so it relies on what isMissing left there or in
     * the checker; the two calls must keep their order.
     */
    private final TypeChecker typeChecker;

    WeekdayEval$_EvaluatorGen(IHyracksTaskContext ctx, IScalarEvaluatorFactory dateEvalFactory, DateTimeInput dateTimeInput,
            FunctionIdentifier funcId) throws HyracksDataException {
        this.dateEval = dateEvalFactory.createScalarEvaluator(ctx);
        this.dateTimeInput = dateTimeInput;
        this.funcId = funcId;
        // One checker per evaluator, since it is consulted twice within each call.
        this.typeChecker = new TypeChecker();

    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        dateEval.evaluate(tuple, dateArgPtr);
        // When the checker reports the argument missing, evaluate returns at once, leaving
        // resultPointable as the checker set it.
        if (typeChecker.isMissing(dateArgPtr, resultPointable)) {
            return;
        }


        // Runs only after isMissing has returned false, and ends the call when it reports true,
        // before any decoding.
        if (typeChecker.isNull(resultPointable)) {
            return;
        }


        // A value that passed both checks can still fail to decode; that case yields null rather
        // than an exception.
        if (!dateTimeInput.readDateTime(dateArgPtr, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null, funcId,
                0)) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        int weekday = DateComponent.DAY_OF_WEEK.getValue((ATypeTag) aType.getValue(), aTypeWithTimeZone.getValue(),
                aChronon.getLongValue(), aTimeZoneOffset.getIntegerValue());

        // Reset first, or the string would be appended after the previous tuple's bytes.
        resultStorage.reset();
        DateFunctionUtils.writeWeekDay(weekday, utf8Writer, out);
        resultPointable.set(resultStorage);
    }
}
