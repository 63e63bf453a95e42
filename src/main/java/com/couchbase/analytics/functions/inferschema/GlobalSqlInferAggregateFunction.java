/*
 * Aggregate evaluator that runs the inherited inference logic with global aggregation switched on
 * and scalar evaluation off, handing each input tuple to processPartialResults.
 */
package com.couchbase.analytics.functions.inferschema;

import org.apache.asterix.om.types.ARecordType;
import org.apache.asterix.om.types.IAType;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.SourceLocation;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

public class GlobalSqlInferAggregateFunction extends AbstractInferAggregateFunction {

    protected GlobalSqlInferAggregateFunction(IScalarEvaluatorFactory[] args, IEvaluatorContext context,
            SourceLocation sourceLoc, ARecordType recType, IAType inferParamType) throws HyracksDataException {
        // The two flags map to isGlobalAggregation=true and isScalarEvaluated=false, the same
        // parameter order InferAggregateFunction forwards to this superclass.
        super(args, context, sourceLoc, recType, inferParamType, true, false);
    }

    @Override
    public void step(IFrameTupleReference tuple) throws HyracksDataException {
        // Unlike InferAggregateFunction, steps go to processPartialResults rather than
        // processDataValues, and skipStep is left at the base behaviour.
        processPartialResults(tuple);
    }
}
