/*
 * Evaluates ENCODED_SIZE, returning the byte length of an argument's JSON text as a tagged 64-bit
 * integer. The inherited printAsJson produces the text, and only its length is kept. MISSING
 * yields 0. The integer holder and result buffer are reused, so each result is valid only until
 * the next process call.
 */
package com.couchbase.analytics.functions;

import java.io.DataOutput;
import java.io.IOException;

import org.apache.asterix.formats.nontagged.SerializerDeserializerProvider;
import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.asterix.om.types.IAType;
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.api.dataflow.value.ISerializerDeserializer;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;

class EncodedSizeDescriptor$_EvaluatorGen extends AbstractEncodeJsonEval$_EvaluatorGen {

    /**
     * Mutable holder reused for every row, so no new value object is allocated per row.
     */
    private final AMutableInt64 aInt64 = new AMutableInt64(0);
    private final ISerializerDeserializer int64Serde =
            SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(BuiltinType.AINT64);
    /**
     * 9 bytes: a one-byte type tag plus an eight-byte long.
     */
    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage(9);
    private final DataOutput out = resultStorage.getDataOutput();
    private final TypeChecker typeChecker = new TypeChecker();
    final EncodedSizeDescriptor$_EvaluatorFactoryGen factory;

    EncodedSizeDescriptor$_EvaluatorGen(EncodedSizeDescriptor$_EvaluatorFactoryGen factory, IAType argType,
            IScalarEvaluator eval0) throws HyracksDataException {
        super(argType, eval0);
        this.factory = factory;
    }

    @Override
    protected void process(IPointable arg, IPointable resultPointable) throws IOException {
        // MISSING has an encoded size of 0
        long result = arg.getByteArray()[arg.getStartOffset()] != ATypeTag.SERIALIZED_MISSING_TYPE_TAG
                ? printAsJson(arg).getLength() : 0L;
        // Example: JSON output of 12 bytes gives 12; a MISSING argument gives 0 without any
        // printing.
        aInt64.setValue(result);
        // Reset before serializing so the previous row's bytes do not precede the new value.
        resultStorage.reset();
        int64Serde.serialize(aInt64, out);
        // The result refers to resultStorage directly, so the next call overwrites it.
        resultPointable.set(resultStorage);
    }
}
