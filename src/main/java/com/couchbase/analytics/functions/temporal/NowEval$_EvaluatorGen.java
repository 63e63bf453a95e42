/*
 * Returns the job's start time as a DATETIME value for every tuple and ignores the tuple itself,
 * so all calls in one job agree on the current time. The value is written through a DateTimeOutput
 * into a buffer that this evaluator owns and reuses.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;

import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

class NowEval$_EvaluatorGen implements IScalarEvaluator {
    private final IHyracksTaskContext ctx;

    private final DateTimeOutput dateTimeOutput;

    /**
     * Holder for the chronon, reused across calls.
     */
    private final AMutableInt64 aChronon = new AMutableInt64(0);

    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();

    private final DataOutput out = resultStorage.getDataOutput();

    private final TypeChecker typeChecker;

    NowEval$_EvaluatorGen(IHyracksTaskContext ctx, DateTimeOutput dateTimeOutput) {
        this.ctx = ctx;
        this.dateTimeOutput = dateTimeOutput;
        typeChecker = new TypeChecker();
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable result) throws HyracksDataException {
        // Clearing before writing keeps bytes from an earlier call out of the result.
        resultStorage.reset();
        aChronon.setValue(ctx.getJobletContext().getJobStartTime());
        // Written with the time-zone flag set, offset 0 and no format; result then refers to the
        // buffer until the next call resets it.
        dateTimeOutput.writeDateTime(ATypeTag.DATETIME, true, aChronon, 0, null, out);
        result.set(resultStorage);
    }
}
