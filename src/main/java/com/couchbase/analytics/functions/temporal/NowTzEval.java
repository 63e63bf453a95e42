/*
 * Evaluates a current-time function whose single argument names a time zone. evaluate reads the
 * zone through DateFunctionUtils.readTimeZone. It then stores that zone on one reused
 * DateTimeOutputStringAsTZ and writes the job start time as a DATETIME string into a reused
 * buffer. Missing or null arguments propagate, and an argument that yields no zone gives null. The
 * zone must be set on the writer before each write, which is the ordering evaluate keeps.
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

class NowTzEval implements IScalarEvaluator {
    private final IHyracksTaskContext ctx;
    private final IScalarEvaluator eval0;
    private final IPointable argPtr0 = new VoidPointable();
    /**
     * Scratch pointable that readTimeZone uses to read the zone text; it is reused on every call.
     */
    private final UTF8StringPointable utf8Ptr0 = new UTF8StringPointable();
    private final AMutableInt64 aChronon = new AMutableInt64(0);
    /**
     * Constructed with a null zone. This is safe to leave because evaluate always calls
     * setTimeZone before any write.
     */
    private final DateTimeOutputStringAsTZ dateTimeOutput = new DateTimeOutputStringAsTZ(null);
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();

    NowTzEval(IEvaluatorContext ctx, IScalarEvaluatorFactory eval0) throws HyracksDataException {
        this.ctx = ctx.getTaskContext();
        this.eval0 = eval0.createScalarEvaluator(ctx);
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        eval0.evaluate(tuple, argPtr0);
        // A missing or null zone argument sets the result to missing or null and nothing else
        // runs.
        if (PointableHelper.checkAndSetMissingOrNull(resultPointable, argPtr0)) {
            return;
        }
        // A null return means the argument could not be turned into a time zone.
        TimeZone tz = DateFunctionUtils.readTimeZone(argPtr0, utf8Ptr0);
        // An unusable zone produces a null result rather than an exception.
        if (tz == null) {
            PointableHelper.setNull(resultPointable);
            return;
        }

        // Cleared only after the zone is known to be valid, so early returns leave the buffer
        // unchanged.
        resultStorage.reset();
        aChronon.setValue(ctx.getJobletContext().getJobStartTime());
        // Overwrites the zone left from the previous call; skipping this line would write using a
        // stale or null zone.
        dateTimeOutput.setTimeZone(tz);
        // Tagged DATETIME with a time zone, offset 0, separator '\0' and no format, because the
        // zone is the only argument.
        dateTimeOutput.writeDateTime(ATypeTag.DATETIME, true, aChronon, 0, '\0', null, out);
        resultPointable.set(resultStorage);
    }
}
