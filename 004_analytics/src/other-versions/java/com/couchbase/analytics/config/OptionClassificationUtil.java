/*
 * Sorts the cluster's configuration options into groups: options that can be set for the whole
 * service, options that can be set per node, options to exclude from exposure, and options that
 * share one camel-case name across the CC and NC configs. The static initializer builds the
 * duplicate-name map and the unmodifiable blacklist once, at class load. The public getters build
 * a new HashSet on every call, mostly by taking the union of small private per-subsystem getters.
 * getCbasConfigSelector turns the blacklist, plus each option's own hidden flag, into a filter
 * predicate. Nothing is written after class initialization, so one caller changing a returned set
 * never affects later calls.
 */
package com.couchbase.analytics.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.asterix.common.config.ActiveProperties;
import org.apache.asterix.common.config.CompilerProperties;
import org.apache.asterix.common.config.ExternalProperties;
import org.apache.asterix.common.config.JacksonProperties;
import org.apache.asterix.common.config.ReplicationProperties;
import org.apache.asterix.common.config.StorageProperties;
import org.apache.asterix.common.config.TransactionProperties;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.control.common.controllers.CCConfig;
import org.apache.hyracks.control.common.controllers.ControllerConfig;
import org.apache.hyracks.control.common.controllers.NCConfig;

public class OptionClassificationUtil {
    /**
     * Maps a camel-case option name to every option object that carries it, with the CC variant
     * first and the NC variant second. It is only written inside the static initializer, so all
     * later reads see a fixed map.
     */
    private static final Map<String, List<IOption>> DUPLICATE_OPTIONS = new HashMap<>();
    /**
     * Options that getCbasConfigSelector rejects, whatever their hidden flag. It is wrapped as
     * unmodifiable, so neither callers nor this class can change it after initialization.
     */
    public static final List<IOption> PROPERTY_BLACKLIST;
    static {
        // The key is taken from the CC option's camelCase(). A lookup by that string therefore
        // returns both the CC and the NC RESULT_TTL option.
        DUPLICATE_OPTIONS.put(CCConfig.Option.RESULT_TTL.camelCase(),
                Arrays.asList(CCConfig.Option.RESULT_TTL, NCConfig.Option.RESULT_TTL));
        DUPLICATE_OPTIONS.put(CCConfig.Option.RESULT_SWEEP_THRESHOLD.camelCase(),
                Arrays.asList(CCConfig.Option.RESULT_SWEEP_THRESHOLD, NCConfig.Option.RESULT_SWEEP_THRESHOLD));

        // Built in a mutable list first, because the replication block adds every option and then
        // takes one back out before the list is frozen.
        List<IOption> blackList = new ArrayList<>();
        // All replication options start out blacklisted.
        Collections.addAll(blackList, ReplicationProperties.Option.values());
        // REPLICATION_TIMEOUT is taken out again so that getReplicationSvcOptions' only entry can
        // still pass the selector. values() lists each constant once, so this single remove clears
        // it completely.
        blackList.remove(ReplicationProperties.Option.REPLICATION_TIMEOUT);
        // Port options from the external properties are excluded.
        Collections.addAll(blackList,
                // external props
                ExternalProperties.Option.API_PORT, ExternalProperties.Option.WEB_PORT,
                ExternalProperties.Option.ACTIVE_PORT, ExternalProperties.Option.WEB_QUERYINTERFACE_PORT,
                ExternalProperties.Option.NC_API_PORT);
        // Excludes class names, topology, key store and trust store settings and the credential
        // file on the CC side.
        Collections.addAll(blackList,
                // CC option
                CCConfig.Option.JOB_MANAGER_CLASS, CCConfig.Option.JOB_QUEUE_CLASS, CCConfig.Option.APP_CLASS,
                CCConfig.Option.CLUSTER_TOPOLOGY, CCConfig.Option.KEY_STORE_PASSWORD, CCConfig.Option.KEY_STORE_PATH,
                CCConfig.Option.TRUST_STORE_PATH, CCConfig.Option.CREDENTIAL_FILE);
        // Excludes the matching NC settings, including the NC command.
        Collections.addAll(blackList,
                // NC options
                NCConfig.Option.APP_CLASS, NCConfig.Option.COMMAND, NCConfig.Option.KEY_STORE_PASSWORD,
                NCConfig.Option.KEY_STORE_PATH, NCConfig.Option.TRUST_STORE_PATH, NCConfig.Option.CREDENTIAL_FILE);
        // Excludes the config file options, which point at a config source rather than holding a
        // setting.
        Collections.addAll(blackList,
                // Controller Options
                ControllerConfig.Option.CONFIG_FILE, ControllerConfig.Option.CONFIG_FILE_URL);
        // List.contains on this wrapper is a linear scan, and the predicate runs one per option
        // tested.
        PROPERTY_BLACKLIST = Collections.unmodifiableList(blackList);
    }

    /**
     * Throws even when the constructor is reached through reflection, so no instance can exist.
     */
    private OptionClassificationUtil() {
        throw new AssertionError("do not instantiate");
    }

    /**
     * Adds the ten per-subsystem sets into one fresh HashSet, so an option listed in more than one
     * group appears only once. The developer preview options are not part of this union.
     */
    public static Set<IOption> getServiceOptions() {
        Set<IOption> configurableOptions = new HashSet<>();
        configurableOptions.addAll(getActiveSvcOptions());
        configurableOptions.addAll(getAnalyticsSvcOptions());
        configurableOptions.addAll(getCCConfigSvcOptions());
        configurableOptions.addAll(getCompilerSvcOptions());
        configurableOptions.addAll(getExternalSvcOptions());
        configurableOptions.addAll(getNCConfigSvcOptions());
        configurableOptions.addAll(getReplicationSvcOptions());
        configurableOptions.addAll(getStorageSvcOptions());
        configurableOptions.addAll(getTxnSvcOptions());
        configurableOptions.addAll(getJacksonServiceOptions());
        return configurableOptions;
    }

    /**
     * Uses the fresh set returned by getStorageNodeOptions as the accumulator, which is safe only
     * because that getter builds a new set on each call.
     */
    public static Set<IOption> getNodeOptions() {
        Set<IOption> configurableOptions = getStorageNodeOptions();
        configurableOptions.addAll(getNCConfigNodeOptions());
        return configurableOptions;
    }

    /**
     * Matches the exact, case-sensitive camel-case string; any other spelling returns false.
     */
    public static boolean isDuplicateOption(String option) {
        return DUPLICATE_OPTIONS.containsKey(option);
    }

    /**
     * Returns null for a name that isn't a key, so callers should check isDuplicateOption first.
     * The returned lists come from Arrays.asList and are fixed-size.
     */
    public static List<IOption> getDuplicates(String option) {
        return DUPLICATE_OPTIONS.get(option);
    }

    /**
     * RESULT_TTL and RESULT_SWEEP_THRESHOLD appear here only as their CC variants; the NC variants
     * can be reached only through getDuplicates.
     */
    private static Set<IOption> getCCConfigSvcOptions() {
        Set<IOption> ccMutableOptions = new HashSet<>();
        ccMutableOptions.add(CCConfig.Option.JOB_HISTORY_SIZE);
        ccMutableOptions.add(CCConfig.Option.RESULT_TTL);
        ccMutableOptions.add(CCConfig.Option.RESULT_SWEEP_THRESHOLD);
        ccMutableOptions.add(CCConfig.Option.JOB_QUEUE_CAPACITY);
        ccMutableOptions.add(CCConfig.Option.CORES_MULTIPLIER);
        return ccMutableOptions;
    }

    /**
     * JVM_ARGS is in this set and also in getNCConfigNodeOptions, so it is both a service option
     * and a node option.
     */
    private static Set<IOption> getNCConfigSvcOptions() {
        Set<IOption> configurableOptions = new HashSet<>();
        configurableOptions.add(NCConfig.Option.CLUSTER_CONNECT_RETRIES);
        configurableOptions.add(NCConfig.Option.NET_THREAD_COUNT);
        configurableOptions.add(NCConfig.Option.NET_BUFFER_COUNT);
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

    /**
     * Draws on three property classes (common, NC and CC), so the name describes where options are
     * set, not which controller reads them.
     */
    private static Set<IOption> getAnalyticsSvcOptions() {
        Set<IOption> mutable = new HashSet<>();

        // Common
        mutable.add(AnalyticsCommonProperties.Option.ANALYTICS_HTTP_REQUEST_QUEUE_SIZE);
        mutable.add(AnalyticsCommonProperties.Option.ANALYTICS_HTTP_THREAD_COUNT);
        mutable.add(AnalyticsCommonProperties.Option.COLLECT_DCP_STATE_FROM_NODES_TIMEOUT);
        mutable.add(AnalyticsCommonProperties.Option.DCP_CHANNEL_CONNECT_ATTEMPT_TIMEOUT);
        mutable.add(AnalyticsCommonProperties.Option.DCP_CHANNEL_CONNECT_TOTAL_TIMEOUT);
        mutable.add(AnalyticsCommonProperties.Option.DCP_CHANNEL_RECONNECT_REMOTE_IDLE_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.REMOTE_LINK_REFRESH_AUTH_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.REMOTE_LINK_CONNECT_TIMEOUT_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.REMOTE_LINK_SOCKET_TIMEOUT_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.REMOTE_LINK_VALIDATION_MAX_RETRIES);
        mutable.add(AnalyticsCommonProperties.Option.DCP_NOOP_INTERVAL);
        mutable.add(AnalyticsCommonProperties.Option.AUTHORIZATION_CACHE_TTL_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.AUTHORIZATION_HALT_ON_LOST_CREDENTIALS_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.REPLICA_INACTIVITY_TIMEOUT_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.REPLICA_REPORT_INTERVAL_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.REPLICA_RECOVERY_WAIT_INTERVAL_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.NODE_DELTA_RECOVERY);
        mutable.add(AnalyticsCommonProperties.Option.MIGRATE_METADATA_SCOPE);
        mutable.add(AnalyticsCommonProperties.Option.MAX_REDIRECTS_LOCAL);
        mutable.add(AnalyticsCommonProperties.Option.MAX_REDIRECTS_REMOTE_LINK);
        mutable.add(AnalyticsCommonProperties.Option.ALLOW_LOOPBACK_REDIRECT_REMOTE_LINK);
        mutable.add(AnalyticsCommonProperties.Option.STREAMING_SOCKET_TIMEOUT_SECONDS);

        // NC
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

        // CC, plus NC snappy compression
        mutable.add(AnalyticsCcProperties.Option.REBALANCE_PULL_DATASET_SIZE_FREQUENCY);
        mutable.add(AnalyticsNcProperties.Option.DCP_SUPPORT_SNAPPY_COMPRESSION);
        mutable.add(AnalyticsNcProperties.Option.DCP_FORCE_SNAPPY_COMPRESSION);
        mutable.add(AnalyticsCcProperties.Option.DCP_MAX_CONNECTIONS_PER_KV_NODE);
        mutable.add(AnalyticsCcProperties.Option.DCP_MIN_WORK_PER_KV_CONNECTION);
        mutable.add(AnalyticsCcProperties.Option.DCP_TARGET_MAX_WORK_PER_KV_CONNECTION);
        mutable.add(AnalyticsCcProperties.Option.INGESTION_MAX_BOOTSTRAP_INTERVAL_SECONDS);

        mutable.add(AnalyticsNcProperties.Option.ENABLE_OUT_OF_ORDER_SNAPSHOTS);

        // NC feature flags
        mutable.add(AnalyticsNcProperties.Option.ENABLE_DCP_FLOW_CONTROL);

        return mutable;

    }

    /**
     * Compiler memory, parallelism, frame size and planner switches that the service can change.
     */
    private static Set<IOption> getCompilerSvcOptions() {
        Set<IOption> mutable = new HashSet<>();
        mutable.add(CompilerProperties.Option.COMPILER_GROUPMEMORY);
        mutable.add(CompilerProperties.Option.COMPILER_JOINMEMORY);
        mutable.add(CompilerProperties.Option.COMPILER_PARALLELISM);
        mutable.add(CompilerProperties.Option.COMPILER_SORTMEMORY);
        mutable.add(CompilerProperties.Option.COMPILER_WINDOWMEMORY);
        mutable.add(CompilerProperties.Option.COMPILER_FRAMESIZE);
        mutable.add(CompilerProperties.Option.COMPILER_SORT_PARALLEL);
        mutable.add(CompilerProperties.Option.COMPILER_EXTERNALSCANMEMORY);
        mutable.add(CompilerProperties.Option.COMPILER_ARRAYINDEX);
        mutable.add(CompilerProperties.Option.COMPILER_CBO);
        mutable.add(CompilerProperties.Option.COMPILER_QUERYPLANSHAPE);
        return mutable;
    }

    private static Set<IOption> getExternalSvcOptions() {
        Set<IOption> mutable = new HashSet<>();
        mutable.add(ExternalProperties.Option.LOG_LEVEL);
        mutable.add(ExternalProperties.Option.MAX_WEB_REQUEST_SIZE);
        mutable.add(ExternalProperties.Option.REQUESTS_ARCHIVE_SIZE);
        mutable.add(ExternalProperties.Option.AZURE_REQUEST_TIMEOUT);
        return mutable;
    }

    /**
     * These storage options are service-level; buffer cache size and the memory component global
     * budget are kept apart in getStorageNodeOptions.
     */
    private static Set<IOption> getStorageSvcOptions() {
        Set<IOption> mutable = new HashSet<>();
        mutable.add(StorageProperties.Option.STORAGE_BUFFERCACHE_MAXOPENFILES);
        mutable.add(StorageProperties.Option.STORAGE_MEMORYCOMPONENT_PAGESIZE);
        mutable.add(StorageProperties.Option.STORAGE_BUFFERCACHE_PAGESIZE);
        mutable.add(StorageProperties.Option.STORAGE_DISK_FORCE_BYTES);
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

    /**
     * Feeds getNodeOptions, which also adds JVM_ARGS from the NC node set.
     */
    private static Set<IOption> getStorageNodeOptions() {
        Set<IOption> mutable = new HashSet<>();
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
        configurableOptions.add(TransactionProperties.Option.TXN_DATASET_CHECKPOINT_INTERVAL);
        return configurableOptions;
    }

    private static Set<IOption> getReplicationSvcOptions() {
        Set<IOption> configurableOptions = new HashSet<>();
        configurableOptions.add(ReplicationProperties.Option.REPLICATION_TIMEOUT);
        return configurableOptions;
    }

    /**
     * Public but not called by getServiceOptions; callers that want the Python options must add
     * this set themselves.
     */
    public static Set<IOption> getDeveloperPreviewServiceOptions() {
        Set<IOption> mutable = new HashSet<>();
        mutable.add(NCConfig.Option.PYTHON_CMD);
        mutable.add(NCConfig.Option.PYTHON_ENV);
        mutable.add(NCConfig.Option.PYTHON_ADDITIONAL_PACKAGES);
        mutable.add(NCConfig.Option.PYTHON_ARGS);
        return mutable;
    }

    /**
     * Public and also folded into getServiceOptions, so these JSON limits are service options as
     * well.
     */
    public static Set<IOption> getJacksonServiceOptions() {
        Set<IOption> mutable = new HashSet<>();
        mutable.add(JacksonProperties.Option.JSON_MAX_DEPTH);
        mutable.add(JacksonProperties.Option.JSON_MAX_DOC_LENGTH);
        mutable.add(JacksonProperties.Option.JSON_MAX_TOKEN_COUNT);
        mutable.add(JacksonProperties.Option.JSON_MAX_NUMBER_LENGTH);
        mutable.add(JacksonProperties.Option.JSON_MAX_STRING_LENGTH);
        mutable.add(JacksonProperties.Option.JSON_MAX_NAME_LENGTH);
        return mutable;
    }

    /**
     * The predicate does not check membership in the service or node sets. It accepts an option
     * when it is not on the blacklist and not hidden. For example, API_PORT is rejected even if it
     * is visible, while REPLICATION_TIMEOUT passes unless it is hidden.
     */
    public static Predicate<IOption> getCbasConfigSelector() {
        // The blacklist scan runs first, and hidden() is called only for options that are not on
        // the blacklist.
        return option -> !PROPERTY_BLACKLIST.contains(option) && !option.hidden();
    }

}
