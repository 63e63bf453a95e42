/*
 * Creates the evaluators for ENCODE_JSON: it holds the argument factories and the owning
 * descriptor, and builds one evaluator per task context. The descriptor's argType is read at
 * creation time, not when this factory is built.
 */
package com.couchbase.analytics.functions;

import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;

class EncodeJsonDescriptor$_EvaluatorFactoryGen implements IScalarEvaluatorFactory {

    private static final long serialVersionUID = 1L;
    final IScalarEvaluatorFactory[] args;
    final EncodeJsonDescriptor$_Gen descriptor;

    EncodeJsonDescriptor$_EvaluatorFactoryGen(final EncodeJsonDescriptor$_Gen descriptor,
            final IScalarEvaluatorFactory[] factorys) {
        this.descriptor = descriptor;
        this.args = factorys;
    }

    @Override
    public IScalarEvaluator createScalarEvaluator(final IHyracksTaskContext ctx)
            throws HyracksDataException {
        // The argument type is read from the descriptor now, so setImmutableStates must have run
        // before this call; only args[0] is used.
        return new EncodeJsonDescriptor$_EvaluatorGen(this, descriptor.argType, args[0].createScalarEvaluator(ctx));
    }
}
