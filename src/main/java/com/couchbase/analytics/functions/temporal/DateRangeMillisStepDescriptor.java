/*
 * Declares the four-argument date_range_millis_step unnesting function. It works like the stepless
 * variant, but the fourth argument supplies the step, which DateRangeEval reads as an int64 and
 * whose sign decides the direction of the range.
 */
package com.couchbase.analytics.functions.temporal;

import com.couchbase.analytics.util.CBConstants;

import java.util.TimeZone;

import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.runtime.unnestingfunctions.base.AbstractUnnestingFunctionDynamicDescriptor;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.algebricks.runtime.base.IUnnestingEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IUnnestingEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class DateRangeMillisStepDescriptor extends AbstractUnnestingFunctionDynamicDescriptor {

    private static final long serialVersionUID = 1L;

    public static final IFunctionDescriptorFactory FACTORY = DateRangeMillisStepDescriptor::new;

    @Override
    public IUnnestingEvaluatorFactory createUnnestingEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IUnnestingEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IUnnestingEvaluator createUnnestingEvaluator(final IEvaluatorContext ctx)
                    throws HyracksDataException {
                // Read when each evaluator is created, not when the descriptor is built.
                TimeZone tzLocal = TimeZone.getDefault();
                // args[3] is the step factory. A step of zero yields an empty range, and a step
                // that fails to read as int64 yields no values.
                return new DateRangeEval(ctx, args[0], args[1], args[2], args[3], new DateTimeInputNumber(tzLocal),
                        new DateTimeOutputNumber(), getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.DATE_RANGE_MILLIS_STEP;
    }
}
