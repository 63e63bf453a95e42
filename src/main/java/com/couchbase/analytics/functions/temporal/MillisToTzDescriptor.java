/*
 * Declares MILLIS_TO_TZ, which converts a numeric value into a date-time string for a zone
 * supplied by the caller. For each evaluator context, the factory builds a DateConvertTzEval over
 * args[0] (the value) and args[1]. Unlike the local and UTC variants, only the DateTimeInputNumber
 * reader gets the JVM default zone. The DateTimeOutputStringAsTZ writer is constructed with a null
 * zone.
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
public class MillisToTzDescriptor extends AbstractScalarFunctionDynamicDescriptor {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a fresh descriptor through the no-argument constructor.
     */
    public static final IFunctionDescriptorFactory FACTORY = MillisToTzDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                // This default zone goes to the input reader only. The output writer is given null
                // here, and DateConvertTzEval receives args[1] alongside it.
                TimeZone tzLocal = TimeZone.getDefault();
                // A new output object is made for each evaluator. That is why a per-value zone set
                // on it cannot leak between evaluators.
                return new DateConvertTzEval(ctx, args[0], args[1], new DateTimeInputNumber(tzLocal),
                        new DateTimeOutputStringAsTZ(null), getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.MILLIS_TO_TZ;
    }
}
