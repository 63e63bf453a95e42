/*
 * Sorts configuration options into fixed groups: options that can be changed for the whole
 * service, options that can be changed per node, a blacklist, and a predicate that picks which
 * options to expose. Each private getter builds a new HashSet on every call. getServiceOptions
 * merges nine of these sets, and getNodeOptions merges two. A static initializer fills two things:
 * DUPLICATE_OPTIONS, which maps one camel-case name to both the CC and the NC option that share
 * it, and the unmodifiable PROPERTY_BLACKLIST. Because callers get a new mutable set on each call,
 * changing a returned set has no effect on later calls.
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
import org.apache.asterix.common.config.ReplicationProperties;
import org.apache.asterix.common.config.StorageProperties;
import org.apache.asterix.common.config.TransactionProperties;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.control.common.controllers.CCConfig;
import org.apache.hyracks.control.common.controllers.ControllerConfig;
import org.apache.hyracks.control.common.controllers.NCConfig;

public class OptionClassificationUtil {
    /**
     * Keyed by the CC option's camel-case name, with the CC option listed first and the NC option
     * second. Lookups must pass that exact string, and only the two result settings are present.
     */
    private static final Map<String, List<IOption>> DUPLICATE_OPTIONS = new HashMap<>();
    /**
     * Assigned once in the static block below and read by getCbasConfigSelector to exclude
     * options.
     */
    public static final List<IOption> PROPERTY_BLACKLIST;
    static {
        DUPLICATE_OPTIONS.put(CCConfig.Option.RESULT_TTL.camelCase(),
                Arrays.asList(CCConfig.Option.RESULT_TTL, NCConfig.Option.RESULT_TTL));
        DUPLICATE_OPTIONS.put(CCConfig.Option.RESULT_SWEEP_THRESHOLD.camelCase(), Arrays.asList(
                CCConfig.Option.RESULT_SWEEP_THRESHOLD, NCConfig.Option.RESULT_SWEEP_THRESHOLD));
        // The list is built in a mutable ArrayList and then wrapped, because the replication
        // timeout has to be removed after all replication options are added.
        List<IOption> blackList = new ArrayList<>();
        // all replication options except the replication timeout
        Collections.addAll(blackList, ReplicationProperties.Option.values());
        // List.remove(Object) drops the first matching entry. Keeping REPLICATION_TIMEOUT off the
        // blacklist matches getReplicationSvcOptions, which offers it as a service option.
        blackList.remove(ReplicationProperties.Option.REPLICATION_TIMEOUT);
        Collections.addAll(blackList, ExternalProperties.Option.API_PORT,
                ExternalProperties.Option.WEB_PORT, ExternalProperties.Option.ACTIVE_PORT,
                ExternalProperties.Option.WEB_QUERYINTERFACE_PORT, ExternalProperties.Option.NC_API_PORT);
        Collections.addAll(blackList, CCConfig.Option.JOB_MANAGER_CLASS, CCConfig.Option.JOB_QUEUE_CLASS,
                CCConfig.Option.APP_CLASS, CCConfig.Option.CLUSTER_TOPOLOGY, CCConfig.Option.KEY_STORE_PASSWORD,
                CCConfig.Option.KEY_STORE_PATH, CCConfig.Option.TRUST_STORE_PATH, CCConfig.Option.CREDENTIAL_FILE);
        Collections.addAll(blackList, NCConfig.Option.APP_CLASS, NCConfig.Option.COMMAND, NCConfig.Option.KEY_STORE_PASSWORD,
                NCConfig.Option.KEY_STORE_PATH, NCConfig.Option.TRUST_STORE_PATH, NCConfig.Option.CREDENTIAL_FILE);
        Collections.addAll(blackList, ControllerConfig.Option.CONFIG_FILE, ControllerConfig.Option.CONFIG_FILE_URL);
        // Nothing else refers to blackList, so this read-only view is the only way to reach the
        // list.
        PROPERTY_BLACKLIST = Collections.unmodifiableList(blackList);
    }

    /**
     * Throws even when called through reflection, so the class holds only static members and is
     * never instantiated.
     */
    private OptionClassificationUtil() {
        throw new AssertionError("do not instantiate");
    }

    /**
     * @return the service configurable options
     */
    public static Set<IOption> getServiceOptions() {
        // A HashSet drops any option that appears in more than one group. JVM_ARGS is in this
        // union and also in getNodeOptions, so it is settable at both scopes.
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
        return configurableOptions;
    }

    /**
     * @return the node configurable options
     */
    public static Set<IOption> getNodeOptions() {
        // Adds straight into the set that getStorageNodeOptions returns; this changes no shared
        // state because that method creates a new set on each call.
        Set<IOption> configurableOptions = getStorageNodeOptions();
        configurableOptions.addAll(getNCConfigNodeOptions());
        return configurableOptions;
    }

    /**
     * Exact, case-sensitive key match. It returns true only for the two CC camel-case names stored
     * in the static block.
     */
    public static boolean isDuplicateOption(String option) {
        return DUPLICATE_OPTIONS.containsKey(option);
    }

    /**
     * Returns null for any name that is not a key, so callers should check isDuplicateOption
     * first. The list returned is the fixed-size Arrays.asList stored in the map, not a copy.
     */
    public static List<IOption> getDuplicates(String option) {
        return DUPLICATE_OPTIONS.get(option);
    }

    /**
     * RESULT_TTL and RESULT_SWEEP_THRESHOLD here are the CC variants; DUPLICATE_OPTIONS pairs them
     * with their NC twins under the same name.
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
     * JVM_ARGS is also returned by getNCConfigNodeOptions, so it is part of both the service set
     * and the node set.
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
     * Puts common, NC-scoped and CC-scoped analytics options into a single service-level set.
     */
    private static Set<IOption> getAnalyticsSvcOptions() {
        Set<IOption> mutable = new HashSet<>();
        mutable.add(AnalyticsCommonProperties.Option.ANALYTICS_HTTP_REQUEST_QUEUE_SIZE);
        mutable.add(AnalyticsCommonProperties.Option.ANALYTICS_HTTP_THREAD_COUNT);
        mutable.add(AnalyticsCommonProperties.Option.COLLECT_DCP_STATE_FROM_NODES_TIMEOUT);
        mutable.add(AnalyticsCommonProperties.Option.DCP_CHANNEL_RECONNECT_REMOTE_IDLE_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.REMOTE_LINK_REFRESH_AUTH_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.REMOTE_LINK_CONNECT_TIMEOUT_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.REMOTE_LINK_SOCKET_TIMEOUT_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.REMOTE_LINK_VALIDATION_MAX_RETRIES);
        mutable.add(AnalyticsCommonProperties.Option.DCP_NOOP_INTERVAL);
        mutable.add(AnalyticsCommonProperties.Option.AUTHORIZATION_CACHE_TTL_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.REPLICA_INACTIVITY_TIMEOUT_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.REPLICA_REPORT_INTERVAL_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.REPLICA_RECOVERY_WAIT_INTERVAL_SECONDS);
        mutable.add(AnalyticsCommonProperties.Option.NODE_DELTA_RECOVERY);
        mutable.add(AnalyticsCommonProperties.Option.MIGRATE_METADATA_SCOPE);
        // nc options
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
        // cc options
        mutable.add(AnalyticsCcProperties.Option.REBALANCE_PULL_DATASET_SIZE_FREQUENCY);
        mutable.add(AnalyticsNcProperties.Option.ENABLE_OUT_OF_ORDER_SNAPSHOTS);
        mutable.add(AnalyticsNcProperties.Option.ENABLE_DCP_FLOW_CONTROL);
        return mutable;
    }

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
     * Node-scoped storage options, kept apart from the storage service options; none of the names
     * listed here also appears in getStorageSvcOptions.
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
     * Not included in getServiceOptions; callers must request these Python-related NC options
     * separately.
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
     * Accepts an option only if it is neither blacklisted nor hidden. For example,
     * REPLICATION_TIMEOUT passes unless it is hidden, while API_PORT is always rejected. contains
     * scans the list in order, so each test is linear in the blacklist size.
     */
    public static Predicate<IOption> getCbasConfigSelector() {
        return option -> (!PROPERTY_BLACKLIST.contains(option) && !option.hidden());
    }
}
