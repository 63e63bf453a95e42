/*
 * Variant of InferAggregateDescriptor that reports INFER_SIMARG as its identifier and otherwise
 * inherits state handling and evaluator creation unchanged.
 */
package com.couchbase.analytics.functions.inferschema;

import com.couchbase.analytics.util.CBConstants;

import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.runtime.functions.FunctionTypeInferers;
import org.apache.asterix.runtime.utils.DescriptorFactoryUtil;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;

public class InferAggregateSimArgDescriptor extends InferAggregateDescriptor {

    private static final long serialVersionUID = 1L;

    /**
     * Factory for the non-scalar evaluated descriptor.
     */
    public static final IFunctionDescriptorFactory FACTORY = DescriptorFactoryUtil
            .createFactory(InferAggregateSimArgDescriptor::new, FunctionTypeInferers.SET_ARGUMENTS_TYPE);

    /**
     * Only the identifier changes; evaluators still come from the inherited factory with global
     * aggregation off, and, via FACTORY, scalar evaluation off.
     */
    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.INFER_SIMARG;
    }

}
