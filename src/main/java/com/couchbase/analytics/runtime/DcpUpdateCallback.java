/*
 * On the first completed frame, the callback takes a shared frame from the task context and reads
 * it as a partial DCP state. It then loads the merged state from the memory component's metadata,
 * or creates a zeroed state sized by the partial state's total partition count. Every later frame
 * re-reads that same frame buffer and merges it. If no frame is registered, all per-frame work is
 * skipped. close reports the end of ingestion and then forces and waits for a flush of the primary
 * index. Any failure halts the process.
 */
package com.couchbase.analytics.runtime;

import com.couchbase.analytics.adapter.ShadowStatesRequest;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.dcp.IDcpStateTracker;
import com.couchbase.analytics.util.LoggingUtil;
import com.couchbase.analytics.util.PanicUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.context.PrimaryIndexOperationTracker;
import org.apache.asterix.common.dataflow.LSMIndexUtil;
import org.apache.asterix.common.metadata.DatasetFullyQualifiedName;
import org.apache.asterix.common.storage.ResourceReference;
import org.apache.asterix.common.transactions.ILogManager;
import org.apache.asterix.common.transactions.LogRecord;
import org.apache.hyracks.api.comm.IFrame;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.utils.TaskUtil;
import org.apache.hyracks.storage.am.common.freepage.MutableArrayValueReference;
import org.apache.hyracks.storage.am.lsm.common.api.IFrameOperationCallback;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMComponent;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIndex;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIndexAccessor;
import org.apache.hyracks.storage.am.lsm.common.impls.FlushOperation;
import org.apache.hyracks.util.ExitUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * After each frame, folds the frame's partial DCP state into the state kept in the memory
 * component's metadata, then writes it back and reports it to the node's DCP state tracker.
 */
public class DcpUpdateCallback implements IFrameOperationCallback {
    private static final Logger LOGGER = LogManager.getLogger();
    private final IHyracksTaskContext ctx;
    private final ILSMIndexAccessor indexAccessor;
    private final ILogManager logManager;
    /**
     * Built once in the constructor and logged twice in flush to wait for everything already in
     * the log buffer.
     */
    private final LogRecord waitLog = new LogRecord();
    private final IDcpStateTracker dcpStateTracker;
    private final ResourceReference resourceReference;
    private final DatasetFullyQualifiedName dataset;
    /**
     * Fetched once from the task context; its buffer is reused and re-read after every frame.
     */
    private IFrame message;
    private ReceiverPartialDcpBucketState state;
    private DcpBucketState mergedState;
    private MutableArrayValueReference mergedStateValue;
    /**
     * Makes sure initialize runs only once, even when it found no frame.
     */
    private boolean initialized;

    public DcpUpdateCallback(IHyracksTaskContext ctx, ILSMIndexAccessor indexAccessor) {
        this.ctx = ctx;
        this.indexAccessor = indexAccessor;
        INcApplicationContext appCtx =
                (INcApplicationContext) ctx.getJobletContext().getServiceContext().getApplicationContext();
        logManager = appCtx.getTransactionSubsystem().getLogManager();
        waitLog.setLogType((byte) 9);
        waitLog.computeAndSetLogSize();
        dcpStateTracker = ((IAnalyticsApplicationContext) appCtx).getDcpStateTracker();
        resourceReference = ResourceReference.ofIndex(indexAccessor.getOpContext().getIndex().getIndexIdentifier());
        dataset = new DatasetFullyQualifiedName(resourceReference.getDataverse(), resourceReference.getDataset());
    }

    /**
     * Nothing to open: the state is read from the memory component when the first frame completes.
     */
    @Override
    public void open() {
    }

    @Override
    public void frameCompleted() throws HyracksDataException {
        if (!initialized) {
            // Set before initialize runs, so a missing frame or a failure is not retried on later
            // frames.
            initialized = true;
            initialize();
        }
        // These stay null when no frame was registered, making every frame a no-op.
        if (state == null || mergedState == null || mergedStateValue == null) {
            return;
        }
        // The partial state is re-pointed at the frame's backing array because the array's
        // contents change with each frame.
        state.reset(message.getBuffer().array());
        // update the state
        mergedState.update(state);
        // Writes the merged bytes under the shadow state key of the index metadata after every
        // frame.
        indexAccessor.forceUpdateMeta(ShadowStatesRequest.KEY_SHADOW_STATE, mergedStateValue);
        dcpStateTracker.stateUpdated(dataset, resourceReference, mergedState);
    }

    private void initialize() throws HyracksDataException {
        // A null result leaves the callback inactive for the rest of the task.
        message = (IFrame) TaskUtil.get("HYX:MSG", ctx);
        if (message == null) {
            return;
        }

        state = new ReceiverPartialDcpBucketState(message.getBuffer().array());

        // get the state from the memory component
        ILSMComponent memComponent = indexAccessor.getOpContext().getComponentHolder().get(0);
        ArrayBackedValueStorage dcpStateInMemoryComponent = new ArrayBackedValueStorage();
        memComponent.getMetadata().get(ShadowStatesRequest.KEY_SHADOW_STATE, dcpStateInMemoryComponent);
        short numOfPartitions = state.getNumberOfAllPartitions();
        // Empty metadata means no earlier state, so a zero-filled state is used; otherwise the
        // stored bytes are wrapped.
        mergedState = dcpStateInMemoryComponent.getLength() == 0 ? new DcpBucketState(numOfPartitions)
                : new DcpBucketState(dcpStateInMemoryComponent.toByteArray());
        mergedStateValue = new MutableArrayValueReference(mergedState.getBytes());
        LOGGER.log(LoggingUtil.CustomLevel.DCPDEBUG, "Starting upsert operator with DCP state = {}", mergedState);
        dcpStateTracker.stateInitialized(dataset, resourceReference, mergedState);
    }

    @Override
    public void close() throws IOException {
        // The tracker is told to stop only if initialization reached the merged state.
        if (mergedState != null) {
            dcpStateTracker.ingestionStopped(dataset, resourceReference);
        }
        // Without an initialized partial state, there is nothing to flush.
        if (state == null) {
            return;
        }
        // make sure pending flushes are resolved
        // Step (1): wait for active operations to be done
        List<FlushOperation> flushes = new ArrayList<>();
        flush(logManager, waitLog, indexAccessor, flushes);
        // Step (2): wait for the flush to complete
        LSMIndexUtil.waitFor(flushes);
    }

    /**
     * Static, so it can be used outside this callback. The accessor must belong to a primary
     * index, or an IllegalArgumentException is thrown. Scheduled flush operations are appended to
     * the caller's list, and the caller must wait on them.
     */
    public static void flush(ILogManager logManager, LogRecord waitLog, ILSMIndexAccessor primaryIndexAccessor,
            List<FlushOperation> flushes) throws HyracksDataException {
        // Step (1): wait for active operations to be done
        ILSMIndex index = primaryIndexAccessor.getOpContext().getIndex();
        if (!index.isPrimaryIndex()) {
            throw new IllegalArgumentException(index + " is not a primary index");
        }
        PrimaryIndexOperationTracker primaryOpTracker =
                (PrimaryIndexOperationTracker) index.getOperationTracker();
        // waiting for everything currently in the logBuffer before we flush
        logManager.log(waitLog);
        primaryOpTracker.getDatasetInfo().waitForIO();
        // Locking the tracker keeps the active-operation count and the flush decision consistent
        // with other code synchronized on the same tracker.
        synchronized (primaryOpTracker) {
            if (primaryOpTracker.getNumActiveOperations() > 0) {
                throw new IllegalStateException(
                        "flush is called on a partition with currently active operations");
            }
            // A flush is requested only when the mutable component has data and is not already
            // flushing; otherwise only scheduled flushes are collected.
            if (!index.isCurrentMutableComponentEmpty() && index.getCurrentMemoryComponent()
                    .getState() != ILSMComponent.ComponentState.READABLE_UNWRITABLE_FLUSHING) {
                // make flush non-blocking as we will wait anyway
                primaryOpTracker.setFlushOnExit(true);
                primaryOpTracker.flushIfNeeded();
            }
        }

        // Logged again so that any log records written by the flush request are in the buffer
        // before the pending flushes are collected.
        logManager.log(waitLog);

        // Step (2): collect pending flush ops
        flushes.addAll(primaryOpTracker.getScheduledFlushes());
    }

    @Override
    public void fail(Throwable th) {
        // Any frame failure stops the whole process with a fixed exit code instead of letting the
        // task continue.
        LOGGER.fatal("Restarting process to ensure data integrity", th);
        ExitUtil.halt(PanicUtils.EC_FAILURE_RECOVERING_STORAGE_FAILURE);
    }
}
