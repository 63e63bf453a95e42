/*
 * Builds permission strings and checks them for the user of a request. The user arrives as JSON
 * under the "user" key of the optional request parameters and is parsed by User.fromJson. Link and
 * DCP checks hand the user to the ILinkReference. The other checks ask the IAuthorizationProvider,
 * taken from the application context's ns server helper or passed in, and throw
 * AnalyticsHyracksException with USER_MISSING_PERMISSION naming the permission. Templates holding
 * "[.]" or "[.:.:.]" are narrowed to one bucket or collection by literal string replacement.
 */
package com.couchbase.analytics.util;

import com.couchbase.analytics.auth.IAuthorizationProvider;
import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.auth.User;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.external.ILinkReference;
import com.couchbase.analytics.request.AnalyticsServletRequest;

import java.util.Map;
import java.util.Objects;

import org.apache.asterix.common.api.IApplicationContext;
import org.apache.asterix.translator.IRequestParameters;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.http.api.IServletRequest;

public class AuthUtil {
    private AuthUtil() {
    }

    public static final String USER_HTTP_HEADER_NAME = "user";

    /**
     * Placeholders inside permission templates, swapped for real names by permissionForBucket and
     * permissionForCollection.
     */
    public static final String ANY_BUCKET_IDENTIFIER = "[.]";
    public static final String ANY_COLLECTION_IDENTIFIER = "[.:.:.]"; // "[bucket:scope:collection]"
    private static final String DCP_READ_SUFFIX = ".data.dcp!read";
    private static final String DCPSTREAM_READ_SUFFIX = ".data.dcpstream!read";
    public static final String FULL_ADMIN_PERMISSION = "cluster.admin.diag!write";

    public static final String CLUSTER_SETTING_WRITER = "cluster.settings!write";

    public static final String CLUSTER_SETTING_READER = "cluster.settings!read";
    // for using CBAS to process queries - cluster level
    public static final String ANALYTICS_READ_PERMISSION = "cluster.analytics!select";

    public static final String ANALYTICS_ADMIN_PERMISSION = "cluster.analytics!manage";
    public static final String ANALYTICS_BACKUP_PERMISSION = "cluster.analytics!backup";

    // monitor access to the cluster for cbcollect etc
    public static final String CLUSTER_STATS_READER = "cluster.admin.internal.stats!read";

    /**
     * Gives "cluster.bucket[.]", so BUCKET_DCP_READ_PERMISSION is
     * "cluster.bucket[.].data.dcp!read" until a bucket name replaces "[.]".
     */
    private static final String BUCKET_PERMISSION_PREFIX = "cluster.bucket" + ANY_BUCKET_IDENTIFIER;
    public static final String BUCKET_DCP_READ_PERMISSION = BUCKET_PERMISSION_PREFIX + DCP_READ_SUFFIX;
    // for creating/edit links etc
    public static final String ANALYTICS_MANAGER_PERMISSION = BUCKET_PERMISSION_PREFIX + ".analytics!manage";
    public static final String BUCKET_DCPSTREAM_READ_PERMISSION = BUCKET_PERMISSION_PREFIX + DCPSTREAM_READ_SUFFIX;

    /**
     * Gives "cluster.collection[.:.:.]", so the select permission reads
     * "cluster.collection[.:.:.].analytics!select".
     */
    private static final String COLLECTION_PERMISSION_PREFIX = "cluster.collection" + ANY_COLLECTION_IDENTIFIER;
    public static final String ANALYTICS_COLLECTION_SELECT_PERMISSION = COLLECTION_PERMISSION_PREFIX + ".analytics!select";
    public static final String COLLECTION_DCPSTREAM_READ_PERMISSION =
            COLLECTION_PERMISSION_PREFIX + DCPSTREAM_READ_SUFFIX;

    /**
     * Unwraps the optional parameters and defers to the Map overload.
     */
    public static void validateManagerPermissions(IRequestParameters requestParameters, String bucketName, ILinkReference linkRef)
            throws HyracksDataException {
        validateManagerPermissions(requestParameters.getOptionalParameters(), bucketName, linkRef);
    }

    /**
     * Null names fail before the user JSON is parsed, and the link reference alone decides whether
     * the user may manage the bucket.
     */
    public static void validateManagerPermissions(Map<String, String> optionalParameters, String bucketName, ILinkReference linkRef)
            throws HyracksDataException {
        Objects.requireNonNull(bucketName, "bucketName");
        Objects.requireNonNull(linkRef, "linkRef");
        User user = getUser(optionalParameters);
        linkRef.validateManagerPermission(user, bucketName);
    }

    /**
     * The user is not null-checked here; only the names and the link are.
     */
    public static void validateDcpReadPermission(User user, String bucketName, ILinkReference linkRef)
            throws HyracksDataException {
        Objects.requireNonNull(bucketName, "bucketName");
        Objects.requireNonNull(linkRef, "linkRef");
        linkRef.validateDcpReadPermission(user, bucketName);
    }

    /**
     * All three names and the link must be non-null; the link reference decides the
     * collection-level DCP check.
     */
    public static void validateDcpReadPermission(User user, String bucket, String scope, String collection,
            ILinkReference linkRef) throws HyracksDataException {
        Objects.requireNonNull(bucket, "bucket");
        Objects.requireNonNull(linkRef, "linkRef");
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(collection, "collection");
        linkRef.validateDcpReadPermission(user, bucket, scope, collection);
    }

    /**
     * Rejects anonymous users before any provider call. Analytics admins skip the select check.
     * Everyone else is checked against the unnarrowed collection template, so the provider judges
     * the wildcard "[.:.:.]" form. Returns the parsed user for reuse.
     */
    public static IUser ensureQueryServicePermission(IAuthorizationProvider authorizationProvider,
            Map<String, String> optionalParameters) throws HyracksDataException {
        User user = AuthUtil.getUser(optionalParameters);
        if (user.getDomain() == IUser.UserDomain.ANONYMOUS) {
            throw new AnalyticsHyracksException(ErrorCode.UNAUTHORIZED_USER);
        }
        if (!user.isAnalyticsAdmin()) {
            checkPermission(authorizationProvider, user, AuthUtil.ANALYTICS_COLLECTION_SELECT_PERMISSION);
        }
        return user;
    }

    /**
     * Either the admin or the backup permission is enough. When both are missing, the error
     * reports only ANALYTICS_ADMIN_PERMISSION.
     */
    public static void validateAdminOrBackupPermission(IApplicationContext appCtx,
            IRequestParameters requestParameters) throws HyracksDataException {
        User user = getUser(requestParameters.getOptionalParameters());
        // The cast needs appCtx to implement IAnalyticsApplicationContext, or a ClassCastException
        // is thrown.
        IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) appCtx;
        IAuthorizationProvider authorizationProvider = analyticsAppCtx.getNsServerHelper().getAuthorizationProvider();
        if (!authorizationProvider.isUserAllowed(user, ANALYTICS_ADMIN_PERMISSION)
                && !authorizationProvider.isUserAllowed(user, ANALYTICS_BACKUP_PERMISSION)) {
            throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION, ANALYTICS_ADMIN_PERMISSION);
        }
    }

    public static void validateAnalyticsAdminPermission(IApplicationContext appCtx,
            IRequestParameters requestParameters) throws HyracksDataException {
        User user = getUser(requestParameters.getOptionalParameters());
        validateAnalyticsAdminPermission(appCtx, user);
    }

    /**
     * Takes an already resolved user, so callers holding an IUser skip JSON parsing.
     */
    public static void validateAnalyticsAdminPermission(IApplicationContext appCtx, IUser user)
            throws HyracksDataException {
        IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) appCtx;
        IAuthorizationProvider authorizationProvider = analyticsAppCtx.getNsServerHelper().getAuthorizationProvider();
        if (!authorizationProvider.isUserAllowed(user, AuthUtil.ANALYTICS_ADMIN_PERMISSION)) {
            throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION, ANALYTICS_ADMIN_PERMISSION);
        }
    }

    public static void validateFullAdminPermission(IApplicationContext appCtx, IUser user) throws HyracksDataException {
        IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) appCtx;
        IAuthorizationProvider authorizationProvider = analyticsAppCtx.getNsServerHelper().getAuthorizationProvider();
        if (!authorizationProvider.isUserAllowed(user, AuthUtil.FULL_ADMIN_PERMISSION)) {
            throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION, FULL_ADMIN_PERMISSION);
        }
    }

    /**
     * Example: ("b", "s", "c") yields "cluster.collection[b:s:c].analytics!select".
     */
    public static String getSelectPermissionForCollection(String bucketName, String scope, String collection) {
        return permissionForCollection(ANALYTICS_COLLECTION_SELECT_PERMISSION, bucketName, scope, collection);
    }

    /**
     * String.replace is literal and replaces every "[.]". For example, BUCKET_DCP_READ_PERMISSION
     * with "travel" becomes "cluster.bucket[travel].data.dcp!read". A permission without the
     * placeholder comes back unchanged. The name is inserted without escaping.
     */
    public static String permissionForBucket(String permission, String bucketName) {
        return permission.replace(ANY_BUCKET_IDENTIFIER, "[" + bucketName + "]");
    }

    /**
     * Names are joined with ":" inside brackets without escaping, so a name holding ":" or "]"
     * changes the resulting string's shape.
     */
    public static String permissionForCollection(String permission, String bucketName, String scope, String collection) {
        return permission.replace(ANY_COLLECTION_IDENTIFIER,
                "[" + bucketName + ":" + scope + ":" + collection + "]");
    }

    /**
     * Only works for requests that are AnalyticsServletRequest instances; others fail the cast.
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
     * A missing "user" entry makes Map.get return null, which is passed straight to User.fromJson.
     */
    public static User getUser(Map<String, String> optionalParameters) throws HyracksDataException {
        String userJson = optionalParameters.get(AuthUtil.USER_HTTP_HEADER_NAME);
        return User.fromJson(userJson);
    }
}
