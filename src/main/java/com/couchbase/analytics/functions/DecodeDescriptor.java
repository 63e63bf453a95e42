/*
 * Implements a lookup-style scalar function: the first argument is compared with each search
 * argument in turn, and the value paired with the first match is returned. Arguments are laid out
 * as the comparand, then (search, result) pairs, then an optional default.
 * CBFunctionTypeInferers.DECODE_TYPE_INFERER records the comparand and search-argument types
 * through setImmutableStates. DecodeEvaluator builds its comparators from those types, so the
 * inferer must run before an evaluator is created.
 */
package com.couchbase.analytics.functions;

import com.couchbase.analytics.common.CBExtension;

import org.apache.asterix.formats.nontagged.BinaryComparatorFactoryProvider;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.om.types.IAType;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.asterix.runtime.utils.DescriptorFactoryUtil;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.dataflow.value.IBinaryComparator;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

/**
 * See {@link DecodeEvaluator}
 */
public class DecodeDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;
    public static final IFunctionDescriptorFactory FACTORY =
            DescriptorFactoryUtil.createFactory(DecodeDescriptor::new, CBFunctionTypeInferers.DECODE_TYPE_INFERER);
    /**
     * Holds the comparand type at index 0, followed by one type per search argument. It stays null
     * until setImmutableStates is called.
     */
    private IAType[] compareArgumentsTypes;

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBExtension.DECODE;
    }

    @Override
    public void setImmutableStates(Object... states) {
        compareArgumentsTypes = (IAType[]) states;
    }

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(IScalarEvaluatorFactory[] args) throws AlgebricksException {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                return new DecodeEvaluator(ctx, args, compareArgumentsTypes);
            }
        };
    }

    /**
     * Invokes the configured comparators for the first comparand and each search argument. If
     * there is a match, the corresponding result is returned. Otherwise:
     * 1. If there is a default at the end of searchArgs, then that is returned as result.
     * 2. If there is no default, a NULL type is returned
     */
    private static class DecodeEvaluator implements IScalarEvaluator {
        private final IBinaryComparator[] comparators;
        private final int allArgsSize;
        private final IScalarEvaluator[] allArgsEval;
        private final IPointable firstArg = new VoidPointable();
        private final IPointable pointable = new VoidPointable();
        private final boolean hasDefault;

        DecodeEvaluator(IEvaluatorContext ctx, IScalarEvaluatorFactory[] allArgs, IAType[] compareArgsTypes)
                throws HyracksDataException {
            this.allArgsSize = allArgs.length;
            // The comparand plus complete pairs gives an odd count, so an even count means there
            // is a trailing default. For example, 4 arguments (x, s1, r1, d) include a default,
            // while 5 arguments (x, s1, r1, s2, r2) do not.
            hasDefault = (allArgsSize % 2 == 0);
            this.allArgsEval = new IScalarEvaluator[allArgsSize];
            for (int i = 0; i < allArgsSize; i++) {
                allArgsEval[i] = allArgs[i].createScalarEvaluator(ctx);
            }
            IAType firstArgType = compareArgsTypes[0];
            // we index both searchArgs and comparators starting from zero but
            // for searchArgs we always skip first arg for comparisons (hence the compareArgsTypes.length - 1).
            int searchArgSize = compareArgsTypes.length - 1;
            // One comparator is built per search argument, each pairing the comparand's type with
            // that argument's type. With 5 arguments the inferer stores ceil(5/2) = 3 types, so 2
            // comparators are built, matching the 2 search positions.
            this.comparators = new IBinaryComparator[searchArgSize];
            for (int i = 0; i < searchArgSize; i++) {
                comparators[i] = BinaryComparatorFactoryProvider.INSTANCE
                        .getBinaryComparatorFactory(firstArgType, compareArgsTypes[i + 1], true)
                        .createBinaryComparator();
            }
        }

        @Override
        public void evaluate(IFrameTupleReference tuple, IPointable result)
                throws HyracksDataException {
            // The comparand is evaluated once per tuple and its bytes, offset and length are kept,
            // because pointable is reused below for every search and result value.
            allArgsEval[0].evaluate(tuple, firstArg);
            byte[] firstArgBytes = firstArg.getByteArray();
            int firstArgStart = firstArg.getStartOffset();
            int firstArgLength = firstArg.getLength();
            // start from 1, skip the first argument in allArgs
            for (int searchArgIdx = 1, k = 0, size = allArgsSize - 1; searchArgIdx < size; searchArgIdx += 2, k++) {
                // Search arguments sit at odd indexes 1, 3, 5, and k walks the comparators in
                // step. Stopping before allArgsSize - 1 guarantees that a result slot follows and
                // keeps a trailing default out of the comparisons; with 4 arguments, only index 1
                // is tested.
                allArgsEval[searchArgIdx].evaluate(tuple, pointable);
                // A comparison of 0 means equal. The first matching pair wins, so later duplicates
                // of the same search value are never reached, and only the matched result argument
                // is evaluated.
                if (comparators[k].compare(firstArgBytes, firstArgStart, firstArgLength, pointable.getByteArray(),
                        pointable.getStartOffset(), pointable.getLength()) == 0) {
                    allArgsEval[searchArgIdx + 1].evaluate(tuple, pointable);
                    result.set(pointable);
                    return;
                }
            }
            // No search value matched: the last argument is returned when a default exists,
            // otherwise result is set to null.
            if (hasDefault) {
                allArgsEval[allArgsSize - 1].evaluate(tuple, pointable);
                result.set(pointable);
            } else {
                PointableHelper.setNull(result);
            }
        }
    }
}
