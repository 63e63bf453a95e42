/*
 * Declares the two-argument date_part_millis scalar function. Each evaluator it creates is a
 * DatePartEval built from only the first two argument factories, with a DateTimeInputNumber fixed
 * to the JVM default zone.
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
 * This is a derived class of {@link AbstractScalarFunctionDynamicDescriptor}.
 * The class is the date_part_millis function descriptor.
 */
@MissingNullInOutFunction
public class DatePartMillisDescriptor extends AbstractScalarFunctionDynamicDescriptor {

    private static final long serialVersionUID = 1L;

    public static final IFunctionDescriptorFactory FACTORY = DatePartMillisDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;
            @Override
            public IScalarEvaluator createScalarEvaluator(final IEvaluatorContext ctx) throws HyracksDataException {
                // The default zone is looked up each time an evaluator is created, not when the
                // descriptor is built, so evaluators made after the JVM default changes use the
                // new zone.
                TimeZone tzLocal = TimeZone.getDefault();
                // Only args[0] and args[1] are handed on; any further argument factories are
                // ignored here.
                return new DatePartEval(ctx, args[0], args[1], new DateTimeInputNumber(tzLocal), getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.DATE_PART_MILLIS;
    }
}
