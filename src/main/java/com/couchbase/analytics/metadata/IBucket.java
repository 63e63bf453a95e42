/*
 * Metadata entity for a bucket bound to a link: its name, dataverse and link name, qualified and
 * display names, the id of its active entity and whether it runs.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.common.metadata.BucketFullyQualifiedName;

import org.apache.asterix.active.EntityId;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.metadata.api.IExtensionMetadataEntity;

public interface IBucket extends IExtensionMetadataEntity {
    String getBucketName();

    EntityId getActiveEntityId();

    boolean isRunning();

    BucketFullyQualifiedName getFullyQualifiedName();

    String getFullyQualifiedDisplayName();

    DataverseName getDataverseName();

    String getLinkName();
}
