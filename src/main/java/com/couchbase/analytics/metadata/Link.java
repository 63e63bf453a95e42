/*
 * Represents one named link inside a dataverse as a metadata entity stored in the link dataset,
 * with a link type and an optional active flag. Every constructor funnels into the one taking a
 * fully qualified name, which requires a non-null type but accepts a null active flag, meaning the
 * state is unknown. LinkType ties each kind to a lowercase public id, an uppercase metadata value
 * derived from it, and a flag for kinds that serve external datasets.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;

import java.util.Objects;
import java.util.stream.Stream;

import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.metadata.api.ExtensionMetadataDatasetId;
import org.apache.asterix.metadata.api.IExtensionMetadataEntity;
import org.apache.asterix.metadata.utils.DatasetUtil;
import org.apache.hyracks.util.OptionalBoolean;

public class Link implements IExtensionMetadataEntity {

    private static final long serialVersionUID = 4L;
    public static final String LINK_LOCAL = "Local";
    public static final String AGGREGATED_LOCAL_LINK_DATAVERSE_ID = "^Local";
    public static final DataverseName AGGREGATED_LOCAL_LINK_DATAVERSE =
            DataverseName.createBuiltinDataverseName(AGGREGATED_LOCAL_LINK_DATAVERSE_ID);

    private final LinkFullyQualifiedName name;
    private final LinkType type;
    /**
     * Nullable: null means unknown, which isActive() exposes as an empty OptionalBoolean and the
     * static isActive(Link) treats as inactive.
     */
    private final Boolean active;

    public Link(DataverseName dataverseName, String linkName, LinkType type, Boolean active) {
        // Both name parts are null-checked here; the constructor below does not check the fully
        // qualified name it is given.
        this(new LinkFullyQualifiedName(Objects.requireNonNull(dataverseName), Objects.requireNonNull(linkName)), type,
                active);
    }

    public Link(LinkFullyQualifiedName name, LinkType type, Boolean active) {
        this.name = name;
        this.type = Objects.requireNonNull(type);
        this.active = active;
    }

    /**
     * Keeps the name and type of the source link and replaces only the active flag, so this is the
     * way to flip a link on or off.
     */
    public Link(Link copyFrom, boolean active) {
        this(copyFrom.getDataverseName(), copyFrom.getLinkName(), copyFrom.getType(), active);
    }

    /**
     * Each dataverse's local link has the fixed name "Local", the CB_LOCAL type and is active.
     */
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
     * A null link and a link with unknown state both count as inactive.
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

    public enum LinkType {
        /**
         * CB_LOCAL has no public id and so no metadata value, so neither lookup below can ever
         * return it.
         */
        CB_LOCAL(null, false),
        CB_REMOTE("couchbase", false),
        S3("s3", true),
        AZURE_BLOB("azureblob", true),
        AZURE_DATA_LAKE("azuredatalake", true),
        GCS("gcs", true);

        private final String publicId;
        private final boolean isExternalDatasetLink;

        LinkType(String publicId, boolean isExternalDatasetLink) {
            this.publicId = publicId;
            this.isExternalDatasetLink = isExternalDatasetLink;
        }

        /**
         * @return {@link LinkType} public id
         */
        public String getPublicId() {
            return publicId;
        }

        /**
         * Matches case-insensitively, so "S3" and "s3" both give S3; throws on null input and
         * returns null when nothing matches.
         */
        public static LinkType findByPublicId(String publicId) {
            Objects.requireNonNull(publicId, "publicId cannot be null");
            return Stream.of(values()).filter(type -> publicId.equalsIgnoreCase(type.getPublicId())).findAny()
                    .orElse(null);
        }

        /**
         * Derived from the public id, e.g. AZURE_BLOB gives "AZUREBLOB" and CB_LOCAL gives null.
         */
        public String getMetadataValue() {
            return publicId == null ? null : publicId.toUpperCase();
        }

        /**
         * Unlike findByPublicId this match is case-sensitive against the uppercase form, so "S3"
         * finds S3 while "s3" finds nothing and returns null.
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
