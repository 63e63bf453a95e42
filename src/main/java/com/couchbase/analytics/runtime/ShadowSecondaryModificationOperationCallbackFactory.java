/*
 * Lets the shared lookup and registration run for secondary indexes while supplying a different
 * callback type. Only newCallback is overridden, and the constructor just forwards its arguments
 * to the parent factory. Registration therefore still marks the index as primary or not from the
 * index itself.
 */
package com.couchbase.analytics.runtime;

import org.apache.asterix.common.context.ITransactionSubsystemProvider;
import org.apache.asterix.common.transactions.DatasetId;
import org.apache.asterix.common.transactions.ITransactionContext;
import org.apache.asterix.common.transactions.ITransactionSubsystem;
import org.apache.asterix.transaction.management.opcallbacks.AbstractIndexModificationOperationCallback.Operation;
import org.apache.hyracks.storage.common.IModificationOperationCallback;

/**
 * Creates a {@link ShadowSecondaryModificationOperationCallback} for each secondary index partition of a
 * shadow dataset's upsert and registers it with the job's transaction context.
 */
public class ShadowSecondaryModificationOperationCallbackFactory extends ShadowModificationOperationCallbackFactory {
    private static final long serialVersionUID = 1L;

    public ShadowSecondaryModificationOperationCallbackFactory(int datasetId, int[] primaryKeyFields,
            ITransactionSubsystemProvider txnSubsystemProvider, byte resourceType, Operation indexOp) {
        super(datasetId, primaryKeyFields, txnSubsystemProvider, resourceType, indexOp);
    }

    /**
     * Builds the same arguments as the parent's newCallback but returns a
     * ShadowSecondaryModificationOperationCallback.
     */
    @Override
    protected IModificationOperationCallback newCallback(ITransactionContext txnCtx,
            ITransactionSubsystem txnSubsystem, long resourceId, int partition) {
        return new ShadowSecondaryModificationOperationCallback(new DatasetId(datasetId), primaryKeyFields, txnCtx,
                txnSubsystem.getLockManager(), txnSubsystem, resourceId, partition, resourceType, indexOp);
    }
}
