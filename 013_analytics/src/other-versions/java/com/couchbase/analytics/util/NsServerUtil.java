/*
 * Gathers the REST paths, metadata keys and default ports used to talk to the NS server, together
 * with two enums that map log levels and bucket types to lowercase strings, and two static helpers
 * that reach the NS-server helper. Path constants are built from each other, so DEFAULT_POOL_API
 * "/pools/default" becomes CLUSTER_BUCKETS_API "/pools/default/buckets". Both helpers hand the
 * real work to an INsServerHelper and add no state of their own.
 */
package com.couchbase.analytics.util;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonValue;

import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class NsServerUtil {
    /**
     * Sub-paths of "/_cbauth", so PERMISSION_CHECK_API resolves to "/_cbauth/checkPermission".
     */
    public static final String CB_AUTH_API = "/_cbauth";
    public static final String PERMISSION_CHECK_API = CB_AUTH_API + "/checkPermission";
    public static final String EXTRACT_USER_FROM_CERT_API = CB_AUTH_API + "/extractUserFromCert";
    public static final String CB_LOG_API = "/_log";

    public static final String POOLS_API = "/pools";
    public static final String DEFAULT_POOL_API = POOLS_API + "/default";
    /**
     * Unlike its neighbours this path is not built from POOLS_API, because the streaming root is
     * "/poolsStreaming".
     */
    public static final String DEFAULT_POOL_API_STREAMING = "/poolsStreaming/default";
    public static final String NODE_SERVICES_STREAMING = POOLS_API + "/default/nodeServicesStreaming";
    public static final String RBAC_USERS_API = "/settings/rbac/users";
    public static final String CLUSTER_ENABLE_DP_API = "/settings" + "/developerPreview";
    /**
     * Resolves to "/pools/default/checkPermissions", which differs from the cbauth
     * "checkPermission" path above.
     */
    public static final String RBAC_USER_PERMISSION_API =
            NsServerUtil.DEFAULT_POOL_API + "/checkPermissions";
    public static final String CLUSTER_BUCKETS_API = NsServerUtil.DEFAULT_POOL_API + "/buckets";
    public static final String TERSE_BUCKET_API = NsServerUtil.DEFAULT_POOL_API + "/b";
    public static final String CLUSTER_BUCKETS_API_STREAMING = NsServerUtil.DEFAULT_POOL_API + "/bucketsStreaming";
    public static final String TERSE_BUCKETS_API_STREAMING = NsServerUtil.DEFAULT_POOL_API + "/bs";
    public static final String CLUSTER_NODE_SERVICES_API =
            NsServerUtil.DEFAULT_POOL_API + "/nodeServices";
    public static final String AUDIT_SETTINGS_API = "/settings/audit";
    /**
     * These are metadata keys rather than REST paths, so they carry no leading slash.
     */
    public static final String METADATA_REPLICAS_KEY = "cluster/state/metadata/replica";
    public static final String ENSURE_CC_KEY = "bootstrap/ensureCc";
    public static final String CB_LOG_ANALYTICS_COMPONENT = "analytics";
    public static final String LOGGING_CONFIG_KEY = "config/service/logging";
    public static final String SERVICE_CONFIG_KEY = "config/service/parameters";
    public static final String NODE_CONFIG_PREFIX = "config/node/";

    public static final int CB_REST_PORT_DEFAULT = 8091;
    public static final int CB_REST_SSL_PORT_DEFAULT = 18091;

    public enum NsServerLogLevel {
        INFO,
        WARN,
        ERROR;

        /**
         * Lowercases the constant name, so WARN becomes "warn".
         */
        public String toHttpArg() {
            return name().toLowerCase();
        }

        /**
         * Matches on the level's name. Any level other than WARN or ERROR, such as DEBUG or FATAL,
         * maps to INFO.
         */
        public static NsServerLogLevel fromLevel(Level level) {
            switch (level.name()) {
                case "WARN":
                    return NsServerUtil.NsServerLogLevel.WARN;
                case "ERROR":
                    return NsServerUtil.NsServerLogLevel.ERROR;
                case "INFO":
                default:
                    return NsServerUtil.NsServerLogLevel.INFO;
            }
        }
    }

    public enum BucketType {
        /**
         * When Jackson's feature for reading unknown enum values as the default is enabled,
         * unrecognised strings deserialize to UNKNOWN.
         */
        @JsonEnumDefaultValue UNKNOWN,
        MEMBASE,
        MEMCACHED,
        EPHEMERAL,
        MAGMA;

        /**
         * Serializes as the lowercase name, for example "ephemeral".
         */
        @JsonValue
        String jsonValue() {
            return name().toLowerCase();
        }

        /**
         * Uppercases its input before valueOf, so "Magma" gives MAGMA and an unrecognised name
         * gives UNKNOWN. A null input throws NullPointerException from toUpperCase, which is not
         * caught.
         */
        public static BucketType fromJson(String jsonValue) {
            try {
                return valueOf(jsonValue.toUpperCase());
            } catch (IllegalArgumentException e) {
                return UNKNOWN;
            }
        }
    }

    private NsServerUtil() {
    }

    /**
     * Returns the bucket UUID from NS-server.
     */
    public static String getKVBucketUuid(INsServerHelper nsServerHelper, String bucketName)
            throws HyracksDataException {
        // Only null is rejected here; an empty name is passed on to the helper.
        if (bucketName == null) {
            throw new IllegalArgumentException("Bucket name must not be null");
        }

        return nsServerHelper.getBucketUuid(bucketName);
    }

    /**
     * Logs a message at the INFO level through the NS-server helper.
     *
     * @param mdProvider      {@link MetadataProvider}
     * @param fallBackLogger  logger handed to the NS-server helper
     * @param format          message
     * @param messageArgument message arguments
     */
    public static void logInfo(MetadataProvider mdProvider, Logger fallBackLogger, String format,
            Object... messageArgument) {
        // Looks up the helper on every call through the provider's application context and passes
        // the fallback logger along.
        NsServerUtil.getNsServerHelper(mdProvider).log(Level.INFO, fallBackLogger, format, messageArgument);
    }

    private static INsServerHelper getNsServerHelper(MetadataProvider mdProvider) {
        // The cast requires the application context to be an IAnalyticsApplicationContext,
        // otherwise a ClassCastException is thrown.
        IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) mdProvider.getApplicationContext();
        return analyticsAppCtx.getNsServerHelper();
    }
}
