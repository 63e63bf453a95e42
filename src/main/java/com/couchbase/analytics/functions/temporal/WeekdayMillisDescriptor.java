/*
 * Registers CBConstants.WEEKDAY_MILLIS, a one-argument function that returns the weekday string of
 * a numeric instant by pairing WeekdayEval with a numeric date-time reader. The runtime builds the
 * descriptor through FACTORY, and createEvaluatorFactory returns a serializable factory. That
 * factory keeps the argument factories and builds one evaluator per context.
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
public class WeekdayMillisDescriptor extends AbstractScalarFunctionDynamicDescriptor {

    private static final long serialVersionUID = 1L;
    public static final IFunctionDescriptorFactory FACTORY = WeekdayMillisDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                // The JVM default zone is read each time an evaluator is built, so it is the
                // default of whichever JVM calls createScalarEvaluator, and it is handed to the
                // numeric reader.
                TimeZone tzLocal = TimeZone.getDefault();
                return new WeekdayEval(ctx, args[0], new DateTimeInputNumber(tzLocal), getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.WEEKDAY_MILLIS;
    }
}
