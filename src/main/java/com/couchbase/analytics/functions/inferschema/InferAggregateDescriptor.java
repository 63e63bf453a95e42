/*
 * Aggregate function descriptor for the INFER identifier. It keeps the record type and inference
 * parameter type supplied through setImmutableStates, and for each evaluator context builds an
 * InferAggregateFunction with those types. Two factories exist: FACTORY for plain aggregation, and
 * InferAggregateDescriptorFactoryScalarEvaluated, which flags the descriptor for scalar evaluation
 * before handing it out. Global aggregation is always off for evaluators built here.
 */
package com.couchbase.analytics.functions.inferschema;

import com.couchbase.analytics.util.CBConstants;

import org.apache.asterix.om.functions.IFunctionDescriptor;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.om.functions.IFunctionTypeInferer;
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

/**
 * Performs type and schema inference on aggregate (rows vs row) or
 * scalar basis (rows vs collection)
 */
public class InferAggregateDescriptor extends AbstractAggregateFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;
    private ARecordType recType;
    private IAType inferParamType;
    /**
     * Stays false unless the descriptor came from the scalar-evaluated factory, and nothing turns
     * it back off.
     */
    private boolean isScalarEval = false;

    private void setScalarEvaluated() {
        isScalarEval = true;
    }

    @Override
    public void setImmutableStates(Object... states) {
        // Both types are pulled out of the states by SchemaUtil and must be set before evaluators
        // are created, otherwise the evaluator receives the fields' default null.
        this.recType = SchemaUtil.getTypeInferDataArgument(states);
        this.inferParamType = SchemaUtil.getTypeInferParamArgument(states);
    }

    /**
     * Factory for the non-scalar evaluated descriptor.
     */
    public static final IFunctionDescriptorFactory FACTORY = DescriptorFactoryUtil
            .createFactory(InferAggregateDescriptor::new, FunctionTypeInferers.SET_ARGUMENTS_TYPE);

    public static class InferAggregateDescriptorFactoryScalarEvaluated implements IFunctionDescriptorFactory {
        @Override
        public IFunctionDescriptor createFunctionDescriptor() {
            InferAggregateDescriptor inferAggregateDescriptor = new InferAggregateDescriptor();
            // The flag is set before the descriptor is returned, so it is already scalar-flagged
            // by the time states are applied or evaluators are built.
            inferAggregateDescriptor.setScalarEvaluated();
            return inferAggregateDescriptor;
        }

        @Override
        public IFunctionTypeInferer createFunctionTypeInferer() {
            return FunctionTypeInferers.SET_ARGUMENTS_TYPE;
        }
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.INFER;
    }

    @Override
    public IAggregateEvaluatorFactory createAggregateEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IAggregateEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IAggregateEvaluator createAggregateEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                // The fields are read from the enclosing descriptor each time an evaluator is
                // built, not when this factory is made; the literal false is isGlobalAggregation.
                return new InferAggregateFunction(args, ctx, sourceLoc, recType, inferParamType, false, isScalarEval);
            }
        };
    }
}
