/*
 * Implements the ENCODE_JSON scalar function, which renders its single argument as JSON text using
 * the inherited printAsJson and returns that text as a tagged string value. FACTORY creates
 * descriptors and pairs them with a type inferer that passes the argument's type to
 * setImmutableStates. That call must happen before evaluators are created, because each evaluator
 * captures argType when it is built. Each evaluator reuses one output buffer, so a result stays
 * valid only until that evaluator's next process call.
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
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.util.ByteArrayAccessibleOutputStream;
import org.apache.hyracks.data.std.util.ByteArrayBuilder;
import org.apache.hyracks.data.std.util.GrowableArray;

public class EncodeJsonDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    /**
     * Each call returns a fresh descriptor whose argType is still unset until the inferer supplies
     * it.
     */
    public static final IFunctionDescriptorFactory FACTORY = new IFunctionDescriptorFactory() {
        @Override
        public IFunctionDescriptor createFunctionDescriptor() {
            return new EncodeJsonDescriptor();
        }

        @Override
        public IFunctionTypeInferer createFunctionTypeInferer() {
            // SET_ARGUMENT_TYPE hands the argument's inferred type to setImmutableStates as
            // states[0].
            return FunctionTypeInferers.SET_ARGUMENT_TYPE;
        }
    };

    private static final long serialVersionUID = 1L;
    /**
     * Type of the single argument; it stays null until setImmutableStates runs and is read every
     * time an evaluator is created.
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
            public IScalarEvaluator createScalarEvaluator(IHyracksTaskContext ctx) throws HyracksDataException {
                // Only args[0] is evaluated, so args must hold at least one factory, and argType
                // must already be set at this point.
                return new AbstractEncodeJsonEval(argType, args[0].createScalarEvaluator(ctx)) {

                    // Output buffer shared by every call on this evaluator; it starts at 256 bytes
                    // and grows as needed.
                    final GrowableArray growableArray = new GrowableArray(256);
                    final ByteArrayBuilder strBuilder = new ByteArrayBuilder();

                    @Override
                    protected void process(IPointable arg, IPointable result) throws IOException {
                        // Clearing first overwrites the bytes that the previous result still
                        // points to.
                        growableArray.reset();
                        // Writing the string tag first makes the output a tagged string value
                        // rather than bare string data.
                        growableArray.getDataOutput().writeByte(ATypeTag.SERIALIZED_STRING_TYPE_TAG);
                        // MISSING is encoded as an empty string
                        if (arg.getByteArray()[arg.getStartOffset()] == ATypeTag.SERIALIZED_MISSING_TYPE_TAG) {
                            // An expected length of 0 makes the result just the tag plus an empty
                            // string.
                            strBuilder.reset(growableArray, 0);
                        } else {
                            ByteArrayAccessibleOutputStream printBuffer = printAsJson(arg);
                            // Passing the exact byte count lets the builder size the string's
                            // length header before the bytes are appended.
                            strBuilder.reset(growableArray, printBuffer.getLength());
                            strBuilder.appendBytes(printBuffer.getByteArray(), 0, printBuffer.getLength());
                        }
                        // finish completes the length header; without it the string header would
                        // be incomplete.
                        strBuilder.finish();
                        // The result refers to growableArray's own buffer rather than a copy.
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
