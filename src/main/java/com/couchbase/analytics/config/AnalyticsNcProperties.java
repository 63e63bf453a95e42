/*
 * Declares the node-controller configuration options for the analytics service and gives typed
 * getters that read them through the accessor inherited from AnalyticsCommonProperties. Each
 * Option constant carries a value type, a default, a description and an optional usage text. The
 * constructor overload chosen fixes the kind of default: a fixed value, another option whose
 * resolved value is inherited, or a function evaluated against the live application config.
 * Getters hand an Option to the accessor's typed read method. The socket-address getters combine
 * an address getter and a port getter into InetSocketAddress objects.
 */
package com.couchbase.analytics.config;

import static org.apache.hyracks.control.common.config.OptionTypes.BOOLEAN;
import static org.apache.hyracks.control.common.config.OptionTypes.INTEGER;
import static org.apache.hyracks.control.common.config.OptionTypes.LEVEL;
import static org.apache.hyracks.control.common.config.OptionTypes.LONG;
import static org.apache.hyracks.control.common.config.OptionTypes.NONNEGATIVE_INTEGER;
import static org.apache.hyracks.control.common.config.OptionTypes.POSITIVE_INTEGER;
import static org.apache.hyracks.control.common.config.OptionTypes.STRING;
import static org.apache.hyracks.control.common.config.OptionTypes.STRING_ARRAY;

import com.couchbase.analytics.bootstrap.BuildProperties;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.asterix.common.config.PropertiesAccessor;
import org.apache.asterix.common.config.StorageProperties;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.config.IOptionType;
import org.apache.hyracks.api.config.Section;
import org.apache.hyracks.control.common.config.OptionTypes;
import org.apache.hyracks.control.common.controllers.NCConfig;
import org.apache.hyracks.util.StorageUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Typed read access to the NC-section options declared in Option, resolved through the shared
 * accessor.
 */
public class AnalyticsNcProperties extends AnalyticsCommonProperties {

    /**
     * Used only inside the BINARIES_VERSION default function, to record which source supplied the
     * version.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Fixed defaults fed into the matching Option constants below; changing one changes the
     * default of that option and of any public-port option that refers to it.
     */
    public static final int ANALYTICS_HTTP_LISTEN_PORT_NC_DEFAULT = 8095;
    public static final int ANALYTICS_HTTP_ADMIN_LISTEN_PORT_NC_DEFAULT = 9110;
    public static final int ANALYTICS_HTTP_ADMIN_THREAD_COUNT_DEFAULT = 4;
    public static final int ANALYTICS_HTTP_ADMIN_REQUEST_QUEUE_SIZE_DEFAULT = 32;
    /**
     * Private, unlike the constants above, so only the HTTPS listen-port option reads it.
     */
    private static final int ANALYTICS_HTTPS_LISTEN_PORT_NC_DEFAULT = 18095;

    /**
     * Registered in the NC section. A lambda cast to Function selects the function constructor, an
     * NCConfig.Option or Option argument selects the referencing constructor, and anything else
     * selects the plain-value one. An uncast null would match more than one overload, which is why
     * null defaults are cast to String.
     */
    public enum Option implements IOption {
        /**
         * The default function wraps NCConfig's ADDRESS in a one-element array, so without an
         * override the HTTP server listens only on the node's own address.
         */
        ANALYTICS_HTTP_LISTEN_ADDRESS(
                STRING_ARRAY,
                (Function<IApplicationConfig, String[]>) appConfig -> new String[] {
                    appConfig.getString(NCConfig.Option.ADDRESS)
                },
                "The IP addresses on which the Couchbase Analytics NC HTTP server listens"),
        /**
         * Default 8095; ANALYTICS_HTTP_PUBLIC_PORT inherits whatever this resolves to.
         */
        ANALYTICS_HTTP_LISTEN_PORT(
                NONNEGATIVE_INTEGER,
                ANALYTICS_HTTP_LISTEN_PORT_NC_DEFAULT,
                "The port on which the Couchbase Analytics NC HTTP server listens"),
        /**
         * Defaults refer to another option rather than a fixed value, so an unset public address
         * takes whatever NCConfig's PUBLIC_ADDRESS resolves to.
         */
        ANALYTICS_HTTP_PUBLIC_ADDRESS(
                STRING,
                NCConfig.Option.PUBLIC_ADDRESS,
                "The IP address on which to contact the Couchbase Analytics NC HTTP server"),
        /**
         * Defaults to the resolved listen port, so changing only the listen port also moves the
         * advertised port.
         */
        ANALYTICS_HTTP_PUBLIC_PORT(
                NONNEGATIVE_INTEGER,
                ANALYTICS_HTTP_LISTEN_PORT,
                "The port on which to contact the Couchbase Analytics NC HTTP server"),
        /**
         * Same default as the HTTP listen addresses, but a separate option, so HTTPS can listen on
         * different hosts.
         */
        ANALYTICS_HTTPS_LISTEN_ADDRESS(
                STRING_ARRAY,
                (Function<IApplicationConfig, String[]>) appConfig -> new String[] {
                    appConfig.getString(NCConfig.Option.ADDRESS)
                },
                "The IP addresses on which the Couchbase Analytics NC HTTPS server listens"),
        /**
         * Default 18095; ANALYTICS_HTTPS_PUBLIC_PORT inherits it unless set.
         */
        ANALYTICS_HTTPS_LISTEN_PORT(
                NONNEGATIVE_INTEGER,
                ANALYTICS_HTTPS_LISTEN_PORT_NC_DEFAULT,
                "The port on which the Couchbase Analytics NC HTTPS server listens"),
        /**
         * Like the HTTP public address, it follows NCConfig's PUBLIC_ADDRESS when unset.
         */
        ANALYTICS_HTTPS_PUBLIC_ADDRESS(
                STRING,
                NCConfig.Option.PUBLIC_ADDRESS,
                "The IP address on which to contact the Couchbase Analytics NC HTTPS server"),
        /**
         * Follows the resolved HTTPS listen port, so an unset value yields 18095 or whatever the
         * listen port was set to.
         */
        ANALYTICS_HTTPS_PUBLIC_PORT(
                NONNEGATIVE_INTEGER,
                ANALYTICS_HTTPS_LISTEN_PORT,
                "The port on which to contact the Couchbase Analytics NC HTTPS server"),
        /**
         * Defaults to NCConfig's CLUSTER_ADDRESS, so the CC is reached on the address the node
         * already uses to join the cluster.
         */
        ANALYTICS_CC_HTTP_ADDRESS(
                STRING,
                NCConfig.Option.CLUSTER_ADDRESS,
                "The IP address on which to contact the Couchbase Analytics CC HTTP server"),
        /**
         * The 8195 default is a literal here rather than a named constant like the NC ports.
         */
        ANALYTICS_CC_HTTP_PORT(
                NONNEGATIVE_INTEGER,
                8195,
                "The port on which to contact the Couchbase Analytics CC HTTP server"),
        /**
         * A single string, unlike the array-valued HTTP and HTTPS listen addresses, so the admin
         * server binds to exactly one host.
         */
        ANALYTICS_HTTP_ADMIN_LISTEN_ADDRESS(
                STRING,
                NCConfig.Option.ADDRESS,
                "The IP address on which the Couchbase Analytics NC HTTP server listens for admin requests"),
        /**
         * Default 9110; the admin public port inherits this value when unset.
         */
        ANALYTICS_HTTP_ADMIN_LISTEN_PORT(
                NONNEGATIVE_INTEGER,
                ANALYTICS_HTTP_ADMIN_LISTEN_PORT_NC_DEFAULT,
                "The port on which the Couchbase Analytics NC HTTP server listens for admin requests"),
        /**
         * Falls back to NCConfig's PUBLIC_ADDRESS in the same way as the other public addresses.
         */
        ANALYTICS_HTTP_ADMIN_PUBLIC_ADDRESS(
                STRING,
                NCConfig.Option.PUBLIC_ADDRESS,
                "The IP address on which to contact the Couchbase Analytics NC HTTP server for admin requests"),
        /**
         * Follows the resolved admin listen port, for example 9110 when neither is set.
         */
        ANALYTICS_HTTP_ADMIN_PUBLIC_PORT(
                NONNEGATIVE_INTEGER,
                ANALYTICS_HTTP_ADMIN_LISTEN_PORT,
                "The port on which to contact the Couchbase Analytics NC HTTP server for admin requests"),
        /**
         * Default 4; NONNEGATIVE_INTEGER lets a value of zero through validation.
         */
        ANALYTICS_HTTP_ADMIN_THREAD_COUNT(
                NONNEGATIVE_INTEGER,
                ANALYTICS_HTTP_ADMIN_THREAD_COUNT_DEFAULT,
                "The number of threads to service HTTP requests"),
        /**
         * Unlike the thread count above, which admits zero, the queue size must be at least one.
         */
        ANALYTICS_HTTP_ADMIN_REQUEST_QUEUE_SIZE(
                POSITIVE_INTEGER,
                ANALYTICS_HTTP_ADMIN_REQUEST_QUEUE_SIZE_DEFAULT,
                "The maximum number of admin HTTP requests to queue pending ability to execute"),
        /**
         * Defaults to a zero-length array rather than null.
         */
        ADDITIONAL_CC_NODES(
                STRING_ARRAY,
                new String[0],
                "Additional nodes to connect to as secondary CCs"),
        /**
         * Defaults are given in seconds: 300 here and for the thread dump interval, and 120 for
         * the halt delay below.
         */
        DEADLOCK_WATCHDOG_POLL_SECONDS(
                LONG,
                TimeUnit.MINUTES.toSeconds(5),
                "The frequency (in seconds) to scan for deadlocked threads"),
        /**
         * Declared as LONG, so negative values are not rejected by the option type.
         */
        DEADLOCK_WATCHDOG_HALT_DELAY_SECONDS(
                LONG,
                TimeUnit.MINUTES.toSeconds(2),
                "The delay (in seconds) to wait for graceful shutdown due to deadlocked threads, " +
                "before halting"),
        /**
         * Same five-minute default as the watchdog poll, expressed in seconds (300).
         */
        THREADDUMP_FREQUENCY_SECONDS(
                LONG,
                TimeUnit.MINUTES.toSeconds(5),
                "The frequency (in seconds) at which to log diagnostic thread dumps"),
        /**
         * Parsed as a log4j Level; the default is DEBUG.
         */
        THREADDUMP_LOG_LEVEL(
                LEVEL,
                Level.DEBUG,
                "The log level at which to emit diagnostic thread dumps"),
        /**
         * Hidden from usage output by hidden().
         */
        DRIVER_ARGS(
                STRING_ARRAY,
                new String[0],
                "The arguments passed to the driver's main method"),
        /**
         * INTEGER, not a non-negative type, so the -1 default passes validation.
         */
        CLUSTER_COMPATIBILITY(
                INTEGER,
                -1,
                "The cluster compatibility level at the time this driver was started"),
        /**
         * The trailing lowercase l makes 100000 a long literal, matching the LONG type.
         */
        ANALYTICS_BROADCAST_DCP_STATE_MUTATION_COUNT(
                LONG,
                100000l,
                "The number of processed mutations after which the DCP state is broadcast to storage"),
        /**
         * Defaults to false; the option description ties it to binding on the configured hostname
         * instead of the wildcard address.
         */
        BIND_TO_HOST(
                BOOLEAN,
                false,
                "Bind to configured hostname instead of wildcard address"),
        /**
         * The null default is printed in usage as "<the wildcard address>" instead of null.
         */
        BIND_ADDRESS(
                STRING,
                (String) null,
                "Specify bind address to use",
                "<the wildcard address>"),
        /**
         * The String cast selects the plain-value constructor; with no usage override the default
         * prints as null.
         */
        PRODUCT_VERSION(
                STRING,
                (String) null,
                "The installed Couchbase product version of this node"),
        /**
         * Resolved lazily against the live config. The build version wins; otherwise this falls
         * back to PRODUCT_VERSION, whose own default is null, so the result can be null.
         */
        BINARIES_VERSION(
                STRING,
                (Function<IApplicationConfig, String>) appConfig -> {
                    // Checked first on every resolution, so a present build version always
                    // overrides PRODUCT_VERSION.
                    Optional<String> buildVersion = BuildProperties.getBuildVersion(true);
                    if (buildVersion.isPresent()) {
                        LOGGER.debug("configured binaries version to {}", buildVersion);
                        return buildVersion.get();
                    }
                    // Read through the config so a configured product version is used; when unset
                    // this is PRODUCT_VERSION's own null default.
                    final String productVersion = (String) appConfig.get(PRODUCT_VERSION);
                    // Logs the option under its camel-case name together with the value actually
                    // chosen.
                    LOGGER.debug("java binaries version not available; defaulting to <{}> ({})", PRODUCT_VERSION.camelCase(), productVersion);
                    return productVersion;
                },
                "The version of Analytics java binaries currently running on this node",
                "The version of Analytics java binaries currently running on this node"),
        /**
         * Hidden from usage output, though still settable.
         */
        ENABLE_OUT_OF_ORDER_SNAPSHOTS(
                BOOLEAN,
                true,
                "Should out-of-order snapshots (OSO) be utilized"),
        /**
         * The per-bucket budget is split evenly across iodevices and capped at 4294967295 so it
         * stays inside the ranged type's upper bound. At least one iodevice is required for the
         * division. Example: a 16 GiB heap gives 171798691 bytes, and 4 iodevices give 42949672
         * bytes each.
         */
        DCP_CONNECTION_BUFFER_SIZE(
                OptionTypes.POSITIVE_LONG_BYTE_UNIT,
                (Function<IApplicationConfig, Long>) appConfig -> Math.min(
                        DEFAULT_CONNECTION_BUFFER_PER_BUCKET_BUDGET / ((String[]) appConfig.get(NCConfig.Option.IODEVICES)).length,
                        4294967295L),
                "DCP connection buffer size (in bytes)",
                "(1% of JVM max heap for JVM max heap >= 8GiB, 10 MB otherwise (currently "
                        + StorageUtil.toHumanReadableSize(DEFAULT_CONNECTION_BUFFER_PER_BUCKET_BUDGET) + ")) / <number of iodevices on the node>; (< 4GiB)"),
        /**
         * Percentage of DCP_CONNECTION_BUFFER_SIZE, limited to 1..100. With the default 20 and a
         * 10485760-byte buffer, the threshold is 2097152 bytes.
         */
        DCP_BUFFER_ACK_WATERMARK(
                OptionTypes.getRangedIntegerType(1, 100),
                20,
                "The integer percentage of DCP connection buffer size at which to ACK bytes consumed " +
                        "to DCP producer as part of flow control"),
        /**
         * Hidden like DRIVER_ARGS and ENABLE_OUT_OF_ORDER_SNAPSHOTS.
         */
        ENABLE_DCP_FLOW_CONTROL(
                BOOLEAN,
                true,
                "Should DCP flow control protocol be used"),
        /**
         * LONG rather than a non-negative type, because negative values carry the "never flush"
         * meaning.
         */
        DCP_IDLE_QUEUE_FLUSH_THRESHOLD_MILLIS(
                LONG,
                100L,
                "The number of milliseconds before an empty DCP queue will trigger a flush of any pending incoming mutations to storage (0 == flush instantly, negative value == never flush)"),
        /**
         * Default true; read by isDcpSnappyCompressionSupported.
         */
        DCP_SUPPORT_SNAPPY_COMPRESSION(
                BOOLEAN,
                true,
                "Whether DCP values may arrive snappy-compressed"),
        /**
         * Default false; read by isDcpSnappyCompressionForced.
         */
        DCP_FORCE_SNAPPY_COMPRESSION(
                BOOLEAN,
                false,
                "Whether the DCP producer is asked to compress every value");

        /**
         * Raw type, because each constant uses a different value type T.
         */
        private final IOptionType type;
        /**
         * Holds a plain value, a Function or an IOption, depending on which constructor built the
         * constant.
         */
        private final Object defaultValue;
        private final String description;
        /**
         * Null when no usage text was passed.
         */
        private final String defaultValueDescription;

        <T> Option(IOptionType<T> type, T defaultValue,
               String description, String... defaultValueDescription) {
            this.type = type;
            this.defaultValue = defaultValue;
            this.description = description;
            // Only the first trailing argument is kept. With none, usageDefaultOverride returns
            // null.
            this.defaultValueDescription = !ArrayUtils.isEmpty(defaultValueDescription) ?
                    defaultValueDescription[0] : null;
        }

        <T> Option(IOptionType<T> type, Function<IApplicationConfig, T> defaultOption,
               String description, String... defaultValueDescription) {
            // The usage override is handled the same way as in the other constructors; only the
            // first trailing string is kept.
            this.type = type;
            // Holds the function itself; it is evaluated with the application config when the
            // value is resolved, not at enum initialization.
            this.defaultValue = defaultOption;
            this.description = description;
            this.defaultValueDescription = !ArrayUtils.isEmpty(defaultValueDescription) ?
                    defaultValueDescription[0] : null;
        }

        <T> Option(IOptionType<T> type, IOption defaultOption,
               String description, String... defaultValueDescription) {
            // Type and description are stored exactly as in the plain-value constructor.
            this.type = type;
            // Holds the referenced option; its resolved value becomes this option's default.
            this.defaultValue = defaultOption;
            this.description = description;
            this.defaultValueDescription = !ArrayUtils.isEmpty(defaultValueDescription) ?
                    defaultValueDescription[0] : null;
        }

        @Override
        public Section section() {
             // Every constant reports the NC section, so all of them are read from node-controller
             // configuration.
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
         * Ignores both the accessor and the printer and returns the stored text, or null so the
         * caller falls back to its own rendering.
         */
        @Override
        public String usageDefaultOverride(IApplicationConfig accessor, Function<IOption, String> optionPrinter) {
            return defaultValueDescription;
        }

        /**
         * Only these three options are flagged hidden; every other option is visible.
         */
        @Override
        public boolean hidden() {
            // A switch on this constant; adding a hidden option means adding a case here.
            switch (this) {
                case DRIVER_ARGS:
                case ENABLE_OUT_OF_ORDER_SNAPSHOTS:
                case ENABLE_DCP_FLOW_CONTROL:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * 1% of max heap once the heap reaches 8 GB, otherwise a flat 10 MB. Example: an 8 GiB heap
     * gives 85899345 bytes. Read lazily by DCP_CONNECTION_BUFFER_SIZE's default and eagerly by its
     * usage text.
     */
    private static final long DEFAULT_CONNECTION_BUFFER_PER_BUCKET_BUDGET =
        StorageProperties.MAX_HEAP_BYTES < StorageUtil.getByteValue("8GB") ? StorageUtil.getByteValue("10 MB") :
            StorageProperties.MAX_HEAP_BYTES / 100L;

    /**
     * The superclass keeps the accessor; every getter below reads through it.
     */
    public AnalyticsNcProperties(PropertiesAccessor accessor) {
        super(accessor);
    }

    /**
     * Returns the resolved array, by default one element holding NCConfig's ADDRESS.
     */
    public String[] getHttpListenAddresses() {
        return accessor.getStringArray(Option.ANALYTICS_HTTP_LISTEN_ADDRESS);
    }

    /**
     * Despite the singular name, returns every configured HTTPS listen host.
     */
    public String[] getHttpsListenAddress() {
        return accessor.getStringArray(Option.ANALYTICS_HTTPS_LISTEN_ADDRESS);
    }

    /**
     * Not range-checked above 65535 by the option type; InetSocketAddress rejects such values when
     * the address list is built.
     */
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

    /**
     * Zero is a valid result here, since the option type is non-negative.
     */
    public int getHttpAdminThreadCount() {
        return accessor.getInt(Option.ANALYTICS_HTTP_ADMIN_THREAD_COUNT);
    }

    /**
     * Always at least one, because the option type is POSITIVE_INTEGER.
     */
    public int getHttpAdminRequestQueueSize() {
        return accessor.getInt(Option.ANALYTICS_HTTP_ADMIN_REQUEST_QUEUE_SIZE);
    }

    public int getCCHttpPort() {
        return accessor.getInt(Option.ANALYTICS_CC_HTTP_PORT);
    }

    public String getCCHttpAddress() {
        return accessor.getString(Option.ANALYTICS_CC_HTTP_ADDRESS);
    }

    /**
     * Returns the configured secondary CC node strings, empty by default.
     */
    public String[] getAdditionalCcNodes() {
        return accessor.getStringArray(Option.ADDITIONAL_CC_NODES);
    }

    public String[] getDriverArgs() {
        return accessor.getStringArray(Option.DRIVER_ARGS);
    }

    /**
     * One socket address per configured HTTP host, all on the HTTP listen port; two hosts with
     * port 8095 give two entries.
     */
    public List<InetSocketAddress> getNcHttpListenAddresses() {
        return getAddresses(getHttpListenAddresses(), getHttpListenPort());
    }

    /**
     * Same pairing for HTTPS, all on the HTTPS listen port, 18095 by default.
     */
    public List<InetSocketAddress> getNcHttpsListenAddresses() {
        return getAddresses(getHttpsListenAddress(), getHttpsListenPort());
    }

    /**
     * InetSocketAddress throws IllegalArgumentException for ports above 65535, which
     * NONNEGATIVE_INTEGER does not exclude.
     */
    public InetSocketAddress getAdminHttpListenAddress() {
        // A single address, since the admin listen option is a single string rather than an array.
        return new InetSocketAddress(getHttpAdminListenAddress(), getHttpAdminListenPort());
    }

    /**
     * Builds one socket address per configured host, all on the same port. An empty address array
     * yields an empty list, and a port above 65535 throws.
     */
    private List<InetSocketAddress> getAddresses(String[] httpListenAddresses, int port) {
        final List<InetSocketAddress> addresses = new ArrayList<>();
        // Keeps input order and any duplicates; a hostname that cannot be resolved gives an
        // unresolved address rather than an exception.
        for (String address : httpListenAddresses) {
            addresses.add(new InetSocketAddress(address, port));
        }
        return addresses;
    }

    public boolean enableOutOfOrderSnapshots() {
        return accessor.getBoolean(Option.ENABLE_OUT_OF_ORDER_SNAPSHOTS);
    }

    /**
     * When unset, this runs the option's default function, so the result depends on max heap and
     * the iodevice count of this node.
     */
    public long getDcpConnectionBufferSize() {
        return accessor.getLong(Option.DCP_CONNECTION_BUFFER_SIZE);
    }

    /**
     * A percentage between 1 and 100, not a byte count; callers apply it to the connection buffer
     * size.
     */
    public int getDcpBufferAckWatermark() {
        return accessor.getInt(Option.DCP_BUFFER_ACK_WATERMARK);
    }

    public boolean enableDcpFlowControl() {
        return accessor.getBoolean(Option.ENABLE_DCP_FLOW_CONTROL);
    }

    /**
     * Default 100000 processed mutations between broadcasts of DCP state.
     */
    public long getBroadcastDcpStateMutationCount() {
        return accessor.getLong(Option.ANALYTICS_BROADCAST_DCP_STATE_MUTATION_COUNT);
    }

    /**
     * Zero means flush at once and a negative value means never flush, so callers must handle both
     * signs.
     */
    public long getIdleDcpQueueFlushThresholdMillis() {
        return accessor.getLong(Option.DCP_IDLE_QUEUE_FLUSH_THRESHOLD_MILLIS);
    }

    public boolean isDcpSnappyCompressionSupported() {
        return accessor.getBoolean(Option.DCP_SUPPORT_SNAPPY_COMPRESSION);
    }

    /**
     * Default false; independent of the supported flag, which defaults to true.
     */
    public boolean isDcpSnappyCompressionForced() {
        return accessor.getBoolean(Option.DCP_FORCE_SNAPPY_COMPRESSION);
    }
}
