/*
 * Streams Couchbase DCP messages for a fixed set of vbuckets into an AsterixDB feed as raw ByteBuf
 * records. Client callbacks act as producers: they put mutations, deletions and snapshot markers
 * on messageInbox, with a matching ack handle on ackHandleInbox, and put marker buffers there to
 * point at entries in the UUID and stream-end side queues. The reader thread is the consumer:
 * next() takes from messageInbox, handles markers, snapshot markers and out-of-range messages
 * itself, and acks each message it takes. The first hasNext() call connects the client and opens
 * streams from the minimum aggregated state. stop() blocks further enqueues and ends the inbox
 * with a poison pill. close() runs a drain-and-stop task and halts the process if it does not
 * finish within ten minutes.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.analytics.runtime.AggregatedShadowState;
import com.couchbase.analytics.runtime.ConnectorPartialDcpState;
import com.couchbase.analytics.runtime.DcpBucketState;
import com.couchbase.analytics.util.IDcpPerformanceTracer;
import com.couchbase.client.dcp.Client;
import com.couchbase.client.dcp.DcpAckHandle;
import com.couchbase.client.dcp.events.DcpEvent;
import com.couchbase.client.dcp.events.FailoverLogUpdateEvent;
import com.couchbase.client.dcp.events.OpenStreamResponse;
import com.couchbase.client.dcp.events.StreamEndEvent;
import com.couchbase.client.dcp.message.DcpDeletionMessage;
import com.couchbase.client.dcp.message.DcpMutationMessage;
import com.couchbase.client.dcp.message.DcpSnapshotMarkerRequest;
import com.couchbase.client.dcp.message.StreamEndReason;
import com.couchbase.client.dcp.state.PartitionState;
import com.couchbase.client.dcp.state.SessionState;
import com.couchbase.client.dcp.state.StreamRequest;
import com.couchbase.client.deps.io.netty.buffer.ByteBuf;
import com.couchbase.client.deps.io.netty.buffer.ByteBufAllocator;
import com.couchbase.client.deps.io.netty.buffer.EmptyByteBuf;
import com.couchbase.client.deps.io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.asterix.active.ActiveRuntimeId;
import org.apache.asterix.active.message.ActivePartitionMessage;
import org.apache.asterix.external.api.IRawRecord;
import org.apache.asterix.external.api.IRecordReader;
import org.apache.asterix.external.dataflow.AbstractFeedDataFlowController;
import org.apache.asterix.external.dataflow.FeedRecordDataFlowController;
import org.apache.asterix.external.input.record.GenericRecord;
import org.apache.asterix.external.util.FeedLogManager;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.metadata.utils.DatasetUtil;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.util.InvokeUtil;
import org.apache.hyracks.dataflow.common.utils.TaskUtil;
import org.apache.hyracks.util.ExitUtil;
import org.apache.hyracks.util.Span;
import org.apache.hyracks.util.trace.ITracer;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Producer methods (handleData, handleEvent) run on DCP client threads, while next, hasNext and
 * the queue handling run on the reader thread; the locks and volatile flags below keep those two
 * sides consistent.
 */
public class CouchbaseConnector implements IRecordReader<ByteBuf> {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String STATS_BUCKET_FIELD_NAME = "bucket";
    public static final String STATS_REMAINING_FIELD_NAME = "remaining";
    /**
     * The three sentinels are separate empty buffers that the code compares by identity only,
     * never by content; none of them has an ack handle on ackHandleInbox.
     */
    private static final ByteBuf POISON_PILL = new EmptyByteBuf(ByteBufAllocator.DEFAULT);
    private static final ByteBuf UUID_UPDATE = new EmptyByteBuf(ByteBufAllocator.DEFAULT);
    private static final ByteBuf STREAM_END = new EmptyByteBuf(ByteBufAllocator.DEFAULT);
    /**
     * Upper bound for close(): if disconnectDcpClient has not finished after this long, the
     * process is halted.
     */
    private static final long DCP_CLIENT_DISCONNECT_TIMEOUT_SECS = TimeUnit.MINUTES.toSeconds(10);

    private final IHyracksTaskContext ctx;
    private final Client client;
    private final GenericRecord<ByteBuf> record;
    /**
     * Each mutation, deletion and snapshot marker on this queue has exactly one ack handle on
     * ackHandleInbox, offered in the same order; UUID_UPDATE pairs with one uuidChangeInbox entry
     * and STREAM_END with one streamEndInbox entry.
     */
    private final BlockingQueue<ByteBuf> messageInbox;
    private final BlockingQueue<StreamEndEvent> streamEndInbox;
    private final BlockingQueue<DcpAckHandle> ackHandleInbox;
    private final BlockingQueue<PartitionUuid> uuidChangeInbox;
    /**
     * Fair read-write lock: producers hold the read lock while they check done and enqueue, and
     * stop() takes the write lock to set done, so once stop() releases it nothing more can be
     * enqueued and the poison pill comes last.
     */
    private final ReentrantReadWriteLock producersLock = new ReentrantReadWriteLock(true);
    /**
     * Serialises next() with disconnectDcpClient, so the drainer never competes with a reader that
     * is halfway through a take.
     */
    private final Object consumersLock = new Object();
    private final AggregatedShadowState state;
    private final String clientId;
    /**
     * Per-partition uuid and snapshot end sequence for this connector, stored in the task context
     * under "HYX:MSG"; after startup only the reader thread changes it, through the inbox.
     */
    private final ConnectorPartialDcpState masterState;
    private final AtomicInteger numMutations;
    private final AtomicInteger numOthers;
    private final short[] partitions;
    private final ITracer tracer;
    private final long traceCategory;
    /**
     * Set by stop() or by a failed connection; after that, producers ack and release whatever
     * arrives instead of queueing it.
     */
    private volatile boolean done = false;
    /**
     * Set once by notifyCC; after that, data events are dropped and further failover-log checks
     * are skipped.
     */
    private volatile boolean failureReported = false;
    private boolean poisoned = false;
    /**
     * Set on the first hasNext() before connecting, so a failed start is never retried by later
     * calls.
     */
    private boolean initialized = false;

    private AbstractFeedDataFlowController controller;
    private CouchbaseParser parser;
    private IDcpPerformanceTracer dcpTracer;

    /**
     * Builds the master state sized to the bucket's full partition count and registers handleData
     * for both control and data events, so snapshot markers and mutations go through the same
     * ordered path.
     */
    @SuppressWarnings("squid:S1699")
    public CouchbaseConnector(IHyracksTaskContext ctx, Client client, short[] partitions, AggregatedShadowState state,
            IDcpPerformanceTracer dcpTracer) {
        this.ctx = ctx;
        this.client = client;
        this.partitions = partitions;
        this.state = state;
        this.dcpTracer = dcpTracer;
        tracer = ctx.getJobletContext().getServiceContext().getTracer();
        traceCategory = tracer.getRegistry().get("Ingestion");
        numMutations = new AtomicInteger(0);
        numOthers = new AtomicInteger(0);
        clientId = client.getEnvironment().connectionNameGenerator().name();
        ackHandleInbox = new LinkedBlockingQueue<>();
        messageInbox = new LinkedBlockingQueue<>();
        uuidChangeInbox = new LinkedBlockingQueue<>();
        streamEndInbox = new LinkedBlockingQueue<>();
        this.record = new GenericRecord<>();
        this.masterState = new ConnectorPartialDcpState(state.getNumOfPartitions(), partitions);
        TaskUtil.put("HYX:MSG", masterState, ctx);
        client.controlEventHandler(this::handleData);
        client.dataEventHandler(this::handleData);
        client.systemEventHandler(this::handleEvent);
    }

    /**
     * Runs after a successful connect: seeds masterState with each owned partition's uuid from
     * state.min(), the same state the streams were opened from.
     */
    private void setStartingState() {
        DcpBucketState min = state.min();
        for (short vbid : partitions) {
            long uuid = min.getUuid(vbid);
            masterState.setUuid(vbid, uuid);
        }
    }

    /**
     * Prepares one stream request per vbucket, starting at the min state's sequence with a
     * snapshot range of just that sequence. The end is -1 unless guardAgainstPurge is set, in
     * which case it is getSecondStartingSeq. Example: seq 100, guard on, second starting seq 150
     * gives a request 100→150; when that stream ends, handled() reopens it from 150 with end -1.
     */
    private void establish(short[] vbuckets) {
        SessionState ss = client.sessionState();
        DcpBucketState min = state.min();
        for (short vbid : vbuckets) {
            PartitionState ps = ss.get(vbid);
            long uuid = min.getUuid(vbid);
            long seq = min.getSeq(vbid);
            ps.setStreamRequest(
                    new StreamRequest(vbid, seq, state.guardAgainstPurge(vbid) ? state.getSecondStartingSeq(vbid) : -1,
                            uuid, seq, seq));
        }
    }

    /**
     * Runs on a client thread. Only stream ends with reason OK are queued (others are ignored),
     * and nothing is queued once done is set.
     */
    private void handleEvent(DcpEvent event) {
        switch (event.getType()) {
            case STREAM_END:
                StreamEndEvent streamEnd = (StreamEndEvent) event;
                if (streamEnd.reason() == StreamEndReason.OK) {
                    producersLock.readLock().lock();
                    try {
                        if (!done) {
                            // The marker is offered before its event, but the consumer's blocking
                            // take on streamEndInbox waits for the event if it has not arrived
                            // yet.
                            messageInbox.offer(STREAM_END);
                            streamEndInbox.offer(streamEnd);
                        }
                    } finally {
                        producersLock.readLock().unlock();
                    }
                }
                break;
            case OPEN_STREAM_RESPONSE:
                OpenStreamResponse response = (OpenStreamResponse) event;
                // When the status is 0x23 the CC is notified, and a full rollback is requested
                // only when the rollback sequence is 0.
                if (response.getStatus() == 0x23) {
                    notifyCC(response.getRollbackSeq() == 0L);
                }
                break;
            case UNEXPECTED_FAILURE:
                LOGGER.info("an event received of type " + event.getClass().getSimpleName());
                notifyCC(false);
                break;
            case FAILOVER_LOG_RESPONSE:
                final FailoverLogUpdateEvent failoverLogEvent = (FailoverLogUpdateEvent) event;
                if (!failureReported) {
                    // On a failover-log update, either report a needed rollback or hand the new
                    // partition uuid to the reader thread, which applies it to masterState in
                    // queue order, between the messages around it.
                    if (needToRollback(failoverLogEvent)) {
                        notifyCC(false);
                    } else {
                        producersLock.readLock().lock();
                        try {
                            if (!done) {
                                uuidChangeInbox.offer(new PartitionUuid(failoverLogEvent.getPartitionState().vbid(),
                                        failoverLogEvent.getPartitionState().getUuid()));
                                messageInbox.offer(UUID_UPDATE);
                            }
                        } finally {
                            producersLock.readLock().unlock();
                        }
                    }
                }
                break;
            default:
        }
    }

    /**
     * Reports at most once per connector. The flag is set before the send, so concurrent producers
     * return at once. The send is retried until it succeeds, while holding the runtime id monitor
     * taken from the task context.
     */
    private void notifyCC(boolean requestFullRollback) {
        if (!failureReported) {
            ActiveRuntimeId runtimeId = (ActiveRuntimeId) TaskUtil.get("runtimeId", ctx);
            synchronized (runtimeId) {
                // Check inside the synchronized block to ensure it was not
                // modified by another producer
                if (!failureReported) {
                    failureReported = true;
                    do {
                        try {
                            ctx.sendApplicationMessageToCC(new ActivePartitionMessage(runtimeId,
                                    ctx.getJobletContext().getJobId(), ActivePartitionMessage.Event.GENERIC_EVENT,
                                    requestFullRollback), null);
                            break;
                        } catch (Exception e) {
                            LOGGER.log(Level.WARN, "Failed to notify CC. Will try again", e);
                        }
                    } while (true);
                }
            }
        }
    }

    /**
     * Walks the failover log from newest to oldest; upperBound holds the seqno where the next
     * newer branch began. Example: log [(A,0),(B,500)] with max uuid A and max snapshot end 600:
     * at i=1, B≠A so upperBound=500; at i=0, A matches and 600>500 gives true, while an end of 400
     * gives false. A match on the newest entry compares with Long.MAX_VALUE and gives false, and
     * no match at all gives true.
     */
    private boolean needToRollback(FailoverLogUpdateEvent event) {
        final PartitionState ps = event.getPartitionState();
        final DcpBucketState max = state.max();
        long maxSeq = max.getSnapshotEndSeq(ps.vbid());
        if (maxSeq == 0L) {
            // destination didn't stream yet
            return false;
        }
        long maxUuid = max.getUuid(ps.vbid());
        final int failoverLogSize = ps.getFailoverLogSize();
        if (failoverLogSize <= 0) {
            // An empty failover log throws here, on the client's event thread.
            throw new IllegalStateException("Failover log should contain at least 1 entry");
        }
        long upperBound = Long.MAX_VALUE;
        // iterate over failover log entries starting from the most recent (at the end)
        for (int i = failoverLogSize - 1; i >= 0; i--) {
            final long uuid = ps.getFailoverLog(i).getUuid();
            if (uuid == maxUuid) {
                return maxSeq > upperBound;
            }
            upperBound = ps.getFailoverLog(i).getSeqno();
        }
        return true;
    }

    /**
     * The unlocked check is a fast path. The check is repeated under the read lock because stop()
     * may set done in between, and dropped events are still acked and released so the
     * reference-counted buffer is not left held.
     */
    private void handleData(DcpAckHandle ackHandle, ByteBuf event) {
        if (!failureReported && !done) {
            // No one can close
            producersLock.readLock().lock();
            try {
                if (failureReported || done) {
                    ackHandle.ack(event);
                    ReferenceCountUtil.release(event);
                } else {
                    deliverOrRelease(ackHandle, event);
                }
            } finally {
                producersLock.readLock().unlock();
            }
        } else {
            ackHandle.ack(event);
            ReferenceCountUtil.release(event);
        }
    }

    /**
     * Mutations, deletions and snapshot markers are queued; any other message is acked, released
     * and counted in numOthers at once.
     */
    @SuppressWarnings("squid:S2142")
    private void deliverOrRelease(DcpAckHandle dcpMessageHandler, ByteBuf event) {
        if (DcpMutationMessage.is(event) || DcpDeletionMessage.is(event)) {
            numMutations.incrementAndGet();
            // Both offers happen under one monitor, so handles and messages from different client
            // threads enter their queues in the same relative order; without this, the consumer
            // could ack one message with another message's handle.
            synchronized (numMutations) {
                // must deliver the message while holding the lock to avoid
                // re-ordering at the
                // receiver
                ackHandleInbox.offer(dcpMessageHandler);
                messageInbox.offer(event);
            }
            dcpTracer.queued(dcpMessageHandler);
        } else if (DcpSnapshotMarkerRequest.is(event)) {
            // make sure DCP snapshot marker messages are ordered!
            numOthers.incrementAndGet();
            // Snapshot markers use the same monitor as mutations, because the reader applies their
            // end sequence in stream order relative to the data.
            synchronized (numMutations) {
                ackHandleInbox.offer(dcpMessageHandler);
                messageInbox.offer(event);
            }
        } else {
            dcpMessageHandler.ack(event);
            numOthers.incrementAndGet();
            ReferenceCountUtil.release(event);
        }
    }

    /**
     * The disconnect runs on the controller service's executor, and this thread waits for it
     * through InvokeUtil.doUninterruptibly, with the remaining part of the ten-minute span as the
     * limit for each wait.
     */
    @Override
    public void close() {
        LOGGER.debug("{} closing...", clientId);
        final ExecutorService executor =
                ctx.getJobletContext().getServiceContext().getControllerService().getExecutor();
        final Future<?> dcpClientDisconnectFuture = executor.submit(this::disconnectDcpClient);
        Span disconnectDcpClientSpan = Span.start(DCP_CLIENT_DISCONNECT_TIMEOUT_SECS, TimeUnit.SECONDS);
        InvokeUtil.doUninterruptibly(() -> {
            while (!dcpClientDisconnectFuture.isDone() && !disconnectDcpClientSpan.elapsed()) {
                try {
                    dcpClientDisconnectFuture.get(disconnectDcpClientSpan.remaining(TimeUnit.SECONDS),
                            TimeUnit.SECONDS);
                } catch (ExecutionException | TimeoutException e) {
                    // Both a timeout and a failure inside disconnectDcpClient end the process with
                    // exit code 106.
                    LOGGER.fatal("failed to disconnect DCP client within {} seconds; halting to avoid memory leaks",
                            DCP_CLIENT_DISCONNECT_TIMEOUT_SECS, e);
                    ExitUtil.halt(106);
                }
            }
        });
        LOGGER.debug("{} closed...", clientId);
    }

    /**
     * Only the first call connects, under this object's monitor; if stop() already ran, it returns
     * false without connecting. Later calls just return !poisoned, which stays true until the
     * poison pill has been consumed or the start failed.
     */
    @Override
    public boolean hasNext() throws Exception {
        if (!initialized) {
            synchronized (this) {
                if (done) {
                    return false;
                }
                boolean connected = false;
                initialized = true;
                int attempt = 0;
                final int maxAttempts = 3;
                boolean succeeded = false;
                // Each attempt connects, sets the stream requests, opens DCP connections and
                // fetches failover logs and sequence numbers. Example: two failures followed by a
                // success continues normally, while a third failure marks the reader done and
                // rethrows.
                while (attempt < maxAttempts && !succeeded) {
                    try {
                        LOGGER.debug("{} calling client.connect().. attempt #{}", clientId, attempt + 1);
                        client.connect();
                        connected = true;
                        establish(partitions);
                        client.establishDcpConnections();
                        client.getFailoverLogs();
                        client.getSequenceNumbers();
                        succeeded = true;
                    } catch (Throwable th) { // NOSONAR
                        LOGGER.log(Level.WARN, "Failure when trying to connect to create dcp connection", th);
                        attempt++;
                        // A partly connected client is disconnected before the next attempt; if
                        // that disconnect also fails, both errors are merged and thrown at once
                        // with no further attempts.
                        if (connected) {
                            try {
                                disconnect();
                                connected = false;
                            } catch (Throwable th2) { // NOSONAR
                                LOGGER.log(Level.WARN, "Failure when trying to disconnect client when connect failed",
                                        th2);
                                th = trump(th, th2);
                                throw HyracksDataException.create(th);
                            }
                        }
                        // end connecting if cancelled
                        if (th instanceof CancellationException) {
                            poisoned = true;
                            done = true;
                            return false;
                        }
                        if (th instanceof InterruptedException) {
                            poisoned = true;
                            done = true;
                            Thread.currentThread().interrupt();
                            throw HyracksDataException.create(th);
                        }
                        if (attempt >= maxAttempts) {
                            poisoned = true;
                            done = true;
                            if (th instanceof Exception) {
                                throw (Exception) th;
                            } else {
                                throw HyracksDataException.create(th);
                            }
                        }
                    }
                }
                // Seeding masterState and starting the streams happen only after an attempt
                // succeeded; a failure here is wrapped in a HyracksDataException.
                setStartingState();

                try {
                    LOGGER.trace("{} calling client.startStreaming()", clientId);
                    client.startStreaming(partitions);
                } catch (Throwable th) { // NOSONAR
                    throw HyracksDataException.create(th);
                }
                LOGGER.debug("{} succeeded", clientId);
            }
        }

        return !poisoned;
    }

    /**
     * Keeps an InterruptedException as the primary error so the interrupt is not hidden, and
     * attaches the other error as suppressed. Example: IOException first and InterruptedException
     * second returns the second, with the first suppressed.
     */
    private Throwable trump(Throwable first, Throwable second) {
        if (!(first instanceof InterruptedException) && second instanceof InterruptedException) {
            second.addSuppressed(first);
            return second;
        } else {
            first.addSuppressed(second);
            return first;
        }
    }

    /**
     * The same GenericRecord instance is refilled on each call, so a caller must be done with one
     * record before asking for the next.
     */
    @Override
    public IRawRecord<ByteBuf> next() throws IOException, InterruptedException {
        if (poisoned) {
            LOGGER.warn("{} next() called while poisoned", (Object) clientId);
            return null;
        }
        synchronized (consumersLock) {
            final ByteBuf dcpMessage = take();
            // The pill is the last entry ever queued, so seeing it means the stream is finished
            // and later calls return null at once.
            if (dcpMessage == POISON_PILL) {
                LOGGER.debug("{}: got poison pill; marking poisoned", (Object) clientId);
                poisoned = true;
                return null;
            }
            record.set(dcpMessage);
            return record;
        }
    }

    /**
     * Pairs the message with the next ack handle and acks it when it is handed out, before
     * parsing; the poison pill has no handle, so none is taken for it.
     */
    private ByteBuf take() throws HyracksDataException, InterruptedException {
        ByteBuf dcpMessage = pollNextMessage();
        if (dcpMessage != POISON_PILL) {
            final DcpAckHandle handle = ackHandleInbox.take();
            dcpTracer.consumed(handle);
            handle.ack(dcpMessage);
        }
        return dcpMessage;
    }

    /**
     * Tries a non-blocking poll first. Only when the queue is empty does it flush the controller,
     * so pending output is pushed out before a possibly long blocking wait, which is traced as a
     * duration.
     */
    private ByteBuf pollNextMessage() throws HyracksDataException, InterruptedException {
        ByteBuf dcpMessage = messageInbox.poll();
        while (handled(dcpMessage)) {
            dcpMessage = messageInbox.poll();
        }
        if (dcpMessage == null) {
            controller.flush();
            long threadId = tracer.durationB("Read-From-Empty-DCP-Queue", traceCategory, null);
            dcpMessage = messageInbox.take();
            while (handled(dcpMessage)) {
                dcpMessage = messageInbox.take();
            }
            tracer.durationE(threadId, traceCategory, null);
        }
        return dcpMessage;
    }

    /**
     * Returns true for entries consumed here that must not reach the caller, and false for null,
     * the poison pill, and messages to deliver.
     */
    private boolean handled(ByteBuf dcpMessage) throws InterruptedException, HyracksDataException {
        // handle UUID_UPDATE
        if (dcpMessage == UUID_UPDATE) {
            final PartitionUuid uuidChange = uuidChangeInbox.take();
            masterState.setUuid(uuidChange.getPartition(), uuidChange.getUuid());
            return true;
        } else if (dcpMessage == STREAM_END) {
            final StreamEndEvent streamEnd = streamEndInbox.take();
            PartitionState ps = streamEnd.getPartitionState();
            long nextStartSeq = state.getSecondStartingSeq(ps.vbid());
            ps.setStreamRequest(new StreamRequest(ps.vbid(), nextStartSeq, -1, ps.getUuid(), nextStartSeq, nextStartSeq));
            try {
                client.startStreaming(new short[] { ps.vbid() });
                return true;
            } catch (Throwable th) { // NOSONAR - just log and wrap if needed
                LOGGER.warn("Unable to start second stream for a vbucket", th);
                throw HyracksDataException.create(th);
            }
        } else if (dcpMessage != null && dcpMessage != POISON_PILL) {
            // Snapshot markers only update masterState's end sequence. The buffer is released in
            // the finally block, even if taking its handle is interrupted.
            if (DcpSnapshotMarkerRequest.is(dcpMessage)) {
                try {
                    masterState.setSnapshotEndSeq(DcpSnapshotMarkerRequest.partition(dcpMessage),
                            DcpSnapshotMarkerRequest.endSeqno(dcpMessage));
                    final DcpAckHandle handle = ackHandleInbox.take();
                    handle.ack(dcpMessage);
                } finally {
                    ReferenceCountUtil.release(dcpMessage);
                }
                return true;
            } else if (DcpMutationMessage.is(dcpMessage)) {
                short partition = DcpMutationMessage.partition(dcpMessage);
                PartitionState ps = (PartitionState) client.getState(partition);
                long endSeq = ps.getStreamEndSeq();
                // While the partition reports an end sequence other than -1, a guarded first
                // stream is still open, and messages from it may fall past the point where the
                // second stream resumes.
                if (endSeq != -1L) {
                    long seq = DcpMutationMessage.bySeqno(dcpMessage);
                    return isPastEndSequence(dcpMessage, partition, seq);
                }
            } else if (DcpDeletionMessage.is(dcpMessage)) {
                short partition = DcpDeletionMessage.partition(dcpMessage);
                PartitionState ps = (PartitionState) client.getState(partition);
                long endSeq = ps.getStreamEndSeq();
                if (endSeq != -1L) {
                    long seq = DcpDeletionMessage.bySeqno(dcpMessage);
                    return isPastEndSequence(dcpMessage, partition, seq);
                }
            }
        }
        return false;
    }

    /**
     * Example: second starting seq 150; seq 150 is kept and returns false, while seq 151 is acked,
     * released and dropped, because the reopened stream supplies it.
     */
    private boolean isPastEndSequence(ByteBuf dcpMessage, short partition, long seq) throws InterruptedException {
        if (seq <= state.getSecondStartingSeq(partition)) {
            return false;
        }
        try {
            final DcpAckHandle handle = ackHandleInbox.take();
            handle.ack(dcpMessage);
            // past the end sequence for a partition whose stream already ended, discard
            return true;
        } finally {
            ReferenceCountUtil.release(dcpMessage);
        }
    }

    /**
     * Every call enqueues a poison pill, including repeated calls. If the disconnect is
     * interrupted, the pill is not added and the interrupt flag is restored.
     */
    @Override
    public boolean stop() {
        LOGGER.debug("{} stopping...", clientId);
        try {
            synchronized (this) {
                if (!done) {
                    // Taking the write lock waits for every producer inside its read-locked
                    // section, so no producer can queue anything after done becomes true.
                    producersLock.writeLock().lock();
                    done = true;
                    producersLock.writeLock().unlock(); // NOSONAR
                    disconnect();
                }
            }

            // Let any concurrent call to next terminate
            LOGGER.debug("{} adding poison pill", (Object) clientId);
            messageInbox.put(POISON_PILL);
        } catch (InterruptedException e) {
            LOGGER.info("Interrupted trying to disconnect client or add a poison pill");
            Thread.currentThread().interrupt();
        }
        LOGGER.debug("{} ...stopped", (Object) clientId);
        return true;
    }

    private void disconnect() throws InterruptedException {
        LOGGER.debug("{} disconnecting...", (Object) clientId);
        client.disconnect();
        LOGGER.debug("{} ...disconnected", (Object) clientId);
    }

    /**
     * The controller must be a FeedRecordDataFlowController whose parser is a CouchbaseParser. It
     * must be set before next() blocks (it is flushed there) and before getStats().
     */
    @Override
    public void setController(AbstractFeedDataFlowController controller) {
        this.controller = controller;
        parser = (CouchbaseParser) ((FeedRecordDataFlowController) controller).getParser();
    }

    @Override
    public void setFeedLogManager(FeedLogManager feedLogManager) {
        // ignored
    }

    /**
     * Returning false means no exception is treated as recovered by this reader.
     */
    @Override
    public boolean handleException(Throwable th) {
        return false;
    }

    @SuppressWarnings("unused") // used from JMX
    public int getNumOfMutations() {
        return numMutations.get();
    }

    @SuppressWarnings("unused") // used from JMX
    public int getNumOfOthers() {
        return numOthers.get();
    }

    @SuppressWarnings("unused") // used from JMX
    public String getBucketName() {
        return client.getEnvironment().bucket();
    }

    /**
     * Builds a JSON object with the parser's failure count and, when the client is connected and
     * has streamed sequences, a "remaining" count per dataset. For each owned partition it adds
     * max(kvSeq − max(streamed, datasetSeq), 0). Example: master seq 1000, streamed 800, dataset
     * 900 adds 100. A missing partition state counts kvSeq as 0, so it adds nothing, and any error
     * returns null.
     */
    @Override
    public String getStats() { // NOSONAR - should never crash
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("{\"failed-at-parser-records-count\":").append(parser.getFailedToParseCount());
            if (!client.isConnected()) {
                // push progress will be empty
                LOGGER.debug("Getting stats and the client is disconnected, skipping adding progress info");
            } else {
                long[] streamedSeqs = client.getStreamedSequenceNumbers();
                if (streamedSeqs == null) {
                    LOGGER.debug(
                            "Getting stats and the streamed sequences are null, skipping adding progress info");
                } else {
                    final Map.Entry<Dataset, DcpBucketState>[] mins = state.getMinsAsList();
                    long[] delta = new long[mins.length];
                    builder.append(",\"bucket\":\"").append(client.getEnvironment().bucket()).append("\",")
                            .append("\"remaining\":").append('{');
                    for (int i = 0; i < partitions.length; i++) {
                        PartitionState ps = (PartitionState) client.getState(partitions[i]);
                        long kvSeq = ps == null ? 0L : ps.getCurrentVBucketSeqnoInMaster();
                        for (int j = 0; j < mins.length; j++) {
                            Map.Entry<Dataset, DcpBucketState> entry = mins[j];
                            // streamedSeqs is indexed by vbucket id, not by position in
                            // partitions.
                            long dsSeq = Long.max(streamedSeqs[partitions[i]], entry.getValue().getSeq(partitions[i]));
                            delta[j] += Long.max(kvSeq - dsSeq, 0L);
                        }
                    }
                    for (int j = 0; j < mins.length; j++) {
                        if (j != 0) {
                            builder.append(',');
                        }
                        builder.append("\"").append(DatasetUtil.getFullyQualifiedName(mins[j].getKey())).append("\":")
                                .append(delta[j]);
                    }
                    builder.append('}');
                }
            }
            builder.append('}');
            return builder.toString();
        } catch (Throwable th) { // NOSONAR - should never crash
            LOGGER.warn("Failure getting bucket stats, returning null", th);
            return null;
        }
    }

    /**
     * Runs on the executor from close(). While holding consumersLock, so no next() is in progress,
     * a drainer thread acks and releases every queued message until the poison pill, while stop()
     * sets done, disconnects and adds that pill. Nothing is done if the pill was already consumed.
     */
    private void disconnectDcpClient() {
        synchronized (consumersLock) {
            if (!poisoned) {
                Thread drainer = new Thread(() -> {
                    try {
                        ByteBuf event = messageInbox.take();
                        while (event != POISON_PILL) {
                            // Sentinels are skipped because they have no ack handle; taking one
                            // for them would throw off the pairing of later messages.
                            if (event != UUID_UPDATE && event != STREAM_END) {
                                final DcpAckHandle handle = ackHandleInbox.take();
                                handle.ack(event);
                                ReferenceCountUtil.release(event);
                            }
                            event = messageInbox.take();
                        }
                        poisoned = true;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        LOGGER.log(Level.WARN, "Unexpected interruption while draining inbox", e);
                    }
                }, "Couchbase Connector Drainer");
                drainer.start();
                try {
                    stop();
                    drainer.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    LOGGER.log(Level.WARN, "Unexpected interruption while draining inbox", e);
                } finally {
                    // The drainer is still alive only if the join was interrupted, so it is
                    // interrupted too rather than left blocked on the inbox.
                    if (drainer.isAlive()) {
                        drainer.interrupt();
                    }
                }
            }
        }
    }
}
