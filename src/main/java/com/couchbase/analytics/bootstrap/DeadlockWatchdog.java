/*
 * Periodically checks the JVM for deadlocked threads and, when it finds any, logs a fatal report
 * and exits the process. start reads the poll interval and the halt delay from the node's app
 * config, then schedules one instance on the controller service's shared timer, which calls run at
 * that fixed period. Each run asks the thread MX bean for deadlocked thread ids; when there are
 * none it only writes a debug log.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.hyracks.util.ExitUtil;
import org.apache.hyracks.util.MXHelper;
import org.apache.hyracks.util.ThreadDumpUtil;
import org.apache.hyracks.util.ThrowingFunction;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

public class DeadlockWatchdog extends TimerTask {
    private static final Logger LOGGER = LogManager.getLogger();
    private final long shutdownHaltDelaySeconds;
    /**
     * Private, so instances can only be created through start, which also schedules them.
     */
    private DeadlockWatchdog(long shutdownHaltDelaySeconds) {
        this.shutdownHaltDelaySeconds = shutdownHaltDelaySeconds;
    }

    public static void start(INcApplicationContext appCtx) {
        long pollSeconds = appCtx.getServiceContext().getAppConfig()
                .getLong(AnalyticsNcProperties.Option.DEADLOCK_WATCHDOG_POLL_SECONDS);
        long shutdownHaltDelaySeconds = appCtx.getServiceContext().getAppConfig()
                .getLong(AnalyticsNcProperties.Option.DEADLOCK_WATCHDOG_HALT_DELAY_SECONDS);
        long pollMillis = TimeUnit.SECONDS.toMillis(pollSeconds);
        // The initial delay and the period are both pollMillis, so the first check runs one full
        // interval after start; for example, 30 poll seconds gives a check every 30000 ms.
        appCtx.getServiceContext().getControllerService().getTimer()
                .schedule(new DeadlockWatchdog(shutdownHaltDelaySeconds), pollMillis, pollMillis);
        LOGGER.info("The deadlock watchdog started at {}s frequency", new Supplier[] { () -> pollSeconds });
    }

    @Override
    public void run() {
        LOGGER.debug("Running deadlock detection");
        // The JDK returns null rather than an empty array when no thread is deadlocked, which is
        // why the test is for null.
        long[] deadlockedThreads = MXHelper.threadMXBean.findDeadlockedThreads();
        if (deadlockedThreads == null) {
            LOGGER.debug("No deadlocked threads detected");
        } else {
            // Every argument is a supplier, so the costly thread dump and the metadata lock JSON
            // are built only if fatal logging is enabled; an empty lock dump is logged as "N/A".
            LOGGER.fatal("Detected {} threads ({}); thread dump: {}; metadata lock dump: {}",
                    () -> deadlockedThreads.length, () -> Arrays.toString(deadlockedThreads),
                    ThreadDumpUtil::takeDumpString,
                    () -> MetadataLockDump.dumpActiveLocks().map(ThrowingFunction.asUnchecked(
                            node -> new ObjectMapper().writer().writeValueAsString(node))).orElse("N/A"));
            // Exit is requested only after the report has been logged, with the
            // EC_HALT_ABNORMAL_RESERVED_44 code and the configured halt delay in seconds.
            ExitUtil.exit(ExitUtil.EC_HALT_ABNORMAL_RESERVED_44, shutdownHaltDelaySeconds, TimeUnit.SECONDS);
        }
    }
}
