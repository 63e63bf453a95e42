/*
 * Gathers metadata locks into the caller's LockList for creating datasets, locking buckets and
 * switching analytics on or off for a KV collection, building on the generic helpers of the base
 * class. Each public method only asks the given IMetadataLockManager for locks and adds them to
 * the passed LockList, keeping no state of its own. Bucket locks always follow a read lock on the
 * owning dataverse or the base class's shared pre-locks, and the dataset write lock comes last in
 * createDatasetBegin. The enable and disable methods chain the dataverse, dataset and optional
 * synonym steps in that order.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.common.metadata.BucketEntityId;
import com.couchbase.analytics.lang.ShadowDetailsDecl;

import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.config.DatasetConfig;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.common.metadata.LockList;
import org.apache.asterix.lang.common.statement.ExternalDetailsDecl;
import org.apache.asterix.metadata.utils.MetadataLockUtil;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.common.utils.Pair;

public final class CBMetadataLockUtil extends MetadataLockUtil {

    @Override
    public void createDatasetBegin(IMetadataLockManager lockMgr, LockList locks, DataverseName dataverseName,
            String datasetName, DataverseName itemTypeDataverseName, String itemTypeName, boolean itemTypeAnonymous,
            DataverseName metaItemTypeDataverseName, String metaItemTypeName, boolean metaItemTypeAnonymous,
            String nodeGroupName, String compactorName, boolean isDefaultCompactorName,
            DatasetConfig.DatasetType datasetType, Object recordDetails) throws AlgebricksException {
        // The shared pre-locks come first, so every dataset type takes them before any link,
        // bucket or dataset lock.
        createDatasetBeginPre(lockMgr, locks, dataverseName, itemTypeDataverseName, itemTypeName, itemTypeAnonymous,
                metaItemTypeDataverseName, metaItemTypeName, metaItemTypeAnonymous, nodeGroupName, compactorName,
                isDefaultCompactorName);
        switch (datasetType) {
            // An INTERNAL dataset without ShadowDetailsDecl takes no link or bucket lock, only the
            // final dataset write lock.
            case INTERNAL:
                // Lock the bucket of a shadow dataset
                if (recordDetails instanceof ShadowDetailsDecl) {
                    ShadowDetailsDecl sddDetails = (ShadowDetailsDecl) recordDetails;
                    // The pair's first element is the link's dataverse and its second the link
                    // name, and both key the bucket lock.
                    Pair<DataverseName, String> linkName =
                            CBMetadataUtil.getShadowDatasetLinkName(sddDetails, dataverseName);
                    acquireBucketEntityWriteLock(lockMgr, locks, linkName.first, linkName.second,
                            sddDetails.getBucketName());
                }
                break;
            case EXTERNAL:
                // The cast assumes EXTERNAL always carries ExternalDetailsDecl; any other object
                // throws ClassCastException before any link lock is taken.
                ExternalDetailsDecl edDetails = (ExternalDetailsDecl) recordDetails;
                Pair<DataverseName, String> linkName =
                        CBMetadataUtil.getExternalDatasetLinkName(edDetails, dataverseName);
                // External datasets lock no bucket, only a shared lock on the link under the "CB"
                // extension, the same key the bucket path uses.
                lockMgr.acquireExtensionEntityReadLock(locks, "CB", linkName.first, linkName.second);
                break;
            default:
                // Any other dataset type fails here, naming the type, before the dataset write
                // lock is requested.
                throw new IllegalStateException(String.valueOf(datasetType));
        }
        // Write lock on the dataset
        lockMgr.acquireDatasetWriteLock(locks, dataverseName, datasetName);
    }

    /**
     * Takes the dataverse, link and bucket names from the Bucket, then locks in the same order as
     * the overload below.
     */
    public void lockBucket(IMetadataLockManager lockMgr, LockList locks, Bucket bucket) throws AlgebricksException {
        // Lock the dataverse
        lockMgr.acquireDataverseReadLock(locks, bucket.getDataverseName());
        // Write lock on the bucket
        acquireBucketEntityWriteLock(lockMgr, locks, bucket.getDataverseName(), bucket.getLinkName(),
                bucket.getBucketName());
    }

    public void lockBucket(IMetadataLockManager lockMgr, LockList locks, DataverseName dataverseName, String linkName,
            String bucketName) throws AlgebricksException {
        // Lock the dataverse
        lockMgr.acquireDataverseReadLock(locks, dataverseName);
        // Write lock on the bucket
        acquireBucketEntityWriteLock(lockMgr, locks, dataverseName, linkName, bucketName);
    }

    /**
     * Acquires a write lock on the bucket and a read lock on the bucket's link
     */
    private void acquireBucketEntityWriteLock(IMetadataLockManager lockMgr, LockList locks,
            DataverseName dataverseName, String linkName, String bucketName) throws AlgebricksException {
        // The bucket lock's dataverse and entity names are built by BucketEntityId from the link
        // name together with the dataverse and the bucket name.
        lockMgr.acquireActiveEntityWriteLock(locks,
                BucketEntityId.getDataverseNameForMetadataLock(linkName, dataverseName),
                BucketEntityId.getActiveEntityNameForMetadataLock(linkName, bucketName));
        // A shared lock on the link, so several bucket and external-dataset operations can hold
        // the same link at once.
        lockMgr.acquireExtensionEntityReadLock(locks, "CB", dataverseName, linkName);
    }

    /**
     * Locks for creating the dataverse, then a shadow dataset, taken as INTERNAL with its
     * ShadowDetailsDecl so the bucket path runs, with non-anonymous types, and then an optional
     * synonym.
     */
    public void alterKVCollectionEnableAnalyticsBegin(IMetadataLockManager lockMgr, LockList locks,
            DataverseName dataverseName, String datasetName, ShadowDetailsDecl datasetDetails,
            DataverseName itemTypeDataverse, String itemTypeName, DataverseName metaItemTypeDataverse,
            String metaItemTypeName, String nodeGroupName, String compactionPolicy, boolean isDefaultCompactionPolicy,
            DataverseName synonymDataverseName, String synonymName) throws AlgebricksException {
        // CREATE DATAVERSE
        createDataverseBegin(lockMgr, locks, dataverseName);
        // CREATE DATASET
        createDatasetBegin(lockMgr, locks, dataverseName, datasetName, itemTypeDataverse, itemTypeName, false,
                metaItemTypeDataverse, metaItemTypeName, false, nodeGroupName, compactionPolicy,
                isDefaultCompactionPolicy, DatasetConfig.DatasetType.INTERNAL, datasetDetails);
        // A null synonymName skips the synonym locks, and synonymDataverseName is then not used.
        if (synonymName != null) {
            // CREATE SYNONYM
            createSynonymBegin(lockMgr, locks, synonymDataverseName, synonymName);
        }
    }

    /**
     * Mirrors the enable case for a drop: dataverse, then dataset, then an optional synonym.
     */
    public void alterKVCollectionDisableAnalyticsBegin(IMetadataLockManager lockMgr, LockList locks,
            DataverseName dataverseName, String datasetName, DataverseName synonymDataverseName, String synonymName)
            throws AlgebricksException {
        // DROP DATAVERSE
        dropDataverseBegin(lockMgr, locks, dataverseName);
        // DROP DATASET
        dropDatasetBegin(lockMgr, locks, dataverseName, datasetName);
        // As in the enable case, a null synonymName means no synonym locks are taken.
        if (synonymName != null) {
            // DROP SYNONYM
            dropSynonymBegin(lockMgr, locks, synonymDataverseName, synonymName);
        }
    }
}
