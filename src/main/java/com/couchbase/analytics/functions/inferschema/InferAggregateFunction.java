/*
 * Non-global inference evaluator that feeds each input tuple's data values into the inherited
 * schema-building logic and asks the superclass to skip steps while the aggregate type is NULL.
 */
package com.couchbase.analytics.functions.inferschema;

import org.apache.asterix.om.types.ARecordType;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.IAType;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.SourceLocation;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

/**
 * Performs type and schema inference on aggregate (rows vs row) or
 * scalar basis (rows vs collection)
 */
public class InferAggregateFunction extends AbstractInferAggregateFunction {

    protected InferAggregateFunction(IScalarEvaluatorFactory[] args, IEvaluatorContext context, SourceLocation sourceLoc,
            ARecordType recType, IAType inferParamType, boolean isGlobalAggregation, boolean isScalarEvaluated)
            throws HyracksDataException {
        // Both flags come straight from the caller; InferAggregateDescriptor passes
        // isGlobalAggregation=false together with its own scalar flag.
        super(args, context, sourceLoc, recType, inferParamType, isGlobalAggregation, isScalarEvaluated);
    }

    @Override
    public void step(IFrameTupleReference tuple) throws HyracksDataException {
        processDataValues(tuple);
    }

    @Override
    protected boolean skipStep() {
        // Returns true only while the inherited aggType is NULL; the global evaluator does not
        // override this and keeps the base behaviour.
        return aggType == ATypeTag.NULL;
    }
}
