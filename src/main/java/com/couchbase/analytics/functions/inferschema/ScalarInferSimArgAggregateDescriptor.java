/*
 * Scalar INFER variant that reports SCALAR_INFER_SIMARG. Construction, state forwarding and type
 * inference all follow ScalarInferAggregateDescriptor, with the same scalar-flagged
 * InferAggregateDescriptor inside.
 */
package com.couchbase.analytics.functions.inferschema;

import com.couchbase.analytics.util.CBConstants;

import org.apache.asterix.om.functions.IFunctionDescriptor;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.om.functions.IFunctionTypeInferer;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;

public class ScalarInferSimArgAggregateDescriptor extends ScalarInferAggregateDescriptor {

    private static final long serialVersionUID = 1L;
    private static final FunctionIdentifier FID = CBConstants.SCALAR_INFER_SIMARG;

    /**
     * Private, so FACTORY is the only way to obtain an instance.
     */
    private ScalarInferSimArgAggregateDescriptor(IFunctionDescriptorFactory aggFuncDescFactory) {
        super(aggFuncDescFactory);
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        // Static FID fields are not overridden in Java, so this override is what makes the
        // subclass report SCALAR_INFER_SIMARG instead of SCALAR_INFER.
        return FID;
    }

    public static final IFunctionDescriptorFactory FACTORY = new IFunctionDescriptorFactory() {
        @Override
        public IFunctionDescriptor createFunctionDescriptor() {
            // The wrapped descriptor is the plain INFER one, not the SimArg one; only the outer
            // identifier differs.
            IFunctionDescriptorFactory ifuncDescFactory =
                    new InferAggregateDescriptor.InferAggregateDescriptorFactoryScalarEvaluated();
            return new ScalarInferSimArgAggregateDescriptor(ifuncDescFactory);
        }

        @Override
        public IFunctionTypeInferer createFunctionTypeInferer() {
            IFunctionDescriptorFactory ifuncDescFactory =
                    new InferAggregateDescriptor.InferAggregateDescriptorFactoryScalarEvaluated();
            return ifuncDescFactory.createFunctionTypeInferer();
        }
    };
}
