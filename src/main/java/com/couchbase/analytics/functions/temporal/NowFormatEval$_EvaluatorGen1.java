/*
 * Returns the job's start time as a datetime, formatted by the supplied DateTimeOutput with the
 * argument's string, or with DateFunctionUtils.EMPTY_STR when readString finds none. Before any of
 * that, TypeChecker examines the evaluated argument and ends the call on a missing or null value.
 * The start time is taken from the joblet context, so all tuples of one job share one instant.
 * resultStorage, aChronon and the pointables are reused, so a result handed back stays valid only
 * until the next call.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;

import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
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

class NowFormatEval$_EvaluatorGen1 implements IScalarEvaluator
{
    private final IHyracksTaskContext ctx;
    private final IScalarEvaluator eval0;
    private final DateTimeOutput dateTimeOutput;

    private final IPointable argPtr0 = new VoidPointable();
    private final UTF8StringPointable strPtr0 = new UTF8StringPointable();
    private final AMutableInt64 aChronon = new AMutableInt64(0);
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
    private final DataOutput out = resultStorage.getDataOutput();
    /**
     * One checker per evaluator, created in the constructor and consulted on every evaluate call.
     */
    private final TypeChecker typeChecker;

    NowFormatEval$_EvaluatorGen1(final IHyracksTaskContext ctx, final IScalarEvaluatorFactory eval0, final DateTimeOutput dateTimeOutput)
            throws HyracksDataException
    {
        this.ctx = ctx;
        this.eval0 = eval0.createScalarEvaluator(ctx);
        this.dateTimeOutput = dateTimeOutput;
        this.typeChecker = new TypeChecker();
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException
    {
        eval0.evaluate(tuple, argPtr0);

        // The missing check comes first and receives the argument. The null check is passed only
        // resultPointable, so it follows the missing check on the same output, and either one
        // returning true ends the call.
        if (typeChecker.isMissing(argPtr0, resultPointable)) {
            return;
        } else if (typeChecker.isNull(resultPointable)) {
            return;
        }
        boolean haveFormat = DateFunctionUtils.readString(argPtr0, strPtr0);
        UTF8StringPointable format = haveFormat ? strPtr0 : DateFunctionUtils.EMPTY_STR;
        resultStorage.reset();
        aChronon.setValue(ctx.getJobletContext().getJobStartTime());
        dateTimeOutput.writeDateTime(ATypeTag.DATETIME, true, aChronon, 0, format, out);
        resultPointable.set(resultStorage);
    }
}
