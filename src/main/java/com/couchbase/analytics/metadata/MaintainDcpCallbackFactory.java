/*
 * Carries a DCP shadow state, kept in component metadata under
 * ShadowStatesRequest.KEY_SHADOW_STATE, from one LSM component to the next as an index flushes,
 * merges, recycles and allocates components. The factory builds one MaintainDcpCallback per index
 * and round-trips its two constructor inputs through JSON. Each callback keeps the latest known
 * state in lastFlushedDcpState. scheduled() captures it from a memory component about to be
 * flushed, and recycled() and allocated() write it into the memory components that follow.
 * afterOperation() copies the newest input's state into a merge result, or reloads the state from
 * disk when an operation yields an empty component; the first allocation also loads it from disk.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.adapter.ShadowStatesRequest;
import com.couchbase.analytics.runtime.DcpBucketState;
import com.couchbase.analytics.util.LoggingUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.asterix.common.api.IDatasetInfoProvider;
import org.apache.asterix.common.api.ILSMComponentIdGeneratorFactory;
import org.apache.asterix.common.ioopcallbacks.LSMIOOperationCallback;
import org.apache.asterix.common.ioopcallbacks.LSMIndexIOOperationCallbackFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.io.IJsonSerializable;
import org.apache.hyracks.api.io.IPersistedResourceRegistry;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.data.std.util.DataUtils;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMComponent;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMDiskComponent;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIOOperation;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIOOperationCallback;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIndex;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIndexOperationContext;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMMemoryComponent;
import org.apache.hyracks.storage.am.lsm.common.impls.EmptyComponent;
import org.apache.hyracks.storage.am.lsm.common.impls.FlushOperation;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MaintainDcpCallbackFactory extends LSMIndexIOOperationCallbackFactory {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final long serialVersionUID = 1L;

    public MaintainDcpCallbackFactory(ILSMComponentIdGeneratorFactory idGeneratorFactory,
            IDatasetInfoProvider datasetInfoProvider) {
        super(idGeneratorFactory, datasetInfoProvider);
    }

    @Override
    public ILSMIOOperationCallback createIoOpCallback(ILSMIndex index) throws HyracksDataException {
        // Each index gets its own callback instance, so the captured state and scratch buffer are
        // kept per index.
        return new MaintainDcpCallback(index);
    }

    @Override
    public JsonNode toJson(IPersistedResourceRegistry registry) throws HyracksDataException {
        // The key names written here must match those read in fromJson, or persisted resources can
        // no longer be rebuilt.
        ObjectNode json = registry.getClassIdentifier(getClass(), serialVersionUID);
        json.set("idGeneratorFactory", idGeneratorFactory.toJson(registry));
        json.set("datasetInfoProvider", datasetInfoProvider.toJson(registry));
        return json;
    }

    /**
     * Rebuilds the factory from the JSON produced by toJson by deserializing each nested object
     * through the registry.
     */
    public static IJsonSerializable fromJson(IPersistedResourceRegistry registry, JsonNode json)
            throws HyracksDataException {
        ILSMComponentIdGeneratorFactory idGeneratorFactory =
                (ILSMComponentIdGeneratorFactory) registry.deserialize(json.get("idGeneratorFactory"));
        IDatasetInfoProvider datasetInfoProvider =
                (IDatasetInfoProvider) registry.deserialize(json.get("datasetInfoProvider"));
        return new MaintainDcpCallbackFactory(idGeneratorFactory, datasetInfoProvider);
    }

    private class MaintainDcpCallback extends LSMIOOperationCallback {
        /**
         * Scratch buffer used for every metadata read and write in this callback except merge
         * handling, so each use overwrites the last one's contents.
         */
        final ArrayBackedValueStorage pointable;
        /**
         * Makes the disk lookup in allocated() happen only on the first allocation.
         */
        boolean firstAllocation = true;
        /**
         * Null until some component yields a state; getDcpState reuses this object and overwrites
         * its bytes instead of allocating a new one.
         */
        DcpBucketState lastFlushedDcpState;

        public MaintainDcpCallback(ILSMIndex index) throws HyracksDataException {
            // The superclass receives the dataset info, the index, a fresh component id and the
            // checkpoint manager provider.
            super(datasetInfoProvider.getDatasetInfo(ncCtx), index, getComponentIdGenerator().getId(),
                    getIndexCheckpointManagerProvider());
            pointable = new ArrayBackedValueStorage();
        }

        /**
         * Saves the memory component relative DcpState in case
         * the component gets flushed to be used later when a flush successfully finishes
         */
        @Override
        public void scheduled(ILSMIOOperation op) throws HyracksDataException {
            super.scheduled(op);
            if (op.getIOOpertionType() == ILSMIOOperation.LSMIOOperationType.FLUSH) {
                FlushOperation flushOp = (FlushOperation) op;
                // Flush operation, store the shadow state of the flushing component
                lastFlushedDcpState = getDcpState(flushOp.getFlushingComponent(), pointable, lastFlushedDcpState);
                if (lastFlushedDcpState == null) {
                    LOGGER.log(Level.WARN, "Memory component about to be flushed doesn't contain a DCP state");
                } else {
                    LOGGER.log(LoggingUtil.CustomLevel.DCPDEBUG,
                            "Took a copy of soon to be flushed memory component. State = " + lastFlushedDcpState);
                }
            }
        }

        /**
         * Copies the DCP state into the component produced by a merge,
         * or reloads it from disk in case the operation produced an empty component ({@link EmptyComponent#INSTANCE})
         */
        @Override
        public final void afterOperation(ILSMIOOperation op) throws HyracksDataException {
            super.afterOperation(op);
            // The operation context supplies the list of input components used by both branches
            // below.
            ILSMIndexOperationContext opCtx = op.getAccessor().getOpContext();
            // Compared by identity against the shared empty-component singleton.
            if (op.getNewComponent() == EmptyComponent.INSTANCE) {
                LOGGER.log(Level.WARN, "A {} produced an empty component", op.getIOOpertionType());
                /*
                 * The operation produced an empty component.
                 * To ensure the right DCP state is used, we get the latest DCP state from the disk components
                 */
                lastFlushedDcpState = null;
                // The operation's inputs are treated as rolled back, so the state comes from the
                // newest disk component not among them.
                fetchFromDisk(opCtx.getComponentsToBeMerged());
            } else {
                ArrayBackedValueStorage aPointable = null;
                // Only merges copy a state here; for other operation types nothing is written to
                // the new component in this method.
                if (op.getIOOpertionType() == ILSMIOOperation.LSMIOOperationType.MERGE) {
                    // Only allocated when needed
                    aPointable = new ArrayBackedValueStorage();
                    // For merge, we need to set the DCP state of the merged component as in the most recent disk
                    // component
                    ((ILSMDiskComponent) opCtx.getComponentsToBeMerged().get(0)).getMetadata()
                            .get(ShadowStatesRequest.KEY_SHADOW_STATE, aPointable);
                    // An empty read means that input had no state, so the merged component is left
                    // without one.
                    if (aPointable.getLength() > 0) {
                        op.getNewComponent().getMetadata().put(ShadowStatesRequest.KEY_SHADOW_STATE, aPointable);
                    } else if (LOGGER.isWarnEnabled()) {
                        LOGGER.log(Level.WARN,
                                "After merge, the DCP state found in the most recent of the merged components is null. "
                                        + "The new component has a null DCP state");
                    }
                }
                // The read-back is done only when debug logging is enabled, and it passes null as
                // the reusable state, so lastFlushedDcpState is not overwritten.
                if (LOGGER.isEnabled(LoggingUtil.CustomLevel.DCPDEBUG)) {
                    if (aPointable == null) {
                        aPointable = new ArrayBackedValueStorage();
                    }
                    LOGGER.log(LoggingUtil.CustomLevel.DCPDEBUG, "The DCP state written to " + op.getNewComponent()
                            + " is " + getDcpState(op.getNewComponent(), aPointable, null));
                }
            }
        }

        /**
         * Recycles the DcpState from the last flushed component
         */
        @Override
        public void recycled(ILSMMemoryComponent component) throws HyracksDataException {
            super.recycled(component);
            // Three cases: no state captured, a captured state with zero bytes, or a usable state
            // that is copied into the recycled component.
            if (lastFlushedDcpState == null) {
                LOGGER.log(Level.WARN,
                        "The DCP state is stored in the callback is null when a component is being recycled");
            } else if (lastFlushedDcpState.getBytes().length == 0) {
                LOGGER.log(Level.WARN,
                        "The DCP state is stored in the callback has length = 0 when a component is being recycled");
            } else {
                // The state bytes go through the scratch buffer, because the metadata put takes a
                // value storage rather than a byte array.
                pointable.set(lastFlushedDcpState.getBytes(), 0, lastFlushedDcpState.getBytes().length);
                component.getMetadata().put(ShadowStatesRequest.KEY_SHADOW_STATE, pointable);
                LOGGER.log(LoggingUtil.CustomLevel.DCPDEBUG, "The DCP state written to {} is {}", component,
                        lastFlushedDcpState);
            }
        }

        /**
         * Set the memory component DCP state from the previous one in case it wasn't set already
         */
        @Override
        public void allocated(ILSMMemoryComponent component) throws HyracksDataException {
            super.allocated(component);
            // On the first allocation there is no captured state yet, so it is loaded from the
            // newest disk component, using an empty rollback list.
            if (firstAllocation) {
                firstAllocation = false;
                fetchFromDisk(Collections.emptyList());
            }
            // Every newly allocated memory component starts from the last known state, so a later
            // flush always has a state to capture.
            if (lastFlushedDcpState != null) {
                pointable.set(lastFlushedDcpState.getBytes(), 0, lastFlushedDcpState.getBytes().length);
                component.getMetadata().put(ShadowStatesRequest.KEY_SHADOW_STATE, pointable);
                LOGGER.log(LoggingUtil.CustomLevel.DCPDEBUG,
                        "Allocated a memory component starting from DCP state: {}", lastFlushedDcpState);
            } else {
                LOGGER.log(Level.WARN, "Previous flush didn't produce a dcp state");
            }
        }

        private void fetchFromDisk(Collection<ILSMDiskComponent> rolledback) throws HyracksDataException {
            // Holding the operation tracker's monitor keeps the disk component list steady while
            // it is read.
            synchronized (lsmIndex.getOperationTracker()) {
                List<ILSMDiskComponent> diskComponents = lsmIndex.getDiskComponents();
                if (diskComponents.isEmpty()) {
                    LOGGER.log(Level.INFO, "There are no disk components");
                    return;
                }

                // The last list element is the oldest component; if it was rolled back, all state
                // from disk is discarded and the field is left as it was.
                if (rolledback.contains(diskComponents.get(diskComponents.size() - 1))) {
                    /*
                     * Full rollback operation: the oldest disk component was rolled back,
                     * so no DCP state is taken from disk
                     */
                    LOGGER.log(Level.INFO, "Full rollback. Nullifying dcp state");
                    return;
                } else {
                    /*
                     * find the first component that wasn't rolled back
                     */
                    int mostRecentComponentIndex = 0;
                    // Skips leading rolled-back entries; with components [c0, c1, c2] and rolled
                    // back {c0, c1}, the index ends at 2. The check above guarantees the last
                    // element is not rolled back, so the index stays in range.
                    for (int i = 0; i < diskComponents.size()
                            && rolledback.contains(diskComponents.get(i)); i++, mostRecentComponentIndex++) {
                    }
                    // most recent disk component
                    ILSMDiskComponent mostRecentDiskComponent = diskComponents.get(mostRecentComponentIndex);
                    // The newest surviving disk component must hold a state; if it doesn't, the
                    // error below is thrown rather than continuing with none.
                    lastFlushedDcpState = getDcpState(mostRecentDiskComponent, pointable, lastFlushedDcpState);
                    if (lastFlushedDcpState == null) {
                        throw new IllegalStateException("The most recent disk component("
                                + mostRecentDiskComponent.toString() + ") doesn't contain a DCP state");
                    }
                    // An empty rollback list comes from the first-allocation path, so only real
                    // rollbacks are logged.
                    if (!rolledback.isEmpty()) {
                        // Rollback operation
                        LOGGER.log(Level.INFO, "Rolled back DCP state to: " + lastFlushedDcpState);
                    }
                }
            }
        }
    }

    /**
     * Reads the component's state into the buffer and returns null if it is empty. With no
     * reusable state it returns a new DcpBucketState over a fresh copy; otherwise it copies the
     * bytes into the reusable state's array and returns that same object.
     */
    private static DcpBucketState getDcpState(ILSMComponent component, ArrayBackedValueStorage pointable,
            DcpBucketState reusableState) throws HyracksDataException {
        component.getMetadata().get(ShadowStatesRequest.KEY_SHADOW_STATE, pointable);
        if (pointable.getLength() == 0) {
            return null;
        } else if (reusableState == null) {
            byte[] copy = new byte[pointable.getLength()];
            DataUtils.copyInto(pointable, copy);
            return new DcpBucketState(copy);
        } else {
            DataUtils.copyInto(pointable, reusableState.getBytes());
            return reusableState;
        }
    }

}
