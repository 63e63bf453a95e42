/*
 * Collects the cluster manager's REST paths, coordination-store keys and default ports, plus enums
 * that turn bucket types, storage backends and log levels into and out of their JSON and HTTP text
 * forms. The static helpers at the end all take a MetadataProvider, get the INsServerHelper from
 * its application context, and hand off to it for logging, event reporting and link registration
 * or invalidation. No state is kept here; every member is a constant, an enum or a stateless
 * delegating method.
 */
package com.couchbase.analytics.util;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.eventlog.ISystemLogEvent;
import com.couchbase.analytics.external.ILinkReference;
import com.couchbase.analytics.metadata.Link;
import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonValue;

import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.commons.lang3.StringUtils;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Utilities for interacting with the Ns-Server's CB-Auth and REST API.
 */
public class NsServerUtil {

    /**
     * The permission-check and certificate-user paths below repeat CB_AUTH_API's prefix as
     * literals, so changing CB_AUTH_API does not move them.
     */
    public static final String CB_AUTH_API = "/_cbauth";
    public static final String PERMISSION_CHECK_API = "/_cbauth/checkPermission";
    public static final String EXTRACT_USER_FROM_CERT_API = "/_cbauth/extractUserFromCert";
    public static final String CB_LOG_API = "/_log";
    public static final String CB_EVENT_LOG_API = "/_event";
    public static final String POOLS_API = "/pools";
    public static final String DEFAULT_POOL_API = "/pools/default";
    /**
     * The streaming path uses its own "/poolsStreaming" prefix instead of DEFAULT_POOL_API, so it
     * does not follow the concatenation used by the derived paths.
     */
    public static final String DEFAULT_POOL_API_STREAMING = "/poolsStreaming/default";
    /**
     * Resolves to "/pools/default/nodeServicesStreaming".
     */
    public static final String NODE_SERVICES_STREAMING = DEFAULT_POOL_API + "/nodeServicesStreaming";
    public static final String RBAC_USERS_API = "/settings/rbac/users";
    public static final String CLUSTER_ENABLE_DP_API = "/settings/developerPreview";
    /**
     * Each path in this group is DEFAULT_POOL_API plus a suffix, so changing DEFAULT_POOL_API
     * moves them all; for example, TERSE_BUCKET_API resolves to "/pools/default/b".
     */
    public static final String RBAC_USER_PERMISSION_API = DEFAULT_POOL_API + "/checkPermissions";
    public static final String CLUSTER_BUCKETS_API = DEFAULT_POOL_API + "/buckets";
    public static final String TERSE_BUCKET_API = DEFAULT_POOL_API + "/b";
    public static final String CLUSTER_BUCKETS_API_STREAMING = DEFAULT_POOL_API + "/bucketsStreaming";
    public static final String TERSE_BUCKETS_API_STREAMING = DEFAULT_POOL_API + "/bs";
    public static final String CLUSTER_NODE_SERVICES_API = DEFAULT_POOL_API + "/nodeServices";
    public static final String AUDIT_SETTINGS_API = "/settings/audit";

    public static final String METADATA_REPLICAS_KEY = "cluster/state/metadata/replica";
    public static final String PARTITIONS_TOPOLOGY_KEY = "cluster/state/partitions/topology";
    public static final String ENSURE_CC_KEY = "bootstrap/ensureCc";

    public static final String CB_LOG_ANALYTICS_COMPONENT = "analytics";
    /**
     * LoggingUtil.applyStoredConfig reads the same key as a literal, "config/service/logging", so
     * this value and that literal must stay equal.
     */
    public static final String LOGGING_CONFIG_KEY = "config/service/logging";

    public static final String SERVICE_CONFIG_KEY = "config/service/parameters";
    /**
     * The trailing slash lets a caller append a suffix directly to form a per-node key.
     */
    public static final String NODE_CONFIG_PREFIX = "config/node/";
    /**
     * 8091 is the plain REST port and 18091 the TLS one.
     */
    public static final int CB_REST_PORT_DEFAULT = 8091;
    public static final int CB_REST_SSL_PORT_DEFAULT = 18091;

    public enum BucketType {
        /**
         * With Jackson's READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE enabled, unrecognized bucket
         * types deserialize as UNKNOWN.
         */
        @JsonEnumDefaultValue UNKNOWN,
        MEMBASE,
        MEMCACHED,
        EPHEMERAL,
        MAGMA;

        @JsonValue
        String jsonValue() {
            // Lower-case name, e.g. MEMBASE becomes "membase".
            return name().toLowerCase();
        }

        String label() {
            // Capitalized lower-case name, e.g. MEMCACHED becomes "Memcached".
            return StringUtils.capitalize(name().toLowerCase());
        }

        /**
         * Case-insensitive. Unknown names give UNKNOWN, but a null jsonValue throws
         * NullPointerException.
         */
        public static BucketType fromJson(String jsonValue) {
            try {
                return BucketType.valueOf(jsonValue.toUpperCase());
            } catch (IllegalArgumentException e) {
                return BucketType.UNKNOWN;
            }
        }
    }

    public enum BucketStorageBackend {
        /**
         * With Jackson's default-value feature enabled, an unrecognized backend deserializes as
         * COUCHSTORE, but fromJson throws on the same text.
         */
        @JsonEnumDefaultValue COUCHSTORE,
        MAGMA;

        /**
         * Serialized as the lower-case name, e.g. "couchstore".
         */
        @JsonValue
        String jsonValue() {
            return name().toLowerCase();
        }

        String label() {
            return StringUtils.capitalize(name().toLowerCase());
        }

        /**
         * Unlike BucketType.fromJson, an unknown name throws IllegalArgumentException rather than
         * falling back to a default.
         */
        public static BucketStorageBackend fromJson(String jsonValue) {
            return BucketStorageBackend.valueOf(jsonValue.toUpperCase());
        }
    }

    public enum NsServerLogLevel {
        INFO,
        WARN,
        ERROR;

        /**
         * Lower-case name, so WARN is sent as "warn".
         */
        public String toHttpArg() {
            return name().toLowerCase();
        }

        /**
         * Levels other than INFO, WARN and ERROR, such as DEBUG or FATAL, are reported as INFO. A
         * null level throws NullPointerException.
         */
        public static NsServerLogLevel fromLevel(Level level) {
            // The switch matches on the level's name string, not on Level constants. A custom
            // level falls to the default, so LoggingUtil's FORCE_INFO (named "INFOFATAL") and
            // DCPDEBUG (named "DEBUGDCP") are both reported as INFO.
            switch (level.name()) {
                case "INFO":
                    return INFO;
                case "WARN":
                    return WARN;
                case "ERROR":
                    return ERROR;
                default:
                    return INFO;
            }
        }
    }

    private NsServerUtil() {
    }

    /**
     * Rejects a null name before asking the helper.
     */
    public static String getKVBucketUuid(INsServerHelper nsServerHelper, String bucketName) throws HyracksDataException {
        if (bucketName == null) {
            throw new IllegalArgumentException("Bucket name must not be null");
        }
        return nsServerHelper.getBucketUuid(bucketName);
    }

    public static void logInfo(MetadataProvider metadataProvider, Logger logger, String messagePattern,
            Object... arguments) {
        // The level is fixed at INFO. The given logger, pattern and arguments go to the helper's
        // log method unchanged.
        getNsServerHelper(metadataProvider).log(Level.INFO, logger, messagePattern, arguments);
    }

    public static void logEvent(MetadataProvider metadataProvider, ISystemLogEvent event) {
        getNsServerHelper(metadataProvider).getEventLogger().offer(event);
    }

    public static void registerLink(MetadataProvider metadataProvider, ILinkReference linkRef) {
        // The link reference is registered under the Link it returns, so invalidateLink with that
        // same Link reaches the same repository entry.
        getNsServerHelper(metadataProvider).getLinkRepository().register(linkRef.getLink(), linkRef);
    }

    public static void invalidateLink(MetadataProvider metadataProvider, Link link) {
        getNsServerHelper(metadataProvider).getLinkRepository().invalidate(link);
    }

    /**
     * The metadata provider's application context must be an IAnalyticsApplicationContext; any
     * other type throws ClassCastException.
     */
    private static INsServerHelper getNsServerHelper(MetadataProvider metadataProvider) {
        IAnalyticsApplicationContext analyticsAppCtx =
                (IAnalyticsApplicationContext) metadataProvider.getApplicationContext();
        return analyticsAppCtx.getNsServerHelper();
    }
}
