/*
 * Registers the three-argument numeric form of the date range unnest. It builds a DateRangeEval
 * that reads start and end as numbers through DateTimeInputNumber and writes each element back as
 * a number. It takes no step argument, so the step is 1. FACTORY creates a fresh descriptor on
 * each call, and an evaluator is created per task context.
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

public class DateRangeMillisDescriptor extends AbstractUnnestingFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;

    public static final IFunctionDescriptorFactory FACTORY = new IFunctionDescriptorFactory() {
        @Override
        public IFunctionDescriptor createFunctionDescriptor() {
            return new DateRangeMillisDescriptor();
        }
    };

    @Override
    public IUnnestingEvaluatorFactory createUnnestingEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IUnnestingEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IUnnestingEvaluator createUnnestingEvaluator(IHyracksTaskContext ctx) throws HyracksDataException {
                // The JVM default time zone is read each time an evaluator is created and handed
                // to the number reader.
                TimeZone tzLocal = TimeZone.getDefault();
                // args holds start, end and part name in that order; null for the fourth evaluator
                // makes DateRangeEval use a step of 1.
                return new DateRangeEval(ctx, args[0], args[1], args[2], null, new DateTimeInputNumber(tzLocal),
                        new DateTimeOutputNumber(), getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        // This identifier both names the function and is passed to the evaluator for its argument
        // checks.
        return CBConstants.DATE_RANGE_MILLIS;
    }
}
