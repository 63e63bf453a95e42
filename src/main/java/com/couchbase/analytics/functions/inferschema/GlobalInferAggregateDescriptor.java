/*
 * Describes the global infer aggregate. Type inference hands the descriptor the data and parameter
 * argument types, and each evaluator context then gets a GlobalInferAggregateFunction built from
 * those types and the argument evaluators.
 */
package com.couchbase.analytics.functions.inferschema;

import com.couchbase.analytics.util.CBConstants;

import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.om.types.ARecordType;
import org.apache.asterix.om.types.IAType;
import org.apache.asterix.runtime.aggregates.base.AbstractAggregateFunctionDynamicDescriptor;
import org.apache.asterix.runtime.functions.FunctionTypeInferers;
import org.apache.asterix.runtime.utils.DescriptorFactoryUtil;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IAggregateEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IAggregateEvaluatorFactory;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class GlobalInferAggregateDescriptor extends AbstractAggregateFunctionDynamicDescriptor {

    /**
     * Set by setImmutableStates and read each time an evaluator is created.
     */
    ARecordType recType;
    IAType inferParamType;

    private static final long serialVersionUID = 1L;
    /**
     * Each factory call yields a new descriptor; the SET_ARGUMENTS_TYPE inferer supplies the
     * states that setImmutableStates reads.
     */
    public static final IFunctionDescriptorFactory FACTORY =
            DescriptorFactoryUtil.createFactory(GlobalInferAggregateDescriptor::new, FunctionTypeInferers.SET_ARGUMENTS_TYPE);
    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.GLOBAL_INFER;
    }

    @Override
    public void setImmutableStates(Object... states) {
        recType = SchemaUtil.getTypeInferDataArgument(states);
        inferParamType = SchemaUtil.getTypeInferParamArgument(states);
    }

    @Override
    public IAggregateEvaluatorFactory createAggregateEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        // The anonymous factory reads recType and inferParamType from this descriptor when each
        // evaluator is made, so setImmutableStates must run first. A null recType makes the
        // evaluator treat items as fully open records.
        return new IAggregateEvaluatorFactory() {

            private static final long serialVersionUID = 1L;

            @Override
            public IAggregateEvaluator createAggregateEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                return new GlobalInferAggregateFunction(args, ctx, sourceLoc, recType, inferParamType);
            }
        };
    }

}
