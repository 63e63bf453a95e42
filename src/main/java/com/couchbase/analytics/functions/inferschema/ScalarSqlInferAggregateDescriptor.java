/*
 * Scalar form of the SQL inference function. It wraps the descriptor made by
 * SqlInferAggregateDescriptorFactoryScalarEvaluated inside the base scalar aggregate descriptor
 * and reports SCALAR_SQL_INFER. Immutable states are forwarded to the wrapped descriptor, and the
 * type inferer comes from the same inner factory, so both stay consistent with the aggregate SQL
 * descriptor.
 */
package com.couchbase.analytics.functions.inferschema;

import com.couchbase.analytics.util.CBConstants;

import org.apache.asterix.om.functions.IFunctionDescriptor;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.om.functions.IFunctionTypeInferer;
import org.apache.asterix.runtime.aggregates.scalar.AbstractScalarAggregateDescriptor;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;

public class ScalarSqlInferAggregateDescriptor extends AbstractScalarAggregateDescriptor {

    private static final long serialVersionUID = 1L;
    private static final FunctionIdentifier FID = CBConstants.SCALAR_SQL_INFER;

    @Override
    public void setImmutableStates(Object... states) {
        // Nothing is stored here; the wrapped descriptor is the one that reads the states.
        aggFuncDesc.setImmutableStates(states);
    }

    /**
     * Protected so the SimArg subclass can supply its own factory.
     */
    protected ScalarSqlInferAggregateDescriptor(IFunctionDescriptorFactory aggFuncDescFactory) {
        super(aggFuncDescFactory);
    }

    public static final IFunctionDescriptorFactory FACTORY = new IFunctionDescriptorFactory() {
        @Override
        public IFunctionDescriptor createFunctionDescriptor() {
            IFunctionDescriptorFactory ifuncDescFactory =
                    new SqlInferAggregateDescriptor.SqlInferAggregateDescriptorFactoryScalarEvaluated();
            return new ScalarSqlInferAggregateDescriptor(ifuncDescFactory);
        }

        @Override
        public IFunctionTypeInferer createFunctionTypeInferer() {
            // A throwaway inner factory is built only to ask for its inferer.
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
