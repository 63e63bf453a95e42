/*
 * Registers CBConstants.WEEKDAY_MILLIS_TZ, the two-argument form that pairs WeekdayTzEval with a
 * numeric date-time reader. The first argument supplies the instant and the second a time zone
 * string that sets the weekday's offset. The descriptor is built through FACTORY, and its
 * serializable evaluator factory keeps both argument factories for building evaluators.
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
public class WeekdayMillisTzDescriptor extends AbstractScalarFunctionDynamicDescriptor {

    private static final long serialVersionUID = 1L;
    public static final IFunctionDescriptorFactory FACTORY = WeekdayMillisTzDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                TimeZone tzLocal = TimeZone.getDefault();
                // The local default zone still goes to the reader that decodes the first argument,
                // but the weekday is computed with the offset of the zone from the second
                // argument.
                return new WeekdayTzEval(ctx, args[0], args[1], new DateTimeInputNumber(tzLocal), getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.WEEKDAY_MILLIS_TZ;
    }
}
