/*
 * Descriptor that reuses everything from GlobalSqlInferAggregateDescriptor and differs only in the
 * function identifier it reports, GLOBAL_SQL_INFER_SIMARG.
 */
package com.couchbase.analytics.functions.inferschema;

import com.couchbase.analytics.util.CBConstants;

import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.runtime.functions.FunctionTypeInferers;
import org.apache.asterix.runtime.utils.DescriptorFactoryUtil;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;

public class GlobalSqlInferSimArgAggregateDescriptor extends GlobalSqlInferAggregateDescriptor {

    private static final long serialVersionUID = 1L;

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.GLOBAL_SQL_INFER_SIMARG;
    }

    /**
     * Each call builds a fresh descriptor through the no-arg constructor and pairs it with the
     * SET_ARGUMENTS_TYPE inferer, the same one the other inference descriptors use.
     */
    public static final IFunctionDescriptorFactory FACTORY = DescriptorFactoryUtil
            .createFactory(GlobalSqlInferSimArgAggregateDescriptor::new, FunctionTypeInferers.SET_ARGUMENTS_TYPE);

}
