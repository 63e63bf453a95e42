/*
 * A daemon thread takes over the original stdin and turns its input into process shutdown. A blank
 * line logs, moves logging to a shutdown file, interrupts the calling thread and calls
 * System.exit(1). End of stream or a read error instead halts with code 33.
 */
package com.couchbase.analytics.control;

import com.couchbase.analytics.util.LoggingUtil;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.NullInputStream;
import org.apache.hyracks.util.ExitUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Watches stdin; exits on a blank line and halts if EOF is reached.
 */
public class StdInWatcher {

    private static final Logger LOGGER = LogManager.getLogger();

    private StdInWatcher() {
    }

    /**
     * Starts the stdin watcher
     */
    static void start(String logDir) {
        // The caller's thread is captured here so that the watcher can interrupt it, which in the
        // driver ends main's semaphore wait.
        Thread mainThread = Thread.currentThread();
        InputStream stdIn = System.in;
        System.setIn(new NullInputStream(0)); // other readers of System.in get an empty stream
        Thread stdinWatcher = new Thread(() -> {
            // bytesRead counts the characters on the current line other than carriage returns, so
            // "\r\n" alone still counts as a blank line.
            int bytesRead = 0;
            try {
                for (;;) {
                    switch (stdIn.read()) {
                        case -1:
                            throw new EOFException();
                        case '\r':
                            continue;
                        case '\n':
                            // A non-empty line only resets the count. Shutdown needs a newline
                            // with nothing before it on its line.
                            if (bytesRead != 0) {
                                bytesRead = 0;
                                continue;
                            }
                            LOGGER.info("Blank line on stdin; shutting down...");
                            redirectShutdownLog(logDir);
                            mainThread.interrupt();
                            System.exit(1);
                            throw new AssertionError();
                        default:
                            bytesRead++;
                            break;
                    }
                }
            } catch (IOException e) {
                // The log is redirected before this message, so the halt notice goes to the
                // shutdown log file.
                redirectShutdownLog(logDir);
                LOGGER.info("EOF on stdin; halting...");
                ExitUtil.halt(33);
                throw new AssertionError();
            }
        }, "Stdin Watcher");
        // As a daemon, the watcher never keeps the JVM alive by itself.
        stdinWatcher.setDaemon(true);
        stdinWatcher.start();
    }

    private static void redirectShutdownLog(String logDir) {
        try {
            // The shutdown log goes into the same log dir the driver took from the CC or NC
            // config.
            LoggingUtil.redirectLogOutputToFile(new File(logDir, "analytics_shutdown.log"));
        } catch (IOException e) {
            LOGGER.error("error redirecting log", e);
        }
    }
}
