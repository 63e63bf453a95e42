/*
 * Declares MILLIS_TO_UTC, which converts a numeric argument into a date-time string written in
 * UTC. For each evaluator context, the factory builds a DateConvertEval over args[0]. The
 * DateTimeInputNumber reader is bound to the JVM default zone, and the writer is
 * DateTimeOutputStringAsUTC, which takes no zone. The MissingNullInOutFunction annotation gives it
 * the framework's missing/null in-out handling.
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
public class MillisToUtcDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a fresh descriptor through the no-argument constructor.
     */
    public static final IFunctionDescriptorFactory FACTORY = MillisToUtcDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                // The default zone is used only by the input reader; the UTC writer is built
                // without it.
                TimeZone tzLocal = TimeZone.getDefault();
                // Only args[0] is evaluated; the identifier is passed through for the evaluator's
                // use.
                return new DateConvertEval(ctx, args[0], new DateTimeInputNumber(tzLocal),
                        new DateTimeOutputStringAsUTC(), getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.MILLIS_TO_UTC;
    }
}
