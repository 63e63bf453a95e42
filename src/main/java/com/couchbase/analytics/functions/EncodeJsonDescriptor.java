/*
 * Defines a scalar function that returns the JSON text of its argument as a string value. The type
 * inferer passes the argument's static type into setImmutableStates, and each evaluator built by
 * the factory hands that type to AbstractEncodeJsonEval so the matching JSON printer is used. A
 * MISSING argument yields an empty string rather than MISSING.
 */
package com.couchbase.analytics.functions;

import com.couchbase.analytics.util.CBConstants;

import java.io.IOException;

import org.apache.asterix.om.functions.IFunctionDescriptor;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.om.functions.IFunctionTypeInferer;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.IAType;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.asterix.runtime.functions.FunctionTypeInferers;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.util.ByteArrayAccessibleOutputStream;
import org.apache.hyracks.data.std.util.ByteArrayBuilder;
import org.apache.hyracks.data.std.util.GrowableArray;

public class EncodeJsonDescriptor extends AbstractScalarFunctionDynamicDescriptor {

    public static final IFunctionDescriptorFactory FACTORY = new IFunctionDescriptorFactory() {
        @Override
        public IFunctionDescriptor createFunctionDescriptor() {
            return new EncodeJsonDescriptor();
        }

        @Override
        public IFunctionTypeInferer createFunctionTypeInferer() {
            return FunctionTypeInferers.SET_ARGUMENT_TYPE;
        }
    };
    private static final long serialVersionUID = 1L;
    /**
     * Set by setImmutableStates during compilation; it must be set before createScalarEvaluator
     * runs, since it picks the printer.
     */
    private IAType argType;

    @Override
    public void setImmutableStates(Object... states) {
        // Only the first state is read; it is the argument type supplied by SET_ARGUMENT_TYPE.
        argType = (IAType) states[0];
    }

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                return new AbstractEncodeJsonEval(argType, args[0].createScalarEvaluator(ctx)) {
                    // Holds the serialized result and is reused for every tuple, so a result
                    // pointable stays valid only until the next evaluate call.
                    final GrowableArray growableArray = new GrowableArray(256);
                    final ByteArrayBuilder strBuilder = new ByteArrayBuilder();

                    @Override
                    protected void process(IPointable arg, IPointable result) throws IOException {
                        growableArray.reset();
                        // The result begins with the string type tag; the builder then appends the
                        // length header and the UTF-8 bytes after it.
                        growableArray.getDataOutput().writeByte(ATypeTag.SERIALIZED_STRING_TYPE_TAG);
                        if (arg.getByteArray()[arg.getStartOffset()] == ATypeTag.SERIALIZED_MISSING_TYPE_TAG) {
                            // A MISSING argument is detected by its leading tag byte and gets a
                            // zero-length string body.
                            strBuilder.reset(growableArray, 0);
                        } else {
                            ByteArrayAccessibleOutputStream printBuffer = printAsJson(arg);
                            // The builder is given the byte length up front; for JSON text of 7
                            // bytes the output is the tag byte, a length header for 7, then those
                            // 7 bytes.
                            strBuilder.reset(growableArray, printBuffer.getLength());
                            strBuilder.appendBytes(printBuffer.getByteArray(), 0, printBuffer.getLength());
                        }
                        // finish must run on both branches before the bytes are exposed through
                        // the result.
                        strBuilder.finish();
                        result.set(growableArray.getByteArray(), 0, growableArray.getLength());
                    }
                };
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.ENCODE_JSON;
    }
}
