/*
 * Declares MILLIS_TO_UTC_FORMAT, the formatted UTC conversion. For each evaluator context, the
 * factory builds a DateConvertFormatEval from the numeric value in args[0] and the format in
 * args[1]. It reads the value with a DateTimeInputNumber bound to the JVM default zone and writes
 * through DateTimeOutputStringAsUTC. The MissingNullInOutFunction annotation gives it the
 * framework's missing/null in-out handling.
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
public class MillisToUtcFormatDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a fresh descriptor through the no-argument constructor.
     */
    public static final IFunctionDescriptorFactory FACTORY = MillisToUtcFormatDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                // Looked up per evaluator; it is given to the input reader only, since the UTC
                // writer has no zone parameter.
                TimeZone tzLocal = TimeZone.getDefault();
                // args[1] is passed unchanged as the format argument; DateConvertFormatEval
                // decides how to read it.
                return new DateConvertFormatEval(ctx, args[0], args[1], new DateTimeInputNumber(tzLocal),
                        new DateTimeOutputStringAsUTC(), getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.MILLIS_TO_UTC_FORMAT;
    }
}
