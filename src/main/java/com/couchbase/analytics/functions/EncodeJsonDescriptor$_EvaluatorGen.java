/*
 * Evaluates ENCODE_JSON for one argument value. The inherited printAsJson renders the value as
 * JSON text, and process wraps that text as a tagged string in a reused buffer. MISSING becomes an
 * empty string. The result points into this evaluator's buffer, so it stays valid only until the
 * next process call.
 */
package com.couchbase.analytics.functions;

import java.io.IOException;

import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.IAType;
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.util.ByteArrayAccessibleOutputStream;
import org.apache.hyracks.data.std.util.ByteArrayBuilder;
import org.apache.hyracks.data.std.util.GrowableArray;

class EncodeJsonDescriptor$_EvaluatorGen extends AbstractEncodeJsonEval$_EvaluatorGen {

    final EncodeJsonDescriptor$_EvaluatorFactoryGen factory;
    /**
     * Reused result buffer, 256 bytes to start and growing as needed.
     */
    final GrowableArray growableArray = new GrowableArray(256);
    final ByteArrayBuilder strBuilder = new ByteArrayBuilder();
    private final TypeChecker typeChecker = new TypeChecker();

    EncodeJsonDescriptor$_EvaluatorGen(final EncodeJsonDescriptor$_EvaluatorFactoryGen factory, final IAType argType,
            final IScalarEvaluator eval0) throws HyracksDataException {
        super(argType, eval0);
        this.factory = factory;
    }

    @Override
    protected void process(IPointable arg, IPointable result) throws IOException {
        growableArray.reset();
        // The string type tag precedes the length header and bytes, so the output is a tagged
        // string value.
        growableArray.getDataOutput().writeByte(ATypeTag.SERIALIZED_STRING_TYPE_TAG);
        // MISSING is encoded as an empty string
        if (arg.getByteArray()[arg.getStartOffset()] == ATypeTag.SERIALIZED_MISSING_TYPE_TAG) {
            // An expected length of 0 produces an empty string: just the tag and a zero length
            // header.
            strBuilder.reset(growableArray, 0);
        } else {
            ByteArrayAccessibleOutputStream printBuffer = printAsJson(arg);
            // Giving the exact length lets the builder size the length header before the bytes are
            // appended.
            strBuilder.reset(growableArray, printBuffer.getLength());
            strBuilder.appendBytes(printBuffer.getByteArray(), 0, printBuffer.getLength());
        }
        // finish writes the final length header; the bytes are incomplete without it.
        strBuilder.finish();
        result.set(growableArray.getByteArray(), 0, growableArray.getLength());
    }
}
