/*
 * Defines a scalar function that returns, as a 64-bit integer, the number of bytes in the UTF-8
 * JSON text of its argument. Each evaluator reuses AbstractEncodeJsonEval's printer for the
 * argument's static type, supplied through setImmutableStates, and measures the printed buffer
 * instead of copying it. A MISSING argument yields 0 without printing.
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
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.dataflow.value.ISerializerDeserializer;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;

public class EncodedSizeDescriptor extends AbstractScalarFunctionDynamicDescriptor {

    public static final IFunctionDescriptorFactory FACTORY = new IFunctionDescriptorFactory() {
        @Override
        public IFunctionDescriptor createFunctionDescriptor() {
            return new EncodedSizeDescriptor();
        }

        @Override
        public IFunctionTypeInferer createFunctionTypeInferer() {
            return FunctionTypeInferers.SET_ARGUMENT_TYPE;
        }
    };
    private static final long serialVersionUID = 1L;
    /**
     * Set by setImmutableStates at compile time and read when evaluators are created, to choose
     * the JSON printer.
     */
    private IAType argType;

    @Override
    public void setImmutableStates(Object... states) {
        argType = (IAType) states[0];
    }

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                return new AbstractEncodeJsonEval(argType, args[0].createScalarEvaluator(ctx)) {
                    private final AMutableInt64 aInt64 = new AMutableInt64(0);
                    private final ISerializerDeserializer int64Serde =
                            SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(BuiltinType.AINT64);
                    // Nine bytes fit a serialized 64-bit integer: one type-tag byte followed by
                    // the eight bytes of the long.
                    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage(9);
                    private final DataOutput out = resultStorage.getDataOutput();

                    @Override
                    protected void process(IPointable arg, IPointable resultPointable) throws IOException {
                        // The count is in bytes, not characters: a string holding only the
                        // character é prints, with its two quotes, as four bytes, since é takes
                        // two bytes in UTF-8.
                        long result = arg.getByteArray()[arg.getStartOffset()] != ATypeTag.SERIALIZED_MISSING_TYPE_TAG
                                ? printAsJson(arg).getLength() : 0;
                        // The mutable integer, serde and storage are reused across tuples, so the
                        // result points into storage that the next evaluate call overwrites.
                        aInt64.setValue(result);
                        resultStorage.reset();
                        // The value is written with its type tag, so the result is a complete
                        // tagged bigint value.
                        int64Serde.serialize(aInt64, out);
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
