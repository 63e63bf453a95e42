/*
 * The global stage of infer: evaluators run in global, non-scalar mode, and every step merges a
 * partial result (a serialized schema map or system null) instead of reading raw records.
 */
package com.couchbase.analytics.functions.inferschema;

import org.apache.asterix.om.types.ARecordType;
import org.apache.asterix.om.types.IAType;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.SourceLocation;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

public class GlobalInferAggregateFunction extends AbstractInferAggregateFunction {

    protected GlobalInferAggregateFunction(IScalarEvaluatorFactory[] args, IEvaluatorContext context,
            SourceLocation sourceLoc, ARecordType recType, IAType aggParamRecType) throws HyracksDataException {
        super(args, context, sourceLoc, recType, aggParamRecType, true, false);
    }

    @Override
    public void step(IFrameTupleReference tuple) throws HyracksDataException {
        // A partial result may hold schemas from many records, which are merged by signature into
        // this evaluator's map.
        processPartialResults(tuple);
    }
}
