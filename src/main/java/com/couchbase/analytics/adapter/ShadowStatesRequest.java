/*
 * Answers a cluster-controller request, on one node, by reading the persisted DCP shadow state of
 * each listed primary index partition and sending the results back in a ShadowStatesResponse.
 * Before a state is reported, it is checked against the bucket failover log. A state outside the
 * log triggers a rollback through rollback and computeRollbackPredicate. A state inside it is
 * flushed through ensureDcpStatePersisted. Each resulting state feeds per-bucket-partition start
 * points, a per-dataset minimum and an overall maximum. The message stays registered as an active
 * runtime while the indexes are inspected, and respond sends either the aggregates or the caught
 * failure.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.analytics.runtime.BucketStartStreamingPoints;
import com.couchbase.analytics.runtime.DcpBucketState;
import com.couchbase.analytics.runtime.DcpUpdateCallback;
import com.couchbase.analytics.util.LoggingUtil;
import com.couchbase.analytics.util.PanicUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.asterix.active.ActiveManager;
import org.apache.asterix.active.ActiveRuntimeId;
import org.apache.asterix.active.IActiveRuntime;
import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.context.DatasetLifecycleManager;
import org.apache.asterix.common.context.DatasetResource;
import org.apache.asterix.common.dataflow.DatasetLocalResource;
import org.apache.asterix.common.dataflow.LSMIndexUtil;
import org.apache.asterix.common.messaging.CcIdentifiedMessage;
import org.apache.asterix.common.messaging.api.INcAddressedMessage;
import org.apache.asterix.common.storage.DatasetResourceReference;
import org.apache.asterix.common.transactions.ILogManager;
import org.apache.asterix.common.transactions.LogRecord;
import org.apache.asterix.messaging.NCMessageBroker;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.control.nc.NodeControllerService;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.data.std.util.DataUtils;
import org.apache.hyracks.storage.am.common.api.IIndexDataflowHelper;
import org.apache.hyracks.storage.am.common.dataflow.IIndexDataflowHelperFactory;
import org.apache.hyracks.storage.am.common.dataflow.IndexDataflowHelper;
import org.apache.hyracks.storage.am.common.freepage.MutableArrayValueReference;
import org.apache.hyracks.storage.am.common.impls.NoOpIndexAccessParameters;
import org.apache.hyracks.storage.am.common.util.ResourceReleaseUtils;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMComponent;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMComponentId;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMComponentIdGenerator;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMDiskComponent;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIndex;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIndexAccessor;
import org.apache.hyracks.storage.am.lsm.common.impls.FlushOperation;
import org.apache.hyracks.storage.am.lsm.common.impls.LSMComponentId;
import org.apache.hyracks.storage.am.lsm.common.util.ComponentUtils;
import org.apache.hyracks.storage.common.LocalResource;
import org.apache.hyracks.util.ExitUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serializable message that also implements IActiveRuntime, so handle can register it with the
 * ActiveManager under runtimeId while it works on the indexes.
 */
public class ShadowStatesRequest extends CcIdentifiedMessage implements INcAddressedMessage, IActiveRuntime {

    public enum Request {
        CONNECT,
        REBALANCE,
    }

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger();

    public static final String STRING_KEY_SHADOW_STATE = "ShadowState";
    /**
     * Metadata key built from the bytes of STRING_KEY_SHADOW_STATE in the platform default
     * charset. It is used to read the serialized DcpBucketState stored in LSM component metadata.
     */
    public static final MutableArrayValueReference KEY_SHADOW_STATE = new MutableArrayValueReference(
            STRING_KEY_SHADOW_STATE.getBytes());
    /**
     * Echoed in the response so the controller's broker can match the reply to the request that is
     * waiting for it.
     */
    private final Long reqId;
    /**
     * Failover log that every persisted state is checked against. Its bucket partition count sizes
     * new states and the start points.
     */
    private final CompleteBucketFailoverLog bucketFailoverLog;
    /**
     * One entry per dataset, giving this node's partitions and the primary and secondary index
     * helper factories used to open them.
     */
    private final List<DatasetPartitions> shadows;
    private final ActiveRuntimeId runtimeId;

    public ShadowStatesRequest(Long reqId, ActiveRuntimeId runtimeId, CompleteBucketFailoverLog bucketFailoverLog,
            List<DatasetPartitions> shadows) {
        this.reqId = reqId;
        this.bucketFailoverLog = bucketFailoverLog;
        this.shadows = shadows;
        this.runtimeId = runtimeId;
    }

    @Override
    public void handle(INcApplicationContext appCtx) throws HyracksDataException, InterruptedException {
        INCServiceContext ctx = appCtx.getServiceContext();
        NodeControllerService ncs = (NodeControllerService) appCtx.getServiceContext().getControllerService();
        DatasetLifecycleManager dslMgr = (DatasetLifecycleManager) appCtx.getDatasetLifecycleManager();
        ActiveManager activeManager = (ActiveManager) appCtx.getActiveManager();
        try {
            // Registration happens before any index is opened, and the inner finally deregisters
            // by runtimeId on both success and failure.
            activeManager.registerRuntime(this);
            try {
                int numBucketPartitions = bucketFailoverLog.getNumOfBucketPartitions();
                // One buffer is shared by every index read: ComponentUtils.get overwrites it each
                // time, and rollback reads into it again.
                ArrayBackedValueStorage pointable = new ArrayBackedValueStorage();
                // Used to hold the mins using the Dataset as key
                Map<Dataset, DcpBucketState> mins = new HashMap<>();
                // The max of all the states found
                DcpBucketState max = null;
                // Collects one starting point per bucket partition from every inspected index,
                // sized by the failover log's partition count.
                BucketStartStreamingPoints ssp = new BucketStartStreamingPoints(numBucketPartitions);
                for (DatasetPartitions shadow : shadows) {
                    for (Integer partition : shadow.getPartitions()) {
                        IIndexDataflowHelper indexDataflowHelper =
                                shadow.getPrimaryIndexDataflowHelperFactory().create(ctx, partition);
                        // Opening the index gives access to its persisted dcp position
                        indexDataflowHelper.open();
                        try {
                            ILSMIndex index = (ILSMIndex) indexDataflowHelper.getIndexInstance();
                            // Get the state stored in the component metadata
                            ComponentUtils.get(index, KEY_SHADOW_STATE, pointable);
                            DcpBucketState state;
                            // A zero-length value means no shadow state was found in the component
                            // metadata.
                            if (pointable.getLength() == 0) {
                                // There's was no shadow state persisted.
                                // Either the bucket is newly created or
                                // No mutation has been received yet (harmless rollback)
                                synchronized (index.getOperationTracker()) {
                                    if (!index.getDiskComponents().isEmpty()) {
                                        // If the index has persisted components, then there was a problem when
                                        // persisting the shadow states
                                        throw new IllegalStateException("Index with " + index.getDiskComponents().size()
                                                + " disk components has no DCP state");
                                    }
                                    // Data in a readable, modified memory component with no state
                                    // could not be positioned in the stream, so the process halts
                                    // instead of reporting a state.
                                    if (index.isMemoryComponentsAllocated()
                                            && index.getCurrentMemoryComponent().isReadable()
                                            && index.getCurrentMemoryComponent().isModified()) {
                                        LOGGER.error("Index {} with modified memory component has no DCP state", index);
                                        ExitUtil.halt(PanicUtils.EC_MODIFIED_PRIMARY_INDEX_WITH_NO_DCP_STATE);
                                    }
                                }
                                // A new state sized by the bucket partition count is used when
                                // nothing was persisted.
                                state = new DcpBucketState(numBucketPartitions);
                            } else {
                                // There is a shadow state. Copy it to a byte[]
                                byte[] copy = new byte[pointable.getLength()];
                                DataUtils.copyInto(pointable, copy);
                                state = new DcpBucketState(copy);
                                // Check that the state is within the failover logs. I.e. we are still on the same
                                // branch
                                if (!state.isWithin(bucketFailoverLog)) {
                                    if (LOGGER.isWarnEnabled()) {
                                        LOGGER.log(Level.WARN, "Rolling back " + index);
                                    }
                                    // We need to rollback first
                                    LocalResource resource = indexDataflowHelper.getResource();
                                    // The storage partition is taken from the resource reference.
                                    // getDatasetResource and the component id generator lookup are
                                    // keyed by this number.
                                    int indexStoragePartition = DatasetResourceReference.of(resource).getPartitionNum();
                                    // Throws IllegalStateException if operations are still active
                                    // on this partition, so a rollback never runs under live
                                    // writes.
                                    DatasetResource dsr = getDatasetResource(dslMgr, indexStoragePartition,
                                            (IndexDataflowHelper) indexDataflowHelper);
                                    // Ensure any in-progress IO is done before rollback
                                    dsr.getDatasetInfo().waitForIO();
                                    ILSMComponentIdGenerator idGenerator = dslMgr.getComponentIdGenerator(
                                            dsr.getDatasetID(), indexStoragePartition, resource.getPath());
                                    // The refreshed id is passed as the next component id in the
                                    // flush parameters that the component deletion uses.
                                    idGenerator.refresh();
                                    // rollback overwrites state's bytes in place with whatever
                                    // remains persisted, so the steps below report the
                                    // post-rollback position.
                                    rollback(ctx, index, pointable, state,
                                            shadow.getSecondaryIndexDataflowHelperFactories(),
                                            partition, idGenerator.getId());
                                } else {
                                    // if we didn't rollback, we need to persist the state
                                    ensureDcpStatePersisted(appCtx, index);
                                }
                            }
                            // Each index offers its uuid and sequence number for every bucket
                            // partition as a candidate starting point. Both are read before min
                            // below can mutate this object.
                            for (short j = 0; j < numBucketPartitions; j++) {
                                ssp.addStartingPoint(j, state.getUuid(j), state.getSeq(j));
                            }
                            // max holds a copy, not state itself, because state can become a mins
                            // entry and ShadowStatesResponse rejects a min that is the same object
                            // as max.
                            if (max == null) {
                                // Copy the first state and consider it max
                                max = state.copy();
                            }
                            // The first state seen for a dataset is stored as is, so folding it
                            // with itself changes nothing. Later partitions of that dataset are
                            // folded into that stored object in place. For example, partitions 0
                            // and 1 leave the partition 0 object holding the component-wise
                            // minimum of both.
                            DcpBucketState min = mins.computeIfAbsent(shadow.getDataset(), ds -> state);
                            // for min, update the components only for the minimum between them
                            min.min(state);
                            // for max, update the components only for the maximum between them
                            max.max(state);
                            LOGGER.log(LoggingUtil.CustomLevel.DCPDEBUG,
                                    "State found in the index " + index + " is " + state);
                        } finally {
                            // Closing in finally releases the index even when validation throws or
                            // the process halts midway.
                            indexDataflowHelper.close();
                        }
                    }
                }
                // Sent inside the deregistering try, so the runtime is removed after the response
                // goes out.
                respond(ncs, mins, max, ssp, null);
            } finally {
                activeManager.deregisterRuntime(runtimeId);
            }
        } catch (Throwable e) {
            LOGGER.log(Level.ERROR, "Exception while getting the dcp state on nc ", e);
            respond(ncs, null, null, null, e);
        }
    }

    /**
     * Deletes the components of the primary index, and of its secondaries when it has any, that
     * lie past the failover log. It then reloads the shadow state from the primary's metadata into
     * state's byte array.
     */
    private void rollback(INCServiceContext ctx, ILSMIndex primaryIndex, ArrayBackedValueStorage pointable,
            DcpBucketState state, List<IIndexDataflowHelperFactory> secondaries, Integer partition,
            ILSMComponentId nextComponentId) throws HyracksDataException {
        INcApplicationContext appCtx = (INcApplicationContext) ctx.getApplicationContext();
        // The current append LSN and the refreshed component id form the parameter map that the
        // component deletion reads from the operation context.
        long flushLsn = appCtx.getTransactionSubsystem().getLogManager().getAppendLSN();
        Map<String, Object> flushMap = new HashMap<>();
        flushMap.put("FlushLogLsn", flushLsn);
        flushMap.put("NextComponentId", nextComponentId);
        ILSMIndexAccessor lsmAccessor = primaryIndex.createAccessor(NoOpIndexAccessParameters.INSTANCE);
        // Set the flush parameters used by the component deletion
        lsmAccessor.getOpContext().setParameters(flushMap);
        if (secondaries.isEmpty()) {
            // No secondary indexes to consider. Partial rollback
            ShadowRollbackPredicate predicate = new ShadowRollbackPredicate(pointable, bucketFailoverLog);
            lsmAccessor.deleteComponents(predicate);
        } else {
            // We have secondary indexes. Rolling back the primary alone is insufficient. We need to find a common
            // rollback point between all of the indexes
            List<IIndexDataflowHelper> openedSecondaries = new ArrayList<>();
            Throwable hde = null;
            try {
                for (int j = 0; j < secondaries.size(); j++) {
                    IIndexDataflowHelper sIndexDataflowHelper = secondaries.get(j).create(ctx, partition);
                    sIndexDataflowHelper.open();
                    openedSecondaries.add(sIndexDataflowHelper);
                }
                // A single predicate is computed so the primary and all secondaries delete
                // components down to the same point.
                Predicate<ILSMComponent> predicate = computeRollbackPredicate(primaryIndex, openedSecondaries,
                        bucketFailoverLog, pointable);
                lsmAccessor.deleteComponents(predicate);
                // Now we delete the same components from the secondary indexes
                for (int j = 0; j < openedSecondaries.size(); j++) {
                    ILSMIndex sIndex = (ILSMIndex) openedSecondaries.get(j).getIndexInstance();
                    ILSMIndexAccessor sLsmAccessor = sIndex.createAccessor(NoOpIndexAccessParameters.INSTANCE);
                    // Also set the parameters here
                    sLsmAccessor.getOpContext().setParameters(flushMap);
                    sLsmAccessor.deleteComponents(predicate);
                }
            } catch (Throwable th) {
                hde = HyracksDataException.create(th);
            } finally {
                // Close failures are combined with any earlier error instead of replacing it.
                hde = ResourceReleaseUtils.close(openedSecondaries, hde);
            }
            if (hde != null) {
                throw HyracksDataException.create(hde);
            }
        }
        // Re-read after deletion, since the newest surviving component now carries the state to
        // report.
        ComponentUtils.get(primaryIndex, KEY_SHADOW_STATE, pointable);
        if (pointable.getLength() == 0) {
            // nothing was persisted
            Arrays.fill(state.getBytes(), (byte) 0);
        } else {
            DataUtils.copyInto(pointable, state.getBytes());
        }
    }

    /**
     * Chooses which components to delete. ShadowRollbackPredicate returns true for a component
     * whose state is outside the failover log, and index 0 of the disk component list is treated
     * as the newest.
     */
    private Predicate<ILSMComponent> computeRollbackPredicate(ILSMIndex primaryIndex,
            List<IIndexDataflowHelper> openedSecondaries, CompleteBucketFailoverLog bucketFailoverLog,
            ArrayBackedValueStorage pointable) throws HyracksDataException {
        LOGGER.log(Level.WARN, "Rolling back and we have secondary indexes... Computing the rollback point");
        ShadowRollbackPredicate predicate = new ShadowRollbackPredicate(pointable, bucketFailoverLog);
        List<ILSMDiskComponent> primaryDiskComponents = primaryIndex.getDiskComponents();
        // No disk components. Rolling back memory is enough
        if (primaryDiskComponents.isEmpty()) {
            return c -> true;
        }
        // The newest primary component is within the failover log. Rolling back memory is enough
        if (!predicate.test(primaryDiskComponents.get(0))) {
            LOGGER.log(Level.WARN, "Rolling back the memory component is enough");
            return c -> c.getType() == ILSMComponent.LSMComponentType.MEMORY;
        }
        // The oldest primary component is not within the failover log. Full rollback is needed
        if (predicate.test(primaryDiskComponents.get(primaryDiskComponents.size() - 1))) {
            LOGGER.log(Level.WARN, "Falling back to full rollback since primary index has to do full rollback");
            return c -> true;
        }
        // Walks from newest to oldest and takes the first primary component inside the log whose
        // max id every secondary can also roll back to. For example, with primary components [out,
        // in with max 7, in with max 4], a secondary that straddles 7 causes a retry at 4.
        for (int i = 0; i < primaryDiskComponents.size(); i++) {
            ILSMDiskComponent primaryComponent = primaryDiskComponents.get(i);
            if (!predicate.test(primaryComponent)) {
                LSMComponentId componentId = (LSMComponentId) primaryComponent.getId();
                long maxId = componentId.getMaxId();
                boolean canRollback = true;
                for (int j = 0; j < openedSecondaries.size(); j++) {
                    ILSMIndex sIndex = (ILSMIndex) openedSecondaries.get(j).getIndexInstance();
                    // The secondary can't be rolled back to the primary component. Might be a full rollback
                    if (!canRollbackTo(sIndex, maxId)) {
                        canRollback = false;
                        break;
                    }
                }
                if (canRollback) {
                    if (LOGGER.isWarnEnabled()) {
                        LOGGER.log(Level.WARN, "Found a common rollback point. Rolling back to " + maxId);
                    }
                    // Keeps the components up to maxId and deletes newer ones; the selection
                    // itself is done by ComponentIdPredicate.
                    return new ComponentIdPredicate(maxId);
                }
            }
        }
        LOGGER.log(Level.WARN,
                "Falling back to full rollback since no common rollback point between primary and secondaries");
        return c -> true;
    }

    /**
     * Checks whether deleting this index's newest components can leave it ending exactly at
     * target. It scans newest first: a component whose max is at most target means the remaining
     * components fit, one whose range straddles target blocks the rollback, and a wholly newer one
     * would be deleted. For example, with target 7, components [10..12] then [6..9] give false.
     */
    private boolean canRollbackTo(ILSMIndex index, long target) throws HyracksDataException {
        if (LOGGER.isWarnEnabled()) {
            LOGGER.log(Level.WARN, "Checking if index " + index + " can be rolled back to " + target);
        }
        List<ILSMDiskComponent> diskComponents = index.getDiskComponents();
        for (int i = 0; i < diskComponents.size(); i++) {
            ILSMDiskComponent component = diskComponents.get(i);
            LSMComponentId id = (LSMComponentId) component.getId();
            if (LOGGER.isWarnEnabled()) {
                LOGGER.log(Level.WARN, "Next component id is " + id);
            }
            long max = id.getMaxId();
            // rolling back return true for equality
            if (max <= target) {
                LOGGER.log(Level.WARN, "Found a common point");
                return true;
            }
            long min = id.getMinId();
            if (min <= target) {
                LOGGER.log(Level.WARN, "Index can't rollback to desired point");
                return false;
            }
            // This component can be deleted. Next one!
        }
        // All components were deleted, this is a full rollback
        LOGGER.log(Level.WARN, "Common rollback point for the index is a full rollback");
        // An empty list, or one whose components are all newer than target, means everything is
        // deleted, which counts as a possible rollback.
        return true;
    }

    /**
     * Builds the response and sends it to the controller that issued the request, identified by
     * getCcId. Send errors are wrapped as HyracksDataException.
     */
    private void respond(NodeControllerService ncs, Map<Dataset, DcpBucketState> mins, DcpBucketState max,
            BucketStartStreamingPoints startStreamingPoints, Throwable failure) throws HyracksDataException {
        ShadowStatesResponse response = new ShadowStatesResponse(reqId, mins, max, startStreamingPoints, failure);
        try {
            LOGGER.log(LoggingUtil.CustomLevel.DCPDEBUG, "Sending back a response: {}", response);
            ((NCMessageBroker) ncs.getContext().getMessageBroker()).sendMessageToCC(getCcId(), response);
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
    }

    /**
     * Looks up the dataset lifecycle for the index's dataset and refuses, with
     * IllegalStateException, when the given storage partition has active operations.
     */
    public static DatasetResource getDatasetResource(DatasetLifecycleManager dslMgr, Integer partition,
            IndexDataflowHelper indexHelper) throws HyracksDataException {
        LocalResource lr = indexHelper.getResource();
        DatasetLocalResource dslr = (DatasetLocalResource) lr.getResource();
        int datasetId = dslr.getDatasetId();
        DatasetResource dsr = dslMgr.getDatasetLifecycle(datasetId);
        int numActiveOperations = dslMgr.getOperationTracker(datasetId, partition, lr.getPath())
                .getNumActiveOperations();
        if (numActiveOperations > 0) {
            throw new IllegalStateException("Can't rollback the dataset " + dsr.getDatasetInfo().getDatasetID()
                    + " because the number of active operations = " + numActiveOperations + " in the partition "
                    + partition);
        }
        return dsr;
    }

    @Override
    public ActiveRuntimeId getRuntimeId() {
        return runtimeId;
    }

    /**
     * The runtime only lives for the duration of handle, so it cannot be stopped from outside.
     */
    @Override
    public void stop(long timeout, TimeUnit unit) throws HyracksDataException, InterruptedException {
        throw new UnsupportedOperationException();
    }

    /**
     * Hands a wait log record and the primary accessor to DcpUpdateCallback.flush, which collects
     * flush operations into the list. LSMIndexUtil.waitFor then blocks until they finish, so
     * handle does not report this index until those flushes complete.
     */
    private void ensureDcpStatePersisted(INcApplicationContext appCtx, ILSMIndex primaryIndex)
            throws HyracksDataException {
        ILSMIndexAccessor lsmAccessor = primaryIndex.createAccessor(NoOpIndexAccessParameters.INSTANCE);
        ILogManager logManager = appCtx.getTransactionSubsystem().getLogManager();
        // Persist the maxseq
        ArrayList<FlushOperation> flushes = new ArrayList<>();
        LogRecord waitLog = new LogRecord();
        // The log type is set before computeAndSetLogSize, because the computed size is derived
        // from the record's fields.
        waitLog.setLogType((byte) 9);
        waitLog.computeAndSetLogSize();
        DcpUpdateCallback.flush(logManager, waitLog, lsmAccessor, flushes);
        LSMIndexUtil.waitFor(flushes);
    }
}
