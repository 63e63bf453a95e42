/*
 * Registers now_local as a NowEval whose output is a string rendered in a given time zone. No
 * arguments are read. The zone is fixed when each evaluator is built, not when the descriptor is
 * created.
 */
package com.couchbase.analytics.functions.temporal;

import com.couchbase.analytics.util.CBConstants;

import java.util.TimeZone;

import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;

/**
 * now_local(): the job start time in the JVM default zone.
 */
public class NowLocalDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;
    public static final IFunctionDescriptorFactory FACTORY = NowLocalDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                // TimeZone.getDefault reads the default zone of the JVM that builds the evaluator,
                // at that moment. A later change to the default does not affect an evaluator
                // already built, and nodes with different defaults can render the same instant
                // differently.
                TimeZone tzLocal = TimeZone.getDefault();
                return new NowEval(ctx, new DateTimeOutputStringAsTZ(tzLocal));
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.NOW_LOCAL;
    }
}
