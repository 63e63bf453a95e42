/*
 * Registers the numeric form of date-add. Each evaluator reads its date/time argument with
 * DateTimeInputNumber, which is given the JVM default time zone, and writes the shifted value with
 * DateTimeOutputNumber.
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
public class DateAddMillisDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;

    /**
     * FACTORY builds a fresh descriptor through the no-argument constructor.
     */
    public static final IFunctionDescriptorFactory FACTORY = DateAddMillisDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx)
                    throws HyracksDataException {
                // The default zone is read once per evaluator, when it is created, so a later
                // change to the default does not alter the zone already passed in.
                TimeZone tzLocal = TimeZone.getDefault();
                // Arguments are passed in call order: date/time, count, component name. This
                // constructor leaves dateTimeArgIdx at 0.
                return new DateAddEval(ctx, args[0], args[1], args[2],
                        new DateTimeInputNumber(tzLocal), new DateTimeOutputNumber(),
                        getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.DATE_ADD_MILLIS;
    }

}
