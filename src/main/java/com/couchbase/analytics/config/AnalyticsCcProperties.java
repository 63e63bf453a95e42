/*
 * Defines the cluster-controller settings for Couchbase Analytics and reads them as typed values
 * through the inherited accessor. Each Option constant holds its value type, its default and its
 * description, and reports the CC section so these settings are grouped with the controller's. The
 * HTTP listen address takes another option, CCConfig's ADDRESS, as its default rather than a
 * literal value. getCcHttpListenAddresss joins the address and port getters into one socket
 * address.
 */
package com.couchbase.analytics.config;

import static org.apache.hyracks.control.common.config.OptionTypes.INTEGER;
import static org.apache.hyracks.control.common.config.OptionTypes.NONNEGATIVE_INTEGER;
import static org.apache.hyracks.control.common.config.OptionTypes.POSITIVE_INTEGER;
import static org.apache.hyracks.control.common.config.OptionTypes.STRING;

import java.net.InetSocketAddress;

import org.apache.asterix.common.config.PropertiesAccessor;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.config.IOptionType;
import org.apache.hyracks.api.config.Section;
import org.apache.hyracks.control.common.controllers.CCConfig;

public class AnalyticsCcProperties extends AnalyticsCommonProperties {

    /**
     * Integer.MIN_VALUE is the default metadata partition id, so callers can compare
     * getMetadataPartitionId against this constant to see whether an id was set.
     */
    public static final int ANALYTICS_INVALID_METADATA_PARTITION = Integer.MIN_VALUE;

    public static final int ANALYTICS_HTTP_LISTEN_PORT_CC_DEFAULT = 8195;

    public AnalyticsCcProperties(PropertiesAccessor accessor) {
        super(accessor);
    }

    public static enum Option implements IOption {
        ANALYTICS_HTTP_LISTEN_ADDRESS(STRING, CCConfig.Option.ADDRESS,
                "The IP address on which the Couchbase Analytics CC HTTP server listens"),
        /**
         * NONNEGATIVE_INTEGER accepts 0 but sets no upper bound of 65535 on the port.
         */
        ANALYTICS_HTTP_LISTEN_PORT(NONNEGATIVE_INTEGER, ANALYTICS_HTTP_LISTEN_PORT_CC_DEFAULT,
                "The port on which the Couchbase Analytics CC HTTP server listens"),
        ANALYTICS_METADATA_PARTITION_ID(INTEGER, ANALYTICS_INVALID_METADATA_PARTITION,
                "The unique cluster partition id in which metadata is stored"),
        /**
         * POSITIVE_INTEGER rejects zero and negative intervals.
         */
        REBALANCE_PULL_DATASET_SIZE_FREQUENCY(POSITIVE_INTEGER, 5,
                "The frequency (in seconds) at which the analytics collection size is pulled from nodes during rebalance");

        private final IOptionType type;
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

        @Override
        public Section section() {
            return Section.CC;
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
    }

    public String getHttpListenAddress() {
        return accessor.getString(AnalyticsCcProperties.Option.ANALYTICS_HTTP_LISTEN_ADDRESS);
    }

    public int getHttpListenPort() {
        return accessor.getInt(AnalyticsCcProperties.Option.ANALYTICS_HTTP_LISTEN_PORT);
    }

    /**
     * Returns ANALYTICS_INVALID_METADATA_PARTITION when no partition id is configured.
     */
    public int getMetadataPartitionId() {
        return accessor.getInt(AnalyticsCcProperties.Option.ANALYTICS_METADATA_PARTITION_ID);
    }

    /**
     * Builds a new address on each call; InetSocketAddress tries to resolve the host name and
     * throws IllegalArgumentException for a port above 65535.
     */
    public InetSocketAddress getCcHttpListenAddresss() {
        return new InetSocketAddress(getHttpListenAddress(), getHttpListenPort());
    }

    public int getRebalancePullDatasetSizeFrequency() {
        return accessor.getInt(Option.REBALANCE_PULL_DATASET_SIZE_FREQUENCY);
    }
}
