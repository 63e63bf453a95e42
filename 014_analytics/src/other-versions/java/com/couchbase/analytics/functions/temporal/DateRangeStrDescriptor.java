/*
 * Registers the three-argument string form of the date range unnest. It builds a DateRangeEval
 * that parses start and end from strings and writes each element back as a string through
 * DateTimeOutputStringPreserveTZ. Without a step argument the step defaults to 1. FACTORY returns
 * a new descriptor per call, and evaluators are created per task context.
 */
package com.couchbase.analytics.functions.temporal;

import com.couchbase.analytics.util.CBConstants;

import org.apache.asterix.om.functions.IFunctionDescriptor;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.runtime.unnestingfunctions.base.AbstractUnnestingFunctionDynamicDescriptor;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.algebricks.runtime.base.IUnnestingEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IUnnestingEvaluatorFactory;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class DateRangeStrDescriptor extends AbstractUnnestingFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;

    public static final IFunctionDescriptorFactory FACTORY = new IFunctionDescriptorFactory() {
        @Override
        public IFunctionDescriptor createFunctionDescriptor() {
            return new DateRangeStrDescriptor();
        }
    };

    @Override
    public IUnnestingEvaluatorFactory createUnnestingEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IUnnestingEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IUnnestingEvaluator createUnnestingEvaluator(IHyracksTaskContext ctx) throws HyracksDataException {
                // Unlike the numeric forms, no default time zone is given to the reader; null as
                // the fourth evaluator selects a step of 1.
                return new DateRangeEval(ctx, args[0], args[1], args[2], null, new DateTimeInputString(),
                        new DateTimeOutputStringPreserveTZ(), getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        // Identifier used for registration and handed to the evaluator for argument reading.
        return CBConstants.DATE_RANGE_STR;
    }
}
