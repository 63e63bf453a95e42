/*
 * Periodically checks the JVM for deadlocked threads and exits the process when it finds any.
 * start reads the poll interval and halt delay from the node's app config and schedules one
 * instance on the controller service's shared timer, so each check runs on that timer's thread.
 * Each run asks the thread MX bean for deadlocked thread ids, logs a fatal message with a full
 * thread dump if there are any, and then exits, passing the configured halt delay.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsNcProperties;

import java.util.Arrays;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.hyracks.util.ExitUtil;
import org.apache.hyracks.util.MXHelper;
import org.apache.hyracks.util.ThreadDumpUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeadlockWatchdog extends TimerTask {
    private static final Logger LOGGER = LogManager.getLogger();
    private final long shutdownHaltDelaySeconds;

    private DeadlockWatchdog(long shutdownHaltDelaySeconds) {
        this.shutdownHaltDelaySeconds = shutdownHaltDelaySeconds;
    }

    public static void start(INcApplicationContext appCtx) {
        long pollSeconds = appCtx.getServiceContext().getAppConfig()
                .getLong(AnalyticsNcProperties.Option.DEADLOCK_WATCHDOG_POLL_SECONDS);
        long shutdownHaltDelaySeconds = appCtx.getServiceContext().getAppConfig()
                .getLong(AnalyticsNcProperties.Option.DEADLOCK_WATCHDOG_HALT_DELAY_SECONDS);
        // The same value is both the initial delay and the period, so for a poll of 60 seconds the
        // first check runs after 60000 ms and then every 60000 ms after the previous run.
        long pollMillis = TimeUnit.SECONDS.toMillis(pollSeconds);
        appCtx.getServiceContext().getControllerService().getTimer().schedule(
                new DeadlockWatchdog(shutdownHaltDelaySeconds), pollMillis, pollMillis);
        LOGGER.info("The deadlock watchdog started at {}s frequency", () -> pollSeconds);
    }

    @Override
    public void run() {
        LOGGER.debug("Running deadlock detection");
        long[] deadlockedThreads = MXHelper.threadMXBean.findDeadlockedThreads();
        // findDeadlockedThreads returns null, not an empty array, when no thread is deadlocked.
        if (deadlockedThreads == null) {
            LOGGER.debug("No deadlocked threads detected");
        } else {
            // The ids and the thread dump are passed as suppliers, so the dump is only built if
            // fatal logging is enabled.
            LOGGER.fatal("Detected " + deadlockedThreads.length + " threads ({}); thread dump: {}",
                    () -> Arrays.toString(deadlockedThreads), ThreadDumpUtil::takeDumpString);
            ExitUtil.exit(44, shutdownHaltDelaySeconds, TimeUnit.SECONDS);
        }
    }
}
