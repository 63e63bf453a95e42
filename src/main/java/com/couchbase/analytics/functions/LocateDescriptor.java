package com.couchbase.analytics.functions;

import com.couchbase.analytics.common.CBExtension;

import org.apache.asterix.common.annotations.MissingNullInOutFunction;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.asterix.runtime.evaluators.functions.AbstractBinaryStringIntEval;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

/**
 * locate(search, string): the 1-based position of the first occurrence of search in string, in
 * code points, or 0 when it does not occur.
 */
@MissingNullInOutFunction
public class LocateDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;
    public static final IFunctionDescriptorFactory FACTORY = LocateDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                return new AbstractBinaryStringIntEval(ctx, args[0], args[1], getIdentifier(), sourceLoc) {
                    @Override
                    protected int compute(UTF8StringPointable search, UTF8StringPointable string) {
                        return locate(search, string, 1);
                    }
                };
            }
        };
    }

    /**
     * Searches from the 1-based code point position start; a start below 1 searches from the
     * beginning and a start past the end finds nothing. The result counts from the beginning of
     * string, not from start.
     */
    static int locate(UTF8StringPointable search, UTF8StringPointable string, long start) {
        int skippedBytes = 0;
        int skippedCodePoints = 0;
        while (skippedCodePoints < start - 1 && skippedBytes < string.getUTF8Length()) {
            skippedBytes += string.codePointSize(string.getMetaDataLength() + skippedBytes);
            skippedCodePoints++;
        }
        if (skippedBytes >= string.getUTF8Length()) {
            return 0;
        }
        int pos = UTF8StringPointable.findInCodePoint(string, search, false, skippedBytes);
        return pos < 0 ? 0 : skippedCodePoints + pos + 1;
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBExtension.LOCATE;
    }
}
