/*
 * Same global infer aggregate as its parent, reached under the GLOBAL_INFER_SIMARG identifier.
 * Argument types and evaluator creation are inherited, so it also builds
 * GlobalInferAggregateFunction evaluators.
 */
package com.couchbase.analytics.functions.inferschema;

import com.couchbase.analytics.util.CBConstants;

import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.runtime.functions.FunctionTypeInferers;
import org.apache.asterix.runtime.utils.DescriptorFactoryUtil;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;

public class GlobalInferSimArgAggregateDescriptor extends GlobalInferAggregateDescriptor {

    private static final long serialVersionUID = 1L;
    /**
     * Its own FACTORY is needed so that created descriptors are this subclass and report its
     * identifier.
     */
    public static final IFunctionDescriptorFactory FACTORY =
            DescriptorFactoryUtil.createFactory(GlobalInferSimArgAggregateDescriptor::new, FunctionTypeInferers.SET_ARGUMENTS_TYPE);
    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.GLOBAL_INFER_SIMARG;
    }
}
