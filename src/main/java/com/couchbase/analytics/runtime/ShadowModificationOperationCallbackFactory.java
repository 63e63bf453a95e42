/*
 * Builds modification callbacks for a shadow dataset's index partitions during an upsert. For each
 * resource it finds the open LSM index and the job's transaction context, then asks newCallback
 * for a callback. It registers that callback with the context along with the index and whether the
 * index is primary. Subclasses override only newCallback, so the lookups and the registration stay
 * shared.
 */
package com.couchbase.analytics.runtime;

import org.apache.asterix.common.api.IJobEventListenerFactory;
import org.apache.asterix.common.context.ITransactionSubsystemProvider;
import org.apache.asterix.common.dataflow.DatasetLocalResource;
import org.apache.asterix.common.transactions.AbstractOperationCallbackFactory;
import org.apache.asterix.common.transactions.DatasetId;
import org.apache.asterix.common.transactions.ITransactionContext;
import org.apache.asterix.common.transactions.ITransactionSubsystem;
import org.apache.asterix.transaction.management.opcallbacks.AbstractIndexModificationOperationCallback.Operation;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.dataflow.IOperatorNodePushable;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.storage.am.common.api.IModificationOperationCallbackFactory;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIndex;
import org.apache.hyracks.storage.common.IModificationOperationCallback;
import org.apache.hyracks.storage.common.LocalResource;

/**
 * Creates a {@link ShadowModificationOperationCallback} for each primary index partition of a
 * shadow dataset's upsert and registers it with the job's transaction context; the secondary
 * index factory only makes another callback.
 */
public class ShadowModificationOperationCallbackFactory extends AbstractOperationCallbackFactory
        implements IModificationOperationCallbackFactory {
    private static final long serialVersionUID = 1L;
    /**
     * Passed unchanged to every callback this factory creates.
     */
    protected final Operation indexOp;

    public ShadowModificationOperationCallbackFactory(int datasetId, int[] primaryKeyFields,
            ITransactionSubsystemProvider txnSubsystemProvider, byte resourceType, Operation indexOp) {
        super(datasetId, primaryKeyFields, txnSubsystemProvider, resourceType);
        this.indexOp = indexOp;
    }

    @Override
    public IModificationOperationCallback createModificationOperationCallback(LocalResource resource,
            IHyracksTaskContext ctx, IOperatorNodePushable operatorNodePushable) throws HyracksDataException {
        // The resource is expected to be a DatasetLocalResource, and its partition is used both
        // for the callback and for registration.
        DatasetLocalResource localResource = (DatasetLocalResource) resource.getResource();
        ITransactionSubsystem txnSubsystem = txnSubsystemProvider.getTransactionSubsystem(ctx);
        // The index is looked up by resource path among those the dataset lifecycle manager
        // currently holds.
        ILSMIndex index = (ILSMIndex) txnSubsystem.getApplicationContext().getDatasetLifecycleManager()
                .get(resource.getPath());
        // A null result means the index is not open in the lifecycle manager, so creation fails
        // and reports the resource id.
        if (index == null) {
            throw new HyracksDataException("Index not found: " + resource.getId());
        }
        // The transaction id for this dataset comes from the joblet's event listener factory,
        // which must be an IJobEventListenerFactory.
        ITransactionContext txnCtx = txnSubsystem.getTransactionManager().getTransactionContext(
                ((IJobEventListenerFactory) ctx.getJobletContext().getJobletEventListenerFactory()).getTxnId(datasetId));
        IModificationOperationCallback callback =
                newCallback(txnCtx, txnSubsystem, resource.getId(), localResource.getPartition());
        // The primary flag comes from the index itself, not from which factory subclass is in use.
        txnCtx.register(resource.getId(), localResource.getPartition(), index, callback, index.isPrimaryIndex());
        return callback;
    }

    /**
     * Hook that subclasses override to choose the callback type. It receives the same transaction
     * context, subsystem, resource id and partition used for registration.
     */
    protected IModificationOperationCallback newCallback(ITransactionContext txnCtx,
            ITransactionSubsystem txnSubsystem, long resourceId, int partition) {
        return new ShadowModificationOperationCallback(new DatasetId(datasetId), primaryKeyFields, txnCtx,
                txnSubsystem.getLockManager(), txnSubsystem, resourceId, partition, resourceType, indexOp);
    }
}
