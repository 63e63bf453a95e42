/*
 * Plugs str_to_utc into the query engine with the same DateConvertEval used by str_to_duration,
 * here reading a date string and writing it as a UTC string. The reader is given a zone for
 * strings that carry none, taken when each evaluator is created. The identifier
 * CBConstants.STR_TO_UTC travels to the evaluator.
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

/**
 * str_to_utc(date string): a string without its own zone is read in the JVM default zone.
 */
@MissingNullInOutFunction
public class StrToUtcDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;
    public static final IFunctionDescriptorFactory FACTORY = StrToUtcDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                // TimeZone.getDefault() runs on the machine and at the moment the evaluator is
                // built, not when the query is compiled. Two nodes with different default zones
                // can therefore read the same zoneless string differently.
                TimeZone tzLocal = TimeZone.getDefault();
                return new DateConvertEval(ctx, args[0], new DateTimeInputString(tzLocal), new DateTimeOutputStringAsUTC(),
                        getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.STR_TO_UTC;
    }
}
