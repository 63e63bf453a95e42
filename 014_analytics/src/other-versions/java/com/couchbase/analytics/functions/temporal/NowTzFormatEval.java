/*
 * Produces the job's start time as a datetime in the time zone named by the first argument,
 * optionally formatted by the second. evaluate runs both argument evaluators up front and then
 * reads the zone. A null zone yields a null result before the format is looked at. When readString
 * finds no string in the second argument, null is passed as the format instead of a pattern. The
 * zone-aware writer, the pointables and the output buffer are fields reused on every call.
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

class NowTzFormatEval implements IScalarEvaluator
{
    final IHyracksTaskContext ctx;
    final IScalarEvaluator eval0;
    final IScalarEvaluator eval1;

    final IPointable argPtr0 = new VoidPointable();
    final UTF8StringPointable utf8Ptr0 = new UTF8StringPointable();
    final IPointable argPtr1 = new VoidPointable();
    final UTF8StringPointable utf8Ptr1 = new UTF8StringPointable();
    final AMutableInt64 aChronon = new AMutableInt64(0);
    final DateTimeOutputStringAsTZ dateTimeOutput = new DateTimeOutputStringAsTZ(null);
    final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    final DataOutput out = resultStorage.getDataOutput();

    NowTzFormatEval(final IHyracksTaskContext ctx, final IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1)
            throws HyracksDataException
    {
        this.ctx = ctx;
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException
    {
        eval0.evaluate(tuple, argPtr0);
        // Both arguments are evaluated even when the zone later proves unreadable.
        eval1.evaluate(tuple, argPtr1);

        final TimeZone tz = DateFunctionUtils.readTimeZone(argPtr0, utf8Ptr0);
        if (tz == null) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // Read only after the zone check succeeds; haveFormat picks between utf8Ptr1 and a null
        // format at the write below.
        final boolean haveFormat = DateFunctionUtils.readString(argPtr1, utf8Ptr1);
        resultStorage.reset();
        aChronon.setValue(ctx.getJobletContext().getJobStartTime());
        // The shared writer is given this call's zone before every write.
        dateTimeOutput.setTimeZone(tz);
        dateTimeOutput.writeDateTime(ATypeTag.DATETIME, true, aChronon, 0, haveFormat ? utf8Ptr1 : null, out);
        resultPointable.set(resultStorage);
    }
}
