/*
 * Evaluates a current-time function with no arguments by writing the job's start time through a
 * supplied DateTimeOutput. Each call clears a reused buffer, loads the start time into a reused
 * chronon, writes it and points the result at the buffer. Because the instant comes from the
 * joblet context rather than the clock, tuples evaluated within one job see the same value.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;

import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

class NowEval implements IScalarEvaluator {
    private final IHyracksTaskContext ctx;
    private final DateTimeOutput dateTimeOutput;
    /**
     * Reused chronon holder, overwritten on every call.
     */
    private final AMutableInt64 aChronon = new AMutableInt64(0);
    /**
     * Owns the bytes the result pointable refers to, so a result is only valid until the next
     * evaluate call.
     */
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();

    NowEval(IEvaluatorContext ctx, DateTimeOutput dateTimeOutput) {
        this.ctx = ctx.getTaskContext();
        this.dateTimeOutput = dateTimeOutput;
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable result) throws HyracksDataException {
        // Clears the previous value, which the prior result still points at, before anything is
        // written.
        resultStorage.reset();
        // Uses the job start time rather than the current clock, so repeated calls in one job
        // agree.
        aChronon.setValue(ctx.getJobletContext().getJobStartTime());
        // The value is tagged DATETIME with a time zone. Offset 0, a '\0' separator and a null
        // format are passed because no argument supplies them.
        dateTimeOutput.writeDateTime(ATypeTag.DATETIME, true, aChronon, 0, '\0', null, out);
        result.set(resultStorage);
    }
}
