/*
 * Registers the four-argument numeric form of the date range unnest. It builds a DateRangeEval
 * that reads start and end as numbers through DateTimeInputNumber, writes each element as a
 * number, and takes its step from the fourth argument. FACTORY hands out a new descriptor per
 * call, and each task context gets its own evaluator.
 */
package com.couchbase.analytics.functions.temporal;

import com.couchbase.analytics.util.CBConstants;

import java.util.TimeZone;

import org.apache.asterix.om.functions.IFunctionDescriptor;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.runtime.unnestingfunctions.base.AbstractUnnestingFunctionDynamicDescriptor;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.algebricks.runtime.base.IUnnestingEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IUnnestingEvaluatorFactory;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class DateRangeMillisStepDescriptor extends AbstractUnnestingFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;

    public static final IFunctionDescriptorFactory FACTORY = new IFunctionDescriptorFactory() {
        @Override
        public IFunctionDescriptor createFunctionDescriptor() {
            return new DateRangeMillisStepDescriptor();
        }
    };

    @Override
    public IUnnestingEvaluatorFactory createUnnestingEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IUnnestingEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IUnnestingEvaluator createUnnestingEvaluator(IHyracksTaskContext ctx) throws HyracksDataException {
                // Sampled per evaluator creation, so a change to the JVM default zone affects only
                // evaluators created afterwards.
                TimeZone tzLocal = TimeZone.getDefault();
                // args are start, end, part name and step; the step argument must read as a 64-bit
                // integer, or the sequence is empty.
                return new DateRangeEval(ctx, args[0], args[1], args[2], args[3], new DateTimeInputNumber(tzLocal),
                        new DateTimeOutputNumber(), getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        // Returned for registration and also passed into the evaluator, which uses it when reading
        // arguments.
        return CBConstants.DATE_RANGE_MILLIS_STEP;
    }
}
