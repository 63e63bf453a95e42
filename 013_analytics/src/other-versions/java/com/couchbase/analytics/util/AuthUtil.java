/*
 * Gathers permission strings and static checks that authorize analytics requests. The user is
 * recovered either from JSON stored under "user" in a request's optional parameters or from an
 * AnalyticsServletRequest. Most checks ask an IAuthorizationProvider, passed in directly or taken
 * from the application context's ns server helper, whether the user holds a permission string;
 * when the user does not, they throw USER_MISSING_PERMISSION naming that permission. Link-specific
 * checks delegate to ILinkReference after null checks. Permission templates carry wildcard
 * placeholders that permissionForBucket and permissionForCollection replace with concrete names.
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
    /**
     * This is the key in the optional-parameters map whose value is the user's JSON, read by
     * getUser(Map).
     */
    public static final String USER_HTTP_HEADER_NAME = "user";

    /**
     * This placeholder is swapped for "[bucket]" by permissionForBucket; the collection
     * placeholder that follows is swapped by permissionForCollection.
     */
    public static final String ANY_BUCKET_IDENTIFIER = "[.]";
    public static final String ANY_COLLECTION_IDENTIFIER = "[.:.:.]";
    private static final String DCP_READ_SUFFIX = ".data.dcp!read";
    private static final String DCPSTREAM_READ_SUFFIX = ".data.dcpstream!read";
    public static final String FULL_ADMIN_PERMISSION = "cluster.admin.diag!write";
    public static final String CLUSTER_SETTING_WRITER = "cluster.settings!write";
    public static final String CLUSTER_SETTING_READER = "cluster.settings!read";
    public static final String ANALYTICS_READ_PERMISSION = "cluster.analytics!select";
    public static final String ANALYTICS_ADMIN_PERMISSION = "cluster.analytics!manage";
    public static final String ANALYTICS_BACKUP_PERMISSION = "cluster.analytics!backup";
    public static final String CLUSTER_STATS_READER = "cluster.admin.internal.stats!read";
    private static final String BUCKET_PERMISSION_PREFIX = "cluster.bucket" + ANY_BUCKET_IDENTIFIER;
    /**
     * Example: this evaluates to "cluster.bucket[.].data.dcp!read" until a bucket name is
     * substituted.
     */
    public static final String BUCKET_DCP_READ_PERMISSION = BUCKET_PERMISSION_PREFIX + DCP_READ_SUFFIX;
    public static final String ANALYTICS_MANAGER_PERMISSION = BUCKET_PERMISSION_PREFIX + ".analytics!manage";
    public static final String BUCKET_DCPSTREAM_READ_PERMISSION = BUCKET_PERMISSION_PREFIX + DCPSTREAM_READ_SUFFIX;
    private static final String COLLECTION_PERMISSION_PREFIX = "cluster.collection" + ANY_COLLECTION_IDENTIFIER;
    /**
     * This evaluates to "cluster.collection[.:.:.].analytics!select".
     */
    public static final String ANALYTICS_COLLECTION_SELECT_PERMISSION =
            COLLECTION_PERMISSION_PREFIX + ".analytics!select";
    public static final String COLLECTION_DCPSTREAM_READ_PERMISSION =
            COLLECTION_PERMISSION_PREFIX + DCPSTREAM_READ_SUFFIX;

    private AuthUtil() {
    }

    public static void validateManagerPermissions(IRequestParameters requestParameters, String bucketName,
            ILinkReference linkRef) throws HyracksDataException {
        validateManagerPermissions(requestParameters.getOptionalParameters(), bucketName, linkRef);
    }

    public static void validateManagerPermissions(Map<String, String> optionalParameters, String bucketName,
            ILinkReference linkRef) throws HyracksDataException {
        // The null checks run before the user is decoded, so a missing argument fails with a
        // NullPointerException naming it.
        Objects.requireNonNull(bucketName, "bucketName");
        Objects.requireNonNull(linkRef, "linkRef");
        User user = getUser(optionalParameters);
        linkRef.validateManagerPermission(user, bucketName);
    }

    /**
     * Unlike validateManagerPermissions, this takes a user that has already been decoded.
     */
    public static void validateDcpReadPermission(User user, String bucketName, ILinkReference linkRef)
            throws HyracksDataException {
        Objects.requireNonNull(bucketName, "bucketName");
        Objects.requireNonNull(linkRef, "linkRef");
        linkRef.validateDcpReadPermission(user, bucketName);
    }

    public static void validateDcpReadPermission(User user, String bucket, String scope, String collection,
            ILinkReference linkRef) throws HyracksDataException {
        Objects.requireNonNull(bucket, "bucket");
        Objects.requireNonNull(linkRef, "linkRef");
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(collection, "collection");
        linkRef.validateDcpReadPermission(user, bucket, scope, collection);
    }

    public static IUser ensureQueryServicePermission(IAuthorizationProvider authorizationProvider,
            Map<String, String> optionalParameters) throws HyracksDataException {
        User user = getUser(optionalParameters);
        // Anonymous users are rejected with UNAUTHORIZED_USER before any permission lookup.
        if (user.getDomain() == IUser.UserDomain.ANONYMOUS) {
            throw new AnalyticsHyracksException(ErrorCode.UNAUTHORIZED_USER);
        }
        // Analytics admins skip the check. Everyone else must hold the collection-select template
        // with its wildcard placeholder left in place.
        if (!user.isAnalyticsAdmin()) {
            checkPermission(authorizationProvider, user, ANALYTICS_COLLECTION_SELECT_PERMISSION);
        }
        return user;
    }

    public static void validateDataverseDdlPermission(IApplicationContext appCtx,
            IRequestParameters requestParameters) throws HyracksDataException {
        User user = getUser(requestParameters.getOptionalParameters());
        // The cast requires appCtx to implement IAnalyticsApplicationContext; otherwise it throws
        // ClassCastException.
        IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) appCtx;
        IAuthorizationProvider authorizationProvider = analyticsAppCtx.getNsServerHelper().getAuthorizationProvider();
        // Either the admin permission or the backup permission is enough, but the error names only
        // the admin permission.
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

    public static void validateAnalyticsAdminPermission(IApplicationContext appCtx, IUser user)
            throws HyracksDataException {
        IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) appCtx;
        IAuthorizationProvider authorizationProvider = analyticsAppCtx.getNsServerHelper().getAuthorizationProvider();
        if (!authorizationProvider.isUserAllowed(user, ANALYTICS_ADMIN_PERMISSION)) {
            throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION, ANALYTICS_ADMIN_PERMISSION);
        }
    }

    public static void validateFullAdminPermission(IApplicationContext appCtx, IUser user) throws HyracksDataException {
        IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) appCtx;
        IAuthorizationProvider authorizationProvider = analyticsAppCtx.getNsServerHelper().getAuthorizationProvider();
        if (!authorizationProvider.isUserAllowed(user, FULL_ADMIN_PERMISSION)) {
            throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION, FULL_ADMIN_PERMISSION);
        }
    }

    /**
     * Example: ("b", "s", "c") gives "cluster.collection[b:s:c].analytics!select".
     */
    public static String getSelectPermissionForCollection(String bucketName, String scope, String collection) {
        return permissionForCollection(ANALYTICS_COLLECTION_SELECT_PERMISSION, bucketName, scope, collection);
    }

    public static String permissionForBucket(String permission, String bucketName) {
        // String.replace substitutes every literal occurrence and leaves a template without the
        // placeholder unchanged. For example, BUCKET_DCP_READ_PERMISSION with "travel" gives
        // "cluster.bucket[travel].data.dcp!read".
        return permission.replace(ANY_BUCKET_IDENTIFIER, "[" + bucketName + "]");
    }

    public static String permissionForCollection(String permission, String bucketName, String scope,
            String collection) {
        return permission.replace(ANY_COLLECTION_IDENTIFIER, "[" + bucketName + ":" + scope + ":" + collection + "]");
    }

    public static IUser getUser(IServletRequest request) {
        // The cast requires the request to be an AnalyticsServletRequest wrapper; any other
        // IServletRequest throws ClassCastException.
        AnalyticsServletRequest authenticatedRequest = (AnalyticsServletRequest) request;
        return authenticatedRequest.getUser();
    }

    public static void checkPermission(IAuthorizationProvider authorizationProvider, User user, String permission)
            throws HyracksDataException {
        if (!authorizationProvider.isUserAllowed(user, permission)) {
            throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION, permission);
        }
    }

    public static User getUser(Map<String, String> optionalParameters) throws HyracksDataException {
        // The JSON stored under "user" is decoded by User.fromJson.
        String userJson = optionalParameters.get(AuthUtil.USER_HTTP_HEADER_NAME);
        return User.fromJson(userJson);
    }
}
