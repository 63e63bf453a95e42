/*
 * Describes the inference aggregate to the query runtime. The type inferer hands the argument
 * types to setImmutableStates, which keeps the input record type and the parameter type. Each
 * evaluator created later is a SqlInferAggregateFunction built from those types, the source
 * location and the scalar flag. FACTORY builds descriptors with the flag off, while the nested
 * factory turns it on for the scalar-evaluated form.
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

public class SqlInferAggregateDescriptor extends AbstractAggregateFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;
    private ARecordType recType;
    private IAType inferParamType;
    /**
     * Only the nested scalar-evaluated factory sets this; descriptors from FACTORY keep false.
     */
    boolean isScalarEval = false;

    public void setScalarEvaluated() {
        isScalarEval = true;
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.SQL_INFER;
    }

    @Override
    public void setImmutableStates(Object... states) {
        // With a single argument type, the parameter type falls back to the fully open record
        // type.
        this.recType = SchemaUtil.getTypeInferDataArgument(states);
        this.inferParamType = SchemaUtil.getTypeInferParamArgument(states);
    }

    public static class SqlInferAggregateDescriptorFactoryScalarEvaluated implements IFunctionDescriptorFactory {

        @Override
        public IFunctionDescriptor createFunctionDescriptor() {
            SqlInferAggregateDescriptor sqlInferAggregateDescriptor = new SqlInferAggregateDescriptor();
            sqlInferAggregateDescriptor.setScalarEvaluated();
            return sqlInferAggregateDescriptor;
        }

        @Override
        public IFunctionTypeInferer createFunctionTypeInferer() {
            // Same type inferer as FACTORY, so both forms receive their argument types through
            // setImmutableStates.
            return FunctionTypeInferers.SET_ARGUMENTS_TYPE;
        }
    }

    public static final IFunctionDescriptorFactory FACTORY =
            DescriptorFactoryUtil.createFactory(SqlInferAggregateDescriptor::new, FunctionTypeInferers.SET_ARGUMENTS_TYPE);

    @Override
    public IAggregateEvaluatorFactory createAggregateEvaluatorFactory(IScalarEvaluatorFactory[] args) {
        return new IAggregateEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IAggregateEvaluator createAggregateEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                // The anonymous factory reads recType, inferParamType and isScalarEval from the
                // descriptor each time an evaluator is made, so setImmutableStates and
                // setScalarEvaluated must already have run.
                return new SqlInferAggregateFunction(args, ctx, sourceLoc, recType,
                        inferParamType, false, isScalarEval);
            }
        };
    }
}
