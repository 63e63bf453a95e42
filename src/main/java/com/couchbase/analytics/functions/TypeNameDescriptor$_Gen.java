/*
 * Function descriptor for the type-name function. getIdentifier returns CBConstants.TYPENAME, and
 * FACTORY yields new instances of this class through TypeNameDescriptor$_InnerGen.
 * createEvaluatorFactory hands this descriptor and the argument factories to
 * TypeNameDescriptor$_EvaluatorFactoryGen, which builds the per-task evaluators.
 */
package com.couchbase.analytics.functions;

import com.couchbase.analytics.util.CBConstants;

import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;

public class TypeNameDescriptor$_Gen extends AbstractScalarFunctionDynamicDescriptor {
   private static final long serialVersionUID = -9002815574074800844L;

   public static final IFunctionDescriptorFactory FACTORY = new TypeNameDescriptor$_InnerGen();

   @Override
   public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
      return new TypeNameDescriptor$_EvaluatorFactoryGen(this, args);
   }

   @Override
   public FunctionIdentifier getIdentifier() {
      return CBConstants.TYPENAME;
   }
}
