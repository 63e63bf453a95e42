/*
 * Routes each tuple of an incoming ingestion frame to the output writers registered for its stream
 * id. There is one output per entry in the stream id list, and several outputs may share an id.
 * The descriptor contributes a single activity. Its runtime reads each tuple's stream id, then,
 * for each stream present, appends that stream's tuples and flushes them to every writer of that
 * stream; streams named only in the frame's DCP message state get a flush without tuples. The
 * runtime also registers itself as the task's batch controller, so that LSM component entries made
 * during one writer's flush collapse into one enter and one deferred exit. Close runs writer
 * closes in parallel, at most fifty at a time, and gathers their failures.
 */
package com.couchbase.analytics.runtime;

import com.couchbase.analytics.lang.IngestionJobUtil;
import com.couchbase.analytics.util.BlockingUnwindFuture;
import com.couchbase.analytics.util.LoggingUtil;
import com.couchbase.client.dcp.util.ShortSortedBitSet;

import it.unimi.dsi.fastutil.ints.Int2ShortMap;
import it.unimi.dsi.fastutil.shorts.Short2ObjectMap;
import it.unimi.dsi.fastutil.shorts.Short2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortComparators;
import it.unimi.dsi.fastutil.shorts.ShortList;
import it.unimi.dsi.fastutil.shorts.ShortSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import org.apache.asterix.external.util.FeedUtils;
import org.apache.asterix.om.pointables.nonvisitor.ARecordPointable;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.hyracks.api.comm.IFrameTupleAppender;
import org.apache.hyracks.api.comm.IFrameWriter;
import org.apache.hyracks.api.comm.VSizeFrame;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.dataflow.ActivityId;
import org.apache.hyracks.api.dataflow.IActivityGraphBuilder;
import org.apache.hyracks.api.dataflow.IOperatorNodePushable;
import org.apache.hyracks.api.dataflow.value.IRecordDescriptorProvider;
import org.apache.hyracks.api.dataflow.value.RecordDescriptor;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.job.IOperatorDescriptorRegistry;
import org.apache.hyracks.api.util.ExceptionUtils;
import org.apache.hyracks.api.util.InvokeUtil;
import org.apache.hyracks.dataflow.common.comm.io.FrameTupleAccessor;
import org.apache.hyracks.dataflow.common.comm.io.FrameTupleAppender;
import org.apache.hyracks.dataflow.common.comm.util.FrameUtils;
import org.apache.hyracks.dataflow.common.utils.TaskUtil;
import org.apache.hyracks.dataflow.std.base.AbstractActivityNode;
import org.apache.hyracks.dataflow.std.base.AbstractOperatorDescriptor;
import org.apache.hyracks.dataflow.std.base.AbstractUnaryInputOperatorNodePushable;
import org.apache.hyracks.storage.am.lsm.common.api.IBatchController;
import org.apache.hyracks.storage.am.lsm.common.api.IFrameOperationCallback;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMHarness;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIndex;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIndexOperationContext;
import org.apache.hyracks.storage.am.lsm.common.api.LSMOperationType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Operator descriptor which will route to distinct writers per stream id.
 */
public class DcpRouteOperatorDescriptor extends AbstractOperatorDescriptor {

    private static final long serialVersionUID = 3L;
    private static final Logger LOGGER = LogManager.getLogger();
    private static final int ACTIVITY_ID = 0;
    /**
     * Stream id for output i, copied in list order; ids may repeat, in which case several outputs
     * receive the same stream.
     */
    private final short[] streamIds;
    /**
     * Not used for routing here; it is published into each task context under its own key for
     * other operators to read.
     */
    private final Int2ShortMap collectionIdStreamIdMap;
    /**
     * Not final and set only through setNumPartitions after construction; a runtime created before
     * that call publishes 0 as the partition count.
     */
    private int numPartitions;

    public DcpRouteOperatorDescriptor(IOperatorDescriptorRegistry spec, RecordDescriptor rDesc, ShortList streamIds,
            Int2ShortMap collectionIdStreamIdMap) {
        // One input and one output per stream id; the superclass sets outputArity to the list
        // size, which the loop below relies on.
        super(spec, 1, streamIds.size());
        this.collectionIdStreamIdMap = collectionIdStreamIdMap;
        this.streamIds = new short[outputArity];
        for (int i = 0; i < outputArity; i++) {
            // Every output uses the input's record descriptor, since tuples are forwarded
            // unchanged.
            outRecDescs[i] = rDesc;
            this.streamIds[i] = streamIds.getShort(i);
        }
    }

    @Override
    public void contributeActivities(IActivityGraphBuilder builder) {
        // Single activity: operator input 0 feeds activity input 0, and activity output i is
        // operator output i.
        ReplicatorActivity activity = new ReplicatorActivity(new ActivityId(odId, ACTIVITY_ID));
        builder.addActivity(this, activity);
        builder.addSourceEdge(0, activity, 0);
        for (int i = 0; i < outputArity; i++) {
            builder.addTargetEdge(i, activity, i);
        }
    }

    public void setNumPartitions(int numPartitions) {
        this.numPartitions = numPartitions;
    }

    /**
     * Activity routing incoming frame to distinct outputWriter based on streamId
     */
    private class ReplicatorActivity extends AbstractActivityNode {
        private static final long serialVersionUID = 1L;

        public ReplicatorActivity(ActivityId id) {
            super(id);
        }

        @Override
        public IOperatorNodePushable createPushRuntime(IHyracksTaskContext ctx,
                IRecordDescriptorProvider recordDescProvider, int partition, int nPartitions)
                throws HyracksDataException {
            return new DcpRouteOperatorNodePushable(ctx, recordDescProvider, id, streamIds, collectionIdStreamIdMap,
                    outputArity, numPartitions);
        }
    }

    private static class DcpRouteOperatorNodePushable extends AbstractUnaryInputOperatorNodePushable
            implements IBatchController {

        /**
         * Upper bound on writer closes running at the same time in close.
         */
        private static final int CLOSE_MAX_PARALLELISM = 50;
        private final IFrameWriter[] writers;
        /**
         * Set to true for every output in open before that writer's open is called, so a writer
         * whose open throws is still failed or closed later.
         */
        private final boolean[] isOpen;
        private final IRecordDescriptorProvider recordDescProvider;
        /**
         * Holds the feed message taken from each incoming frame; shared through the task context
         * and read into dcpState after routing.
         */
        protected final VSizeFrame message;
        private final ActivityId activityId;
        private final ARecordPointable recordPointable;
        private final short[] streamIds;
        protected final IHyracksTaskContext ctx;
        private final int numOutputs;
        private FrameTupleAccessor accessor;
        private IFrameTupleAppender appender;
        /**
         * Scratch per-tuple stream ids for the current frame; grown by ensureStreamIdsCapacity and
         * never shrunk.
         */
        private short[] tupleStreamIds;
        private final ReceiverPartialDcpBucketState dcpState;
        /**
         * Stream id to all writers carrying that id, filled in open; a collection because ids may
         * repeat across outputs.
         */
        private final Short2ObjectMap<Collection<IFrameWriter>> streamOutputMap;
        /**
         * Built only when DCPDEBUG logging is enabled, otherwise null; it is read only inside log
         * calls guarded by the same check.
         */
        private final ShortArrayList sortedStreamIds;
        private final ShortSet involvedStreams;
        /**
         * Index to its entered component during one writer's flush; cleared before each flush and
         * drained by exitEnteredComponents after it.
         */
        private final Map<ILSMIndex, EnteredComponent> pendingExits;
        /**
         * Debug statistics, reset in open and updated only when DCPDEBUG is enabled.
         */
        private long frameCount;
        private long totalStreams;
        private long maxStreams;
        private long noopFrames;

        DcpRouteOperatorNodePushable(IHyracksTaskContext ctx, IRecordDescriptorProvider recordDescProvider,
                ActivityId activityId, short[] streamIds, Int2ShortMap collectionIdStreamIdMap, int outputArity,
                int numPartitions) throws HyracksDataException {
            this.ctx = ctx;
            this.numOutputs = outputArity;
            this.recordDescProvider = recordDescProvider;
            this.activityId = activityId;
            this.message = new VSizeFrame(ctx);
            this.streamIds = streamIds;
            // Publishes the message frame, collection map, partition count and this object as
            // batch controller under string keys, so other operators in the same task can look
            // them up.
            TaskUtil.put("HYX:MSG", message, ctx);
            TaskUtil.put("CBAS:CIDSID", collectionIdStreamIdMap, ctx);
            TaskUtil.put("CBAS:P", numPartitions, ctx);
            TaskUtil.put("BATCH_CONTROLLER", this, ctx);
            this.recordPointable = ARecordPointable.FACTORY.createPointable();
            this.writers = new IFrameWriter[numOutputs];
            this.isOpen = new boolean[numOutputs];
            this.tupleStreamIds = new short[0];
            this.dcpState = new ReceiverPartialDcpBucketState();
            this.streamOutputMap = new Short2ObjectOpenHashMap<>();
            if (LOGGER.isEnabled(LoggingUtil.CustomLevel.DCPDEBUG)) {
                this.sortedStreamIds = new ShortArrayList(streamIds);
                sortedStreamIds.sort(ShortComparators.NATURAL_COMPARATOR);
            } else {
                this.sortedStreamIds = null;
            }
            this.involvedStreams = new ShortSortedBitSet();
            this.pendingExits = new HashMap<>();
        }

        @Override
        public void open() throws HyracksDataException {
            RecordDescriptor inputRecordDescriptor = recordDescProvider.getInputRecordDescriptor(activityId, 0);
            accessor = new FrameTupleAccessor(inputRecordDescriptor);
            appender = new FrameTupleAppender(new VSizeFrame(ctx));
            // Writers were supplied through setOutputFrameWriter before open; each one is opened
            // here.
            for (int i = 0; i < numOutputs; i++) {
                isOpen[i] = true;
                writers[i].open();
            }
            for (int i = 0; i < streamIds.length; i++) {
                // Groups writers by stream id, with output i carrying streamIds[i]; for example,
                // ids {3,5,3} give 3 to [w0,w2] and 5 to [w1].
                streamOutputMap.computeIfAbsent(streamIds[i], id -> new ArrayList<>()).add(writers[i]);
            }
            noopFrames = 0;
            maxStreams = 0;
            totalStreams = 0;
            frameCount = 0;
            if (LOGGER.isEnabled(LoggingUtil.CustomLevel.DCPDEBUG)) {
                LOGGER.log(LoggingUtil.CustomLevel.DCPDEBUG, "open stream(s) {}:{}", streamIds.length, sortedStreamIds);
            }
        }

        @Override
        public void nextFrame(ByteBuffer frame) throws HyracksDataException {
            // Extract message from the buffer if any and then reset the buffer
            FeedUtils.processFeedMessage(frame, message, accessor);
            accessor.reset(frame);
            int nTuple = accessor.getTupleCount();
            // The scratch array must be large enough before it is filled; the first frame always
            // grows it from zero length.
            ensureStreamIdsCapacity(nTuple);
            involvedStreams.clear();
            // Extract the stream ID from each record in the frame
            for (int t = 0; t < nTuple; t++) {
                // Only the low 14 bits of the opaque value form the stream id, giving the range
                // 0..16383; for example, 0x4005 yields 5.
                tupleStreamIds[t] =
                        (short) (IngestionJobUtil.detachCbasOpaque(accessor, t, recordPointable) & 0x3fff);
                involvedStreams.add(tupleStreamIds[t]);
            }
            int allStreamsWritten = 0;
            // Send a frame per stream
            for (short streamId : involvedStreams) {
                // Each writer gets its own pass over all tuples, appending only matching ones,
                // then a flush that empties the appender, so a frame never mixes streams or
                // writers.
                for (IFrameWriter writer : streamOutputMap.get(streamId)) {
                    // Starts a fresh set of LSM entries for this writer; batchEnter calls made
                    // while appending and flushing land here.
                    pendingExits.clear();
                    MutableBoolean success = new MutableBoolean();
                    // The cleanup runs whether or not the body threw and exits every component
                    // entered for this writer; success is true only if all appends and the flush
                    // completed.
                    InvokeUtil.tryHyracksWithCleanups(() -> {
                        for (int t = 0; t < nTuple; t++) {
                            appendOnStreamIdMatch(streamId, t, writer);
                        }
                        appender.flush(writer);
                        success.setTrue();
                    }, () -> exitEnteredComponents(success.booleanValue()));
                }
                // Counts streams, not writers, so a stream with two writers adds one.
                allStreamsWritten++;
            }
            // The DCP state is read from the message frame after routing; each stream it names
            // that had no tuples in this frame still gets an appender flush to each of its
            // writers.
            dcpState.reset(message.getBuffer().array());
            for (short streamId : dcpState.streamIds()) {
                if (!involvedStreams.contains(streamId)) {
                    for (IFrameWriter writer : streamOutputMap.get(streamId)) {
                        pendingExits.clear();
                        MutableBoolean success = new MutableBoolean();
                        InvokeUtil.tryHyracksWithCleanups(() -> {
                            appender.flush(writer);
                            success.setTrue();
                        }, () -> exitEnteredComponents(success.booleanValue()));
                    }
                    // Also counted, so a frame whose only streams come from the DCP state is not a
                    // no-op in the statistics.
                    allStreamsWritten++;
                }
            }
            if (LOGGER.isEnabled(LoggingUtil.CustomLevel.DCPDEBUG)) {
                frameCount++;
                totalStreams += allStreamsWritten;
                maxStreams = Math.max(allStreamsWritten, maxStreams);
                // A frame counts as a no-op only when neither its tuples nor its DCP state named
                // any stream.
                noopFrames += allStreamsWritten == 0 ? 1 : 0;
            }
        }

        @Override
        public void batchEnter(ILSMIndexOperationContext ictx, ILSMHarness lsmHarness,
                IFrameOperationCallback callback) throws HyracksDataException {
            // The first enter for an index during the current flush enters the harness for
            // modification and records the component. Later enters for the same index only raise
            // its count, so repeated batches collapse into one enter and exit pair.
            EnteredComponent enteredComponent = pendingExits.get(ictx.getIndex());
            if (enteredComponent == null) {
                lsmHarness.enter(ictx, LSMOperationType.MODIFICATION);
                enteredComponent = new EnteredComponent(ictx, lsmHarness, callback);
                pendingExits.put(ictx.getIndex(), enteredComponent);
            }
            enteredComponent.recordEnter();
        }

        @Override
        public void batchExit(ILSMIndexOperationContext ictx, ILSMHarness lsmAccessor, IFrameOperationCallback callback,
                boolean batchSuccessful) throws HyracksDataException {
            // no-op
        }

        /**
         * Tries to exit every pending component even if one fails; the first failure carries the
         * rest as suppressed and is rethrown as one HyracksDataException.
         */
        private void exitEnteredComponents(boolean success) throws HyracksDataException {
            Throwable saved = null;
            for (EnteredComponent enteredComponent : pendingExits.values()) {
                try {
                    enteredComponent.exit(success);
                } catch (Throwable t) {
                    saved = ExceptionUtils.suppress(saved, t);
                }
            }
            if (saved != null) {
                throw HyracksDataException.create(saved);
            }
        }

        private void ensureStreamIdsCapacity(int nTuple) {
            if (tupleStreamIds.length < nTuple) {
                // Grows to 1.5 times the needed size to limit reallocation; for example, 100
                // tuples give 150 slots. Old contents are not kept, since each frame rewrites its
                // own entries.
                tupleStreamIds = new short[(int) (nTuple * 1.5)];
            }
        }

        private void appendOnStreamIdMatch(short outputStreamId, int tupleIndex, IFrameWriter outputWriter)
                throws HyracksDataException {
            // Tuples of other streams are skipped; appendToWriter flushes to the writer and
            // appends again when the appender's frame is full.
            if (tupleStreamIds[tupleIndex] == outputStreamId) {
                FrameUtils.appendToWriter(outputWriter, appender, accessor, tupleIndex);
            }
        }

        @Override
        public void flush() throws HyracksDataException {
            // No op
        }

        @Override
        public void fail() throws HyracksDataException {
            // Fails every open writer even after an error; the first error becomes the thrown
            // exception and later ones are suppressed into it.
            HyracksDataException hde = null;
            for (int i = 0; i < numOutputs; i++) {
                if (isOpen[i]) {
                    try {
                        writers[i].fail();
                    } catch (Throwable th) {
                        if (hde == null) {
                            hde = HyracksDataException.create(th);
                        } else {
                            hde.addSuppressed(th);
                        }
                    }
                }
            }
            if (hde != null) {
                throw hde;
            }
        }

        @Override
        public void close() throws HyracksDataException {
            if (LOGGER.isEnabled(LoggingUtil.CustomLevel.DCPDEBUG)) {
                // The average is computed as a double; with zero frames, 0.0/0 prints NaN.
                LOGGER.log(LoggingUtil.CustomLevel.DCPDEBUG, "close stream(s) {}:{} frames {} streams avg {} max {} noop {}",
                        streamIds.length,
                        sortedStreamIds,
                        frameCount,
                        String.format("%.2f", (double)totalStreams / frameCount),
                        maxStreams,
                        noopFrames);
            }
            ExecutorService executorService = ctx.getExecutorService();
            HyracksDataException hde = null;
            List<Future<Void>> closeTasks = new ArrayList<>();
            // A permit is taken before each submit and released in the task's finally block, so at
            // most fifty closes run at once and the loop blocks until one finishes.
            Semaphore submitThrottle = new Semaphore(CLOSE_MAX_PARALLELISM);
            for (int i = 0; i < numOutputs; i++) {
                if (isOpen[i]) {
                    submitThrottle.acquireUninterruptibly();
                    IFrameWriter writer = writers[i];
                    closeTasks.add(BlockingUnwindFuture.submit(executorService, () -> {
                        try {
                            writer.close();
                            return null;
                        } finally {
                            submitThrottle.release();
                        }
                    }));
                }
            }
            // Waits for every close in submit order and combines their errors before throwing.
            for (Future closeFuture : closeTasks) {
                hde = processCloseFuture(hde, closeFuture);
            }
            if (hde != null) {
                throw hde;
            }
        }

        /**
         * Returns the accumulated exception. A failed close contributes its cause; an interrupt
         * becomes the new primary exception, carrying the earlier one as suppressed; any other
         * error is added like a failed close.
         */
        private HyracksDataException processCloseFuture(HyracksDataException hde, Future closeFuture) {
            try {
                InvokeUtil.doExUninterruptibly(closeFuture::get);
            } catch (InterruptedException e) {
                HyracksDataException save = hde;
                hde = HyracksDataException.create(e);
                if (save != null) {
                    hde.addSuppressed(save);
                }
            } catch (ExecutionException ee) {
                if (hde == null) {
                    hde = HyracksDataException.create(ee.getCause());
                } else {
                    hde.addSuppressed(ee.getCause());
                }
            } catch (Exception e) {
                if (hde == null) {
                    hde = HyracksDataException.create(e);
                } else {
                    hde.addSuppressed(e);
                }
            }
            return hde;
        }

        @Override
        public void setOutputFrameWriter(int index, IFrameWriter writer, RecordDescriptor recordDesc) {
            // Index i is descriptor output i, whose stream id is streamIds[i].
            this.writers[index] = writer;
        }

        /**
         * Tracks one index's harness entry within a single writer flush; the count starts at 0,
         * grows with each recordEnter, and becomes -1 once exited.
         */
        private static class EnteredComponent {
            private final ILSMIndexOperationContext ctx;
            private final ILSMHarness lsmHarness;
            private final IFrameOperationCallback callback;
            private int enterCount;

            public EnteredComponent(ILSMIndexOperationContext ctx, ILSMHarness lsmHarness,
                    IFrameOperationCallback callback) {
                this.ctx = ctx;
                this.lsmHarness = lsmHarness;
                this.callback = callback;
            }

            public void recordEnter() {
                enterCount++;
            }

            /**
             * Exits the harness once per component; for example, three batches to one index give
             * count 3, one enter, one exit and a trace message. Exiting at count 0 or -1 throws
             * IllegalStateException.
             */
            public void exit(boolean success) throws HyracksDataException {
                if (enterCount < 0) {
                    throw new IllegalStateException("component " + ctx.getIndex() + " already exited");
                } else if (enterCount == 0) {
                    throw new IllegalStateException("component " + ctx.getIndex() + " never entered");
                } else {
                    if (enterCount > 1 && LOGGER.isTraceEnabled()) {
                        LOGGER.trace(
                                "suppressed {} exit + re-entries of component {} during incremental processing of ingestion frame",
                                enterCount, ctx.getIndex());
                    }
                    // Marked as exited before calling the harness, so a second exit call throws
                    // even if this harness exit fails.
                    enterCount = -1;
                    lsmHarness.exit(ctx, callback, success, LSMOperationType.MODIFICATION);
                }
            }
        }
    }
}
