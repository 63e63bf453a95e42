/*
 * Registers nvl2 as a scalar function whose evaluation is handed to NvlEvaluator, the same
 * evaluator class that backs nvl. The descriptor itself only supplies the identifier and a
 * serializable factory. Once per evaluator context, that factory builds an evaluator over the
 * whole argument array with the flag set to true.
 */
package com.couchbase.analytics.functions;

import com.couchbase.analytics.util.CBConstants;

import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;

/**
 * nvl2(a, b, c): b when a is neither null nor missing, else c.
 */
public class Nvl2Descriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;
    public static final IFunctionDescriptorFactory FACTORY = Nvl2Descriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                // The true flag is the only thing that sets this apart from NvlDescriptor, which
                // passes false. A new evaluator is built for each context, so evaluators never
                // share instances.
                return new NvlEvaluator(args, ctx, true);
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.NVL2;
    }
}
