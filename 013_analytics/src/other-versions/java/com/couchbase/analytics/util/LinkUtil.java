package com.couchbase.analytics.util;

import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.external.ILinkReference;

/**
 * Builds the display strings used for links. The aggregated local link always renders as "Local".
 */
public class LinkUtil {

    private LinkUtil() {
    }

    public static String toCanonicalForm(ILinkReference linkRef) {
        return toCanonicalForm(linkRef.getFullyQualifiedName());
    }

    /**
     * The {@link LinkFullyQualifiedName#AGGREGATED_LOCAL_LINK_NAME} is rendered as "Local"; any other link is
     * rendered as its scope canonical form and link name separated by "/".
     *
     * @param linkName contains the scope and link
     * @return canonical form {@link LinkFullyQualifiedName#getScopeCanonicalForm()}/{@link LinkFullyQualifiedName#getLink()}
     */
    public static String toCanonicalForm(LinkFullyQualifiedName linkName) {
        // A scope canonical form "s" and link "l" give "s/l". The aggregated local link gives
        // "Local" regardless of its parts.
        return linkName.equals(LinkFullyQualifiedName.AGGREGATED_LOCAL_LINK_NAME) ? "Local"
                : linkName.getScopeCanonicalForm() + "/" + linkName.getLink();
    }

    /**
     * Appends the bucket to the link form, e.g. "s/l/b" or "Local/b".
     */
    public static String toCanonicalForm(LinkFullyQualifiedName linkName, String bucket) {
        return toCanonicalForm(linkName) + "/" + bucket;
    }
}
