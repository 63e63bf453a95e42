/*
 * Sorts configuration options into the groups that may be changed at service scope, at node scope,
 * or only under developer preview. The options come from the CC, NC, active, analytics, compiler,
 * external, storage and transaction option enums. Each public getter builds a new set from private
 * per-group helpers, so callers may change what they receive without affecting later calls. A
 * static map is filled once at class load. It ties the camel-case name of each setting found in
 * both the CC and NC configs to both option constants, so one name can address both sides.
 */
package com.couchbase.analytics.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.asterix.common.config.ActiveProperties;
import org.apache.asterix.common.config.CompilerProperties;
import org.apache.asterix.common.config.ExternalProperties;
import org.apache.asterix.common.config.StorageProperties;
import org.apache.asterix.common.config.TransactionProperties;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.control.common.controllers.CCConfig;
import org.apache.hyracks.control.common.controllers.NCConfig;

public class OptionClassificationUtil {
    /**
     * Keyed by the CC option's camel-case name, and each value lists the CC constant first and the
     * NC constant second. It holds exactly two keys and is only written in the static block below.
     */
    private static final Map<String, List<IOption>> DUPLICATE_OPTIONS = new HashMap<>();
    static {
        DUPLICATE_OPTIONS.put(CCConfig.Option.RESULT_TTL.camelCase(),
                Arrays.asList(CCConfig.Option.RESULT_TTL, NCConfig.Option.RESULT_TTL));
        DUPLICATE_OPTIONS.put(CCConfig.Option.RESULT_SWEEP_THRESHOLD.camelCase(),
                Arrays.asList(CCConfig.Option.RESULT_SWEEP_THRESHOLD, NCConfig.Option.RESULT_SWEEP_THRESHOLD));
    }

    private OptionClassificationUtil() {
    }

    /**
     * Unions the eight service-scope groups into a fresh HashSet, so an option reached through
     * more than one group is stored once.
     */
    public static Set<IOption> getServiceOptions() {
        Set<IOption> configurableOptions = new HashSet<>();
        configurableOptions.addAll(getActiveSvcOptions());
        configurableOptions.addAll(getAnalyticsSvcOptions());
        // Only the CC copies of result TTL and sweep threshold are service options; the NC copies
        // appear only in the duplicate map.
        configurableOptions.addAll(getCCConfigSvcOptions());
        configurableOptions.addAll(getCompilerSvcOptions());
        configurableOptions.addAll(getExternalSvcOptions());
        configurableOptions.addAll(getNCConfigSvcOptions());
        configurableOptions.addAll(getStorageSvcOptions());
        configurableOptions.addAll(getTxnSvcOptions());
        return configurableOptions;
    }

    public static Set<IOption> getNodeOptions() {
        // The storage helper returns a new set, so adding the NC options to it below changes
        // nothing shared between calls.
        Set<IOption> configurableOptions = getStorageNodeOptions();
        // NC-only options
        configurableOptions.addAll(getNCConfigNodeOptions());
        return configurableOptions;
    }

    /**
     * Matches only the exact camel-case key; a name in any other form returns false.
     */
    public static boolean isDuplicateOption(String option) {
        return DUPLICATE_OPTIONS.containsKey(option);
    }

    /**
     * Returns null for a name that is not a key, so check isDuplicateOption first. The list comes
     * from Arrays.asList and has a fixed size, so adding or removing elements throws
     * UnsupportedOperationException.
     */
    public static List<IOption> getDuplicates(String option) {
        return DUPLICATE_OPTIONS.get(option);
    }

    private static Set<IOption> getCCConfigSvcOptions() {
        Set<IOption> ccMutableOptions = new HashSet<>();
        ccMutableOptions.add(CCConfig.Option.JOB_HISTORY_SIZE);
        // this one is duplicated in the NC, but the CC uses the CCConfig value
        ccMutableOptions.add(CCConfig.Option.RESULT_TTL);
        // this one is duplicated in the NC, but the CC uses the CCConfig value
        ccMutableOptions.add(CCConfig.Option.RESULT_SWEEP_THRESHOLD);
        ccMutableOptions.add(CCConfig.Option.JOB_QUEUE_CAPACITY);
        ccMutableOptions.add(CCConfig.Option.CORES_MULTIPLIER);
        return ccMutableOptions;
    }

    private static Set<IOption> getNCConfigSvcOptions() {
        Set<IOption> configurableOptions = new HashSet<>();
        configurableOptions.add(NCConfig.Option.CLUSTER_CONNECT_RETRIES);
        configurableOptions.add(NCConfig.Option.NET_THREAD_COUNT);
        configurableOptions.add(NCConfig.Option.NET_BUFFER_COUNT);
        // JVM_ARGS is also returned by getNCConfigNodeOptions, so it can be set at both service
        // and node scope.
        configurableOptions.add(NCConfig.Option.JVM_ARGS);
        configurableOptions.add(NCConfig.Option.TRACE_CATEGORIES);
        return configurableOptions;
    }

    private static Set<IOption> getActiveSvcOptions() {
        Set<IOption> mutable = new HashSet<>();

        mutable.add(ActiveProperties.Option.ACTIVE_MEMORY_GLOBAL_BUDGET);
        mutable.add(ActiveProperties.Option.ACTIVE_STOP_TIMEOUT);
        mutable.add(ActiveProperties.Option.ACTIVE_SUSPEND_TIMEOUT);

        return mutable;
    }

    private static Set<IOption> getAnalyticsSvcOptions() {
        Set<IOption> mutable = new HashSet<>();

        // Service-scope analytics options are taken from the common, NC and CC analytics property
        // classes alike, not from one class alone.
        mutable.add(AnalyticsCommonProperties.Option.ANALYTICS_HTTP_REQUEST_QUEUE_SIZE);
        mutable.add(AnalyticsCommonProperties.Option.ANALYTICS_HTTP_THREAD_COUNT);
        mutable.add(AnalyticsCommonProperties.Option.COLLECT_DCP_STATE_FROM_NODES_TIMEOUT);
        mutable.add(AnalyticsCommonProperties.Option.DCP_CHANNEL_RECONNECT_REMOTE_IDLE_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.REMOTE_LINK_CONNECT_TIMEOUT_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.REMOTE_LINK_SOCKET_TIMEOUT_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.REMOTE_LINK_VALIDATION_MAX_RETRIES);
        mutable.add(AnalyticsCommonProperties.Option.DCP_NOOP_INTERVAL);

        mutable.add(AnalyticsNcProperties.Option.DEADLOCK_WATCHDOG_HALT_DELAY_SECONDS);
        mutable.add(AnalyticsNcProperties.Option.DEADLOCK_WATCHDOG_POLL_SECONDS);
        mutable.add(AnalyticsNcProperties.Option.THREADDUMP_FREQUENCY_SECONDS);
        mutable.add(AnalyticsNcProperties.Option.THREADDUMP_LOG_LEVEL);
        mutable.add(AnalyticsNcProperties.Option.BIND_TO_HOST);
        mutable.add(AnalyticsNcProperties.Option.BIND_ADDRESS);
        mutable.add(AnalyticsNcProperties.Option.DCP_CONNECTION_BUFFER_SIZE);
        mutable.add(AnalyticsNcProperties.Option.DCP_BUFFER_ACK_WATERMARK);
        mutable.add(AnalyticsNcProperties.Option.ANALYTICS_BROADCAST_DCP_STATE_MUTATION_COUNT);
        mutable.add(AnalyticsNcProperties.Option.DCP_IDLE_QUEUE_FLUSH_THRESHOLD_MILLIS);

        mutable.add(AnalyticsCcProperties.Option.REBALANCE_PULL_DATASET_SIZE_FREQUENCY);

        mutable.add(AnalyticsNcProperties.Option.ENABLE_OUT_OF_ORDER_SNAPSHOTS);
        mutable.add(AnalyticsNcProperties.Option.ENABLE_DCP_FLOW_CONTROL);

        return mutable;
    }

    private static Set<IOption> getCompilerSvcOptions() {
        Set<IOption> mutable = new HashSet<>();
        // Compiler memory budgets, parallelism, frame size and parallel sort are service-wide only
        // and have no node-scope entry in this class.
        mutable.add(CompilerProperties.Option.COMPILER_GROUPMEMORY);
        mutable.add(CompilerProperties.Option.COMPILER_JOINMEMORY);
        mutable.add(CompilerProperties.Option.COMPILER_PARALLELISM);
        mutable.add(CompilerProperties.Option.COMPILER_SORTMEMORY);
        mutable.add(CompilerProperties.Option.COMPILER_WINDOWMEMORY);
        mutable.add(CompilerProperties.Option.COMPILER_FRAMESIZE);
        mutable.add(CompilerProperties.Option.COMPILER_SORT_PARALLEL);
        mutable.add(CompilerProperties.Option.COMPILER_EXTERNALSCANMEMORY);
        return mutable;
    }

    private static Set<IOption> getExternalSvcOptions() {
        Set<IOption> mutable = new HashSet<>();
        mutable.add(ExternalProperties.Option.LOG_LEVEL);
        mutable.add(ExternalProperties.Option.MAX_WEB_REQUEST_SIZE);
        mutable.add(ExternalProperties.Option.REQUESTS_ARCHIVE_SIZE);

        return mutable;
    }

    private static Set<IOption> getStorageSvcOptions() {
        Set<IOption> mutable = new HashSet<>();
        // These storage options are service-wide, while the buffer cache size and the memory
        // component global budget are per-node and live in getStorageNodeOptions.
        mutable.add(StorageProperties.Option.STORAGE_BUFFERCACHE_MAXOPENFILES);
        mutable.add(StorageProperties.Option.STORAGE_MEMORYCOMPONENT_PAGESIZE);
        mutable.add(StorageProperties.Option.STORAGE_BUFFERCACHE_PAGESIZE);
        mutable.add(StorageProperties.Option.STORAGE_MEMORYCOMPONENT_NUMCOMPONENTS);
        mutable.add(StorageProperties.Option.STORAGE_MEMORYCOMPONENT_MAX_SCHEDULED_FLUSHES);
        mutable.add(StorageProperties.Option.STORAGE_MEMORYCOMPONENT_FLUSH_THRESHOLD);
        mutable.add(StorageProperties.Option.STORAGE_COMPRESSION_BLOCK);
        mutable.add(StorageProperties.Option.STORAGE_WRITE_RATE_LIMIT);
        mutable.add(StorageProperties.Option.STORAGE_MAX_SCHEDULED_MERGES_PER_PARTITION);
        mutable.add(StorageProperties.Option.STORAGE_MAX_CONCURRENT_FLUSHES_PER_PARTITION);
        mutable.add(StorageProperties.Option.STORAGE_MAX_CONCURRENT_MERGES_PER_PARTITION);
        return mutable;
    }

    private static Set<IOption> getStorageNodeOptions() {
        Set<IOption> mutable = new HashSet<>();
        // Only these two storage options are node-scoped, and getNodeOptions starts from this set.
        mutable.add(StorageProperties.Option.STORAGE_BUFFERCACHE_SIZE);
        mutable.add(StorageProperties.Option.STORAGE_MEMORYCOMPONENT_GLOBALBUDGET);
        return mutable;
    }

    private static Set<IOption> getNCConfigNodeOptions() {
        Set<IOption> configurableOptions = new HashSet<>();
        configurableOptions.add(NCConfig.Option.JVM_ARGS);
        return configurableOptions;
    }

    private static Set<IOption> getTxnSvcOptions() {
        Set<IOption> configurableOptions = new HashSet<>();
        // The checkpoint interval is the only transaction option exposed at service scope.
        configurableOptions.add(TransactionProperties.Option.TXN_DATASET_CHECKPOINT_INTERVAL);

        return configurableOptions;
    }

    /**
     * Left out of getServiceOptions, so the Python settings become configurable only where a
     * caller adds them on purpose, as ServiceConfigHelper does when developer preview is enabled.
     */
    public static Set<IOption> getDeveloperPreviewServiceOptions() {
        Set<IOption> mutable = new HashSet<>();

        mutable.add(NCConfig.Option.PYTHON_CMD);
        mutable.add(NCConfig.Option.PYTHON_ENV);
        mutable.add(NCConfig.Option.PYTHON_ADDITIONAL_PACKAGES);
        mutable.add(NCConfig.Option.PYTHON_ARGS);

        return mutable;
    }
}
