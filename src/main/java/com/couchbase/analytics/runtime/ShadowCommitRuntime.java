/*
 * Commit step for shadow ingestion. For each tuple of a frame it hashes the primary key fields,
 * releases the entity lock on that hash for the dataset, and tells the transaction context that
 * one entity on this resource partition has committed. The lock manager comes from the node's
 * transaction subsystem.
 */
package com.couchbase.analytics.runtime;

import java.nio.ByteBuffer;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.exceptions.ACIDException;
import org.apache.asterix.common.transactions.DatasetId;
import org.apache.asterix.common.transactions.ILockManager;
import org.apache.asterix.common.transactions.TxnId;
import org.apache.asterix.transaction.management.runtime.CommitRuntime;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class ShadowCommitRuntime extends CommitRuntime {

    private final ILockManager lockManager;
    private final DatasetId datasetId;

    public ShadowCommitRuntime(IHyracksTaskContext ctx, TxnId txnId, int datasetId, int[] primaryKeyFields,
            boolean isWriteTransaction, int resourcePartition) {
        super(ctx, txnId, datasetId, primaryKeyFields, isWriteTransaction, resourcePartition, true);
        INcApplicationContext runtimeCtx = (INcApplicationContext) ctx.getJobletContext().getServiceContext()
                .getApplicationContext();
        lockManager = runtimeCtx.getTransactionSubsystem().getLockManager();
        this.datasetId = new DatasetId(datasetId);
    }

    @Override
    public void open() throws HyracksDataException {
        try {
            transactionContext = transactionManager.getTransactionContext(txnId);
            transactionContext.setWriteTxn(isWriteTransaction);
        } catch (ACIDException e) {
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public void nextFrame(ByteBuffer buffer) throws HyracksDataException {
        // get the frame
        tAccess.reset(buffer);
        // Nothing here writes the tuples to a downstream writer; each one only triggers an unlock
        // and a commit notice.
        int nTuple = tAccess.getTupleCount();
        // for each record in the frame
        for (int t = 0; t < nTuple; t++) {
            tRef.reset(tAccess, t);
            try {
                int pkHash = computePrimaryKeyHashValue(tRef, primaryKeyFields);
                // The hash of the primary key fields identifies which entity lock of the dataset
                // to release.
                lockManager.unlock(datasetId, pkHash, (byte) -1, transactionContext);
                transactionContext.notifyEntityCommitted(resourcePartition);
            } catch (ACIDException e) {
                throw HyracksDataException.create(e);
            }
        }
    }
}
