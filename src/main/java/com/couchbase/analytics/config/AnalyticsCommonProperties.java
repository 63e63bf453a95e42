/*
 * Declares the analytics service's common-section configuration options and typed getters that
 * read them. Each Option constant pairs a value type, a default and a description, and reports
 * Section.COMMON as its section. Getters pass one constant to the inherited accessor and return
 * the typed value. The socket-address and host getters each combine an address option with a port
 * option, so changing either option affects the combined result.
 */
package com.couchbase.analytics.config;

import static org.apache.hyracks.control.common.config.OptionTypes.BOOLEAN;
import static org.apache.hyracks.control.common.config.OptionTypes.INTEGER;
import static org.apache.hyracks.control.common.config.OptionTypes.NONNEGATIVE_INTEGER;
import static org.apache.hyracks.control.common.config.OptionTypes.POSITIVE_INTEGER;
import static org.apache.hyracks.control.common.config.OptionTypes.STRING;
import static org.apache.hyracks.control.common.config.OptionTypes.getRangedIntegerType;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.common.config.AbstractProperties;
import org.apache.asterix.common.config.PropertiesAccessor;
import org.apache.http.HttpHost;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.config.IOptionType;
import org.apache.hyracks.api.config.Section;

/**
 * Typed getters over the accessor for options in Section.COMMON. Each call reads the accessor, so
 * no value is cached here.
 */
public class AnalyticsCommonProperties extends AbstractProperties {

    /**
     * Default for the CBAS_PORT option and nowhere else in this class; editing it changes only
     * that option's default.
     */
    private static final int CBAS_PORT_DEFAULT = 9119;

    /**
     * Must stay at least 1, because ANALYTICS_HTTP_THREAD_COUNT is typed POSITIVE_INTEGER.
     */
    private static final int ANALYTICS_HTTP_THREAD_COUNT_DEFAULT = 16;

    /**
     * Must stay at least 1, because ANALYTICS_HTTP_REQUEST_QUEUE_SIZE is typed POSITIVE_INTEGER.
     */
    private static final int ANALYTICS_HTTP_REQUEST_QUEUE_SIZE_DEFAULT = 256;

    /**
     * The superclass keeps the accessor in the protected accessor field that every getter below
     * reads.
     */
    public AnalyticsCommonProperties(PropertiesAccessor accessor) {
        super(accessor);
    }

    /**
     * Each constant's type sets which values are accepted: NONNEGATIVE_INTEGER allows 0,
     * POSITIVE_INTEGER does not, and INTEGER also allows negatives such as -1.
     */
    public static enum Option implements IOption {
        /**
         * The cast to String picks the typed constructor; a bare null would be ambiguous between
         * the two constructors. Null here means no ns server address is configured.
         */
        NS_SERVER_ADDRESS(STRING, (String) null,
                "Address of the local CB cluster ns server, or null if running outside of CB cluster"),
        /**
         * Typed NONNEGATIVE_INTEGER, so 0 is accepted; getNsServerInetSocketAddress pairs this
         * port with NS_SERVER_ADDRESS.
         */
        NS_SERVER_PORT(NONNEGATIVE_INTEGER, 8091, "Port of the local cluster ns server"),
        /**
         * getNsServerSslInetSocketAddress pairs this port with the same NS_SERVER_ADDRESS used for
         * the plain port.
         */
        NS_SERVER_SSL_PORT(NONNEGATIVE_INTEGER, 18091, "Ssl port of the local cluster ns server"),
        /**
         * Evaluated once when the enum is initialized. getHostAddress yields the loopback as a
         * literal IP string, so no name lookup happens later.
         */
        CBAS_ADDRESS(STRING, InetAddress.getLoopbackAddress().getHostAddress(),
                "The address with which to contact the 'cbas' process"),
        /**
         * Taken from CBAS_PORT_DEFAULT (9119); getCbasAddress pairs it with CBAS_ADDRESS.
         */
        CBAS_PORT(NONNEGATIVE_INTEGER, CBAS_PORT_DEFAULT, "The port on which to contact the 'cbas' process"),
        ANALYTICS_SSL_ENABLED(BOOLEAN, false, "Whether SSL is enabled or not"),
        ANALYTICS_CB_HOME(STRING, (String) null, "Couchbase server home directory"),
        ANALYTICS_HTTP_THREAD_COUNT(POSITIVE_INTEGER, ANALYTICS_HTTP_THREAD_COUNT_DEFAULT,
                "The number of threads to service HTTP requests"),
        ANALYTICS_HTTP_REQUEST_QUEUE_SIZE(POSITIVE_INTEGER, ANALYTICS_HTTP_REQUEST_QUEUE_SIZE_DEFAULT,
                "The maximum number of HTTP requests to queue pending ability to execute"),
        /**
         * The default of 600 seconds is ten minutes.
         */
        COLLECT_DCP_STATE_FROM_NODES_TIMEOUT(POSITIVE_INTEGER, 600,
                "The maximum time to wait to collect DCP state from all nodes in seconds"),
        /**
         * The default total of 60 s is four times the per-attempt default of 15 s below.
         */
        BUCKET_CONFIG_TOTAL_TIMEOUT(POSITIVE_INTEGER, 60,
                "The maximum time to wait to get a bucket configuration in seconds"),
        BUCKET_CONFIG_ATTEMPT_TIMEOUT(POSITIVE_INTEGER, 15,
                "The maximum attempt time to get a bucket configuration in seconds"),
        /**
         * Same 60 s total and 15 s attempt defaults as the bucket-configuration pair above.
         */
        DCP_CHANNEL_CONNECT_TOTAL_TIMEOUT(POSITIVE_INTEGER, 60,
                "The maximum time to wait to connect to a DCP channel in seconds"),
        DCP_CHANNEL_CONNECT_ATTEMPT_TIMEOUT(POSITIVE_INTEGER, 15,
                "The maximum attempt time to connect to a DCP channel in seconds"),
        /**
         * NONNEGATIVE_INTEGER is what lets 0 through as the value that disables idle reconnects.
         */
        DCP_CHANNEL_RECONNECT_REMOTE_IDLE_SECONDS(NONNEGATIVE_INTEGER, 120,
                "Reconnect remote DCP channels that are idle for the specified number of seconds to ensure permissions have not been lost; a value of 0 disables reconnects on idle -- only applies to remote cluster versions earlier than 7.0"),
        /**
         * Here too 0 is accepted and, per the description, turns preemptive reevaluation off.
         */
        REMOTE_LINK_REFRESH_AUTH_SECONDS(NONNEGATIVE_INTEGER, 120,
                "The frequency at which permissions should be reevaluated for remote buckets/collections that may have been lost for remote cluster versions at 7.0 or later, or restored; a value of 0 disables preemptive reevaluation."),
        /**
         * INTEGER rather than a positive type, because 0 and -1 are meaningful values.
         */
        REMOTE_LINK_CONNECT_TIMEOUT_SECONDS(INTEGER, 60,
                "The maximum time (in seconds) to wait for a remote link connection to establish (0 == infinity, -1 == system default)"),
        /**
         * The default follows whatever REMOTE_LINK_CONNECT_TIMEOUT_SECONDS resolves to. This
         * constant must stay declared below that one, since an enum constant cannot refer to one
         * not yet initialized.
         */
        REMOTE_LINK_SOCKET_TIMEOUT_SECONDS(INTEGER, REMOTE_LINK_CONNECT_TIMEOUT_SECONDS,
                "The maximum time (in seconds) to wait after establishing the connection for remote links; maximum time of inactivity between two data packets (0 == infinity, -1 == system default)"),
        /**
         * The default of 0 means a validation connection failure is not retried.
         */
        REMOTE_LINK_VALIDATION_MAX_RETRIES(NONNEGATIVE_INTEGER, 0,
                "The number of times to retry on a remote link credential / config validation connection failure, i.e. on CREATE or ALTER LINK (0 == don't retry)"),
        DEVELOPER_PREVIEW(BOOLEAN, false, "Whether or not the cluster is in developer preview mode"),
        /**
         * The cast picks the typed constructor, as for NS_SERVER_ADDRESS; the default is null.
         */
        ANALYTICS_NODE_NAME(STRING, (String) null,
                "The name of this analytics node, as configured in the Couchbase cluster, which is the IP address or FQDN of this server, and the port of the port of the Couchbase Web Console, separated by a colon (:)"),
        /**
         * The accepted range is 20 to 10800 seconds (3 hours); the default of 120 lies inside it.
         */
        DCP_NOOP_INTERVAL(getRangedIntegerType(20, (int) TimeUnit.HOURS.toSeconds(3)), 120,
                "The DCP noop interval to use for dead connection detection"),
        /**
         * The accepted range is 0 to 60 seconds.
         */
        AUTHORIZATION_CACHE_TTL_SECONDS(getRangedIntegerType(0, (int) TimeUnit.MINUTES.toSeconds(1)), 5,
                "How long to cache user authorizations before checking with authorization provider"),
        /**
         * The default of 0 configures no replicas.
         */
        NUM_REPLICAS(NONNEGATIVE_INTEGER, 0, "The number of replicas per Analytics node"),
        /**
         * Five minutes, so the default is 300 seconds.
         */
        REPLICA_INACTIVITY_TIMEOUT_SECONDS(NONNEGATIVE_INTEGER, (int) TimeUnit.MINUTES.toSeconds(5),
                "The number of seconds to wait before declaring a replica inactivity while it is catching up"),
        REPLICA_REPORT_INTERVAL_SECONDS(NONNEGATIVE_INTEGER, 5,
                "The number of seconds to wait before sending replicas report"),
        /**
         * Twelve minutes, so the default is 720 seconds.
         */
        REPLICA_RECOVERY_WAIT_INTERVAL_SECONDS(NONNEGATIVE_INTEGER, (int) TimeUnit.MINUTES.toSeconds(12),
                "The number of seconds to wait for a failed replica to recover before suspending new writes"),
        /**
         * Default on; the remaining boolean options also default to true.
         */
        NODE_DELTA_RECOVERY(BOOLEAN, true, "Attempt to do delta recovery when a node is recovered after a failover"),
        MIGRATE_METADATA_SCOPE(BOOLEAN, true,
                "Attempt to migrate the storage files of the Metadata scope to its own partition"),
        DCP_STREAM_REQUEST_INCLUDE_PURGE_SEQNOS(BOOLEAN, true,
                "Whether DCP stream requests carry the purge sequence numbers");

        /**
         * Raw IOptionType, because the constants mix value types such as String, Integer and
         * Boolean in one enum.
         */
        private final IOptionType type;
        /**
         * Holds either a plain value or another IOption, depending on which constructor built the
         * constant.
         */
        private final Object defaultValue;
        private final String description;

        <T> Option(IOptionType<T> type, T defaultValue, String description) {
            this.type = type;
            this.defaultValue = defaultValue;
            this.description = description;
        }

        <T> Option(IOptionType<T> type, IOption defaultValue, String description) {
            this.type = type;
            this.defaultValue = defaultValue;
            this.description = description;
        }

        /**
         * Every constant reports COMMON, so the whole enum lives in one section.
         */
        @Override
        public Section section() {
            return Section.COMMON;
        }

        @Override
        public String description() {
            return description;
        }

        @Override
        public IOptionType type() {
            return type;
        }

        @Override
        public Object defaultValue() {
            return defaultValue;
        }

        /**
         * A hidden option still has its value and getter; only its visibility changes.
         */
        @Override
        public boolean hidden() {
            // Only these four options report hidden. Every other constant, including any new one,
            // is visible unless it is added here.
            return this == NS_SERVER_ADDRESS || this == NS_SERVER_PORT || this == NS_SERVER_SSL_PORT
                    || this == MIGRATE_METADATA_SCOPE;
        }
    }

    public String getNsServerAddress() {
        // Read through the accessor on every call, so a later change in the accessor shows up
        // here.
        return accessor.getString(Option.NS_SERVER_ADDRESS);
    }

    public int getNsServerPort() {
        // Range is not capped at 65535 by NONNEGATIVE_INTEGER; a larger value passes the option
        // type.
        return accessor.getInt(Option.NS_SERVER_PORT);
    }

    public int getNsServerSslPort() {
        return accessor.getInt(Option.NS_SERVER_SSL_PORT);
    }

    /**
     * createUnresolved does no DNS lookup, so the host is resolved by whoever connects. With the
     * default null NS_SERVER_ADDRESS it throws IllegalArgumentException, so check
     * getNsServerAddress first when running outside a cluster.
     */
    public InetSocketAddress getNsServerInetSocketAddress() {
        // createUnresolved also throws IllegalArgumentException for a port outside 0 to 65535,
        // which NONNEGATIVE_INTEGER does not prevent.
        return InetSocketAddress.createUnresolved(getNsServerAddress(), getNsServerPort());
    }

    /**
     * Same host as the plain address, paired with the SSL port; the same null rule applies.
     */
    public InetSocketAddress getNsServerSslInetSocketAddress() {
        return InetSocketAddress.createUnresolved(getNsServerAddress(), getNsServerSslPort());
    }

    /**
     * HttpHost's two-argument constructor uses its default http scheme; ANALYTICS_SSL_ENABLED is
     * not consulted here.
     */
    public HttpHost getCbasAddress() {
        // A port of 0 or above 65535 is not rejected here; HttpHost stores the int as given.
        return new HttpHost(accessor.getString(Option.CBAS_ADDRESS), accessor.getInt(Option.CBAS_PORT));
    }

    public boolean isSslEnabled() {
        // Returned as configured; this class itself does not use it to choose a scheme.
        return accessor.getBoolean(Option.ANALYTICS_SSL_ENABLED);
    }

    public String getAnalyticsCouchbaseHome() {
        return accessor.getString(Option.ANALYTICS_CB_HOME);
    }

    public int getHttpThreadCount() {
        // At least 1 under the POSITIVE_INTEGER type.
        return accessor.getInt(Option.ANALYTICS_HTTP_THREAD_COUNT);
    }

    public int getHttpRequestQueueSize() {
        return accessor.getInt(Option.ANALYTICS_HTTP_REQUEST_QUEUE_SIZE);
    }

    public int getCollectDcpStateFromNodesTimeout() {
        return accessor.getInt(Option.COLLECT_DCP_STATE_FROM_NODES_TIMEOUT);
    }

    public int getBucketConfigTotalTimeout() {
        return accessor.getInt(Option.BUCKET_CONFIG_TOTAL_TIMEOUT);
    }

    public int getBucketConfigAttemptTimeout() {
        return accessor.getInt(Option.BUCKET_CONFIG_ATTEMPT_TIMEOUT);
    }

    public int getDcpChannelConnectTotalTimeout() {
        return accessor.getInt(Option.DCP_CHANNEL_CONNECT_TOTAL_TIMEOUT);
    }

    public int getDcpChannelConnectAttemptTimeout() {
        return accessor.getInt(Option.DCP_CHANNEL_CONNECT_ATTEMPT_TIMEOUT);
    }

    public int getDcpChannelReconnectRemoteIdleSeconds() {
        return accessor.getInt(Option.DCP_CHANNEL_RECONNECT_REMOTE_IDLE_SECONDS);
    }

    public int getRemoteLinkRefreshAuthFrequencySeconds() {
        return accessor.getInt(Option.REMOTE_LINK_REFRESH_AUTH_SECONDS);
    }

    public int getRemoteLinkConnectTimeoutSeconds() {
        // Can return 0 or -1 as special values per the option description, so convert to
        // milliseconds only after checking for them.
        return accessor.getInt(Option.REMOTE_LINK_CONNECT_TIMEOUT_SECONDS);
    }

    public int getRemoteLinkSocketTimeoutSeconds() {
        // When left unset, this follows the connect-timeout option, so the same 0 and -1 cases
        // apply.
        return accessor.getInt(Option.REMOTE_LINK_SOCKET_TIMEOUT_SECONDS);
    }

    public int getRemoteLinkValidationMaxRetries() {
        return accessor.getInt(Option.REMOTE_LINK_VALIDATION_MAX_RETRIES);
    }

    public int getDcpNoopInterval() {
        // Value in seconds, within the 20 to 10800 range that the option's ranged type declares.
        return accessor.getInt(Option.DCP_NOOP_INTERVAL);
    }

    public String getNodeName() {
        return accessor.getString(Option.ANALYTICS_NODE_NAME);
    }

    public boolean isDeveloperPreview() {
        return accessor.getBoolean(Option.DEVELOPER_PREVIEW);
    }

    public int getAuthorizationCacheTTLSeconds() {
        // Seconds, from 0 to 60; the default is 5.
        return accessor.getInt(Option.AUTHORIZATION_CACHE_TTL_SECONDS);
    }

    public int getNumReplicas() {
        return accessor.getInt(Option.NUM_REPLICAS);
    }

    public int getReplicaInactivityTimeoutSeconds() {
        return accessor.getInt(Option.REPLICA_INACTIVITY_TIMEOUT_SECONDS);
    }

    public int getReplicasReportIntervalSeconds() {
        // Seconds; the default is 5.
        return accessor.getInt(Option.REPLICA_REPORT_INTERVAL_SECONDS);
    }

    public int getReplicaRecoveryWaitIntervalSeconds() {
        return accessor.getInt(Option.REPLICA_RECOVERY_WAIT_INTERVAL_SECONDS);
    }

    public boolean isNodeDeltaRecovery() {
        return accessor.getBoolean(Option.NODE_DELTA_RECOVERY);
    }

    public boolean isMigrateMetadataScope() {
        // Reads a hidden option, so its value comes through even though the option is not shown.
        return accessor.getBoolean(Option.MIGRATE_METADATA_SCOPE);
    }

    public boolean isDcpStreamRequestIncludePurgeSeqnos() {
        // The default is true.
        return accessor.getBoolean(Option.DCP_STREAM_REQUEST_INCLUDE_PURGE_SEQNOS);
    }
}
