/*
 * Base scalar evaluator for one-argument functions that may render their argument as JSON text.
 * evaluate runs the argument evaluator into a reusable pointable and stops early when the
 * TypeChecker reports missing or null. Otherwise it passes the argument to the subclass's process
 * method. printAsJson lets process print a value with the clean JSON printer chosen from the
 * argument type at construction, writing UTF-8 bytes into one shared buffer.
 */
package com.couchbase.analytics.functions;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.asterix.formats.nontagged.CleanJSONPrinterFactoryProvider;
import org.apache.asterix.om.types.IAType;
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
import org.apache.hyracks.algebricks.data.IPrinter;
import org.apache.hyracks.algebricks.data.IPrinterFactory;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ByteArrayAccessibleOutputStream;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

abstract class AbstractEncodeJsonEval$_EvaluatorGen implements IScalarEvaluator {
    private final IScalarEvaluator argEval;
    private final IPointable argVal;

    private final IPrinterFactory printerFactory;
    private final ByteArrayAccessibleOutputStream printBuffer;
    private final PrintStream printStream;
    private final TypeChecker typeChecker;

    AbstractEncodeJsonEval$_EvaluatorGen(IAType argType, IScalarEvaluator argEval) throws HyracksDataException {
        this.argVal = new VoidPointable();
        this.argEval = argEval;
        try {
            printerFactory = CleanJSONPrinterFactoryProvider.INSTANCE.getPrinterFactory(argType);
            printBuffer = new ByteArrayAccessibleOutputStream(256);
            // autoFlush is off, so bytes stay in the PrintStream until printAsJson flushes. A
            // failure to resolve the UTF-8 charset name is rethrown as HyracksDataException.
            printStream = new PrintStream(printBuffer, /* autoFlush= */false, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw HyracksDataException.create(e);
        }
        this.typeChecker = new TypeChecker();
    }

    @Override
    public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
        argEval.evaluate(tuple, argVal);
        // When either check returns true, process is skipped and resultPointable is left as the
        // checker set it.
        if (typeChecker.isMissing(argVal, resultPointable)) {
            return;
        }
        try {
            if (typeChecker.isNull(resultPointable)) {
                return;
            }
            process(argVal, resultPointable);
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    protected abstract void process(IPointable argVal, IPointable resultPointable) throws IOException;

    /**
     * Returns the same buffer object on every call, so the next call overwrites its contents and
     * the caller must read them first. Flushing before the reset keeps leftover stream bytes out
     * of the new output, and flushing after printing puts every printed byte into the buffer.
     */
    ByteArrayAccessibleOutputStream printAsJson(IPointable ptr) throws HyracksDataException {
        printStream.flush();
        printBuffer.reset();
        IPrinter printer = printerFactory.createPrinter();
        printer.init();
        printer.print(ptr.getByteArray(), ptr.getStartOffset(), ptr.getLength(), printStream);
        printStream.flush();
        return printBuffer;
    }
}
