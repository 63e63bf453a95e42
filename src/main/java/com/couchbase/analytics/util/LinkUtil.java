/*
 * Turns link and bucket names into slash-separated canonical strings. Every overload funnels into
 * the LinkFullyQualifiedName version, and the bucket forms append "/" and the bucket name to the
 * link's form.
 */
package com.couchbase.analytics.util;

import com.couchbase.analytics.common.metadata.BucketFullyQualifiedName;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.external.ILinkReference;

public class LinkUtil {

    private LinkUtil() {
    }

    public static String toCanonicalForm(ILinkReference linkRef) {
        return toCanonicalForm(linkRef.getFullyQualifiedName());
    }

    public static String toCanonicalForm(LinkFullyQualifiedName linkName) {
        // For example, scope form S and link L give "S/L", and with bucket B "S/L/B". The
        // aggregated local link gives "Local", or "Local/B" with a bucket.
        return linkName.equals(LinkFullyQualifiedName.AGGREGATED_LOCAL_LINK_NAME) ? "Local" :
                linkName.getScopeCanonicalForm() + "/" + linkName.getLink();
    }

    public static String toCanonicalForm(LinkFullyQualifiedName linkName, String bucket) {
        return toCanonicalForm(linkName) + "/" + bucket;
    }

    public static String toCanonicalForm(BucketFullyQualifiedName bucket) {
        return toCanonicalForm(bucket.getLink(), bucket.getBucket());
    }
}
