/*
 * Declares NOW_LOCAL_FORMAT, which writes the job's start time as a formatted string in the JVM
 * default time zone. For each evaluator context, the factory builds a NowFormatEval. That
 * evaluator takes args[0] as its format and uses a DateTimeOutputStringAsTZ bound to the default
 * zone. The MissingNullInOutFunction annotation gives it the framework's missing/null in-out
 * handling.
 */
package com.couchbase.analytics.functions.temporal;

import com.couchbase.analytics.util.CBConstants;

import java.util.TimeZone;

import org.apache.asterix.common.annotations.MissingNullInOutFunction;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;

@MissingNullInOutFunction
public class NowLocalFormatDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a fresh descriptor through the no-argument constructor.
     */
    public static final IFunctionDescriptorFactory FACTORY = NowLocalFormatDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                // Looked up once per evaluator, so each evaluator keeps the zone that was current
                // when it was created.
                TimeZone tzLocal = TimeZone.getDefault();
                // args[0] is the format argument; a missing or null format makes the result
                // missing or null inside NowFormatEval.
                return new NowFormatEval(ctx, args[0], new DateTimeOutputStringAsTZ(tzLocal));
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.NOW_LOCAL_FORMAT;
    }
}
