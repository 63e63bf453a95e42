/*
 * Names a link by its dataverse plus its link name, as an immutable value with equality, hashing
 * and ordering on both fields. For JSON, Jackson writes only "name" (the link) and "scope" (the
 * dataverse's canonical form) and leaves out the dataverse object and the display name. The
 * AGGREGATED_LOCAL_LINK_NAME constant marks the local link in the aggregated dataverse, which gets
 * a fixed display name of its own.
 */
package com.couchbase.analytics.common.metadata;

import com.couchbase.analytics.metadata.Link;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.metadata.utils.DatasetUtil;

public final class LinkFullyQualifiedName implements Serializable, Comparable<LinkFullyQualifiedName> {
    private static final long serialVersionUID = 1L;

    /**
     * BucketEntityId compares only the link name against this constant's "Local", so a link called
     * "Local" in any dataverse has its lock dataverse redirected to the aggregated one.
     */
    public static final LinkFullyQualifiedName AGGREGATED_LOCAL_LINK_NAME =
            new LinkFullyQualifiedName(Link.AGGREGATED_LOCAL_LINK_DATAVERSE, "Local");
    public static final String AGGREGATED_LOCAL_DISPLAY_NAME = "<aggregated Local>";

    private final DataverseName dataverse;
    private final String link;

    public LinkFullyQualifiedName(DataverseName dataverse, String link) {
        this.dataverse = dataverse;
        this.link = link;
    }

    @JsonProperty("name")
    public String getLink() {
        return link;
    }

    @JsonProperty("scope")
    public String getScopeCanonicalForm() {
        return dataverse.getCanonicalForm();
    }

    @JsonIgnore
    public DataverseName getDataverse() {
        return dataverse;
    }

    @JsonIgnore
    public String getDisplayName() {
        // Any link in the aggregated local dataverse shows as "<aggregated Local>", whatever its
        // name; all other links use the dataset display format.
        return dataverse.equals(Link.AGGREGATED_LOCAL_LINK_DATAVERSE) ? AGGREGATED_LOCAL_DISPLAY_NAME
                : DatasetUtil.getFullyQualifiedDisplayName(dataverse, link);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataverse, link);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LinkFullyQualifiedName that = (LinkFullyQualifiedName) o;
        return Objects.equals(dataverse, that.dataverse) && Objects.equals(link, that.link);
    }

    public String toString() {
        // Uses DataverseName's toString rather than getCanonicalForm(), so this text can differ
        // from the JSON "scope" value.
        return dataverse + "." + link;
    }

    @Override
    public int compareTo(LinkFullyQualifiedName o) {
        // Sorted by dataverse first; the link name breaks ties only within the same dataverse.
        int dv = dataverse.compareTo(o.dataverse);
        return dv == 0 ? link.compareTo(o.link) : dv;
    }
}
