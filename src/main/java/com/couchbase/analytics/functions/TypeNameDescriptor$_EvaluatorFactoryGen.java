/*
 * Evaluator factory for the type-name function. It keeps the descriptor and the argument factories
 * given at construction, and for each task it builds an evaluator around the first argument's
 * evaluator.
 */
package com.couchbase.analytics.functions;

import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;

class TypeNameDescriptor$_EvaluatorFactoryGen implements IScalarEvaluatorFactory {
   private static final long serialVersionUID = 1L;

   final IScalarEvaluatorFactory[] args;

   final TypeNameDescriptor$_Gen descriptor;

   TypeNameDescriptor$_EvaluatorFactoryGen(final TypeNameDescriptor$_Gen descriptor,
         final IScalarEvaluatorFactory[] args) {
      this.descriptor = descriptor;
      this.args = args;
   }

   @Override
   public IScalarEvaluator createScalarEvaluator(final IHyracksTaskContext ctx) throws HyracksDataException {
      // The typed null selects the package-visible two-argument constructor. Only args[0] is read,
      // so an empty array throws here.
      return new TypeNameDescriptor$_EvaluatorGen(
            args[0].createScalarEvaluator(ctx), (TypeNameDescriptor$_InnerGen) null);
   }
}
