/*
 * Defines a scalar function, identified by CBExtension.CONCAT2, that reuses the AsterixDB
 * string-concatenation evaluator but accepts both strings and lists. The descriptor hands out an
 * evaluator factory. Each factory builds a subclass of AbstractConcatStringEval that overrides
 * three things: the missing/null check, the accepted-type test and the expected-type bytes. The
 * concatenation itself stays in the base class.
 */
package com.couchbase.analytics.functions;

import com.couchbase.analytics.common.CBExtension;

import org.apache.asterix.common.annotations.MissingNullInOutFunction;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.asterix.runtime.evaluators.functions.AbstractConcatStringEval;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;

@MissingNullInOutFunction
public class Concat2Descriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;
    public static final IFunctionDescriptorFactory FACTORY = Concat2Descriptor::new;

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBExtension.CONCAT2;
    }

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                // returns missing if any argument is missing, otherwise null if any argument is null
                return new AbstractConcatStringEval(args, ctx, sourceLoc, getIdentifier(), 0) {

                    // Type tags returned to the base class as the expected types: one for strings
                    // and one for ordered lists.
                    private final byte[] STRING_ARRAY_TYPE =
                            { ATypeTag.SERIALIZED_STRING_TYPE_TAG, ATypeTag.SERIALIZED_ORDEREDLIST_TYPE_TAG };

                    @Override
                    protected boolean doMissingNullCheck(IPointable result, IPointable pointable)
                            throws HyracksDataException {
                        // When an argument is missing or null, checkAndSetMissingOrNull writes
                        // that value into result. A missing stops evaluation at once by returning
                        // true. A null only sets isReturnNull and returns false, so a later
                        // missing argument still takes precedence over an earlier null.
                        if (PointableHelper.checkAndSetMissingOrNull(result, listAccessor, pointable)) {
                            if (result.getByteArray()[result.getStartOffset()] == ATypeTag.SERIALIZED_MISSING_TYPE_TAG) {
                                return true;
                            }
                            isReturnNull = true;
                        }
                        return false;
                    }

                    // Any list type tag passes, not only ordered lists, alongside plain strings.
                    @Override
                    protected boolean isAcceptedType(ATypeTag typeTag) {
                        return typeTag.isListType() || typeTag == ATypeTag.STRING;
                    }

                    @Override
                    protected byte[] getExpectedType() {
                        return STRING_ARRAY_TYPE;
                    }
                };
            }
        };
    }
}
