/*
 * Declares the analytics options shared by every node (Section.COMMON), each with a type, a
 * default and a description. Typed getters read them through the inherited accessor. The getters
 * cover ns server and cbas endpoints, SSL, HTTP thread and queue sizes, DCP and bucket-config
 * timeouts, remote link timeouts and retries, the node name and developer preview.
 * AnalyticsCcProperties extends this class, so the CC reads the same values through it.
 */
package com.couchbase.analytics.config;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.asterix.common.config.AbstractProperties;
import org.apache.asterix.common.config.PropertiesAccessor;
import org.apache.http.HttpHost;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.config.IOptionType;
import org.apache.hyracks.api.config.Section;
import org.apache.hyracks.control.common.config.OptionTypes;

public class AnalyticsCommonProperties extends AbstractProperties {
    private static final int CBAS_PORT_DEFAULT = 9119;
    private static final int ANALYTICS_HTTP_THREAD_COUNT_DEFAULT = 16;
    private static final int ANALYTICS_HTTP_REQUEST_QUEUE_SIZE_DEFAULT = 256;

    public enum Option implements IOption {
        /**
         * The (String) cast selects the typed-value constructor; a bare null would also fit the
         * constructor that takes an IOption default.
         */
        NS_SERVER_ADDRESS(OptionTypes.STRING,
                (String) null,
                "Address of the local CB cluster ns server, or null if running outside of CB cluster"),
        NS_SERVER_PORT(OptionTypes.NONNEGATIVE_INTEGER, 8091, "Port of the local cluster ns server"),
        NS_SERVER_SSL_PORT(OptionTypes.NONNEGATIVE_INTEGER, 18091, "Ssl port of the local cluster ns server"),
        /**
         * This default is computed once, when the enum is initialized, as the text host address of
         * the JVM's loopback address.
         */
        CBAS_ADDRESS(OptionTypes.STRING,
                InetAddress.getLoopbackAddress().getHostAddress(),
                "The address with which to contact the 'cbas' process"),
        CBAS_PORT(OptionTypes.NONNEGATIVE_INTEGER, 9119, "The port on which to contact the 'cbas' process"),
        ANALYTICS_SSL_ENABLED(OptionTypes.BOOLEAN, false, "Whether SSL is enabled or not"),
        ANALYTICS_CB_HOME(OptionTypes.STRING, (String) null, "Couchbase server home directory"),
        ANALYTICS_HTTP_THREAD_COUNT(OptionTypes.POSITIVE_INTEGER,
                16,
                "The number of threads to service HTTP requests"),
        ANALYTICS_HTTP_REQUEST_QUEUE_SIZE(OptionTypes.POSITIVE_INTEGER,
                256,
                "The maximum number of HTTP requests to queue pending ability to execute"),

        COLLECT_DCP_STATE_FROM_NODES_TIMEOUT(OptionTypes.POSITIVE_INTEGER,
                600,
                "The maximum time to wait to collect DCP state from all nodes in seconds"),
        BUCKET_CONFIG_TOTAL_TIMEOUT(OptionTypes.POSITIVE_INTEGER,
                60,
                "The maximum time to wait to get a bucket configuration in seconds"),
        BUCKET_CONFIG_ATTEMPT_TIMEOUT(OptionTypes.POSITIVE_INTEGER,
                15,
                "The maximum attempt time to get a bucket configuration in seconds"),
        DCP_CHANNEL_CONNECT_TOTAL_TIMEOUT(OptionTypes.POSITIVE_INTEGER,
                60,
                "The maximum time to wait to connect to a DCP channel in seconds"),
        DCP_CHANNEL_CONNECT_ATTEMPT_TIMEOUT(OptionTypes.POSITIVE_INTEGER,
                15,
                "The maximum attempt time to connect to a DCP channel in seconds"),
        DCP_CHANNEL_RECONNECT_REMOTE_IDLE_SECONDS(OptionTypes.NONNEGATIVE_INTEGER,
                120,
                "Reconnect remote DCP channels that are idle for the specified number of seconds to ensure "
                + "permissions have not been lost; a value of 0 disables reconnects on idle " +
                "-- only applies to remote cluster versions earlier than 7.0"),

        /**
         * Typed INTEGER rather than NONNEGATIVE_INTEGER so that the -1 and 0 values in its
         * description are accepted.
         */
        REMOTE_LINK_CONNECT_TIMEOUT_SECONDS(OptionTypes.INTEGER,
                60,
                "The maximum time (in seconds) to wait for a remote link connection to establish (0 == infinity, -1 == system default)"),

        /**
         * Its default is the REMOTE_LINK_CONNECT_TIMEOUT_SECONDS option object, stored through the
         * IOption constructor, rather than a number.
         */
        REMOTE_LINK_SOCKET_TIMEOUT_SECONDS(OptionTypes.INTEGER,
                REMOTE_LINK_CONNECT_TIMEOUT_SECONDS,
                "The maximum time (in seconds) to wait after establishing the connection for remote links; maximum time of inactivity between two data packets (0 == infinity, -1 == system default)"),

        /**
         * NONNEGATIVE_INTEGER, so 0 is a valid value here.
         */
        REMOTE_LINK_VALIDATION_MAX_RETRIES(OptionTypes.NONNEGATIVE_INTEGER,
                0,
                "The number of times to retry on a remote link credential / config validation connection failure, i.e. on CREATE or ALTER LINK (0 == don't retry)"),

        DEVELOPER_PREVIEW(OptionTypes.BOOLEAN,
                false,
                "Whether or not the cluster is in developer preview mode"),
        ANALYTICS_NODE_NAME(OptionTypes.STRING,
                (String) null,
                "The name of this analytics node, as configured in the Couchbase cluster, which is the IP address or FQDN of this server, and the port of the port of the Couchbase Web Console, separated by a colon (:)"),

        /**
         * The ranged type limits values to 20..10800, and the default of 120 lies inside that
         * range.
         */
        DCP_NOOP_INTERVAL(OptionTypes.getRangedIntegerType(20, 10800),
                120,
                "The DCP noop interval to use for dead connection detection");

        private final IOptionType type;
        private final Object defaultValue;
        private final String description;

        <T> Option(IOptionType<T> type, T defaultValue, String description) {
            this.type = type;
            this.defaultValue = defaultValue;
            this.description = description;
        }

        <T> Option(IOptionType<T> type, IOption defaultOption, String description) {
            this.type = type;
            this.defaultValue = defaultOption;
            this.description = description;
        }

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

        @Override
        public boolean hidden() {
            return this == Option.NS_SERVER_ADDRESS || this == Option.NS_SERVER_PORT
                    || this == Option.NS_SERVER_SSL_PORT;
        }
    }

    public AnalyticsCommonProperties(PropertiesAccessor accessor) {
        super(accessor);
    }

    public String getNsServerAddress() {
        return accessor.getString(AnalyticsCommonProperties.Option.NS_SERVER_ADDRESS);
    }

    public int getNsServerPort() {
        return accessor.getInt(AnalyticsCommonProperties.Option.NS_SERVER_PORT);
    }

    public int getNsServerSslPort() {
        return accessor.getInt(AnalyticsCommonProperties.Option.NS_SERVER_SSL_PORT);
    }

    /**
     * createUnresolved does no name lookup. Because NS_SERVER_ADDRESS defaults to null, this
     * throws IllegalArgumentException when no ns server address is configured.
     */
    public InetSocketAddress getNsServerInetSocketAddress() {
        return InetSocketAddress.createUnresolved(getNsServerAddress(), getNsServerPort());
    }

    /**
     * Same as the non-SSL variant but with the SSL port; it also throws IllegalArgumentException
     * when the address is null.
     */
    public InetSocketAddress getNsServerSslInetSocketAddress() {
        return InetSocketAddress.createUnresolved(getNsServerAddress(), getNsServerSslPort());
    }

    /**
     * HttpHost built from a host and a port uses the default http scheme, whatever
     * ANALYTICS_SSL_ENABLED says.
     */
    public HttpHost getCbasAddress() {
        return new HttpHost(accessor.getString(Option.CBAS_ADDRESS), accessor.getInt(Option.CBAS_PORT));
    }

    public boolean isSslEnabled() {
        return accessor.getBoolean(AnalyticsCommonProperties.Option.ANALYTICS_SSL_ENABLED);
    }

    public String getAnalyticsCouchbaseHome() {
        return accessor.getString(Option.ANALYTICS_CB_HOME);
    }

    public int getHttpThreadCount() {
        return accessor.getInt(AnalyticsCommonProperties.Option.ANALYTICS_HTTP_THREAD_COUNT);
    }

    public int getHttpRequestQueueSize() {
        return accessor.getInt(AnalyticsCommonProperties.Option.ANALYTICS_HTTP_REQUEST_QUEUE_SIZE);
    }

    public int getCollectDcpStateFromNodesTimeout() {
        return accessor.getInt(AnalyticsCommonProperties.Option.COLLECT_DCP_STATE_FROM_NODES_TIMEOUT);
    }

    public int getBucketConfigTotalTimeout() {
        return accessor.getInt(AnalyticsCommonProperties.Option.BUCKET_CONFIG_TOTAL_TIMEOUT);
    }

    public int getBucketConfigAttemptTimeout() {
        return accessor.getInt(AnalyticsCommonProperties.Option.BUCKET_CONFIG_ATTEMPT_TIMEOUT);
    }

    public int getDcpChannelConnectTotalTimeout() {
        return accessor.getInt(AnalyticsCommonProperties.Option.DCP_CHANNEL_CONNECT_TOTAL_TIMEOUT);
    }

    public int getDcpChannelConnectAttemptTimeout() {
        return accessor.getInt(AnalyticsCommonProperties.Option.DCP_CHANNEL_CONNECT_ATTEMPT_TIMEOUT);
    }

    public int getDcpChannelReconnectRemoteIdleSeconds() {
        return accessor.getInt(AnalyticsCommonProperties.Option.DCP_CHANNEL_RECONNECT_REMOTE_IDLE_SECONDS);
    }

    /**
     * The result may be -1 or 0, with the meanings given in the option's description, so callers
     * must not treat it as a plain duration.
     */
    public int getRemoteLinkConnectTimeoutSeconds() {
        return accessor.getInt(AnalyticsCommonProperties.Option.REMOTE_LINK_CONNECT_TIMEOUT_SECONDS);
    }

    public int getRemoteLinkSocketTimeoutSeconds() {
        return accessor.getInt(AnalyticsCommonProperties.Option.REMOTE_LINK_SOCKET_TIMEOUT_SECONDS);
    }

    public int getRemoteLinkValidationMaxRetries() {
        return accessor.getInt(AnalyticsCommonProperties.Option.REMOTE_LINK_VALIDATION_MAX_RETRIES);
    }

    public int getDcpNoopInterval() {
        return accessor.getInt(Option.DCP_NOOP_INTERVAL);
    }

    public String getNodeName() {
        return accessor.getString(AnalyticsCommonProperties.Option.ANALYTICS_NODE_NAME);
    }

    public boolean isDeveloperPreview() {
        return accessor.getBoolean(Option.DEVELOPER_PREVIEW);
    }
}
