/*
 * Writes the serialized DCP bucket state into the metadata of the LSM indexes that belong to the
 * node running the task. Once per node, the descriptor receives that state and a map from node id
 * to groups of partitions, each group with a helper factory. When the operator starts, it finds
 * this node's groups and handles each partition in order. For each partition it opens the index,
 * stores the state under the shadow-state key, and forces a flush through DcpUpdateCallback.flush.
 * It waits for that flush to finish, then closes the helper before moving to the next partition.
 */
package com.couchbase.analytics.runtime;

import com.couchbase.analytics.adapter.ShadowStatesRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.dataflow.LSMIndexUtil;
import org.apache.asterix.common.transactions.ILogManager;
import org.apache.asterix.common.transactions.LogRecord;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.dataflow.IOperatorNodePushable;
import org.apache.hyracks.api.dataflow.value.IRecordDescriptorProvider;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.job.IOperatorDescriptorRegistry;
import org.apache.hyracks.api.util.CleanupUtils;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.dataflow.std.base.AbstractSingleActivityOperatorDescriptor;
import org.apache.hyracks.dataflow.std.base.AbstractUnaryOutputSourceOperatorNodePushable;
import org.apache.hyracks.storage.am.common.api.IIndexDataflowHelper;
import org.apache.hyracks.storage.am.common.dataflow.IIndexDataflowHelperFactory;
import org.apache.hyracks.storage.am.common.impls.NoOpIndexAccessParameters;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIndex;
import org.apache.hyracks.storage.am.lsm.common.impls.FlushOperation;
import org.apache.hyracks.storage.am.lsm.common.impls.LSMTreeIndexAccessor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DcpStateWriteOperatorDescriptor extends AbstractSingleActivityOperatorDescriptor {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final long serialVersionUID = 1L;
    private final DcpBucketState dcpBucketState;
    /**
     * Keyed by node id; in each triple the left list holds partition numbers and the middle
     * factory builds the helper for the index whose metadata is updated.
     */
    private final Map<String, List<Triple<List<Integer>, IIndexDataflowHelperFactory, List<IIndexDataflowHelperFactory>>>> ncToShadowPartitions;

    public DcpStateWriteOperatorDescriptor(IOperatorDescriptorRegistry spec, DcpBucketState dcpState,
            Map<String, List<Triple<List<Integer>, IIndexDataflowHelperFactory, List<IIndexDataflowHelperFactory>>>> ncToShadowPartitions) {
        // Zero inputs and one output make this a source operator that starts in initialize rather
        // than on incoming frames.
        super(spec, 0, 1);
        this.dcpBucketState = dcpState;
        this.ncToShadowPartitions = ncToShadowPartitions;
    }

    @Override
    public IOperatorNodePushable createPushRuntime(IHyracksTaskContext ctx,
            IRecordDescriptorProvider recordDescProvider, int part, int nPartitions) throws HyracksDataException {
        return new AbstractUnaryOutputSourceOperatorNodePushable() {
            @Override
            public void initialize() throws HyracksDataException {
                final String nodeId = ctx.getJobletContext().getServiceContext().getNodeId();
                // The lookup uses only the node id and ignores part, so every instance of this
                // operator on the same node walks the same partition list.
                final List<Triple<List<Integer>, IIndexDataflowHelperFactory, List<IIndexDataflowHelperFactory>>> shadowPartitions =
                        ncToShadowPartitions.get(nodeId);
                // One pointable is reused across partitions and is pointed at the state bytes
                // again before each update.
                IPointable state = new VoidPointable();
                for (Triple<List<Integer>, IIndexDataflowHelperFactory, List<IIndexDataflowHelperFactory>> partitionsAndDataflowHelperFactory : shadowPartitions) {
                    for (Integer partition : partitionsAndDataflowHelperFactory.getLeft()) {
                        IIndexDataflowHelper indexDataflowHelper = partitionsAndDataflowHelperFactory.getMiddle()
                                .create(ctx.getJobletContext().getServiceContext(), partition);

                        // Collect any failure so the helper is always closed before it is rethrown
                        Throwable failure = null;
                        // Open is outside the try, so the finally block tries to close only a
                        // helper whose open has returned.
                        indexDataflowHelper.open();
                        try {
                            ILSMIndex index = (ILSMIndex) indexDataflowHelper.getIndexInstance();
                            final LSMTreeIndexAccessor accessor =
                                    (LSMTreeIndexAccessor) index.createAccessor(NoOpIndexAccessParameters.INSTANCE);
                            // Offset 0 with the array's own length points the pointable at the
                            // whole serialized state.
                            state.set(dcpBucketState.getBytes(), 0, dcpBucketState.getBytes().length);
                            LOGGER.info("Updating meta with {} array", state.getLength());
                            accessor.updateMeta(ShadowStatesRequest.KEY_SHADOW_STATE, state);
                            LogRecord waitLog = new LogRecord();
                            INcApplicationContext appCtx =
                                    (INcApplicationContext) ctx.getJobletContext().getServiceContext()
                                            .getApplicationContext();
                            ILogManager logManager = appCtx.getTransactionSubsystem().getLogManager();
                            // The log record's type and size must be set before it is passed to
                            // the flush helper together with the accessor.
                            waitLog.setLogType((byte) 6);
                            waitLog.computeAndSetLogSize();
                            List<FlushOperation> flushes = new ArrayList<>();
                            // The flush helper adds any operations it schedules to this list so
                            // that the caller can wait on them.
                            DcpUpdateCallback.flush(logManager, waitLog, accessor, flushes);
                            // Blocking until the flushes finish means the updated metadata has
                            // been flushed before the helper is closed and the next partition is
                            // handled.
                            LSMIndexUtil.waitFor(flushes);
                        } catch (Throwable th) {
                            failure = th;
                        } finally {
                            // Close failures are combined with any earlier failure, so one failed
                            // partition cannot leave its helper open.
                            failure = CleanupUtils.close(indexDataflowHelper, failure);
                        }
                        if (failure != null) {
                            // Any failure is wrapped and thrown, which stops the loop and leaves
                            // later partitions unwritten.
                            throw HyracksDataException.create(failure);
                        }
                    }
                }
            }
        };
    }
}
