/*
 * Evaluates NVL and NVL2 style functions. With isNvl2 false it returns the first argument, or the
 * second when the first is NULL or MISSING; with isNvl2 true it returns the second argument when
 * the first is neither NULL nor MISSING, and the third otherwise. Only the arguments needed for
 * the outcome are evaluated.
 */
package com.couchbase.analytics.functions;

import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

public class NvlEvaluator implements IScalarEvaluator {

    private final IScalarEvaluator firstArgEval;
    private final IScalarEvaluator secondArgEval;
    private final IScalarEvaluator thirdArgEval;
    /**
     * One pointable receives each evaluated argument in turn, so the result points at whichever
     * argument was evaluated last.
     */
    private final IPointable pointableValue;
    private final boolean isNvl2;

    public NvlEvaluator(IScalarEvaluatorFactory[] args, IEvaluatorContext ctx, boolean isNvl2)
            throws HyracksDataException {
        this.isNvl2 = isNvl2;
        this.firstArgEval = args[0].createScalarEvaluator(ctx);
        this.secondArgEval = args[1].createScalarEvaluator(ctx);
        // args must hold three factories when isNvl2 is true; otherwise only two are read and this
        // evaluator stays null.
        this.thirdArgEval = isNvl2 ? args[2].createScalarEvaluator(ctx) : null;
        this.pointableValue = new VoidPointable();
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable result) throws HyracksDataException {

        firstArgEval.evaluate(tuple, pointableValue);

        final ATypeTag firstArgType = PointableHelper.getTypeTag(pointableValue);
        if (firstArgType == ATypeTag.NULL || firstArgType == ATypeTag.MISSING) {
            if (isNvl2) {
                thirdArgEval.evaluate(tuple, pointableValue);
            } else {
                secondArgEval.evaluate(tuple, pointableValue);
            }
        } else if (isNvl2) {
            secondArgEval.evaluate(tuple, pointableValue);
        }
        result.set(pointableValue);
    }
}
