/*
 * Evaluates one builtin function outside any query: it builds the descriptor from its factory,
 * optionally gives it the argument types, creates a scalar evaluator over constant argument
 * factories, evaluates once and prints the result bytes as clean JSON. The evaluator context
 * returns null for both the service and the task context and offers only a warning collector that
 * appends to the public warnings list. str and int64 serialize tagged constants; json wraps a
 * string constant in decode_json, so structured arguments can be written as JSON text. Warnings
 * accumulate across eval calls on one instance.
 */
package com.couchbase.analytics.functions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.asterix.formats.nontagged.CleanJSONPrinterFactoryProvider;
import org.apache.asterix.om.functions.IFunctionDescriptor;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.algebricks.runtime.evaluators.ConstantEvalFactory;
import org.apache.hyracks.api.application.IServiceContext;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.IWarningCollector;
import org.apache.hyracks.api.exceptions.Warning;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.util.string.UTF8StringWriter;

/**
 * Runs a function descriptor's evaluator on constant arguments, outside a query, and prints the
 * result as JSON. Warnings are collected in {@link #warnings}.
 */
public final class FunctionEval {
    /**
     * Each entry is the warning's component and code concatenated; nothing clears the list, so it
     * grows over every eval on this instance.
     */
    public final List<String> warnings = new ArrayList<>();

    private final IEvaluatorContext ctx = new IEvaluatorContext() {
        @Override
        public IServiceContext getServiceContext() {
            return null;
        }

        @Override
        public IHyracksTaskContext getTaskContext() {
            return null;
        }

        @Override
        public IWarningCollector getWarningCollector() {
            // A new collector is returned on each call, but all of them write into the same
            // warnings list.
            return new IWarningCollector() {
                @Override
                public void warn(Warning warning) {
                    warnings.add(warning.getComponent() + warning.getCode());
                }

                @Override
                public boolean shouldWarn() {
                    // Always true, so an evaluator that asks before warning always goes on to call
                    // warn.
                    return true;
                }

                @Override
                public long getTotalWarningsCount() {
                    // The list size, so the count includes warnings from earlier eval calls.
                    return warnings.size();
                }
            };
        }
    };

    /** The result of the function on the arguments, as JSON text. */
    public String eval(IFunctionDescriptorFactory factory, Object[] argumentTypes, IScalarEvaluatorFactory... args)
            throws Exception {
        IFunctionDescriptor descriptor = factory.createFunctionDescriptor();
        if (argumentTypes != null) {
            // Set only when given: the locate tests pass null and leave the descriptor's immutable
            // state as created.
            descriptor.setImmutableStates(argumentTypes);
        }
        IScalarEvaluator evaluator = descriptor.createEvaluatorFactory(args).createScalarEvaluator(ctx);
        VoidPointable result = new VoidPointable();
        // Constant arguments need no input tuple, so null is passed as the frame reference.
        evaluator.evaluate(null, result);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8)) {
            // The printer for type ANY is used, since the result's type is not known here.
            CleanJSONPrinterFactoryProvider.INSTANCE.getPrinterFactory(BuiltinType.ANY).createPrinter()
                    .print(result.getByteArray(), result.getStartOffset(), result.getLength(), out);
        }
        // The PrintStream is closed before decoding, so all printed bytes are in the buffer.
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /**
     * A one-byte string type tag, then the bytes UTF8StringWriter writes for s.
     */
    public static IScalarEvaluatorFactory str(String s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(ATypeTag.SERIALIZED_STRING_TYPE_TAG);
        new UTF8StringWriter().writeUTF8(s, out);
        return new ConstantEvalFactory(bytes.toByteArray());
    }

    /**
     * A tag byte, then eight big-endian bytes from writeLong; int64(5) is the tag followed by 00
     * 00 00 00 00 00 00 05.
     */
    public static IScalarEvaluatorFactory int64(long v) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(ATypeTag.SERIALIZED_INT64_TYPE_TAG);
        out.writeLong(v);
        return new ConstantEvalFactory(bytes.toByteArray());
    }

    /** A value given as JSON text, decoded by decode_json. */
    public static IScalarEvaluatorFactory json(String json) throws Exception {
        // Returns decode_json's evaluator factory, so the text is parsed only when eval runs the
        // outer evaluator.
        return DecodeJsonDescriptor.FACTORY.createFunctionDescriptor()
                .createEvaluatorFactory(new IScalarEvaluatorFactory[] { str(json) });
    }
}
