/*
 * Base for scalar evaluators that turn their single argument into JSON text. evaluate runs the
 * argument evaluator into a reusable pointable and hands it to the subclass's process, which can
 * call printAsJson to render the value into a shared UTF-8 buffer. The printer factory, buffer and
 * print stream are created once per evaluator and reused for every tuple.
 */
package com.couchbase.analytics.functions;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.asterix.formats.nontagged.CleanJSONPrinterFactoryProvider;
import org.apache.asterix.om.types.IAType;
import org.apache.hyracks.algebricks.data.IPrinter;
import org.apache.hyracks.algebricks.data.IPrinterFactory;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ByteArrayAccessibleOutputStream;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

abstract class AbstractEncodeJsonEval implements IScalarEvaluator {
    private final IScalarEvaluator argEval;
    private final IPointable argPointable = new VoidPointable();
    private final IPrinterFactory printerFactory;
    private final ByteArrayAccessibleOutputStream printBuffer;
    private final PrintStream printStream;

    AbstractEncodeJsonEval(IAType argType, IScalarEvaluator argEval) throws HyracksDataException {
        this.argEval = argEval;
        try {
            // The printer factory is chosen from the argument's static type, so every value given
            // to printAsJson is printed according to that type.
            this.printerFactory = CleanJSONPrinterFactoryProvider.INSTANCE.getPrinterFactory(argType);
            this.printBuffer = new ByteArrayAccessibleOutputStream(256);
            // Autoflush is off, so printAsJson must flush explicitly before the buffer is read.
            this.printStream = new PrintStream(printBuffer, false, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        argEval.evaluate(tuple, argPointable);
        try {
            process(argPointable, resultPointable);
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    protected abstract void process(IPointable arg, IPointable result) throws IOException;

    ByteArrayAccessibleOutputStream printAsJson(IPointable ptr) throws HyracksDataException {
        // Flushing before the reset pushes any bytes still held by the stream into the buffer now,
        // so they are discarded rather than appearing ahead of the next value.
        printStream.flush();
        printBuffer.reset();
        IPrinter printer = printerFactory.createPrinter();
        printer.init();
        printer.print(ptr.getByteArray(), ptr.getStartOffset(), ptr.getLength(), printStream);
        printStream.flush();
        // This is the evaluator's shared buffer; the next call overwrites it, so callers must
        // consume its bytes first.
        return printBuffer;
    }
}
