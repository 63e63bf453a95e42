/*
 * Implements the ENCODED_SIZE scalar function, which returns the byte length of its argument's
 * JSON text as a 64-bit integer. The argument is rendered with the inherited printAsJson, and only
 * the length of that output is kept. The wiring matches the encode function: FACTORY pairs each
 * descriptor with an inferer that stores the argument type through setImmutableStates, and
 * evaluators created afterwards capture that type. Each evaluator reuses one integer holder and
 * one result buffer across calls.
 */
package com.couchbase.analytics.functions;

import com.couchbase.analytics.util.CBConstants;

import java.io.DataOutput;
import java.io.IOException;

import org.apache.asterix.formats.nontagged.SerializerDeserializerProvider;
import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.functions.IFunctionDescriptor;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.om.functions.IFunctionTypeInferer;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.asterix.om.types.IAType;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.asterix.runtime.functions.FunctionTypeInferers;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.dataflow.value.ISerializerDeserializer;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;

public class EncodedSizeDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    /**
     * Each call returns a new descriptor; its argType is filled in later by the inferer.
     */
    public static final IFunctionDescriptorFactory FACTORY = new IFunctionDescriptorFactory() {
        @Override
        public IFunctionDescriptor createFunctionDescriptor() {
            return new EncodedSizeDescriptor();
        }

        @Override
        public IFunctionTypeInferer createFunctionTypeInferer() {
            // The argument's inferred type reaches setImmutableStates as states[0].
            return FunctionTypeInferers.SET_ARGUMENT_TYPE;
        }
    };

    private static final long serialVersionUID = 1L;
    /**
     * Null until setImmutableStates runs; every evaluator reads it when it is created.
     */
    IAType argType;

    @Override
    public void setImmutableStates(Object... states) {
        argType = (IAType) states[0];
    }

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(final IHyracksTaskContext ctx) throws HyracksDataException {
                // Only the first argument factory is used, so a one-argument call is assumed here.
                return new AbstractEncodeJsonEval(argType, args[0].createScalarEvaluator(ctx)) {

                    // Mutable holder reused on every call to avoid allocating a new value per row.
                    final AMutableInt64 aInt64 = new AMutableInt64(0);
                    final ISerializerDeserializer int64Serde =
                            SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(BuiltinType.AINT64);
                    // An initial capacity of 9 bytes holds a one-byte type tag plus an eight-byte
                    // long.
                    final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage(9);
                    final DataOutput out = resultStorage.getDataOutput();

                    @Override
                    protected void process(IPointable arg, IPointable resultPointable) throws IOException {
                        // MISSING has an encoded size of 0
                        long result = arg.getByteArray()[arg.getStartOffset()] != ATypeTag.SERIALIZED_MISSING_TYPE_TAG
                                ? printAsJson(arg).getLength() : 0L;
                        // For example, if printAsJson writes 12 bytes, the result is 12; for
                        // MISSING the result is 0 and nothing is printed.
                        aInt64.setValue(result);
                        // Resetting first keeps stale bytes from a previous row out of the
                        // serialized value.
                        resultStorage.reset();
                        int64Serde.serialize(aInt64, out);
                        // resultPointable refers to resultStorage itself, so its value changes on
                        // the next call.
                        resultPointable.set(resultStorage);
                    }
                };
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.ENCODED_SIZE;
    }
}
