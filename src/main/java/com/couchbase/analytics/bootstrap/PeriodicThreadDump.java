/*
 * Periodically writes a thread dump to a dedicated logger at a configured level, followed by a
 * metadata lock dump when one is available. start reads the period and the level from the node
 * configuration and picks a collector that caps each stack at MAX_STACK_DEPTH frames if one trial
 * call with it succeeds. It then schedules an instance on the controller timer, and each run
 * invokes the chosen collector.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.lang.management.ThreadInfo;
import java.util.Arrays;
import java.util.Optional;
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

    private static final Logger DUMP_LOGGER = LogManager.getLogger("PeriodicDumpLogger");
    private static final int MAX_STACK_DEPTH = 8;
    private static final ObjectWriter OBJECT_WRITER = new ObjectMapper().writer();
    private final Level threadDumpLevel;
    private final Callable<ThreadInfo[]> collectorImpl;

    private PeriodicThreadDump(Level threadDumpLevel, Callable<ThreadInfo[]> collectorImpl) {
        this.collectorImpl = collectorImpl;
        this.threadDumpLevel = threadDumpLevel;
    }

    public static void start(INcApplicationContext appCtx) {
        long frequencySeconds = appCtx.getServiceContext().getAppConfig()
                .getLong(AnalyticsNcProperties.Option.THREADDUMP_FREQUENCY_SECONDS);
        Level threadDumpLogLevel = appCtx.getServiceContext().getAppConfig()
                .getLoggingLevel(AnalyticsNcProperties.Option.THREADDUMP_LOG_LEVEL);
        // The initial delay and the period are both this value, so a 30-second setting gives the
        // first dump after 30000 ms and one every 30000 ms after that.
        long frequencyMillis = TimeUnit.SECONDS.toMillis(frequencySeconds);
        boolean supportsMonitorsUsage = MXHelper.threadMXBean.isObjectMonitorUsageSupported();
        boolean supportsSynchronizerUsage = MXHelper.threadMXBean.isSynchronizerUsageSupported();
        Callable<ThreadInfo[]> collectorImpl;
        try {
            collectorImpl =
                    () -> MXHelper.threadMXBean.dumpAllThreads(supportsMonitorsUsage, supportsSynchronizerUsage,
                            MAX_STACK_DEPTH);
            // Probe call: the depth-limited collector is kept only if one real dump with it
            // completes without an exception; otherwise every run uses the full-depth collector
            // below.
            collectorImpl.call();
        } catch (Exception e) {
            // the depth-limited dump is not available; use the full-depth variant
            LOGGER.warn(
                    "optimized thread dump implementation not available; falling back to non-depth optimized API", e);
            collectorImpl =
                    () -> MXHelper.threadMXBean.dumpAllThreads(supportsMonitorsUsage, supportsSynchronizerUsage);
        }
        appCtx.getServiceContext().getControllerService().getTimer().schedule(
                new PeriodicThreadDump(threadDumpLogLevel, collectorImpl), frequencyMillis, frequencyMillis);
        LOGGER.info("Periodic thread dumps will be logged at {} level every {} seconds", threadDumpLogLevel,
                frequencySeconds);
    }

    @Override
    public void run() {
        // Checked before collecting, so no dump is taken at all while the dump logger would drop
        // it.
        if (!DUMP_LOGGER.isEnabled(threadDumpLevel)) {
            LOGGER.debug("thread dump level ({}) is below configured logging threshold ({}); dump will not be logged",
                    threadDumpLevel, DUMP_LOGGER.getLevel());
            return;
        }
        LOGGER.debug("taking periodic thread dump");
        try {
            DUMP_LOGGER.log(threadDumpLevel,
                    "periodic thread dump:\n" + Arrays.asList(collectorImpl.call()));
            // The lock dump is optional, and an empty result logs nothing further.
            Optional<JsonNode> metadataLocks = MetadataLockDump.dumpActiveLocks();
            if (metadataLocks.isPresent()) {
                DUMP_LOGGER.log(threadDumpLevel,
                        "metadata lock dump: " + OBJECT_WRITER.writeValueAsString(metadataLocks.get()));
            }
        } catch (Exception e) {
            // Exceptions from collecting, from the lock dump or from JSON writing are logged and
            // swallowed here, so run never throws them back to the timer.
            LOGGER.warn("ignoring exception processing thread dump", e);
        }
    }
}
