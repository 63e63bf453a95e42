/*
 * Declares MILLIS_TO_TZ_FORMAT, which combines the zone-argument and format variants. For each
 * evaluator context, the factory builds a DateConvertTzFormatEval over three argument evaluators:
 * the numeric value, then args[1] and args[2]. Only the DateTimeInputNumber reader is bound to the
 * JVM default zone. The DateTimeOutputStringAsTZ writer starts with a null zone. The
 * MissingNullInOutFunction annotation gives it the framework's missing/null in-out handling.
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
public class MillisToTzFormatDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a fresh descriptor through the no-argument constructor.
     */
    public static final IFunctionDescriptorFactory FACTORY = MillisToTzFormatDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                // Read at evaluator creation; it affects only how the numeric input is
                // interpreted, not the output zone.
                TimeZone tzLocal = TimeZone.getDefault();
                // The argument order here must match what DateConvertTzFormatEval expects for its
                // three argument evaluators.
                return new DateConvertTzFormatEval(ctx, args[0], args[1], args[2],
                        new DateTimeInputNumber(tzLocal), new DateTimeOutputStringAsTZ(null), getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.MILLIS_TO_TZ_FORMAT;
    }
}
