/*
 * Serializable factory that keeps the descriptor and the argument evaluator factories. It builds
 * one new decode evaluator per createScalarEvaluator call, passing itself so the evaluator can
 * read args[0].
 */
package com.couchbase.analytics.functions;

import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;

class DecodeJsonDescriptor$_EvaluatorFactoryGen implements IScalarEvaluatorFactory {
    private static final long serialVersionUID = 1L;

    final IScalarEvaluatorFactory[] args;

    final DecodeJsonDescriptor$_Gen descriptor;

    DecodeJsonDescriptor$_EvaluatorFactoryGen(DecodeJsonDescriptor$_Gen descriptor, IScalarEvaluatorFactory[] args) {
        this.descriptor = descriptor;
        this.args = args;
    }

    @Override
    public IScalarEvaluator createScalarEvaluator(IHyracksTaskContext ctx) throws HyracksDataException {
        return new DecodeJsonDescriptor$_EvaluatorGen(this, ctx);
    }
}
