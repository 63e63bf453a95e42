/*
 * Builds one ShadowCommitRuntime per task. The transaction id comes from the joblet's event
 * listener factory for this dataset, and the resource partition is looked up by the task's
 * partition number.
 */
package com.couchbase.analytics.runtime;

import org.apache.asterix.common.api.IJobEventListenerFactory;
import org.apache.asterix.common.transactions.TxnId;
import org.apache.asterix.transaction.management.runtime.CommitRuntimeFactory;
import org.apache.hyracks.algebricks.runtime.base.IPushRuntime;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class ShadowCommitRuntimeFactory extends CommitRuntimeFactory {
    private static final long serialVersionUID = 1L;

    public ShadowCommitRuntimeFactory(int datasetId, int[] primaryKeyFields, boolean isWriteTransaction,
            int[] datasetPartitions) {
        super(datasetId, primaryKeyFields, isWriteTransaction, datasetPartitions, true);
    }

    @Override
    public IPushRuntime[] createPushRuntime(IHyracksTaskContext ctx) throws HyracksDataException {
        IJobEventListenerFactory fact = (IJobEventListenerFactory) ctx.getJobletContext().getJobletEventListenerFactory();
        // The transaction id is looked up per dataset, so each dataset in the job can carry its
        // own.
        TxnId txnId = fact.getTxnId(datasetId);
        return new IPushRuntime[] {
                new ShadowCommitRuntime(ctx, txnId, datasetId, primaryKeyFields, isWriteTransaction,
                        datasetPartitions[ctx.getTaskAttemptId().getTaskId().getPartition()]) };
    }
}
