/*
 * Deletes every memory and disk component of the primary and secondary indexes of shadow dataset
 * partitions, node by node. The descriptor carries a map from node id to partition lists, and each
 * task reads only the entry for its own node. In initialize() it calls rollback once per
 * partition. rollback opens an index helper for each index, waits for pending IO on the dataset,
 * sets flush parameters on an accessor and deletes all components. The helper is closed whether or
 * not the deletion fails.
 */
package com.couchbase.analytics.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.couchbase.analytics.adapter.DatasetPartitions;
import com.couchbase.analytics.adapter.ShadowStatesRequest;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.context.DatasetLifecycleManager;
import org.apache.asterix.common.context.DatasetResource;
import org.apache.asterix.common.storage.DatasetResourceReference;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.dataflow.IOperatorNodePushable;
import org.apache.hyracks.api.dataflow.value.IRecordDescriptorProvider;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.job.IOperatorDescriptorRegistry;
import org.apache.hyracks.dataflow.std.base.AbstractOperatorNodePushable;
import org.apache.hyracks.dataflow.std.base.AbstractSingleActivityOperatorDescriptor;
import org.apache.hyracks.storage.am.common.api.IIndexDataflowHelper;
import org.apache.hyracks.storage.am.common.dataflow.IIndexDataflowHelperFactory;
import org.apache.hyracks.storage.am.common.dataflow.IndexDataflowHelper;
import org.apache.hyracks.storage.am.common.impls.NoOpIndexAccessParameters;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIndex;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIndexAccessor;
import org.apache.hyracks.api.comm.IFrameWriter;
import org.apache.hyracks.api.dataflow.value.RecordDescriptor;

/**
 * Rolls shadow datasets back in full: on each node, every memory and disk component of the primary
 * and secondary indexes of the node's partitions is deleted, which also drops the DCP state they
 * carried, so the next connect streams the datasets from the start.
 */
public class FullRollbackOperatorDescriptor extends AbstractSingleActivityOperatorDescriptor {
    private static final long serialVersionUID = 1L;
    /**
     * Keyed by node id, so each node acts only on its own list of shadow datasets and their
     * partitions.
     */
    private final Map<String, List<DatasetPartitions>> nc2Resources;

    public FullRollbackOperatorDescriptor(IOperatorDescriptorRegistry spec,
            Map<String, List<DatasetPartitions>> nc2Resources) {
        // Zero inputs and zero outputs: the operator produces no frames and runs only for its side
        // effect in initialize().
        super(spec, 0, 0);
        this.nc2Resources = nc2Resources;
    }

    @Override
    public IOperatorNodePushable createPushRuntime(IHyracksTaskContext ctx,
            IRecordDescriptorProvider recordDescProvider, int partition, int nPartitions) {
        INCServiceContext serviceCtx = ctx.getJobletContext().getServiceContext();
        // A node with no entry gets an empty list, so its task finishes without touching storage.
        List<DatasetPartitions> resources =
                nc2Resources.getOrDefault(serviceCtx.getNodeId(), Collections.emptyList());
        return new AbstractOperatorNodePushable() {
            @Override
            public void initialize() throws HyracksDataException {
                // Partitions are rolled back one at a time in list order, and an exception from
                // one stops the remaining ones.
                for (DatasetPartitions shadow : resources) {
                    for (Integer p : shadow.getPartitions()) {
                        rollback(serviceCtx, shadow, p);
                    }
                }
            }

            @Override
            public void deinitialize() {
            }

            @Override
            public int getInputArity() {
                return 0;
            }

            @Override
            public void setOutputFrameWriter(int index, IFrameWriter writer, RecordDescriptor recordDesc) {
            }

            @Override
            public IFrameWriter getInputFrameWriter(int index) {
                return null;
            }
        };
    }

    private static void rollback(INCServiceContext ctx, DatasetPartitions shadow, int partition)
            throws HyracksDataException {
        INcApplicationContext appCtx = (INcApplicationContext) ctx.getApplicationContext();
        DatasetLifecycleManager dslMgr = (DatasetLifecycleManager) appCtx.getDatasetLifecycleManager();
        // The primary index comes first, followed by every secondary index, and each is rolled
        // back for the same partition.
        List<IIndexDataflowHelperFactory> factories = new ArrayList<>();
        factories.add(shadow.getPrimaryIndexDataflowHelperFactory());
        factories.addAll(shadow.getSecondaryIndexDataflowHelperFactories());
        for (IIndexDataflowHelperFactory factory : factories) {
            IIndexDataflowHelper helper = factory.create(ctx, partition);
            // The helper must be open before getResource() and getIndexInstance() are used. The
            // finally block closes it on both success and failure.
            helper.open();
            try {
                // Lifecycle-manager lookups use the storage partition parsed from the resource
                // reference, not the partition index passed to the factory.
                int storagePartition = DatasetResourceReference.of(helper.getResource()).getPartitionNum();
                DatasetResource dsr = ShadowStatesRequest.getDatasetResource(dslMgr, storagePartition,
                        (IndexDataflowHelper) helper);
                // Waits for the dataset's in-flight IO to finish so component deletion does not
                // overlap it.
                dsr.getDatasetInfo().waitForIO();
                ILSMIndex index = (ILSMIndex) helper.getIndexInstance();
                Map<String, Object> flushMap = new HashMap<>();
                // The current log append LSN and the next component id from the dataset's
                // generator are handed to the accessor's operation context for the deletion.
                flushMap.put("FlushLogLsn", appCtx.getTransactionSubsystem().getLogManager().getAppendLSN());
                flushMap.put("NextComponentId", dslMgr.getComponentIdGenerator(dsr.getDatasetID(), storagePartition,
                        helper.getResource().getPath()).getId());
                ILSMIndexAccessor accessor = index.createAccessor(NoOpIndexAccessParameters.INSTANCE);
                accessor.getOpContext().setParameters(flushMap);
                // The predicate accepts every component, so nothing in memory or on disk is kept.
                accessor.deleteComponents(c -> true);
            } finally {
                helper.close();
            }
        }
    }
}
