/*
 * Declares the MILLIS_TO_LOCAL scalar function, which converts a numeric argument into a date-time
 * string in the JVM's default time zone. For each evaluator context, the factory builds a
 * DateConvertEval. That evaluator reads args[0] with DateTimeInputNumber and writes with
 * DateTimeOutputStringAsTZ, both bound to the same zone. The MissingNullInOutFunction annotation
 * gives the function the framework's missing/null in-out handling.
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
public class MillisToLocalDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a fresh descriptor through the no-argument constructor whenever the factory is asked
     * for one.
     */
    public static final IFunctionDescriptorFactory FACTORY = MillisToLocalDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                // The default zone is looked up when each evaluator is created, not when the
                // descriptor is built. Input and output therefore share one zone object per
                // evaluator.
                TimeZone tzLocal = TimeZone.getDefault();
                // Only args[0] is read. getIdentifier is passed so the evaluator can name this
                // function when it reports errors.
                return new DateConvertEval(ctx, args[0], new DateTimeInputNumber(tzLocal),
                        new DateTimeOutputStringAsTZ(tzLocal), getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.MILLIS_TO_LOCAL;
    }
}
