/*
 * Scalar SQL inference variant that reports SCALAR_SQL_INFER_SIMARG and otherwise relies on
 * ScalarSqlInferAggregateDescriptor for state forwarding and evaluation.
 */
package com.couchbase.analytics.functions.inferschema;

import com.couchbase.analytics.util.CBConstants;

import org.apache.asterix.om.functions.IFunctionDescriptor;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.om.functions.IFunctionTypeInferer;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;

public class ScalarSqlInferSimArgAggregateDescriptor extends ScalarSqlInferAggregateDescriptor {

    private static final long serialVersionUID = 1L;
    /**
     * Hides the parent's static FID; only the getIdentifier override below makes the new value
     * visible.
     */
    private static final FunctionIdentifier FID = CBConstants.SCALAR_SQL_INFER_SIMARG;

    /**
     * Private constructor, so instances come only from FACTORY.
     */
    private ScalarSqlInferSimArgAggregateDescriptor(IFunctionDescriptorFactory aggFuncDescFactory) {
        super(aggFuncDescFactory);
    }

    public static final IFunctionDescriptorFactory FACTORY = new IFunctionDescriptorFactory() {
        @Override
        public IFunctionDescriptor createFunctionDescriptor() {
            // Wraps the same scalar-evaluated SQL inference descriptor as the parent; the SimArg
            // distinction lives only in the outer identifier.
            IFunctionDescriptorFactory ifuncDescFactory =
                    new SqlInferAggregateDescriptor.SqlInferAggregateDescriptorFactoryScalarEvaluated();
            return new ScalarSqlInferSimArgAggregateDescriptor(ifuncDescFactory);
        }

        @Override
        public IFunctionTypeInferer createFunctionTypeInferer() {
            // Mirrors the parent's inferer choice so both scalar SQL forms type their arguments
            // alike.
            IFunctionDescriptorFactory ifuncDescFactory =
                    new SqlInferAggregateDescriptor.SqlInferAggregateDescriptorFactoryScalarEvaluated();
            return ifuncDescFactory.createFunctionTypeInferer();
        }
    };

    @Override
    public FunctionIdentifier getIdentifier() {
        return FID;
    }

}
