/*
 * Declares the node-controller configuration options of the Analytics service, plus typed getters
 * that read them. Each Option constant carries a value type, a default and a description, and
 * reports the NC section. A default is either a literal or another option, so an unset address or
 * public port is taken from the option it names. Getters read through the accessor inherited from
 * the superclass, and the three socket-address methods pair an address getter with its matching
 * port getter.
 */
package com.couchbase.analytics.config;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.common.config.PropertiesAccessor;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.config.IOptionType;
import org.apache.hyracks.api.config.Section;
import org.apache.hyracks.control.common.config.OptionTypes;
import org.apache.hyracks.control.common.controllers.NCConfig;
import org.apache.logging.log4j.Level;

public class AnalyticsNcProperties extends AnalyticsCommonProperties {

    /**
     * Literal defaults shared with the enum below; the HTTPS port default is private, so only this
     * class can reach it.
     */
    public static final int ANALYTICS_HTTP_LISTEN_PORT_NC_DEFAULT = 8095;
    public static final int ANALYTICS_HTTP_ADMIN_LISTEN_PORT_NC_DEFAULT = 9110;
    public static final int ANALYTICS_HTTP_ADMIN_THREAD_COUNT_DEFAULT = 4;
    public static final int ANALYTICS_HTTP_ADMIN_REQUEST_QUEUE_SIZE_DEFAULT = 32;
    private static final int ANALYTICS_HTTPS_LISTEN_PORT_NC_DEFAULT = 18095;

    /**
     * Every constant reports Section.NC, so all of these options are read from the node-controller
     * section of the configuration.
     */
    public enum Option implements IOption {
        /**
         * Listen addresses default to NCConfig's ADDRESS option and public addresses to
         * PUBLIC_ADDRESS, so the HTTP, HTTPS and admin servers share the node's addresses unless
         * set one by one.
         */
        ANALYTICS_HTTP_LISTEN_ADDRESS(OptionTypes.STRING, NCConfig.Option.ADDRESS,
                "The IP address on which the Couchbase Analytics NC HTTP server listens"),
        ANALYTICS_HTTP_LISTEN_PORT(OptionTypes.UNSIGNED_INTEGER, AnalyticsNcProperties.ANALYTICS_HTTP_LISTEN_PORT_NC_DEFAULT,
                "The port on which the Couchbase Analytics NC HTTP server listens"),
        ANALYTICS_HTTP_PUBLIC_ADDRESS(OptionTypes.STRING, NCConfig.Option.PUBLIC_ADDRESS,
                "The IP address on which to contact the Couchbase Analytics NC HTTP server"),
        /**
         * The public port defaults to the listen port option of this same enum, so leaving both
         * unset gives 8095; naming the constant here is allowed only because it is declared above,
         * since a forward reference would not compile.
         */
        ANALYTICS_HTTP_PUBLIC_PORT(OptionTypes.UNSIGNED_INTEGER, ANALYTICS_HTTP_LISTEN_PORT,
                "The port on which to contact the Couchbase Analytics NC HTTP server"),
        ANALYTICS_HTTPS_LISTEN_ADDRESS(OptionTypes.STRING, NCConfig.Option.ADDRESS,
                "The IP address on which the Couchbase Analytics NC HTTPS server listens"),
        ANALYTICS_HTTPS_LISTEN_PORT(OptionTypes.UNSIGNED_INTEGER,
                AnalyticsNcProperties.ANALYTICS_HTTPS_LISTEN_PORT_NC_DEFAULT,
                "The port on which the Couchbase Analytics NC HTTPS server listens"),
        ANALYTICS_HTTPS_PUBLIC_ADDRESS(OptionTypes.STRING, NCConfig.Option.PUBLIC_ADDRESS,
                "The IP address on which to contact the Couchbase Analytics NC HTTPS server"),
        ANALYTICS_HTTPS_PUBLIC_PORT(OptionTypes.UNSIGNED_INTEGER, ANALYTICS_HTTPS_LISTEN_PORT,
                "The port on which to contact the Couchbase Analytics NC HTTPS server"),
        ANALYTICS_CC_HTTP_ADDRESS(OptionTypes.STRING, NCConfig.Option.CLUSTER_ADDRESS,
                "The IP address on which to contact the Couchbase Analytics CC HTTP server"),
        /**
         * The CC port default is a bare literal, unlike the NC ports, which go through named
         * constants.
         */
        ANALYTICS_CC_HTTP_PORT(OptionTypes.UNSIGNED_INTEGER, 8195,
                "The port on which to contact the Couchbase Analytics CC HTTP server"),
        ANALYTICS_HTTP_ADMIN_LISTEN_ADDRESS(OptionTypes.STRING, NCConfig.Option.ADDRESS, "The IP address on which the "
                + "Couchbase Analytics NC HTTP server listens for admin requests"),
        ANALYTICS_HTTP_ADMIN_LISTEN_PORT(OptionTypes.UNSIGNED_INTEGER,
                AnalyticsNcProperties.ANALYTICS_HTTP_ADMIN_LISTEN_PORT_NC_DEFAULT, "The port on which the Couchbase "
                + "Analytics NC HTTP server listens for admin requests"),
        ANALYTICS_HTTP_ADMIN_PUBLIC_ADDRESS(OptionTypes.STRING, NCConfig.Option.PUBLIC_ADDRESS, "The IP "
                + "address on which to contact the Couchbase Analytics NC HTTP server for admin requests"),
        ANALYTICS_HTTP_ADMIN_PUBLIC_PORT(OptionTypes.UNSIGNED_INTEGER, ANALYTICS_HTTP_ADMIN_LISTEN_PORT,
                "The port on which to contact the Couchbase Analytics NC HTTP server for admin requests"),
        /**
         * The admin thread count and queue size defaults are 4 and 32, set through the constants
         * above.
         */
        ANALYTICS_HTTP_ADMIN_THREAD_COUNT(OptionTypes.UNSIGNED_INTEGER,
                AnalyticsNcProperties.ANALYTICS_HTTP_ADMIN_THREAD_COUNT_DEFAULT,
                "The number of threads to service HTTP requests"),
        ANALYTICS_HTTP_ADMIN_REQUEST_QUEUE_SIZE(OptionTypes.POSITIVE_INTEGER,
                AnalyticsNcProperties.ANALYTICS_HTTP_ADMIN_REQUEST_QUEUE_SIZE_DEFAULT,
                "The maximum number of admin HTTP requests to queue pending ability to execute"),
        /**
         * The cast to String picks the generic constructor with T as String; a bare null would
         * match both constructors and not compile.
         */
        ANALYTICS_NODE_NAME(OptionTypes.STRING, (String) null, "The name of this analytics node, as configured in the"
                + " Couchbase cluster, which is the IP address or FQDN of this server, and the port of the port of the "
                + "Couchbase Web Console, separated by a colon (:)"),
        /**
         * The default must be a long literal (10000L) so that T is inferred as Long for
         * OptionTypes.LONG.
         */
        ANALYTICS_BROADCAST_DCP_STATE_MUTATION_COUNT(OptionTypes.LONG, 10000L,
                "The number of processed mutations after which the DCP state is broadcast to storage"),
        /**
         * The default is an empty array rather than null.
         */
        ADDITIONAL_CC_NODES(OptionTypes.STRING_ARRAY, new String[] {},
                "Additional nodes to connect to as secondary CCs"),
        /**
         * Minutes are converted to seconds when the enum is initialised: a 300 second poll and
         * thread-dump period, and a 120 second halt delay.
         */
        DEADLOCK_WATCHDOG_POLL_SECONDS(OptionTypes.LONG, TimeUnit.MINUTES.toSeconds(5L),
                "The frequency (in seconds) to scan for deadlocked threads"),
        DEADLOCK_WATCHDOG_HALT_DELAY_SECONDS(OptionTypes.LONG, TimeUnit.MINUTES.toSeconds(2L),
                "The delay (in seconds) to wait for graceful shutdown due to deadlocked threads, before halting"),
        THREADDUMP_FREQUENCY_SECONDS(OptionTypes.LONG, TimeUnit.MINUTES.toSeconds(5L),
                "The frequency (in seconds) at which to log diagnostic thread dumps"),
        THREADDUMP_LOG_LEVEL(OptionTypes.LEVEL, Level.DEBUG,
                "The log level at which to emit diagnostic thread dumps"),
        DRIVER_ARGS(OptionTypes.STRING_ARRAY, new String[] {}, "The arguments passed to the driver's main method"),
        CLUSTER_COMPATIBILITY(OptionTypes.INTEGER, -1,
                "The cluster compatibility level at the time this driver was started");

        /**
         * Raw types, because each constant has its own T and the default may be a value or an
         * IOption.
         */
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
            return Section.NC;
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
         * Only DRIVER_ARGS is marked hidden; every other option returns false.
         */
        @Override
        public boolean hidden() {
            return this == DRIVER_ARGS;
        }
    }

    /**
     * All getters below go through the accessor passed here; this class keeps no copy of any
     * value.
     */
    public AnalyticsNcProperties(PropertiesAccessor accessor) {
        super(accessor);
    }

    public String getHttpListenAddress() {
        return accessor.getString(Option.ANALYTICS_HTTP_LISTEN_ADDRESS);
    }

    public String getHttpsListenAddress() {
        return accessor.getString(Option.ANALYTICS_HTTPS_LISTEN_ADDRESS);
    }

    public int getHttpListenPort() {
        return accessor.getInt(Option.ANALYTICS_HTTP_LISTEN_PORT);
    }

    public int getHttpsListenPort() {
        return accessor.getInt(Option.ANALYTICS_HTTPS_LISTEN_PORT);
    }

    public String getHttpAdminListenAddress() {
        return accessor.getString(Option.ANALYTICS_HTTP_ADMIN_LISTEN_ADDRESS);
    }

    public int getHttpAdminListenPort() {
        return accessor.getInt(Option.ANALYTICS_HTTP_ADMIN_LISTEN_PORT);
    }

    public int getHttpAdminThreadCount() {
        return accessor.getInt(Option.ANALYTICS_HTTP_ADMIN_THREAD_COUNT);
    }

    public int getHttpAdminRequestQueueSize() {
        return accessor.getInt(Option.ANALYTICS_HTTP_ADMIN_REQUEST_QUEUE_SIZE);
    }

    public int getCCHttpPort() {
        return accessor.getInt(Option.ANALYTICS_CC_HTTP_PORT);
    }

    public String getCCHttpAddress() {
        return accessor.getString(Option.ANALYTICS_CC_HTTP_ADDRESS);
    }

    public String getNodeName() {
        return accessor.getString(Option.ANALYTICS_NODE_NAME);
    }

    public String[] getAdditionalCcNodes() {
        return accessor.getStringArray(Option.ADDITIONAL_CC_NODES);
    }

    public String[] getDriverArgs() {
        return accessor.getStringArray(Option.DRIVER_ARGS);
    }

    /**
     * Return the configured value for the number of processed mutations after which the state of the DCP subsystem is
     * reported to the storage component.
     * @return the configured value for broadcast_dcp_state_mutation_count configuration parameter
     */
    public long getBroadcastDcpStateMutationCount() {
        return accessor.getLong(Option.ANALYTICS_BROADCAST_DCP_STATE_MUTATION_COUNT);
    }

    /**
     * The InetSocketAddress constructor tries to resolve the host name and throws
     * IllegalArgumentException for a null host or a port outside 0 to 65535. With nothing set,
     * this gives the NC address on port 8095.
     */
    public InetSocketAddress getNcHttpListenAddress() {
        return new InetSocketAddress(getHttpListenAddress(), getHttpListenPort());
    }

    /**
     * Same pairing for HTTPS, whose port defaults to 18095.
     */
    public InetSocketAddress getNcHttpsListenAddress() {
        return new InetSocketAddress(getHttpsListenAddress(), getHttpsListenPort());
    }

    /**
     * The admin server defaults to port 9110 on the NC address.
     */
    public InetSocketAddress getAdminHttpListenAddress() {
        return new InetSocketAddress(getHttpAdminListenAddress(), getHttpAdminListenPort());
    }
}
