/*
 * Registers the date-difference function whose two temporal arguments are read as numbers, wiring
 * three argument factories into a DateDiffEval with a DateTimeInputNumber reader. The reader is
 * given the JVM default time zone, looked up each time an evaluator is created.
 */
package com.couchbase.analytics.functions.temporal;

import com.couchbase.analytics.util.CBConstants;

import java.util.TimeZone;

import org.apache.asterix.common.annotations.MissingNullInOutFunction;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;

@MissingNullInOutFunction
public class DateDiffMillisDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;
    /**
     * Creates a descriptor through the no-argument constructor whenever the function registry asks
     * for one.
     */
    public static final IFunctionDescriptorFactory FACTORY = DateDiffMillisDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(final IEvaluatorContext ctx) throws HyracksDataException {
                // Read when each evaluator is built, so it is the default zone of the JVM that
                // runs the evaluator, not of the one that built the factory.
                TimeZone tzLocal = TimeZone.getDefault();
                return new DateDiffEval(ctx, args[0], args[1], args[2], new DateTimeInputNumber(tzLocal),
                        getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.DATE_DIFF_MILLIS;
    }
}
