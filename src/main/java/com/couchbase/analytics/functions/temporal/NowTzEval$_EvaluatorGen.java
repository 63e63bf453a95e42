/*
 * Returns the job's start time as a datetime rendered in the time zone named by the one argument.
 * evaluate first lets TypeChecker end the call on a missing or null argument. It then reads the
 * zone with DateFunctionUtils.readTimeZone and returns null when no zone results. Otherwise the
 * shared DateTimeOutputStringAsTZ, created without a zone, is set to this call's zone and writes
 * with a null format. The start time comes from the joblet context, so every tuple of a job gets
 * the same instant, and reused buffers mean each result is overwritten by the next call.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;
import java.util.TimeZone;

import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

class NowTzEval$_EvaluatorGen implements IScalarEvaluator
{
    private final IHyracksTaskContext ctx;
    private final IScalarEvaluator eval0;

    private final IPointable argPtr0 = new VoidPointable();
    private final UTF8StringPointable utf8Ptr0 = new UTF8StringPointable();
    private final AMutableInt64 aChronon = new AMutableInt64(0);
    private final DateTimeOutputStringAsTZ dateTimeOutput = new DateTimeOutputStringAsTZ(null);
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();
    private final TypeChecker typeChecker;

    NowTzEval$_EvaluatorGen(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0) throws HyracksDataException
    {
        this.ctx = ctx;
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.typeChecker = new TypeChecker();
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException
    {
        eval0.evaluate(tuple, argPtr0);
        // When either check returns true, the call ends without writing resultStorage.
        if (typeChecker.isMissing(argPtr0, resultPointable)) {
            return;
        } else if (typeChecker.isNull(resultPointable)) {
            return;
        }
        final TimeZone tz = DateFunctionUtils.readTimeZone(argPtr0, utf8Ptr0);
        // An argument that passes the missing and null checks but still gives no zone yields null
        // rather than an error.
        if (tz == null) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        resultStorage.reset();
        aChronon.setValue(ctx.getJobletContext().getJobStartTime());
        dateTimeOutput.setTimeZone(tz);
        dateTimeOutput.writeDateTime(ATypeTag.DATETIME, true, aChronon, 0, null, out);
        resultPointable.set(resultStorage);
    }
}
