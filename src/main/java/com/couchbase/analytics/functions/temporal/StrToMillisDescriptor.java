/*
 * Registers the one-argument scalar function CBConstants.STR_TO_MILLIS, which runs its argument
 * through DateConvertEval with a string date-time reader and a numeric output writer. The runtime
 * creates the descriptor through FACTORY and calls createEvaluatorFactory with the compiled
 * argument factories. The returned serializable factory builds one evaluator per context.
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
 * Marks the function as passing missing or null input through as missing or null output.
 */
@MissingNullInOutFunction
public class StrToMillisDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;
    public static final IFunctionDescriptorFactory FACTORY = StrToMillisDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                // The default zone is read each time an evaluator is built, not when the factory
                // is made, so it is the default of the JVM that calls createScalarEvaluator, and
                // it is handed to the string reader.
                TimeZone tzLocal = TimeZone.getDefault();
                return new DateConvertEval(ctx, args[0], new DateTimeInputString(tzLocal),
                        new DateTimeOutputNumber(), getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.STR_TO_MILLIS;
    }
}
