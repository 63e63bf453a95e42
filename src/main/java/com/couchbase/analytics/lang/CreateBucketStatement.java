/*
 * Adds a bucket entity for an existing dataverse and link, after checking that the data bucket
 * exists behind the link and that the requester holds manager permission. The locks are taken
 * first. Then a fresh metadata transaction is begun and installed on the provider, the checks run,
 * the entity is added and the transaction is committed. Any failure aborts that transaction, if it
 * was begun, and is rethrown as a HyracksDataException.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.common.metadata.BucketEntityId;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.analytics.util.BucketValidationUtils;
import com.couchbase.analytics.util.NsServerUtil;

import org.apache.asterix.app.translator.QueryTranslator;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataverse;
import org.apache.asterix.translator.IRequestParameters;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helper only. The private constructor prevents instances.
 */
public class CreateBucketStatement {
    private CreateBucketStatement() {
    }

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Creates one bucket entity in its own metadata transaction. The dataverse read lock and the
     * bucket write lock go into metadataProvider.getLocks() and are not released here.
     */
    public static void doHandle(ICcApplicationContext appCtx, IRequestParameters requestParameters,
            MetadataProvider metadataProvider, IMetadataLockManager lockManager, DataverseName dataverseName,
            String linkName,
            String bucketName) throws HyracksDataException, AlgebricksException {
        // Both locks are taken before the transaction begins. The bucket write lock is keyed
        // through BucketEntityId from the link and bucket names, the same keys that
        // DisconnectLinkStatement.disconnect and ensureLinkAndBucketsExist use for a bucket.
        lockManager.acquireDataverseReadLock(metadataProvider.getLocks(), dataverseName);
        lockManager.acquireActiveEntityWriteLock(metadataProvider.getLocks(),
                BucketEntityId.getDataverseNameForMetadataLock(linkName, dataverseName),
                BucketEntityId.getActiveEntityNameForMetadataLock(linkName, bucketName));
        // The provider's current transaction is saved and restored in finally, so after commit or
        // abort the caller's context is not left on this transaction.
        MetadataTransactionContext mdTxnCtxBefore = metadataProvider.getMetadataTxnContext();
        // It stays null only if beginTransaction itself throws, which is how the catch block knows
        // there is nothing to abort.
        MetadataTransactionContext mdTxnCtx = null;
        try {
            mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
            metadataProvider.setMetadataTxnContext(mdTxnCtx);
            Dataverse dataverse = MetadataManager.INSTANCE.getDataverse(mdTxnCtx, dataverseName);
            if (dataverse == null) {
                // A missing dataverse throws IllegalStateException, which the catch below wraps
                // like any other failure.
                throw new IllegalStateException("Dataverse " + dataverseName + " doesn't exist");
            }

            Link link = CBMetadataUtil.getLink(mdTxnCtx, dataverseName, linkName);
            Bucket bucket = CBMetadataUtil.getBucket(mdTxnCtx, dataverseName, linkName, bucketName);
            // A bucket of the same name under this link is always an error, since there is no
            // if-not-exists path here.
            if (bucket != null) {
                throw new IllegalStateException("Bucket " + bucket.getFullyQualifiedName() + " already exists");
            }
            bucket = new Bucket(dataverseName, linkName, bucketName, "", false);
            INsServerHelper nsServerHelper =
                    ((IAnalyticsApplicationContext) metadataProvider.getApplicationContext()).getNsServerHelper();
            // The data bucket check and the manager permission check both run before addEntity, so
            // a failed check adds nothing.
            BucketValidationUtils.ensureKVBucketExists(nsServerHelper, link, bucket.getBucketName());
            AuthUtil.validateManagerPermissions(appCtx, requestParameters, bucket.getBucketName(),
                    bucket.isExternal());

            // Nothing is written before this point, so a failed lookup or check leaves the
            // metadata unchanged.
            MetadataManager.INSTANCE.addEntity(mdTxnCtx, bucket);
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            NsServerUtil.logInfo(metadataProvider, LOGGER,
                    "Created bucket \"" + bucketName + "\" on data bucket \"" + bucket.getBucketName() + "\".");
        } catch (Exception e) {
            // QueryTranslator.abort is passed e as both of its exception arguments.
            if (mdTxnCtx != null) {
                QueryTranslator.abort(e, e, mdTxnCtx);
            }
            LOGGER.log(Level.WARN, "Failed creating a bucket", e);
            // Every caught exception, checked or unchecked, leaves as a HyracksDataException, and
            // the locks stay held for the caller to release.
            throw HyracksDataException.create(e);
        } finally {
            // It runs on success and failure alike.
            metadataProvider.setMetadataTxnContext(mdTxnCtxBefore);
        }
    }
}
