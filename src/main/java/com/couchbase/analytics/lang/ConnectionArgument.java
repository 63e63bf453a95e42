/*
 * Holds the dataverse, link name and bucket names that a connection statement names. Only the
 * constructor sets them, and the getters return the stored references as given.
 */
package com.couchbase.analytics.lang;

import java.util.List;

import org.apache.asterix.common.metadata.DataverseName;

public class ConnectionArgument {

    private final DataverseName dataverse;

    private final String link;

    private final List<String> buckets;

    public ConnectionArgument(DataverseName dataverse, String link, List<String> buckets) {
        this.dataverse = dataverse;
        this.link = link;
        this.buckets = buckets;
    }

    public DataverseName getDataverse() {
        return dataverse;
    }

    public String getLink() {
        return link;
    }

    public List<String> getBuckets() {
        return buckets;
    }

    @Override
    public String toString() {
        // A null dataverse adds nothing. For example, a null dataverse, link "L" and buckets ["b"]
        // give "L[b]". There are no separators between the parts.
        return (dataverse != null ? dataverse : "") + link + buckets.toString();
    }
}
