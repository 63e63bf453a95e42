/*
 * Takes over the process's original standard input on a daemon thread and turns it into a shutdown
 * signal. A blank line interrupts the main thread and exits with status 0, while end of stream or
 * a read error halts the process immediately. System.in is swapped for an empty stream so that no
 * other code consumes the watched bytes.
 */
package com.couchbase.analytics.control;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.NullInputStream;
import org.apache.hyracks.util.ExitUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StdInWatcher {

    private static final Logger LOGGER = LogManager.getLogger();

    private StdInWatcher() {
    }

    @SuppressWarnings("squid:S2189")
    static void start(String logDir) {
        final Thread mainThread = Thread.currentThread();
        final InputStream stdIn = System.in;
        // From this point, other readers of System.in see an immediately empty stream.
        System.setIn(new NullInputStream(0));
        final Thread stdinWatcher = new Thread(() -> {
            // bytesRead counts the bytes of the current line other than line endings. Because '\r'
            // is not counted, "\r\n" on its own still counts as a blank line.
            int bytesRead = 0;
            try {
                for (; ; ) {
                    switch (stdIn.read()) {
                        case -1:
                            throw new EOFException();
                        case '\r':
                            // Carriage return is ignored so a CRLF ending acts as one terminator.
                            break;
                        case '\n':
                            if (bytesRead != 0) {
                                bytesRead = 0;
                            } else {
                                LOGGER.info("Blank line on stdin; shutting down...");
                                // The interrupt wakes the main thread from its wait before
                                // System.exit runs.
                                mainThread.interrupt();
                                System.exit(0);
                            }
                            break;
                        default:
                            ++bytesRead;
                            break;
                    }
                }
            } catch (IOException e) { // NOSONAR
                LOGGER.debug("halting due to EOF on stdin");
                ExitUtil.halt(ExitUtil.EC_IMMEDIATE_HALT, Level.DEBUG);
            }
        }, "Stdin Watcher");
        // As a daemon, the thread does not by itself keep the JVM running.
        stdinWatcher.setDaemon(true);
        stdinWatcher.start();
    }

}
