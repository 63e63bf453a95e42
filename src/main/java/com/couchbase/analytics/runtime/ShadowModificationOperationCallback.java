/*
 * Primary-index modification callback whose before and found hooks do nothing. Every other
 * behavior comes from AbstractIndexModificationOperationCallback. The constructor passes its
 * arguments straight to the parent, and it is protected, so only subclasses or classes in this
 * package can create one.
 */
package com.couchbase.analytics.runtime;

import org.apache.asterix.common.transactions.DatasetId;
import org.apache.asterix.common.transactions.ILockManager;
import org.apache.asterix.common.transactions.ITransactionContext;
import org.apache.asterix.common.transactions.ITransactionSubsystem;
import org.apache.asterix.transaction.management.opcallbacks.AbstractIndexModificationOperationCallback;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.dataflow.common.data.accessors.ITupleReference;

public class ShadowModificationOperationCallback extends AbstractIndexModificationOperationCallback {
    protected ShadowModificationOperationCallback(DatasetId datasetId, int[] primaryKeyFields,
            ITransactionContext txnCtx, ILockManager lockManager, ITransactionSubsystem txnSubsystem, long resourceId,
            int resourcePartition, byte resourceType, Operation indexOp) {
        super(datasetId, primaryKeyFields, txnCtx, lockManager, txnSubsystem, resourceId, resourcePartition,
                resourceType, indexOp);
    }

    /**
     * No per-tuple work is done before the index operation.
     */
    @Override
    public void before(ITupleReference tuple) throws HyracksDataException {
    }

    /**
     * Finding an existing entry (before and after images) triggers no action.
     */
    @Override
    public void found(ITupleReference before, ITupleReference after) throws HyracksDataException {
    }
}
