/*
 * Logs a dump of every JVM thread on a fixed schedule. start reads the frequency and log level
 * from the node's configuration, picks how threads are collected, and schedules one instance on
 * the controller service's timer. The timer then calls run each period, which collects thread info
 * through the chosen Callable and logs it at the configured level. The collector is chosen once,
 * so every run uses the same call.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsNcProperties;

import java.lang.management.ThreadInfo;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.hyracks.util.MXHelper;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PeriodicThreadDump extends TimerTask {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Frames kept per thread, used only by the reflective three-argument dumpAllThreads; the
     * fallback collects full stacks.
     */
    private static final int MAX_STACK_DEPTH = 8;

    private final Level threadDumpLevel;
    private final Callable<ThreadInfo[]> collectorImpl;

    private PeriodicThreadDump(Level threadDumpLevel, Callable<ThreadInfo[]> collectorImpl) {
        this.threadDumpLevel = threadDumpLevel;
        this.collectorImpl = collectorImpl;
    }

    public static void start(INcApplicationContext appCtx) {
        long frequencySeconds = appCtx.getServiceContext().getAppConfig()
                .getLong(AnalyticsNcProperties.Option.THREADDUMP_FREQUENCY_SECONDS);
        Level threadDumpLogLevel = appCtx.getServiceContext().getAppConfig()
                .getLoggingLevel(AnalyticsNcProperties.Option.THREADDUMP_LOG_LEVEL);
        // For example a configured frequency of 60 seconds becomes 60000 ms, used as both the
        // initial delay and the period.
        long frequencyMillis = TimeUnit.SECONDS.toMillis(frequencySeconds);
        boolean supportsMonitorsUsage = MXHelper.threadMXBean.isObjectMonitorUsageSupported();
        boolean supportsSynchronizerUsage = MXHelper.threadMXBean.isSynchronizerUsageSupported();
        Callable<ThreadInfo[]> collectorImpl;
        // The three-argument overload is looked up by reflection so the class still works where it
        // is absent; any exception, from the lookup or from the test call, selects the
        // two-argument form.
        try {
            // java 10
            Method dumpAllThreadsMethod = MXHelper.threadMXBean.getClass().getMethod("dumpAllThreads",
                    new Class[] { boolean.class, boolean.class, int.class });
            collectorImpl = () -> (ThreadInfo[]) dumpAllThreadsMethod.invoke(MXHelper.threadMXBean,
                    supportsMonitorsUsage, supportsSynchronizerUsage, MAX_STACK_DEPTH);
            collectorImpl.call(); // test the new dumpAllThreads to fail fast if it's not available
        } catch (Exception e) {
            LOGGER.warn("optimized thread dump implementation not available; falling back to to pre-Java 10 api", e);
            collectorImpl = () -> MXHelper.threadMXBean.dumpAllThreads(supportsMonitorsUsage,
                    supportsSynchronizerUsage);
        }
        // On a java.util.Timer a period of zero or less makes schedule throw
        // IllegalArgumentException, so the configured frequency must be positive.
        appCtx.getServiceContext().getControllerService().getTimer().schedule(
                new PeriodicThreadDump(threadDumpLogLevel, collectorImpl), frequencyMillis, frequencyMillis);
        LOGGER.info("Periodic thread dumps will be logged at {} level every {} seconds", threadDumpLogLevel,
                frequencySeconds);
    }

    @Override
    public void run() {
        // The level check comes first so no thread info is collected when the dump would be
        // discarded.
        if (LOGGER.isEnabled(threadDumpLevel)) {
            LOGGER.debug("taking periodic thread dump");
            // Exceptions are caught here because one escaping run would end the timer's thread and
            // stop every later dump.
            try {
                LOGGER.log(threadDumpLevel, "periodic thread dump:\n" + Arrays.asList(collectorImpl.call()));
            } catch (Exception e) {
                LOGGER.warn("ignoring exception processing thread dump", e);
            }
        } else {
            LOGGER.debug("thread dump level ({}) is below configured logging threshold ({}); dump will not be logged",
                    threadDumpLevel, LOGGER.getLevel());
        }
    }

}
