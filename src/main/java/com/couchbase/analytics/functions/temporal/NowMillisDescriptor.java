/*
 * Registers now_millis as a NowEval paired with a numeric date-time writer, so the value comes out
 * as a number rather than as text. It takes no arguments, and the factory builds one evaluator per
 * context.
 */
package com.couchbase.analytics.functions.temporal;

import com.couchbase.analytics.util.CBConstants;

import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;

/**
 * now_millis(): the job start time in milliseconds.
 */
public class NowMillisDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;
    public static final IFunctionDescriptorFactory FACTORY = NowMillisDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                // Only the writer differs from now_local, which passes a zone-bound string writer
                // to the same NowEval. A fresh writer per evaluator keeps any writer state out of
                // other evaluators.
                return new NowEval(ctx, new DateTimeOutputNumber());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.NOW_MILLIS;
    }
}
