/*
 * Central permission checks for analytics requests. The calling user travels as JSON text in the
 * optional request parameters under "user" and is rebuilt with User.fromJson. Each check then asks
 * an IAuthorizationProvider whether the user holds a permission string, and throws
 * AnalyticsHyracksException with USER_MISSING_PERMISSION when the answer is no. The provider is
 * either passed in or taken from getNsServerHelper() on the application context. Permission
 * constants are templates with wildcard brackets, which permissionForBucket and
 * permissionForCollection replace with concrete names, while link-scoped checks are handed to the
 * ILinkReference, which picks the permission itself.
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
     * Key used in both directions: HttpAuthUtil's parameter provider stores the user's text under
     * it, and getUser(Map) reads it back.
     */
    public static final String USER_HTTP_HEADER_NAME = "user";

    /**
     * Wildcard placeholders that the replace calls below match literally; the bucket form has one
     * slot, and the collection form has three separated by colons.
     */
    public static final String ANY_BUCKET_IDENTIFIER = "[.]";
    public static final String ANY_COLLECTION_IDENTIFIER = "[.:.:.]";

    public static final String CB_ON_BEHALF_OF_HEADER = "cb-on-behalf-of";
    public static final String CB_ON_BEHALF_EXTRAS_HEADER = "cb-on-behalf-extras";

    private static final String DCP_READ_SUFFIX = ".data.dcp!read";
    private static final String DCPSTREAM_READ_SUFFIX = ".data.dcpstream!read";

    public static final String FULL_ADMIN_PERMISSION = "cluster.admin.diag!write";
    public static final String CLUSTER_SETTING_WRITER = "cluster.settings!write";
    public static final String CLUSTER_SETTING_READER = "cluster.settings!read";

    public static final String ANALYTICS_READ_PERMISSION = "cluster.analytics!select";
    public static final String ANALYTICS_ADMIN_PERMISSION = "cluster.analytics!manage";
    public static final String ANALYTICS_BACKUP_PERMISSION = "cluster.analytics!backup";
    public static final String CLUSTER_STATS_READER = "cluster.admin.internal.stats!read";

    /**
     * Yields "cluster.bucket[.]", so BUCKET_DCP_READ_PERMISSION reads
     * "cluster.bucket[.].data.dcp!read" until a bucket name is substituted.
     */
    private static final String BUCKET_PERMISSION_PREFIX = "cluster.bucket" + ANY_BUCKET_IDENTIFIER;
    public static final String BUCKET_DCP_READ_PERMISSION = BUCKET_PERMISSION_PREFIX + DCP_READ_SUFFIX;

    public static final String ANALYTICS_MANAGER_PERMISSION =
            BUCKET_PERMISSION_PREFIX + ".analytics!manage";

    public static final String BUCKET_DCPSTREAM_READ_PERMISSION =
            BUCKET_PERMISSION_PREFIX + DCPSTREAM_READ_SUFFIX;

    /**
     * Yields "cluster.collection[.:.:.]"; for example, ANALYTICS_COLLECTION_SELECT_PERMISSION is
     * "cluster.collection[.:.:.].analytics!select".
     */
    private static final String COLLECTION_PERMISSION_PREFIX = "cluster.collection" + ANY_COLLECTION_IDENTIFIER;

    public static final String ANALYTICS_COLLECTION_SELECT_PERMISSION =
            COLLECTION_PERMISSION_PREFIX + ".analytics!select";

    public static final String COLLECTION_DCPSTREAM_READ_PERMISSION =
            COLLECTION_PERMISSION_PREFIX + DCPSTREAM_READ_SUFFIX;

    private AuthUtil() {
    }

    public static void validateManagerPermissions(IRequestParameters requestParameters, String bucketName,
            ILinkReference link) throws HyracksDataException {
        validateManagerPermissions(requestParameters.getOptionalParameters(), bucketName, link);
    }

    public static void validateManagerPermissions(Map<String, String> optionalParameters, String bucketName,
            ILinkReference link) throws HyracksDataException {
        // Arguments are checked before the user JSON is parsed, so a missing bucket or link fails
        // with a NullPointerException naming it and no parsing happens.
        Objects.requireNonNull(bucketName, "bucketName");
        Objects.requireNonNull(link, "linkRef");
        User user = getUser(optionalParameters);
        // The link implementation decides which permission is checked and against which bucket.
        link.validateManagerPermission(user, bucketName);
    }

    public static void validateDcpReadPermission(User user, String bucketName, ILinkReference link)
            throws HyracksDataException {
        Objects.requireNonNull(bucketName, "bucketName");
        Objects.requireNonNull(link, "linkRef");
        // The user arrives already resolved and is not null-checked here; only the bucket and the
        // link are.
        link.validateDcpReadPermission(user, bucketName);
    }

    /**
     * Collection-level variant: bucket, scope, collection and link must all be non-null before the
     * link performs the check.
     */
    public static void validateDcpReadPermission(User user, String bucket, String scope, String collection,
            ILinkReference link) throws HyracksDataException {
        Objects.requireNonNull(bucket, "bucket");
        Objects.requireNonNull(link, "linkRef");
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(collection, "collection");
        link.validateDcpReadPermission(user, bucket, scope, collection);
    }

    /**
     * Returns the parsed user so callers can reuse it without parsing again. The select check uses
     * the wildcard collection permission as it stands, with no bucket, scope or collection
     * substituted.
     */
    public static IUser ensureQueryServicePermission(IAuthorizationProvider authorizationProvider,
            Map<String, String> optionalParameters) throws HyracksDataException {
        // anonymous users are rejected; non-admins need the collection select permission
        User user = getUser(optionalParameters);
        if (user.getDomain() == IUser.UserDomain.ANONYMOUS) {
            throw new AnalyticsHyracksException(ErrorCode.UNAUTHORIZED_USER);
        }
        if (!user.isAnalyticsAdmin()) {
            checkPermission(authorizationProvider, user, ANALYTICS_COLLECTION_SELECT_PERMISSION);
        }
        return user;
    }

    /**
     * Passes when the user holds either the analytics manage permission or the analytics backup
     * permission; the error names only the manage permission, even when both are missing.
     */
    public static void validateDataverseDdlPermission(IApplicationContext appCtx, IRequestParameters requestParameters)
            throws HyracksDataException {
        User user = AuthUtil.getUser(requestParameters.getOptionalParameters());
        // The cast requires the analytics application context; any other IApplicationContext
        // implementation makes it throw ClassCastException.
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
     * Overload for callers that already hold the user, such as the one parsed from request
     * parameters just above.
     */
    public static void validateAnalyticsAdminPermission(IApplicationContext appCtx, IUser user)
            throws HyracksDataException {
        IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) appCtx;
        IAuthorizationProvider authorizationProvider = analyticsAppCtx.getNsServerHelper().getAuthorizationProvider();
        if (!authorizationProvider.isUserAllowed(user, ANALYTICS_ADMIN_PERMISSION)) {
            throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION, ANALYTICS_ADMIN_PERMISSION);
        }
    }

    /**
     * Same pattern as the analytics admin check, but against FULL_ADMIN_PERMISSION.
     */
    public static void validateFullAdminPermission(IApplicationContext appCtx, IUser user) throws HyracksDataException {
        IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) appCtx;
        IAuthorizationProvider authorizationProvider = analyticsAppCtx.getNsServerHelper().getAuthorizationProvider();
        if (!authorizationProvider.isUserAllowed(user, FULL_ADMIN_PERMISSION)) {
            throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION, FULL_ADMIN_PERMISSION);
        }
    }

    /**
     * Example: bucket "b", scope "s" and collection "c" give
     * "cluster.collection[b:s:c].analytics!select".
     */
    public static String getSelectPermissionForCollection(String bucketName, String scope, String collection) {
        return permissionForCollection(AuthUtil.ANALYTICS_COLLECTION_SELECT_PERMISSION, bucketName, scope, collection);
    }

    /**
     * String.replace swaps every literal occurrence without using a regex, so a permission without
     * "[.]" comes back unchanged. Example: BUCKET_DCP_READ_PERMISSION with "travel" gives
     * "cluster.bucket[travel].data.dcp!read". Names are inserted verbatim.
     */
    public static String permissionForBucket(String permission, String bucketName) {
        return permission.replace(ANY_BUCKET_IDENTIFIER, "[" + bucketName + "]");
    }

    public static String permissionForCollection(String permission, String bucketName, String scope, String collection) {
        // Only the three-slot "[.:.:.]" placeholder is replaced, so a bucket template passed here
        // is returned unchanged.
        return permission.replace(ANY_COLLECTION_IDENTIFIER, "[" + bucketName + ":" + scope + ":" + collection + "]");
    }

    /**
     * The request must be an AnalyticsServletRequest, which carries the user already attached to
     * it; any other IServletRequest makes the cast throw ClassCastException.
     */
    public static IUser getUser(IServletRequest request) {
        AnalyticsServletRequest authenticatedRequest = (AnalyticsServletRequest) request;
        return authenticatedRequest.getUser();
    }

    /**
     * Shared throw-on-denial helper; the exception carries the exact permission string that was
     * refused.
     */
    public static void checkPermission(IAuthorizationProvider authorizationProvider, User user, String permission)
            throws HyracksDataException {
        if (!authorizationProvider.isUserAllowed(user, permission)) {
            throw new AnalyticsHyracksException(ErrorCode.USER_MISSING_PERMISSION, permission);
        }
    }

    /**
     * Reads the "user" entry and hands its text, as found, to User.fromJson.
     */
    public static User getUser(Map<String, String> optionalParameters) throws HyracksDataException {
        String userJson = optionalParameters.get(USER_HTTP_HEADER_NAME);
        return User.fromJson(userJson);
    }

}
