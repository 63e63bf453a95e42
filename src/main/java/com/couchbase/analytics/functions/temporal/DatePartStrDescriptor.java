/*
 * Registers date_part_str, whose work is done by DatePartEval reading its first argument through a
 * string date-time parser. The factory builds one evaluator per context, each with its own parser,
 * and passes this descriptor's identifier along. Only the first two arguments are used, and any
 * further ones are ignored.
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

/**
 * date_part_str(date string, component): the part is read from the string's own fields.
 */
@MissingNullInOutFunction
public class DatePartStrDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;
    public static final IFunctionDescriptorFactory FACTORY = DatePartStrDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                // The parser is created with no time zone, so it never shifts the parsed chronon.
                // It also holds mutable parse buffers, which is why each evaluator gets its own
                // parser instead of sharing one.
                return new DatePartEval(ctx, args[0], args[1], new DateTimeInputString(), getIdentifier());
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.DATE_PART_STR;
    }
}
