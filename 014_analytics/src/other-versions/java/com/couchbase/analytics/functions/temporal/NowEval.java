/*
 * Produces the current datetime for a query from the job's start time rather than the clock, so
 * every call within one job yields the same value. The input tuple is never read.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;

import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

class NowEval implements IScalarEvaluator {
    final IHyracksTaskContext ctx;
    final DateTimeOutput dateTimeOutput;

    final AMutableInt64 aChronon = new AMutableInt64(0);
    final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    final DataOutput out = resultStorage.getDataOutput();

    NowEval(IHyracksTaskContext ctx, DateTimeOutput dateTimeOutput) {
        this.ctx = ctx;
        this.dateTimeOutput = dateTimeOutput;
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable result) throws HyracksDataException {
        // Cleared first so the buffer holds only this call's value; result then refers to the
        // buffer until the next call resets it.
        resultStorage.reset();
        aChronon.setValue(ctx.getJobletContext().getJobStartTime());

        // The job start time is written as a DATETIME flagged as having a time zone, with offset 0
        // and no format.
        dateTimeOutput.writeDateTime(ATypeTag.DATETIME, true, aChronon, 0, null, out);
        result.set(resultStorage);
    }
}
