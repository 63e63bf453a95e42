package com.couchbase.analytics.functions.inferschema;

import org.apache.asterix.om.types.ARecordType;
import org.apache.asterix.om.types.IAType;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.SourceLocation;

/**
 * Local step of the SQL infer aggregate. It infers from the data values as InferAggregateFunction
 * does, just as its global step, GlobalSqlInferAggregateFunction, works as GlobalInferAggregateFunction.
 */
public class SqlInferAggregateFunction extends InferAggregateFunction {

    protected SqlInferAggregateFunction(IScalarEvaluatorFactory[] args, IEvaluatorContext context,
            SourceLocation sourceLoc, ARecordType recType, IAType inferParamType, boolean isGlobalAggregation,
            boolean isScalarEvaluated) throws HyracksDataException {
        super(args, context, sourceLoc, recType, inferParamType, isGlobalAggregation, isScalarEvaluated);
    }
}
