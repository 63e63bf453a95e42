/*
 * Registers the string form of date-add. Evaluators parse the date/time argument from text with
 * DateTimeInputString and format the shifted value with DateTimeOutputStringPreserveTZ, reusing
 * DateAddEval for the arithmetic.
 */
package com.couchbase.analytics.functions.temporal;

import com.couchbase.analytics.util.CBConstants;

import org.apache.asterix.common.annotations.MissingNullInOutFunction;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;

@MissingNullInOutFunction
public class DateAddStrDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;

    /**
     * FACTORY builds a fresh descriptor through the no-argument constructor.
     */
    public static final IFunctionDescriptorFactory FACTORY = DateAddStrDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx)
                    throws HyracksDataException {
                // Each evaluator gets its own input and output objects, so any scratch state they
                // hold is not shared between evaluators.
                return new DateAddEval(ctx, args[0], args[1], args[2], new DateTimeInputString(),
                        new DateTimeOutputStringPreserveTZ(), getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.DATE_ADD_STR;
    }

}
