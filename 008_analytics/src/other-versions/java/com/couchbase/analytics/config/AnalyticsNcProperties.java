/*
 * Defines the node-controller configuration options for the analytics service and the typed
 * getters that read them. Each Option constant pairs a value type, a default and a help text, and
 * every constant reports the NC section. A default is either a literal or another option object.
 * Instances wrap a PropertiesAccessor handed to the superclass, and each getter reads one option
 * through it. The last three getters join an address option with its matching port option into a
 * socket address.
 */
package com.couchbase.analytics.config;

import static com.couchbase.analytics.config.AnalyticsNcProperties.Option.*;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.apache.hyracks.control.common.config.OptionTypes.*;
import static org.apache.hyracks.control.common.controllers.NCConfig.Option.CLUSTER_ADDRESS;

import java.net.InetSocketAddress;
import java.util.function.Function;

import org.apache.asterix.common.config.PropertiesAccessor;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.config.IOptionType;
import org.apache.hyracks.api.config.Section;
import org.apache.hyracks.control.common.controllers.NCConfig;
import org.apache.logging.log4j.Level;

public class AnalyticsNcProperties extends AnalyticsCommonProperties {
    public static final int ANALYTICS_HTTP_LISTEN_PORT_NC_DEFAULT = 8095;
    public static final int ANALYTICS_HTTP_ADMIN_LISTEN_PORT_NC_DEFAULT = 9110;
    public static final int ANALYTICS_HTTP_ADMIN_THREAD_COUNT_DEFAULT = 4;
    public static final int ANALYTICS_HTTP_ADMIN_REQUEST_QUEUE_SIZE_DEFAULT = 32;

    /**
     * Private, unlike the public defaults above; within this class only the HTTPS listen port
     * option uses it.
     */
    private static final int ANALYTICS_HTTPS_LISTEN_PORT_NC_DEFAULT = 18095;

    public enum Option implements IOption {
        // HTTP
        ANALYTICS_HTTP_LISTEN_ADDRESS(STRING, NCConfig.Option.ADDRESS, "The IP address on which the Couchbase Analytics NC HTTP server"
            + " listens"),
        ANALYTICS_HTTP_LISTEN_PORT(UNSIGNED_INTEGER, ANALYTICS_HTTP_LISTEN_PORT_NC_DEFAULT, "The port on which the Couchbase Analytics"
            + " NC HTTP server listens"),
        ANALYTICS_HTTP_PUBLIC_ADDRESS(STRING, NCConfig.Option.PUBLIC_ADDRESS,
            "The IP address on which to contact the Couchbase Analytics NC HTTP server"),
        /**
         * The default is the listen-port option object rather than a number. Enum constants cannot
         * refer by simple name to constants declared after them, so this must stay below
         * ANALYTICS_HTTP_LISTEN_PORT.
         */
        ANALYTICS_HTTP_PUBLIC_PORT(UNSIGNED_INTEGER, ANALYTICS_HTTP_LISTEN_PORT,
            "The port on which to contact the Couchbase Analytics NC HTTP server"),

        // HTTPS
        ANALYTICS_HTTPS_LISTEN_ADDRESS(STRING, NCConfig.Option.ADDRESS, "The IP address on which the Couchbase Analytics NC HTTPS server"
            + " listens"),
        ANALYTICS_HTTPS_LISTEN_PORT(UNSIGNED_INTEGER, ANALYTICS_HTTPS_LISTEN_PORT_NC_DEFAULT, "The port on which the Couchbase Analytics"
            + " NC HTTPS server listens"),
        ANALYTICS_HTTPS_PUBLIC_ADDRESS(STRING, NCConfig.Option.PUBLIC_ADDRESS,
            "The IP address on which to contact the Couchbase Analytics NC HTTPS server"),
        /**
         * Same pattern as the HTTP public port: it defaults to the HTTPS listen port option, so
         * keep it declared after that option.
         */
        ANALYTICS_HTTPS_PUBLIC_PORT(UNSIGNED_INTEGER, ANALYTICS_HTTPS_LISTEN_PORT,
            "The port on which to contact the Couchbase Analytics NC HTTPS server"),

        // Common Cluster Listener
        ANALYTICS_CC_HTTP_ADDRESS(STRING, CLUSTER_ADDRESS, "The IP address on which to contact the Couchbase Analytics CC HTTP server"),
        ANALYTICS_CC_HTTP_PORT(UNSIGNED_INTEGER, 8195, "The port on which to contact the Couchbase Analytics CC HTTP server"),

        // Admin
        ANALYTICS_HTTP_ADMIN_LISTEN_ADDRESS(STRING, NCConfig.Option.ADDRESS,
            "The IP address on which the Couchbase Analytics NC HTTP server listens for admin requests"),
        ANALYTICS_HTTP_ADMIN_LISTEN_PORT(UNSIGNED_INTEGER, ANALYTICS_HTTP_ADMIN_LISTEN_PORT_NC_DEFAULT,
            "The port on which the Couchbase Analytics" + " NC HTTP server listens for admin requests"),
        ANALYTICS_HTTP_ADMIN_PUBLIC_ADDRESS(STRING, NCConfig.Option.PUBLIC_ADDRESS,
            "The IP address on which to contact the Couchbase Analytics" + " NC HTTP server for admin requests"),
        /**
         * Defaults to the admin listen port option object, so it must also follow that constant.
         */
        ANALYTICS_HTTP_ADMIN_PUBLIC_PORT(UNSIGNED_INTEGER, ANALYTICS_HTTP_ADMIN_LISTEN_PORT,
            "The port on which to contact the Couchbase Analytics NC HTTP server" + " for admin requests"),
        // Util Threads/queue
        ANALYTICS_HTTP_ADMIN_THREAD_COUNT(UNSIGNED_INTEGER, ANALYTICS_HTTP_ADMIN_THREAD_COUNT_DEFAULT,
            "The number of threads to service HTTP requests"),
        ANALYTICS_HTTP_ADMIN_REQUEST_QUEUE_SIZE(POSITIVE_INTEGER, ANALYTICS_HTTP_ADMIN_REQUEST_QUEUE_SIZE_DEFAULT,
            "The maximum number of admin HTTP requests to queue pending ability" + " to execute"),

        /**
         * The default is null, so no name is supplied unless one is configured.
         */
        ANALYTICS_NODE_NAME(STRING, null, "The name of this analytics node, as configured in the Couchbase cluster, which is the IP address"
            + " or FQDN of this server, and the port of the port of the Couchbase Web Console, separated by a colon (:)"),
        ANALYTICS_BROADCAST_DCP_STATE_MUTATION_COUNT(LONG, 10000L,
            "The number of processed mutations after which the DCP state is broadcast to storage"),

        /**
         * The default is an empty array rather than null.
         */
        ADDITIONAL_CC_NODES(STRING_ARRAY, new String[] {},
            "Additional nodes to connect to as secondary" + " CCs"),
        /**
         * SECONDS.convert(5, MINUTES) evaluates to 300, so the default poll interval is 300
         * seconds; the halt delay below works out to 120 seconds the same way.
         */
        DEADLOCK_WATCHDOG_POLL_SECONDS(LONG, SECONDS.convert(5, MINUTES),
            "The frequency (in seconds) to scan for" + " deadlocked threads"),
        DEADLOCK_WATCHDOG_HALT_DELAY_SECONDS(LONG, SECONDS.convert(2, MINUTES),
            "The delay (in seconds) to wait for graceful shutdown due to deadlocked threads, before halting"),
        /**
         * Also 300 seconds by the same conversion.
         */
        THREADDUMP_FREQUENCY_SECONDS(LONG, SECONDS.convert(5, MINUTES), "The frequency (in seconds) at which to log diagnostic thread dumps"),
        THREADDUMP_LOG_LEVEL(LEVEL, Level.DEBUG, "The log level at which to emit diagnostic thread dumps"),
        /**
         * DRIVER_ARGS is the only constant that uses the four-argument constructor, and it marks
         * itself hidden. Every other constant goes through the three-argument constructor, which
         * sets hidden to false.
         */
        DRIVER_ARGS(STRING_ARRAY, new String[] {}, "The arguments passed to the driver's main method", true),
        CLUSTER_COMPATIBILITY(INTEGER, -1, "The cluster compatibility level at the time this driver was started"),
        BIND_TO_HOST(BOOLEAN, false, "Bind to configured hostname instead of wildcard address"),
        /**
         * The real default is null; the help output shows "<the wildcard address>" instead,
         * through usageDefaultOverride below.
         */
        BIND_ADDRESS(STRING, null, "Specify bind address to use"),
        PRODUCT_VERSION(STRING, null, "The Couchbase product version of this node");

        private final IOptionType type;
        private final Object defaultValue;
        private final String description;
        private final boolean hidden;

        Option(IOptionType type, Object defaultValue, String description) {
            this(type, defaultValue, description, false);
        }

        Option(IOptionType type, Object defaultValue, String description, boolean hidden) {
            this.type = type;
            this.defaultValue = defaultValue;
            this.description = description;
            this.hidden = hidden;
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
         * Supplies replacement text for the default shown in usage output. Only BIND_ADDRESS gets
         * one, since its actual default is null; every other option returns null, meaning no
         * override. The accessor and printer arguments are not read.
         */
        @Override
        public String usageDefaultOverride(IApplicationConfig accessor, Function<IOption, String> optionPrinter) {
            if (this == BIND_ADDRESS) {
                return "<the wildcard address>";
            } else {
                return null;
            }
        }

        @Override
        public boolean hidden() {
            return hidden;
        }
    }

    /**
     * The getters below read through the accessor field, which the superclass holds after this
     * call.
     */
    public AnalyticsNcProperties(PropertiesAccessor accessor) {
        super(accessor);
    }

    /**
     * Addresses and ports are read separately and joined into socket addresses by the getters at
     * the end.
     */
    public String getHttpListenAddress() {
        return accessor.getString(ANALYTICS_HTTP_LISTEN_ADDRESS);
    }

    public String getHttpsListenAddress() {
        return accessor.getString(ANALYTICS_HTTPS_LISTEN_ADDRESS);
    }

    public int getHttpListenPort() {
        return accessor.getInt(ANALYTICS_HTTP_LISTEN_PORT);
    }

    public int getHttpsListenPort() {
        return accessor.getInt(ANALYTICS_HTTPS_LISTEN_PORT);
    }

    public String getHttpAdminListenAddress() {
        return accessor.getString(ANALYTICS_HTTP_ADMIN_LISTEN_ADDRESS);
    }

    public int getHttpAdminListenPort() {
        return accessor.getInt(ANALYTICS_HTTP_ADMIN_LISTEN_PORT);
    }

    public int getHttpAdminThreadCount() {
        return accessor.getInt(ANALYTICS_HTTP_ADMIN_THREAD_COUNT);
    }

    public int getHttpAdminRequestQueueSize() {
        return accessor.getInt(ANALYTICS_HTTP_ADMIN_REQUEST_QUEUE_SIZE);
    }

    public int getCCHttpPort() {
        return accessor.getInt(ANALYTICS_CC_HTTP_PORT);
    }

    public String getCCHttpAddress() {
        return accessor.getString(ANALYTICS_CC_HTTP_ADDRESS);
    }

    public String getNodeName() {
        return accessor.getString(ANALYTICS_NODE_NAME);
    }

    public String[] getAdditionalCcNodes() {
        return accessor.getStringArray(ADDITIONAL_CC_NODES);
    }

    public String[] getDriverArgs() {
        return accessor.getStringArray(DRIVER_ARGS);
    }

    /**
     * Read as a long to match the LONG option type; the default is 10000 mutations.
     */
    public long getBroadcastDcpStateMutationCount() {
        return accessor.getLong(ANALYTICS_BROADCAST_DCP_STATE_MUTATION_COUNT);
    }

    /**
     * InetSocketAddress tries to resolve the host name when it is built and marks the address
     * unresolved if that fails. It throws IllegalArgumentException for a null host or a port
     * outside 0 to 65535. For example, the default port 8095 with the configured listen address
     * gives that address at port 8095.
     */
    public InetSocketAddress getNcHttpListenAddress() {
        return new InetSocketAddress(getHttpListenAddress(), getHttpListenPort());
    }

    /**
     * Same construction with the HTTPS pair, whose default port is 18095.
     */
    public InetSocketAddress getNcHttpsListenAddress() {
        return new InetSocketAddress(getHttpsListenAddress(), getHttpsListenPort());
    }

    /**
     * Same construction with the admin listen pair, default port 9110; the admin public address
     * and port options are not used here.
     */
    public InetSocketAddress getAdminHttpListenAddress() {
        return new InetSocketAddress(getHttpAdminListenAddress(), getHttpAdminListenPort());
    }
}
