/*
 * Keeps a bucket's per-partition DCP progress inside a primary LSM index as frames are applied. On
 * each completed frame, it folds the partial state carried in a task-scoped message frame into a
 * merged state, stores that state as index metadata and reports it to the DCP state tracker. The
 * first frameCompleted call loads the starting state from the in-memory component. close stops
 * tracking and forces a flush, and any failure halts the process.
 */
package com.couchbase.analytics.runtime;

import com.couchbase.analytics.adapter.ShadowStatesRequest;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.dcp.IDcpStateTracker;
import com.couchbase.analytics.util.LoggingUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.context.PrimaryIndexOperationTracker;
import org.apache.asterix.common.dataflow.LSMIndexUtil;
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

public class DcpUpdateCallback implements IFrameOperationCallback {

    private static final Logger LOGGER = LogManager.getLogger();
    private final IHyracksTaskContext ctx;
    private final ILSMIndexAccessor indexAccessor;
    private final ILogManager logManager;
    /**
     * Reusable log record that is written before and after a forced flush; its type and size are
     * set once in the constructor.
     */
    private final LogRecord waitLog = new LogRecord();
    private final IDcpStateTracker dcpStateTracker;
    private final ResourceReference resourceReference;
    private IFrame message;
    /**
     * Decoded view over the message frame's bytes; it stays null when initialize finds no message,
     * and then frameCompleted and close skip all their work.
     */
    private ReceiverPartialDcpBucketState state;
    /**
     * Running per-partition maximum of everything received, seeded from the state already stored
     * in the memory component's metadata.
     */
    private DcpBucketState mergedState;
    private MutableArrayValueReference mergedStateValue;
    /**
     * Set before initialize runs, so the message lookup happens at most once, even when no message
     * is found.
     */
    private boolean initialized;

    public DcpUpdateCallback(IHyracksTaskContext ctx, ILSMIndexAccessor indexAccessor) {
        this.ctx = ctx;
        this.indexAccessor = indexAccessor;
        // The same application context object is cast to the NC context to get the log manager and
        // to the analytics context to get the DCP state tracker.
        Object appCtx = ctx.getJobletContext().getServiceContext().getApplicationContext();
        this.logManager = ((INcApplicationContext) appCtx).getTransactionSubsystem().getLogManager();
        // wait-for-flushes log type
        waitLog.setLogType((byte) 9);
        waitLog.computeAndSetLogSize();
        dcpStateTracker = ((IAnalyticsApplicationContext) appCtx).getDcpStateTracker();
        resourceReference = ResourceReference.ofIndex(indexAccessor.getOpContext().getIndex().getIndexIdentifier());
    }

    @Override
    public void frameCompleted() throws HyracksDataException {
        // Initialization waits for the first completed frame, when the task context can hold the
        // message frame.
        if (!initialized) {
            initialized = true;
            initialize();
        }
        // No message frame was found at initialization, so there is no DCP state to record.
        if (state == null || mergedState == null || mergedStateValue == null) {
            return;
        }
        // The message frame is re-read on every call, so it must hold the partial state for the
        // frame that just completed.
        state.reset(message.getBuffer().array());
        // Merging only raises seqs and snapshot ends and skips partitions whose uuid is not
        // positive, so an older or empty entry cannot move the state backwards.
        mergedState.update(state);
        // forceUpdateMeta writes the state into the index metadata even though no tuple carried
        // it.
        indexAccessor.forceUpdateMeta(ShadowStatesRequest.KEY_SHADOW_STATE, mergedStateValue);
        dcpStateTracker.stateUpdated(resourceReference, mergedState);
    }

    private void initialize() throws HyracksDataException {
        message = (IFrame) TaskUtil.get("HYX:MSG", ctx);
        if (message == null) {
            return;
        }
        state = new ReceiverPartialDcpBucketState(message.getBuffer().array());
        // Component 0 of the holder is read as the current memory component; an empty value under
        // the shadow-state key means no state has been stored yet.
        ILSMComponent memComponent = indexAccessor.getOpContext().getComponentHolder().get(0);
        ArrayBackedValueStorage dcpStateInMemoryComponent = new ArrayBackedValueStorage();
        memComponent.getMetadata().get(ShadowStatesRequest.KEY_SHADOW_STATE, dcpStateInMemoryComponent);
        short numOfPartitions = state.getNumberOfAllPartitions();
        // Example: if the partial state reports 1024 partitions in all and nothing is stored, the
        // result is a 1024*24-byte all-zero state.
        mergedState = dcpStateInMemoryComponent.getLength() == 0 ? new DcpBucketState(numOfPartitions)
                : new DcpBucketState(dcpStateInMemoryComponent.toByteArray());
        mergedStateValue = new MutableArrayValueReference(mergedState.getBytes());
        LOGGER.log(LoggingUtil.CustomLevel.DCPDEBUG, "Starting upsert operator with DCP state = {}", mergedState);
        dcpStateTracker.stateInitialized(resourceReference, mergedState);
    }

    @Override
    public void close() throws IOException {
        // Tracking stops first; the flush below runs only if a message was found, because
        // otherwise no state was written.
        dcpStateTracker.ingestionStopped(resourceReference);
        if (state != null) {
            ArrayList<FlushOperation> flushes = new ArrayList<>();
            flush(logManager, waitLog, indexAccessor, flushes);
            LSMIndexUtil.waitFor(flushes);
        }
    }

    /**
     * Forces the primary index's mutable memory component to flush and adds the scheduled flush
     * operations to flushes, for the caller to wait on. It throws IllegalArgumentException for a
     * non-primary index and IllegalStateException when operations are still active.
     */
    public static void flush(ILogManager logManager, LogRecord waitLog, ILSMIndexAccessor primaryIndexAccessor,
            List<FlushOperation> flushes) throws HyracksDataException {
        ILSMIndex index = primaryIndexAccessor.getOpContext().getIndex();
        if (!index.isPrimaryIndex()) {
            throw new IllegalArgumentException(index + " is not a primary index");
        }
        PrimaryIndexOperationTracker primaryOpTracker = (PrimaryIndexOperationTracker) index.getOperationTracker();
        // The wait record brackets the flush: it is written before waiting for pending IO, and
        // written again after the flush is scheduled.
        logManager.log(waitLog);
        primaryOpTracker.getDatasetInfo().waitForIO();
        // active operations are checked and the flush is scheduled under the tracker's lock
        synchronized (primaryOpTracker) {
            int activeOperations = primaryOpTracker.getNumActiveOperations();
            if (activeOperations > 0) {
                throw new IllegalStateException("flush is called on a partition with currently active operations");
            }
            // The flush is skipped when the component is empty or already flushing; in that case
            // only flushes that were already scheduled get collected.
            if (!index.isCurrentMutableComponentEmpty() && index.getCurrentMemoryComponent()
                    .getState() != ILSMComponent.ComponentState.READABLE_UNWRITABLE_FLUSHING) {
                primaryOpTracker.setFlushOnExit(true);
                primaryOpTracker.flushIfNeeded();
            }
        }
        logManager.log(waitLog);
        flushes.addAll(primaryOpTracker.getScheduledFlushes());
    }

    @Override
    public void fail(Throwable th) {
        // A failure while applying a frame halts the process rather than letting it continue with
        // a partly updated state.
        LOGGER.fatal("Restarting process to ensure data integrity", th);
        ExitUtil.halt(103);
    }

}
