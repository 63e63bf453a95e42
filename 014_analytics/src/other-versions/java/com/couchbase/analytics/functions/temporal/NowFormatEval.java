/*
 * Produces a datetime value for the job's start time, written through the supplied DateTimeOutput
 * with a format taken from the one argument. evaluate runs the argument evaluator and reads the
 * result as a string when readString reports one; otherwise it passes DateFunctionUtils.EMPTY_STR
 * as the format. The instant comes from the joblet context rather than the clock, so every tuple
 * in one job gets the same value. All buffers are fields reused across calls, so the bytes handed
 * back are overwritten by the next evaluate.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;

import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

class NowFormatEval implements IScalarEvaluator
{
    final IHyracksTaskContext ctx;
    final IScalarEvaluator eval0;
    final DateTimeOutput dateTimeOutput;

    final IPointable argPtr0 = new VoidPointable();
    final UTF8StringPointable strPtr0 = new UTF8StringPointable();
    final AMutableInt64 aChronon = new AMutableInt64(0);
    final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    final DataOutput out = resultStorage.getDataOutput();

    NowFormatEval(final IHyracksTaskContext ctx, final IScalarEvaluatorFactory eval0, final DateTimeOutput dateTimeOutput)
            throws HyracksDataException
    {
        this.ctx = ctx;
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.dateTimeOutput = dateTimeOutput;
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException
    {
        eval0.evaluate(tuple, argPtr0);
        final boolean haveFormat = DateFunctionUtils.readString(argPtr0, strPtr0);
        final UTF8StringPointable format = haveFormat ? strPtr0 : DateFunctionUtils.EMPTY_STR;
        // Reset before writing so the output holds only this call's value instead of being
        // appended to the previous one.
        resultStorage.reset();
        aChronon.setValue(ctx.getJobletContext().getJobStartTime());
        dateTimeOutput.writeDateTime(ATypeTag.DATETIME, true, aChronon, 0, format, out);
        resultPointable.set(resultStorage);
    }
}
