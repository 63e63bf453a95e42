/*
 * Returns true for any reference that is not a remote link, and for a remote link only when its
 * cluster compatibility is at least VERSION_70.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.compat.ClusterCompatibility;

public final class CbLinkUtil {

    private CbLinkUtil() {
        throw new AssertionError("do not instantiate");
    }

    public static boolean closesConnectionOnLostPermissions(CbLinkReference linkRef) {
        return !(linkRef instanceof CbRemoteLinkReference)
                || ((CbRemoteLinkReference) linkRef).getLinkDetails()
                        .getClusterCompatibility() >= ClusterCompatibility.VERSION_70;
    }
}
