/*
 * Descriptor for ENCODE_JSON that stores the argument type supplied by the inferer. It hands
 * itself to the evaluator factory, so the factory reads argType later, when evaluators are
 * created. Registration uses FACTORY.
 */
package com.couchbase.analytics.functions;

import com.couchbase.analytics.util.CBConstants;

import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.om.types.IAType;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;

public class EncodeJsonDescriptor$_Gen extends AbstractScalarFunctionDynamicDescriptor {

    public static final IFunctionDescriptorFactory FACTORY = new EncodeJsonDescriptor$_InnerGen();
    private static final long serialVersionUID = 1L;
    IAType argType;

    @Override
    public void setImmutableStates(Object... states) {
        // states[0] is the argument type passed by SET_ARGUMENT_TYPE; it must be set before any
        // evaluator is created.
        argType = (IAType) states[0];

    }

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        // The factory keeps a reference to this descriptor instead of a copy of argType, so it
        // sees the value set above.
        return new EncodeJsonDescriptor$_EvaluatorFactoryGen(this, args);
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.ENCODE_JSON;
    }
}
