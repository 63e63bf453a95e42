/*
 * Defines the decode_json scalar function. FACTORY creates descriptors, each descriptor builds an
 * evaluator factory from the argument factories, and each evaluator parses a string argument as
 * one JSON value. An evaluator owns its argument evaluator, parser, input stream and result
 * storage, creates them once and reuses them for every tuple, so a result is valid only until the
 * next evaluate call. Any argument whose tag is not the string tag produces null, as does a parse
 * for which parseAnyValue returns false.
 */
package com.couchbase.analytics.functions;

import com.couchbase.analytics.util.CBConstants;

import java.io.DataOutput;
import java.io.IOException;

import org.apache.asterix.external.parser.JSONDataParser;
import org.apache.asterix.external.parser.factory.JSONDataParserFactory;
import org.apache.asterix.om.functions.IFunctionDescriptor;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.data.std.util.ByteArrayAccessibleInputStream;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

/**
 * Descriptor for function decode_json().
 */
public class DecodeJsonDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 4308885696243559880L;

    /**
     * Each call returns a new descriptor instance.
     */
    public static final IFunctionDescriptorFactory FACTORY = new IFunctionDescriptorFactory() {
        @Override
        public IFunctionDescriptor createFunctionDescriptor() {
            return new DecodeJsonDescriptor();
        }
    };

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(IScalarEvaluatorFactory[] args) throws AlgebricksException {
        // The anonymous factory captures args, carries a serialVersionUID and creates one new
        // evaluator per call.
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                return new IScalarEvaluator() {
                    // Field initializers run once when the evaluator is constructed, so the
                    // argument evaluator and parser are built once from ctx.
                    final IScalarEvaluator inputEval = args[0].createScalarEvaluator(ctx);
                    final IPointable inputVal = new VoidPointable();
                    final UTF8StringPointable utf8Val = new UTF8StringPointable();
                    final ByteArrayAccessibleInputStream inputStream =
                            new ByteArrayAccessibleInputStream(new byte[0], 0, 0);
                    final JSONDataParser parser = createParser(ctx);
                    final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
                    final DataOutput out = resultStorage.getDataOutput();

                    @Override
                    public void evaluate(IFrameTupleReference tuple, IPointable result) throws HyracksDataException {
                        inputEval.evaluate(tuple, inputVal);

                        byte[] bytes = inputVal.getByteArray();
                        int offset = inputVal.getStartOffset();

                        // There is no separate missing or null check: those tags differ from the
                        // string tag, so such inputs fall through to setNull.
                        if (bytes[offset] == ATypeTag.SERIALIZED_STRING_TYPE_TAG) {
                            resultStorage.reset();

                            // skip the tag
                            utf8Val.set(bytes, offset + 1, inputVal.getLength() - 1);
                            // The tag is skipped above, getCharStartOffset moves past the length
                            // prefix, and getUTF8Length gives the count of content bytes to parse.
                            inputStream.setContent(bytes, utf8Val.getCharStartOffset(), utf8Val.getUTF8Length());
                            try {
                                parser.reset(inputStream);
                            } catch (IOException e) {
                                throw HyracksDataException.create(e);
                            }
                            // Example: the string {"a":1} parses into an object that becomes the
                            // result. If parseAnyValue returns false, whatever resultStorage holds
                            // is ignored and the result is null.
                            if (parser.parseAnyValue(out)) {
                                result.set(resultStorage);
                                return;
                            }
                        }
                        //non-string type or parse failed
                        PointableHelper.setNull(result);
                    }

                    final JSONDataParser createParser(IEvaluatorContext ctx) throws HyracksDataException {
                        // The task context comes from the evaluator context, and partition 0 is
                        // passed to the parser factory. The cast allows parseAnyValue to be
                        // called.
                        return (JSONDataParser) new JSONDataParserFactory().createInputStreamParser(ctx.getTaskContext(), 0);
                    }
                };
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.DECODE_JSON;
    }
}
