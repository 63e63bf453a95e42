/*
 * Declares MILLIS_TO_LOCAL_FORMAT, the formatted variant of the local conversion. For each
 * evaluator context, its factory builds a DateConvertFormatEval over two arguments: the numeric
 * value in args[0] and a format in args[1]. Both the DateTimeInputNumber reader and the
 * DateTimeOutputStringAsTZ writer are bound to the JVM default time zone. The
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
public class MillisToLocalFormatDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a fresh descriptor through the no-argument constructor.
     */
    public static final IFunctionDescriptorFactory FACTORY = MillisToLocalFormatDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                // The zone is read once for each evaluator, at creation time, and is shared by
                // both the reader and the writer. Changing the JVM default afterwards affects only
                // evaluators built later.
                TimeZone tzLocal = TimeZone.getDefault();
                // args[1] is handed through unchanged; DateConvertFormatEval decides how to use it
                // as a format.
                return new DateConvertFormatEval(ctx, args[0], args[1], new DateTimeInputNumber(tzLocal),
                        new DateTimeOutputStringAsTZ(tzLocal), getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.MILLIS_TO_LOCAL_FORMAT;
    }
}
