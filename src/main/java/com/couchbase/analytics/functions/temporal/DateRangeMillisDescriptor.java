/*
 * Declares the three-argument date_range_millis unnesting function. Each evaluator is a
 * DateRangeEval with no step argument, so the step defaults to 1. Start and end are read as
 * numbers with the JVM default zone, and each value is written back as a number.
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

public class DateRangeMillisDescriptor extends AbstractUnnestingFunctionDynamicDescriptor {

    private static final long serialVersionUID = 1L;

    public static final IFunctionDescriptorFactory FACTORY = DateRangeMillisDescriptor::new;

    @Override
    public IUnnestingEvaluatorFactory createUnnestingEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IUnnestingEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IUnnestingEvaluator createUnnestingEvaluator(final IEvaluatorContext ctx)
                    throws HyracksDataException {
                // Looked up per evaluator, so the zone in effect when the evaluator is created is
                // used for every range that evaluator produces.
                TimeZone tzLocal = TimeZone.getDefault();
                // Passing null for the fourth factory is what makes DateRangeEval use a step of 1.
                return new DateRangeEval(ctx, args[0], args[1], args[2], null, new DateTimeInputNumber(tzLocal),
                        new DateTimeOutputNumber(), getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.DATE_RANGE_MILLIS;
    }
}
