/*
 * Plugs str_to_duration into the query engine by composing the generic DateConvertEval. Each
 * evaluator context gets one built from the single string argument, a DurationInputString reader
 * and a DateTimeOutputNumber writer. The descriptor's identifier, CBConstants.STR_TO_DURATION, is
 * handed to the evaluator as well.
 */
package com.couchbase.analytics.functions.temporal;

import com.couchbase.analytics.util.CBConstants;

import org.apache.asterix.common.annotations.MissingNullInOutFunction;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;

/**
 * str_to_duration(duration string): the duration in nanoseconds.
 */
@MissingNullInOutFunction
public class StrToDurationDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;
    public static final IFunctionDescriptorFactory FACTORY = StrToDurationDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                // The same DateConvertEval also backs str_to_utc, so what this function converts
                // is decided only by the input and output objects passed here. Each evaluator gets
                // its own pair.
                return new DateConvertEval(ctx, args[0], new DurationInputString(), new DateTimeOutputNumber(), getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.STR_TO_DURATION;
    }
}
