package com.couchbase.analytics.util;

import com.couchbase.analytics.auth.IAuthorizationProvider;
import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.auth.User;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.request.AnalyticsServletRequest;

import java.util.Map;

import org.apache.asterix.common.api.IApplicationContext;
import org.apache.asterix.translator.IRequestParameters;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.http.api.IServletRequest;

/**
 * Permission constants use "[.]" as a bucket placeholder, which permissionForBucket swaps for a
 * concrete bucket name.
 */
public class AuthUtil {
    public static final String USER_HTTP_HEADER_NAME = "user";
    public static final String ANY_BUCKET_IDENTIFIER = "[.]";
    public static final String ANY_COLLECTION_IDENTIFIER = "[.:.:.]";
    public static final String CLUSTER_SETTING_WRITER = "cluster.settings!write";
    public static final String CLUSTER_SETTING_READER = "cluster.settings!read";
    public static final String ANALYTICS_READ_PERMISSION = "cluster.analytics!select";
    public static final String ANALYTICS_BACKUP_PERMISSION = "cluster.analytics!backup";
    public static final String ANALYTICS_ADMIN_PERMISSION = "cluster.analytics!manage";
    public static final String ANALYTICS_COLLECTION_SELECT_PERMISSION =
            "cluster.collection" + ANY_COLLECTION_IDENTIFIER + ".analytics!select";
    public static final String BUCKET_DOCS_READ_PERMISSION = "cluster.bucket" + ANY_BUCKET_IDENTIFIER + ".data.docs!read";
    public static final String ANALYTICS_MANAGER_PERMISSION =
            "cluster.bucket" + ANY_BUCKET_IDENTIFIER + ".analytics!manage";

    private AuthUtil() {
    }

    /**
     * Validates the provided request for analytics manager permissions
     * (role = analytics_manager) for the
     * provided bucket and bucket document read (role = data_reader) rights.
     * If validation fails an HyracksDataException is thrown.
     *
     * @param appCtx            application context
     * @param requestParameters request parameters with the key "user".
     * @param bucketName        Name of the bucket.
     * @throws HyracksDataException If required manage analytics and read document permissions are not present for
     *                              provided bucket.
     */
    public static void validateManagerPermissions(IApplicationContext appCtx, IRequestParameters requestParameters,
                                                  String bucketName, boolean external) throws HyracksDataException {
        validateManagerPermissions(appCtx, requestParameters.getOptionalParameters(), bucketName, external);
    }

    /**
     * Validates the provided request for analytics manager permissions
     * (role = analytics_manager) for the
     * provided bucket and bucket document read (role = data_reader) rights.
     * If validation fails an HyracksDataException is thrown.
     *
     * @param appCtx             application context
     * @param optionalParameters A map with the key "user".
     * @param bucketName         Name of the bucket.
     * @throws HyracksDataException If required manage analytics and read document permissions are not present
     *                              for provided bucket.
     */
    public static void validateManagerPermissions(IApplicationContext appCtx,
                                                  Map<String, String> optionalParameters, String bucketName,
                                                  boolean external)
            throws HyracksDataException {
        // The null check comes before the external shortcut, so a null bucket name is rejected
        // even for external requests.
        if (bucketName == null) {
            throw new IllegalArgumentException("Bucket name must not be null");
        }

        // authorization is skipped when external
        if (external) {
            return;
        }

        // The user comes from the "user" entry, which HttpAuthUtil.getOptionalParamProvider fills
        // with the serialized authenticated user.
        User user = getUser(optionalParameters);

        IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) appCtx;
        // Both bucket-scoped checks must pass. The manager check runs first, so a user lacking
        // both is reported with the manager permission.
        IAuthorizationProvider authorizationProvider = analyticsAppCtx.getNsServerHelper().getAuthorizationProvider();

        // user needs manager permissions on bucket
        checkPermission(authorizationProvider, user, permissionForBucket(ANALYTICS_MANAGER_PERMISSION, bucketName));
        // user needs read permissions on bucket
        checkPermission(authorizationProvider, user, permissionForBucket(BUCKET_DOCS_READ_PERMISSION, bucketName));
    }

    /**
     * Checks only the cluster-wide select permission, with no bucket scope.
     */
    public static void validateAnalyticsSelectPermission(IAuthorizationProvider authorizationProvider,
                                                         Map<String, String> optionalParameters)
            throws HyracksDataException {
        User user = getUser(optionalParameters);
        checkPermission(authorizationProvider, user, ANALYTICS_READ_PERMISSION);
    }

    //Validate cluster.settings!write with cluster.analytics!backup as fallback permission for DDL operations
    public static void validateDataverseDdlPermission(IApplicationContext appCtx, IRequestParameters requestParameters)
            throws HyracksDataException {
        User user = getUser(requestParameters.getOptionalParameters());

        IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) appCtx;
        IAuthorizationProvider authorizationProvider = analyticsAppCtx.getNsServerHelper().getAuthorizationProvider();

        // Either permission is enough. The error always names the settings-write permission, even
        // when the backup permission was the one checked last.
        if (!authorizationProvider.isUserAllowed(user, CLUSTER_SETTING_WRITER)
                && !authorizationProvider.isUserAllowed(user, ANALYTICS_BACKUP_PERMISSION)) {
            throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION, CLUSTER_SETTING_WRITER);
        }
    }

    public static void validateAnalyticsAdminPermission(IApplicationContext appCtx, IUser user)
            throws HyracksDataException {
        IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) appCtx;
        IAuthorizationProvider authorizationProvider = analyticsAppCtx.getNsServerHelper().getAuthorizationProvider();
        if (!authorizationProvider.isUserAllowed(user, ANALYTICS_ADMIN_PERMISSION)) {
            throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION, ANALYTICS_ADMIN_PERMISSION);
        }
    }

    /**
     * Replaces every "[.]" with the bracketed bucket name. For example,
     * "cluster.bucket[.].analytics!manage" with "travel" gives
     * "cluster.bucket[travel].analytics!manage". Permissions without the placeholder come back
     * unchanged.
     */
    public static String permissionForBucket(String permission, String bucketName) {
        return permission.replace(ANY_BUCKET_IDENTIFIER, "[" + bucketName + "]");
    }

    public static String getSelectPermissionForCollection(String bucketName, String scope, String collection) {
        return permissionForCollection(ANALYTICS_COLLECTION_SELECT_PERMISSION, bucketName, scope, collection);
    }

    public static String permissionForCollection(String permission, String bucketName, String scope,
            String collection) {
        return permission.replace(ANY_COLLECTION_IDENTIFIER, "[" + bucketName + ":" + scope + ":" + collection + "]");
    }

    /**
     * The request must have been wrapped in AnalyticsServletRequest; any other IServletRequest
     * fails this cast with ClassCastException.
     */
    public static IUser getUser(IServletRequest request) {
        AnalyticsServletRequest authenticatedRequest = (AnalyticsServletRequest) request;
        return authenticatedRequest.getUser();
    }

    public static void checkPermission(IAuthorizationProvider authorizationProvider, User user, String permission)
            throws HyracksDataException {
        if (!authorizationProvider.isUserAllowed(user, permission)) {
            throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION, permission);
        }
    }

    /**
     * Parses the JSON stored under "user"; optionalParameters itself must not be null.
     */
    public static User getUser(Map<String, String> optionalParameters) throws HyracksDataException {
        String userJson = optionalParameters.get(USER_HTTP_HEADER_NAME);
        return User.fromJson(userJson);
    }
}
