/*
 * Metadata entity for a link: a fully qualified name (dataverse plus link name), a LinkType and a
 * nullable active flag. Fields are final; the copy constructor makes a new Link differing only in
 * the flag, and createLocal builds the per-dataverse Local link. LinkType maps each kind to a
 * lower-case public id for callers and an upper-case form stored in metadata.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.util.OptionalBoolean;

import java.util.Objects;
import java.util.stream.Stream;

import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.metadata.api.ExtensionMetadataDatasetId;
import org.apache.asterix.metadata.api.IExtensionMetadataEntity;
import org.apache.asterix.metadata.utils.DatasetUtil;

public class Link implements IExtensionMetadataEntity {
    private static final long serialVersionUID = 4L;

    public static final String LINK_LOCAL = "Local";

    /**
     * Char plus string concatenation gives the string "^Local".
     */
    public static final String AGGREGATED_LOCAL_LINK_DATAVERSE_ID = '^' + LINK_LOCAL;

    public static final DataverseName AGGREGATED_LOCAL_LINK_DATAVERSE =
            DataverseName.createBuiltinDataverseName(AGGREGATED_LOCAL_LINK_DATAVERSE_ID);

    private final LinkFullyQualifiedName name;

    private final LinkType type;

    /**
     * Nullable: null means the state is unknown, which isActive exposes as an empty
     * OptionalBoolean rather than false.
     */
    private final Boolean active;

    public Link(DataverseName dataverseName, String linkName, LinkType type, Boolean active) {
        this(new LinkFullyQualifiedName(Objects.requireNonNull(dataverseName), Objects.requireNonNull(linkName)), type,
                active);
    }

    /**
     * Unlike the other constructor this one does not null-check name, but type is checked on every
     * construction path.
     */
    public Link(LinkFullyQualifiedName name, LinkType type, Boolean active) {
        this.name = name;
        this.type = Objects.requireNonNull(type);
        this.active = active;
    }

    /**
     * Goes through the first constructor, so the copy re-checks dataverse and link name and
     * rebuilds the qualified name.
     */
    public Link(Link copyFrom, boolean active) {
        this(copyFrom.getDataverseName(), copyFrom.getLinkName(), copyFrom.getType(), active);
    }

    public static Link createLocal(DataverseName dataverseName) {
        return new Link(dataverseName, LINK_LOCAL, LinkType.CB_LOCAL, true);
    }

    @Override
    public ExtensionMetadataDatasetId getDatasetId() {
        return CbMetadataConstants.CB_LINK_DATASET_ID;
    }

    public DataverseName getDataverseName() {
        return name.getDataverse();
    }

    public LinkFullyQualifiedName getName() {
        return name;
    }

    public String getLinkName() {
        return name.getLink();
    }

    public LinkType getType() {
        return type;
    }

    public OptionalBoolean isActive() {
        return OptionalBoolean.ofNullable(active);
    }

    @Override
    public String toString() {
        return String.format("Link{name='%s', type='%s', active='%s'}", name, type, active);
    }

    /**
     * Treats a null link and an unknown flag alike as inactive.
     */
    public static boolean isActive(Link link) {
        return link != null && link.isActive().getOrElse(false);
    }

    public String getFullyQualifiedDisplayName() {
        return name.getDisplayName();
    }

    public static String getFullyQualifiedDisplayName(DataverseName dataverseName, String linkName) {
        return DatasetUtil.getFullyQualifiedDisplayName(dataverseName, linkName);
    }

    /**
     * CB_LOCAL has no public id, so neither lookup below ever returns it; the flag marks S3 and
     * Azure Blob as links for external datasets.
     */
    public enum LinkType {
        CB_LOCAL(null, false),
        CB_REMOTE("couchbase", false),
        S3("s3", true),
        AZURE_BLOB("azureblob", true);

        private final String publicId;
        private final boolean isExternalDatasetLink;

        LinkType(String publicId, boolean isExternalDatasetLink) {
            this.publicId = publicId;
            this.isExternalDatasetLink = isExternalDatasetLink;
        }

        public String getPublicId() {
            return publicId;
        }

        /**
         * Case-insensitive: "S3", "s3" and "AzureBlob" all match. Returns null, not an exception,
         * when nothing matches.
         */
        public static LinkType findByPublicId(String publicId) {
            Objects.requireNonNull(publicId, "publicId cannot be null");
            return Stream.of(values()).filter(type -> publicId.equalsIgnoreCase(type.getPublicId())).findAny()
                    .orElse(null);
        }

        /**
         * E.g. AZURE_BLOB gives "AZUREBLOB"; CB_LOCAL gives null.
         */
        public String getMetadataValue() {
            return publicId == null ? null : publicId.toUpperCase();
        }

        /**
         * Exact-case match against getMetadataValue, so "azureblob" finds nothing while
         * "AZUREBLOB" finds AZURE_BLOB; null when unmatched.
         */
        public static LinkType findByMetadataValue(String metadataValue) {
            Objects.requireNonNull(metadataValue, "metadataValue cannot be null");
            return Stream.of(values()).filter(type -> metadataValue.equals(type.getMetadataValue())).findAny()
                    .orElse(null);
        }

        public boolean isExternalDatasetLink() {
            return isExternalDatasetLink;
        }
    }
}
