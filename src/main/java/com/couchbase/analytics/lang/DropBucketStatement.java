/*
 * Removes a bucket's metadata entity for DROP BUCKET. handle resolves the dataverse, takes the
 * same dataverse read lock and active-entity write lock as a disconnect, and looks up the bucket
 * inside one metadata transaction. The drop is refused while the bucket's listener is active or
 * while any shadow dataset still belongs to it; otherwise the entity is deleted, the transaction
 * committed, and the listener unregistered. Any failure aborts the transaction, and the locks are
 * released in finally.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.BucketEventsListener;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.ShadowDataset;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.analytics.util.NsServerUtil;

import java.io.Serializable;
import java.util.List;

import org.apache.asterix.algebra.extension.ExtensionStatement;
import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.app.translator.QueryTranslator;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.lang.common.visitor.base.ILangVisitor;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.translator.IRequestParameters;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.HyracksDataException;

/**
 * Implements the DROP BUCKET statement
 */
public class DropBucketStatement extends ExtensionStatement {
    /**
     * Overwritten in handle with the resolved dataverse name, so a later call to handle resolves
     * the already resolved value.
     */
    private String bucketDataverseName;
    private final String bucketName;
    /**
     * When true, dropping a bucket that does not exist ends without error.
     */
    private final boolean ifExists;

    public DropBucketStatement(String bucketDataverseName, String bucketName, boolean ifExists) {
        this.bucketDataverseName = bucketDataverseName;
        this.bucketName = bucketName;
        this.ifExists = ifExists;
    }

    @Override
    public <R, T> R accept(ILangVisitor<R, T> visitor, T arg) throws CompilationException {
        return null;
    }

    @Override
    public byte getCategory() {
        return 4;
    }

    public String getBucketName() {
        return bucketName;
    }

    public boolean isIfExists() {
        return ifExists;
    }

    @Override
    public void handle(IHyracksClientConnection hcc, IStatementExecutor statementExecutor,
            IRequestParameters requestParameters, MetadataProvider metadataProvider, int resultSetId)
            throws HyracksDataException, AlgebricksException {
        ICcApplicationContext appCtx = metadataProvider.getApplicationContext();
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        ActiveNotificationHandler notificationHandler =
                (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
        MetadataTransactionContext mdTxnCtx = null;
        // Resolved before locking because the lock keys are built from the resolved name.
        bucketDataverseName = statementExecutor.getActiveDataverseName(bucketDataverseName);
        try {
            // Uses the same "dataverse.bucket" key as DisconnectBucketStatement.disconnect, so the
            // two cannot interleave on one bucket.
            lockManager.acquireDataverseReadLock(metadataProvider.getLocks(), bucketDataverseName);
            lockManager.acquireActiveEntityWriteLock(metadataProvider.getLocks(),
                    bucketDataverseName + "." + bucketName);
            mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
            metadataProvider.setMetadataTxnContext(mdTxnCtx);

            Bucket bucket = CBMetadataUtil.getBucket(mdTxnCtx, bucketDataverseName, bucketName);
            // For a missing bucket with ifExists, the empty transaction is committed before
            // returning; the finally block still releases the locks.
            if (bucket == null) {
                // if ifExists dropping a non-existing bucket is a no-op, else throw exception
                if (ifExists) {
                    MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
                    return;
                }
                throw new AnalyticsHyracksException(15, new Serializable[] { bucketName });
            }
            AuthUtil.validateManagerPermissions(appCtx, requestParameters, bucket.getCbBucketName(),
                    bucket.isExternal());

            BucketEventsListener listener =
                    (BucketEventsListener) notificationHandler.getListener(bucket.getActiveEntityId());
            // Only a connected bucket is blocked here; a registered but inactive listener lets the
            // drop go on.
            if (listener != null && listener.isActive()) {
                throw new AlgebricksException("The bucket " + bucketName
                        + " can't be dropped because it is in the connected state.");
            }
            // if there's a listener for the bucket then take the shadows from there,
            // otherwise, we take from the persisted state of the shadow datasets.
            List<Dataset> shadows =
                    (listener != null) ? listener.getDatasets() : ConnectBucketStatement.getShadows(bucket, mdTxnCtx);
            // fail always throws, so deleteEntity is reached only when the bucket has no shadows.
            if (!shadows.isEmpty()) {
                fail(bucket, shadows);
            }
            // Delete and commit come before unregistering, so a failed commit goes to the abort
            // path with the listener still registered.
            MetadataManager.INSTANCE.deleteEntity(mdTxnCtx, bucket);
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            if (listener != null) {
                listener.unregister();
            }
            NsServerUtil.logInfo(metadataProvider, "Dropped bucket \"" + bucketName + "\".");

        } catch (AlgebricksException e) {
            // AlgebricksExceptions are rethrown unchanged after the abort; everything else is
            // wrapped in a HyracksDataException.
            QueryTranslator.abort(e, e, mdTxnCtx);
            throw e;
        } catch (Exception e) {
            QueryTranslator.abort(e, e, mdTxnCtx);
            throw HyracksDataException.create(e);
        } finally {
            metadataProvider.getLocks().unlock();
        }
    }

    /**
     * Builds a comma-separated list ending in a period, e.g. shadows A, B and C give "A, B, C.",
     * and throws error 9 with the bucket's active entity id and that list; callers must pass a
     * non-empty list, since the first element is read without a check.
     */
    private void fail(Bucket bucket, List<Dataset> shadows) throws AnalyticsAlgebricksException {
        StringBuilder listOfShadows = new StringBuilder(shadows.get(0).getDatasetName());
        for (int i = 1; i < shadows.size(); i++) {
            ShadowDataset shadow = (ShadowDataset) shadows.get(i);
            listOfShadows.append(", ").append(shadow.getDatasetName());
        }
        listOfShadows.append(".");
        throw new AnalyticsAlgebricksException(9,
                new Serializable[] { bucket.getActiveEntityId(), listOfShadows.toString() });
    }
}
