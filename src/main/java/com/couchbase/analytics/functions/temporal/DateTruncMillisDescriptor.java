/*
 * Declares the DATE_TRUNC_MILLIS function. Its evaluator factory builds a DateTruncEval that reads
 * the first argument as an integer chronon read with the UTC zone and writes the truncated result
 * back as an integer. args[0] supplies the value and args[1] the component name.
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
public class DateTruncMillisDescriptor extends AbstractScalarFunctionDynamicDescriptor {

    private static final long serialVersionUID = 1L;
    /**
     * Constructor reference through which the descriptor is created from outside.
     */
    public static final IFunctionDescriptorFactory FACTORY = DateTruncMillisDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(IScalarEvaluatorFactory[] args) {
        // Serializable factory that captures args and builds a new evaluator, with its own reader
        // and writer, on each call.
        return new IScalarEvaluatorFactory() {

            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(final IEvaluatorContext ctx) throws HyracksDataException {
                // With DateTimeInputNumber, this makes the reported offset UTC's for every input
                // value.
                final TimeZone tzIn = TimeZone.getTimeZone("UTC");
                return new DateTruncEval(ctx, args[0], args[1], new DateTimeInputNumber(tzIn), new DateTimeOutputNumber(),
                        getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.DATE_TRUNC_MILLIS;
    }

}
