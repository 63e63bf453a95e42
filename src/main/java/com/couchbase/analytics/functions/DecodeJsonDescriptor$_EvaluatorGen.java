/*
 * Evaluates the decode function for one tuple. It evaluates the single argument and returns early
 * when TypeChecker reports missing or null. If the argument is a serialized string, it parses the
 * string's UTF-8 content as one JSON value into reusable storage. The parser, input stream and
 * result storage are built once in the constructor and reused for every tuple, so the result
 * refers to storage that the next evaluate call overwrites. Non-string inputs, and parses for
 * which parseAnyValue returns false, yield null.
 */
package com.couchbase.analytics.functions;

import java.io.DataOutput;
import java.io.IOException;

import org.apache.asterix.external.library.java.base.ByteArrayAccessibleInputStream;
import org.apache.asterix.external.parser.JSONDataParser;
import org.apache.asterix.external.parser.factory.JSONDataParserFactory;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

class DecodeJsonDescriptor$_EvaluatorGen implements IScalarEvaluator {

    private final IScalarEvaluator inputEval;

    private final IPointable inputVal;
    private final UTF8StringPointable utf8Val;
    private final ByteArrayAccessibleInputStream inputStream;
    private final JSONDataParser parser;

    private final ArrayBackedValueStorage resultStorage;
    private final DataOutput out;

    final IHyracksTaskContext ctx;

    final DecodeJsonDescriptor$_EvaluatorFactoryGen factory;

    private final TypeChecker typeChecker;

    DecodeJsonDescriptor$_EvaluatorGen(DecodeJsonDescriptor$_EvaluatorFactoryGen factory, IHyracksTaskContext ctx)
            throws HyracksDataException {

        this.factory = factory;
        this.ctx = ctx;

        // Only the first argument factory is used, so factory.args must have at least one element.
        this.inputEval = this.factory.args[0].createScalarEvaluator(this.ctx);
        this.inputVal = new VoidPointable();
        this.utf8Val = new UTF8StringPointable();
        // Starts empty and is pointed at each string's bytes by setContent before parsing.
        this.inputStream = new ByteArrayAccessibleInputStream(new byte[0], 0, 0);
        this.parser = createParser(this.ctx);
        this.resultStorage = new ArrayBackedValueStorage();
        this.out = resultStorage.getDataOutput();

        typeChecker = new TypeChecker();
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable result) throws HyracksDataException {

        inputEval.evaluate(tuple, inputVal);

        if (typeChecker.isMissing(inputVal, result)) {
            return;
        }

        if (typeChecker.isNull(result)) {
            return;
        }

        byte[] bytes = inputVal.getByteArray();
        int offset = inputVal.getStartOffset();

        // Example: an integer argument carries a non-string tag, skips this block and becomes
        // null.
        if (bytes[offset] == ATypeTag.SERIALIZED_STRING_TYPE_TAG) {
            resultStorage.reset();

            // skip the tag
            utf8Val.set(bytes, offset + 1, inputVal.getLength() - 1);
            // The stream covers only the content bytes: getCharStartOffset moves past the length
            // prefix that follows the tag, and getUTF8Length gives the number of content bytes.
            inputStream.setContent(bytes, utf8Val.getCharStartOffset(), utf8Val.getUTF8Length());
            try {
                // The reset binds the parser to the new input before each parse. An IOException
                // here is rethrown as HyracksDataException.
                parser.reset(inputStream);
            } catch (IOException e) {
                throw HyracksDataException.create(e);
            }
            if (parser.parseAnyValue(out)) {
                result.set(resultStorage);
                return;
            }
        }
        //non-string type or parse failed
        PointableHelper.setNull(result);
    }

    private JSONDataParser createParser(IHyracksTaskContext ctx) throws HyracksDataException {
        // The parser factory is called for partition 0, and the cast to JSONDataParser allows
        // parseAnyValue to be called.
        return (JSONDataParser) new JSONDataParserFactory().createInputStreamParser(ctx, 0);
    }
}
