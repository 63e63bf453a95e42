/*
 * Declares the analytics options that belong to the CC config section, each with a type, a default
 * and a description. It also adds typed getters that read those options through the accessor
 * inherited from AbstractProperties. Because it extends AnalyticsCommonProperties, one instance
 * serves both the CC options and the common ones.
 */
package com.couchbase.analytics.config;

import java.net.InetSocketAddress;

import org.apache.asterix.common.config.PropertiesAccessor;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.config.IOptionType;
import org.apache.hyracks.api.config.Section;
import org.apache.hyracks.control.common.config.OptionTypes;
import org.apache.hyracks.control.common.controllers.CCConfig;

public class AnalyticsCcProperties extends AnalyticsCommonProperties {
    public static final int ANALYTICS_HTTP_LISTEN_PORT_CC_DEFAULT = 8195;
    /**
     * Used as the default metadata partition id; a caller can compare getMetadataPartitionId()
     * against this value to see that no partition id was configured.
     */
    public static final int ANALYTICS_INVALID_METADATA_PARTITION = -1;

    public enum Option implements IOption {
        /**
         * Its default is the CCConfig ADDRESS option itself, not a literal string, so
         * defaultValue() returns that option object.
         */
        ANALYTICS_HTTP_LISTEN_ADDRESS(OptionTypes.STRING,
                CCConfig.Option.ADDRESS,
                "The IP address on which the Couchbase Analytics CC HTTP server listens"),
        ANALYTICS_HTTP_LISTEN_PORT(OptionTypes.NONNEGATIVE_INTEGER,
                ANALYTICS_HTTP_LISTEN_PORT_CC_DEFAULT,
                "The port on which the Couchbase Analytics CC HTTP server listens"),
        ANALYTICS_METADATA_PARTITION_ID(OptionTypes.NONNEGATIVE_INTEGER,
                ANALYTICS_INVALID_METADATA_PARTITION,
                "The unique cluster partition id in which metadata is stored"),
        REBALANCE_PULL_DATASET_SIZE_FREQUENCY(OptionTypes.POSITIVE_INTEGER,
                5,
                "The frequency (in seconds) at which the analytics collection size is pulled from nodes during rebalance");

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

    public AnalyticsCcProperties(PropertiesAccessor accessor) {
        super(accessor);
    }

    public String getHttpListenAddress() {
        return accessor.getString(Option.ANALYTICS_HTTP_LISTEN_ADDRESS);
    }

    public int getHttpListenPort() {
        return accessor.getInt(Option.ANALYTICS_HTTP_LISTEN_PORT);
    }

    public int getMetadataPartitionId() {
        return accessor.getInt(Option.ANALYTICS_METADATA_PARTITION_ID);
    }

    /**
     * Uses InetSocketAddress's resolving constructor, so a name lookup is attempted for the
     * configured address; a port outside 0..65535 throws IllegalArgumentException.
     */
    public InetSocketAddress getCcHttpListenAddresss() {
        return new InetSocketAddress(getHttpListenAddress(), getHttpListenPort());
    }

    /**
     * The value is in seconds, as the option's description states.
     */
    public int getRebalancePullDatasetSizeFrequency() {
        return accessor.getInt(AnalyticsCcProperties.Option.REBALANCE_PULL_DATASET_SIZE_FREQUENCY);
    }
}
