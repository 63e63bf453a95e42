/*
 * Same aggregate as its parent, inheriting state capture and evaluator creation, but registered
 * under a different function identifier. Its FACTORY never calls setScalarEvaluated, so the
 * evaluators it makes always get the flag off.
 */
package com.couchbase.analytics.functions.inferschema;

import com.couchbase.analytics.util.CBConstants;

import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.runtime.functions.FunctionTypeInferers;
import org.apache.asterix.runtime.utils.DescriptorFactoryUtil;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;

public class SqlInferSimArgAggregateDescriptor extends SqlInferAggregateDescriptor {
    private static final long serialVersionUID = 1L;

    public static final IFunctionDescriptorFactory FACTORY = DescriptorFactoryUtil
            .createFactory(SqlInferSimArgAggregateDescriptor::new, FunctionTypeInferers.SET_ARGUMENTS_TYPE);

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.SQL_INFER_SIMARG;
    }
}
