/*
 * Returns the job's start time as a datetime in the time zone named by the first argument,
 * formatted by the second when it holds a string. evaluate checks each argument for missing right
 * after evaluating it, checks null once after both, and then reads the zone and the format. A zone
 * that cannot be read yields null, and a second argument without a string passes a null format.
 * The start time comes from the joblet context, so every tuple in one job shares it, and all
 * buffers are fields reused on every call.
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

class NowTzFormatEval$_EvaluatorGen implements IScalarEvaluator
{
    private final IHyracksTaskContext ctx;
    private final IScalarEvaluator eval0;
    private final IScalarEvaluator eval1;

    private final IPointable argPtr0 = new VoidPointable();
    private final UTF8StringPointable utf8Ptr0 = new UTF8StringPointable();
    private final IPointable argPtr1 = new VoidPointable();
    private final UTF8StringPointable utf8Ptr1 = new UTF8StringPointable();
    private final AMutableInt64 aChronon = new AMutableInt64(0);
    private final DateTimeOutputStringAsTZ dateTimeOutput = new DateTimeOutputStringAsTZ(null);
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();
    private final TypeChecker typeChecker;

    NowTzFormatEval$_EvaluatorGen(final IHyracksTaskContext ctx, final IScalarEvaluatorFactory eval0, IScalarEvaluatorFactory eval1)
            throws HyracksDataException
    {
        this.ctx = ctx;
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.eval1 = eval1.createScalarEvaluator(ctx);
        this.typeChecker = new TypeChecker();
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException
    {
        eval0.evaluate(tuple, argPtr0);
        // A missing first argument ends the call before the second argument is evaluated at all.
        if (typeChecker.isMissing(argPtr0, resultPointable)) {
            return;
        }
        eval1.evaluate(tuple, argPtr1);
        if (typeChecker.isMissing(argPtr1, resultPointable)) {
            return;
        } else if (typeChecker.isNull(resultPointable)) {
            return;
        }

        final TimeZone tz = DateFunctionUtils.readTimeZone(argPtr0, utf8Ptr0);
        if (tz == null) {
            PointableHelper.setNull(resultPointable);
            return;
        }
        // Read only once the zone is known; haveFormat chooses between utf8Ptr1 and a null format
        // in the write below.
        final boolean haveFormat = DateFunctionUtils.readString(argPtr1, utf8Ptr1);
        resultStorage.reset();
        aChronon.setValue(ctx.getJobletContext().getJobStartTime());
        // The shared writer is given this call's zone before writing.
        dateTimeOutput.setTimeZone(tz);
        dateTimeOutput.writeDateTime(ATypeTag.DATETIME, true, aChronon, 0, haveFormat ? utf8Ptr1 : null, out);
        resultPointable.set(resultStorage);
    }
}
