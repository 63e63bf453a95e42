/*
 * Produces the job's start time as a datetime rendered in a time zone named by the one argument,
 * with no format string. evaluate reads the argument through DateFunctionUtils.readTimeZone. A
 * null zone yields a null result, and nothing is written to resultStorage. Otherwise the single
 * DateTimeOutputStringAsTZ instance, built with a null zone, is pointed at the zone read for this
 * call before it writes.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;
import java.util.TimeZone;

import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

class NowTzEval implements IScalarEvaluator
{

    final IHyracksTaskContext ctx;
    final IScalarEvaluator eval0;

    final IPointable argPtr0 = new VoidPointable();
    final UTF8StringPointable utf8Ptr0 = new UTF8StringPointable();
    final AMutableInt64 aChronon = new AMutableInt64(0);
    /**
     * Shared across calls and created without a zone, so evaluate sets the zone on it during every
     * call before writing.
     */
    final DateTimeOutputStringAsTZ dateTimeOutput = new DateTimeOutputStringAsTZ(null);
    final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    final DataOutput out = resultStorage.getDataOutput();

    NowTzEval(IHyracksTaskContext ctx, IScalarEvaluatorFactory eval0) throws HyracksDataException
    {
        this.ctx = ctx;
        this.eval0 = eval0.createScalarEvaluator(ctx);
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException
    {
        eval0.evaluate(tuple, argPtr0);
        final TimeZone tz = DateFunctionUtils.readTimeZone(argPtr0, utf8Ptr0);
        // An argument that does not yield a time zone ends evaluation with a null result rather
        // than an error.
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
