/*
 * Evaluates a current-time function that takes a format argument. evaluate runs the format
 * evaluator first; missing or null formats end the call early. A string format is read into a
 * reused pointable, and any other type falls back to DateFunctionUtils.EMPTY_STR. The job start
 * time is then written through the supplied DateTimeOutput into a reused buffer. As in NowEval,
 * the instant comes from the joblet context, so one job yields one instant.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;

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

class NowFormatEval implements IScalarEvaluator {
    private final IHyracksTaskContext ctx;
    /**
     * Built once in the constructor from the factory, so it must not be shared across evaluators.
     */
    private final IScalarEvaluator eval0;
    private final DateTimeOutput dateTimeOutput;
    private final IPointable argPtr0 = new VoidPointable();
    /**
     * Receives the format text on each call; it is reused, so the format is only valid during that
     * call.
     */
    private final UTF8StringPointable strPtr0 = new UTF8StringPointable();
    private final AMutableInt64 aChronon = new AMutableInt64(0);
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();

    NowFormatEval(IEvaluatorContext ctx, IScalarEvaluatorFactory eval0, DateTimeOutput dateTimeOutput)
            throws HyracksDataException {
        this.ctx = ctx.getTaskContext();
        // The child evaluator is created with the same context, and creation can throw
        // HyracksDataException.
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.dateTimeOutput = dateTimeOutput;
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        eval0.evaluate(tuple, argPtr0);
        // A missing or null format sets the result to missing or null and skips the write
        // entirely.
        if (PointableHelper.checkAndSetMissingOrNull(resultPointable, argPtr0)) {
            return;
        }

        // readString returns false for a non-string argument. That case is handled by the fallback
        // below rather than treated as an error.
        boolean haveFormat = DateFunctionUtils.readString(argPtr0, strPtr0);
        // The non-string case still produces output, using EMPTY_STR as the format instead of the
        // argument.
        UTF8StringPointable format = haveFormat ? strPtr0 : DateFunctionUtils.EMPTY_STR;
        resultStorage.reset();
        // The same job start time NowEval uses, so the formatted and unformatted variants agree
        // within a job.
        aChronon.setValue(ctx.getJobletContext().getJobStartTime());
        // Unlike NowEval, the chosen format is passed to the writer; the offset stays 0 and the
        // separator '\0'.
        dateTimeOutput.writeDateTime(ATypeTag.DATETIME, true, aChronon, 0, '\0', format, out);
        resultPointable.set(resultStorage);
    }
}
