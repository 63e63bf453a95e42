/*
 * Scalar form of the INFER function. It wraps a scalar-flagged InferAggregateDescriptor, produced
 * by InferAggregateDescriptorFactoryScalarEvaluated, inside the base scalar aggregate descriptor.
 * Immutable states received here are forwarded to the wrapped descriptor, and the type inferer is
 * taken from the same inner factory.
 */
package com.couchbase.analytics.functions.inferschema;

import com.couchbase.analytics.util.CBConstants;

import org.apache.asterix.om.functions.IFunctionDescriptor;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.om.functions.IFunctionTypeInferer;
import org.apache.asterix.runtime.aggregates.scalar.AbstractScalarAggregateDescriptor;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;

public class ScalarInferAggregateDescriptor extends AbstractScalarAggregateDescriptor {

    private static final long serialVersionUID = 1L;
    private static final FunctionIdentifier FID = CBConstants.SCALAR_INFER;

    @Override
    public void setImmutableStates(Object... states) {
        // Forwarding is needed because the record and parameter types are read by the wrapped
        // descriptor, not by this class, which holds no fields for them.
        aggFuncDesc.setImmutableStates(states);
    }

    protected ScalarInferAggregateDescriptor(IFunctionDescriptorFactory aggFuncDescFactory) {
        super(aggFuncDescFactory);
    }

    public static final IFunctionDescriptorFactory FACTORY = new IFunctionDescriptorFactory() {
        @Override
        public IFunctionDescriptor createFunctionDescriptor() {
            // Each call builds a new inner factory and a new descriptor around it, so descriptors
            // never share an inner factory.
            IFunctionDescriptorFactory ifuncDescFactory =
                    new InferAggregateDescriptor.InferAggregateDescriptorFactoryScalarEvaluated();
            return new ScalarInferAggregateDescriptor(ifuncDescFactory);
        }

        @Override
        public IFunctionTypeInferer createFunctionTypeInferer() {
            IFunctionDescriptorFactory ifuncDescFactory =
                    new InferAggregateDescriptor.InferAggregateDescriptorFactoryScalarEvaluated();
            // The inferer comes from the inner factory, SET_ARGUMENTS_TYPE, so argument types are
            // set the same way as for the aggregate form.
            return ifuncDescFactory.createFunctionTypeInferer();
        }
    };

    @Override
    public FunctionIdentifier getIdentifier() {
        return FID;
    }
}
