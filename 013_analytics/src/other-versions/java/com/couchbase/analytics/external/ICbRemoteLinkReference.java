/*
 * Narrows a Couchbase link reference so its link details are typed as remote Couchbase details.
 */
package com.couchbase.analytics.external;

public interface ICbRemoteLinkReference extends ICbLinkReference {
    @Override
    ICbRemoteLinkDetails getLinkDetails();
}
