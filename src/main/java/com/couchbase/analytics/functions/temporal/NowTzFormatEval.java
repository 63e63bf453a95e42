/*
 * Returns the job's start time as a date-time string in a time zone given by the caller,
 * optionally shaped by a format given by the caller. evaluate runs both argument evaluators and
 * yields missing or null when either argument is missing or null. It then reads the zone from the
 * first argument and an optional format from the second. The instant comes from the joblet's job
 * start time rather than a clock, so every tuple of one job sees the same value. Pointables,
 * storage and the output writer are instance fields that every call reuses.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;
import java.util.TimeZone;

import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

class NowTzFormatEval implements IScalarEvaluator {
    private final IHyracksTaskContext ctx;

    private final IScalarEvaluator eval0;
    private final IPointable argPtr0 = new VoidPointable();
    private final UTF8StringPointable utf8Ptr0 = new UTF8StringPointable();

    private final IScalarEvaluator eval1;
    private final IPointable argPtr1 = new VoidPointable();
    private final UTF8StringPointable utf8Ptr1 = new UTF8StringPointable();

    private final AMutableInt64 aChronon = new AMutableInt64(0);
    private final DateTimeOutputStringAsTZ dateTimeOutput = new DateTimeOutputStringAsTZ(null);

    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();

    /**
     * Child evaluators are built once here from their factories with the same evaluator context,
     * and only the task context is kept, for reading the job start time later.
     */
    NowTzFormatEval(IEvaluatorContext ctx, IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1)
            throws HyracksDataException {
        this.ctx = ctx.getTaskContext();
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        eval0.evaluate(tuple, argPtr0);
        eval1.evaluate(tuple, argPtr1);
        if (PointableHelper.checkAndSetMissingOrNull(resultPointable, argPtr0, argPtr1)) {
            return;
        }

        // An argument that cannot be read as a time zone makes the result null instead of raising
        // an error.
        TimeZone tz = DateFunctionUtils.readTimeZone(argPtr0, utf8Ptr0);
        if (tz == null) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // When the second argument is not read as a string, null is passed in place of the format
        // below.
        boolean haveFormat = DateFunctionUtils.readString(argPtr1, utf8Ptr1);

        // The storage is shared across tuples, so it is reset first to hold only this call's
        // output before the result pointable is aimed at it.
        resultStorage.reset();
        aChronon.setValue(ctx.getJobletContext().getJobStartTime());
        dateTimeOutput.setTimeZone(tz);
        dateTimeOutput.writeDateTime(ATypeTag.DATETIME, true, aChronon, 0, '\0',
                haveFormat ? utf8Ptr1 : null, out);
        resultPointable.set(resultStorage);
    }
}
