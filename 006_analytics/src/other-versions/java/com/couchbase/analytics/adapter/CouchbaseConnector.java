/*
 * Turns the push-style callbacks of a DCP client into a pull-style record reader for a feed.
 * Client callback threads (handleData, handleEvent) put buffers, identity sentinels and their ack
 * handles onto paired queues while holding the producers read lock. The consumer thread calls
 * next(), which goes through take, pollNextMessage and handled: snapshot markers, UUID changes,
 * stream ends and transaction records are applied and acked inline, and only document mutations
 * and deletions are returned. hasNext must be called first because it connects, seeds stream
 * requests from the minimum shadow state and starts streaming; it uses the parser that
 * setController installs. stop sets done under the write lock, disconnects and posts a poison
 * pill, and close drains the queues through disconnectDcpClient under a timeout that halts the
 * process.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.analytics.runtime.AggregatedShadowState;
import com.couchbase.analytics.runtime.ConnectorPartialDcpState;
import com.couchbase.analytics.runtime.DcpBucketState;
import com.couchbase.analytics.util.DcpUtil;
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
import java.util.List;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.asterix.active.ActiveRuntimeId;
import org.apache.asterix.active.message.ActivePartitionMessage;
import org.apache.asterix.external.api.IRawRecord;
import org.apache.asterix.external.api.IRecordReader;
import org.apache.asterix.external.dataflow.AbstractFeedDataFlowController;
import org.apache.asterix.external.dataflow.FeedRecordDataFlowController;
import org.apache.asterix.external.input.record.GenericRecord;
import org.apache.asterix.external.util.FeedLogManager;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.hyracks.algebricks.common.utils.Pair;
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
 * Each call to next() returns the same GenericRecord instance pointing at a new buffer, so a
 * record is only valid until the following call; the buffer is acked but not released here.
 */
public class CouchbaseConnector implements IRecordReader<ByteBuf> {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String STATS_BUCKET_FIELD_NAME = "bucket";
    private static final String TXN_CLIENT_RECORD_KEY = "_txn:client-record";
    /**
     * Matched through the single matcher in txnRecordKeyMatcher, which is reset per key; only the
     * consumer path under consumersLock uses it.
     */
    private static final Pattern TXN_RECORD_KEY_PATTERN = Pattern.compile("_txn:atr-[0-9]+-#[a-f0-9]+");
    public static final String STATS_REMAINING_FIELD_NAME = "remaining";
    /**
     * POISON_PILL, UUID_UPDATE and STREAM_END are separate empty buffers that are only ever
     * compared by identity (==), so a real empty message can never be mistaken for one; only
     * POISON_PILL reaches next(), the other two tell the consumer to take one item from
     * uuidChangeInbox or streamEndInbox.
     */
    @SuppressWarnings("deprecation")
    private static final ByteBuf POISON_PILL = new EmptyByteBuf(ByteBufAllocator.DEFAULT);
    @SuppressWarnings("deprecation")
    private static final ByteBuf UUID_UPDATE = new EmptyByteBuf(ByteBufAllocator.DEFAULT);
    @SuppressWarnings("deprecation")
    private static final ByteBuf STREAM_END = new EmptyByteBuf(ByteBufAllocator.DEFAULT);
    /**
     * Ten minutes expressed in seconds (600), used both for the Span and for each wait on the
     * disconnect future in close().
     */
    private static final long DCP_CLIENT_DISCONNECT_TIMEOUT_SECS = TimeUnit.MINUTES.toSeconds(10L);
    private final IHyracksTaskContext ctx;
    private final Client client;
    private final GenericRecord<ByteBuf> record;
    /**
     * Carries data buffers and sentinels in arrival order; ackHandleInbox holds exactly one handle
     * for each mutation, deletion and snapshot marker queued here, in the same order, so the
     * consumer pairs them by position.
     */
    private final BlockingQueue<ByteBuf> messageInbox;
    private final BlockingQueue<StreamEndEvent> streamEndInbox;
    private final BlockingQueue<DcpAckHandle> ackHandleInbox;
    private final BlockingQueue<PartitionUuid> uuidChangeInbox;
    /**
     * Fair lock: producers hold the read lock while checking done and enqueueing, and stop() takes
     * the write lock to set done, so once stop has flipped the flag no callback can still add to
     * the inboxes.
     */
    private final ReentrantReadWriteLock producersLock = new ReentrantReadWriteLock(true);
    /**
     * Serializes next() with the drainer set up in disconnectDcpClient, so a message and its
     * handle are never taken by two consumers at once.
     */
    private final Object consumersLock = new Object();
    private final Matcher txnRecordKeyMatcher;
    private final AggregatedShadowState state;
    private final String clientId;
    /**
     * Published in the task context under "HYX:MSG"; the consumer updates its per-partition UUIDs
     * and snapshot end seqnos as messages are handled.
     */
    private final ConnectorPartialDcpState masterState;
    /**
     * Incremented on callback threads and read through getNumOfMutations; its monitor is also what
     * keeps each handle and message offered as a pair.
     */
    private final AtomicInteger numMutations;
    private final AtomicInteger numOthers;
    private final short[] partitions;
    private final ITracer tracer;
    private final long traceCategory;
    /**
     * Number of consumed messages after which take() flushes the frame; with a value of 0 or
     * below, every message triggers a flush.
     */
    private long dcpStateBroadcastMutationCount;
    /**
     * Volatile because callback threads read it without a lock to drop messages after stop().
     */
    private volatile boolean done = false;
    private volatile boolean failureReported = false;
    private boolean poisoned = false;
    private boolean initialized = false;
    private AbstractFeedDataFlowController controller;
    private CouchbaseParser parser;
    private IDcpPerformanceTracer dcpTracer;
    private long mutationsSinceLastDcpBroadcast = 0L;

    /**
     * Only wires state and handlers; no connection is opened until the first hasNext(). Control
     * and data events share handleData, so snapshot markers arrive on the same queue as mutations
     * and keep their order.
     */
    public CouchbaseConnector(IHyracksTaskContext ctx, Client client, short[] partitions, AggregatedShadowState state,
            IDcpPerformanceTracer dcpTracer, long dcpStateBroadcastMutationCount) {
        this.ctx = ctx;
        this.client = client;
        this.partitions = partitions;
        this.state = state;
        this.dcpTracer = dcpTracer;
        this.txnRecordKeyMatcher = TXN_RECORD_KEY_PATTERN.matcher("");
        this.tracer = this.ctx.getJobletContext().getServiceContext().getTracer();
        this.traceCategory = this.tracer.getRegistry().get("Ingestion");
        this.dcpStateBroadcastMutationCount = dcpStateBroadcastMutationCount;
        numMutations = new AtomicInteger(0);
        numOthers = new AtomicInteger(0);
        clientId = client.getEnvironment().connectionNameGenerator().name();
        ackHandleInbox = new LinkedBlockingQueue<>();
        messageInbox = new LinkedBlockingQueue<>();
        uuidChangeInbox = new LinkedBlockingQueue<>();
        streamEndInbox = new LinkedBlockingQueue<>();
        record = new GenericRecord<>();
        masterState = new ConnectorPartialDcpState(state.getNumOfPartitions(), partitions);
        TaskUtil.put("HYX:MSG", masterState, ctx);
        client.controlEventHandler(this::handleData);
        client.dataEventHandler(this::handleData);
        client.systemEventHandler(this::handleEvent);
    }

    /**
     * Seeds masterState with the UUID that the minimum shadow state holds for each owned
     * partition, so reported progress starts from the resume point rather than zero.
     */
    private void setStartingState() {
        DcpBucketState min = state.min();
        for (short vbid : partitions) {
            long uuid = min.getUuid(vbid);
            masterState.setUuid(vbid, uuid);
        }
    }

    /**
     * For each vbucket, builds a request that starts at the minimum state's seq with that same seq
     * as its snapshot start and end; the third argument is the second starting seq when
     * guardAgainstPurge holds for the vbucket, otherwise -1.
     */
    private void establish(short[] vbuckets) {
        SessionState ss = client.sessionState();
        DcpBucketState min = state.min();
        for (short vbid : vbuckets) {
            PartitionState ps = ss.get(vbid);
            long uuid = min.getUuid(vbid);
            long seq = min.getSeq(vbid);
            ps.setStreamRequest(new StreamRequest(vbid, seq,
                    state.guardAgainstPurge(vbid) ? state.getSecondStartingSeq(vbid) : -1, uuid, seq, seq));
        }
    }

    /**
     * Runs on the client's system event thread; it never touches the consumer queues without the
     * read lock, and it ignores stream ends whose reason is anything other than OK.
     */
    private void handleEvent(DcpEvent event) {
        switch (event.getType()) {
            case STREAM_END:
                StreamEndEvent streamEnd = (StreamEndEvent) event;
                if (streamEnd.reason() == StreamEndReason.OK) {
                    producersLock.readLock().lock();
                    try {
                        if (!done) {
                            // The sentinel is offered before its event, but the consumer blocks on
                            // streamEndInbox.take(), so it always waits for the matching event.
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
                // status 35 is a rollback response
                if (response.getStatus() == 35) {
                    // A rollback to seq 0 asks the controller for a full rollback; any other
                    // rollback point is reported as a partial one.
                    notifyCC(response.getRollbackSeq() == 0);
                }
                break;
            case UNEXPECTED_FAILURE:
                LOGGER.info("an event received of type " + event.getClass().getSimpleName());
                notifyCC(false);
                break;
            case FAILOVER_LOG_RESPONSE:
                FailoverLogUpdateEvent failoverLogEvent = (FailoverLogUpdateEvent) event;
                if (!failureReported) {
                    // A rollback decision reports failure once; otherwise the new partition UUID
                    // is forwarded to the consumer so masterState follows the failover log.
                    if (needToRollback(failoverLogEvent)) {
                        notifyCC(false);
                    } else {
                        producersLock.readLock().lock();
                        try {
                            if (!done) {
                                // The UUID is queued before its sentinel, so the consumer's take()
                                // on uuidChangeInbox finds it without waiting.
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
                break;
        }
    }

    /**
     * Double-checked on failureReported and synchronized on the runtimeId object from the task
     * context, so this connector sends at most one message; it retries the send in a tight loop
     * with no delay until it succeeds.
     */
    private void notifyCC(boolean requestFullRollback) {
        if (!failureReported) {
            ActiveRuntimeId runtimeId = (ActiveRuntimeId) TaskUtil.get("runtimeId", ctx);
            synchronized (runtimeId) {
                if (!failureReported) {
                    failureReported = true;
                    while (true) {
                        try {
                            ctx.sendApplicationMessageToCC(
                                    new ActivePartitionMessage(runtimeId, ctx.getJobletContext().getJobId(),
                                            ActivePartitionMessage.Event.GENERIC_EVENT, requestFullRollback),
                                    null);
                            break;
                        } catch (Exception e) {
                            LOGGER.log(Level.WARN, "Failed to notify CC. Will try again", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the failover log from the highest index, treated as the newest entry, down to index 0.
     * Example: entries [0: uuid A seq 0, 1: uuid B seq 500], with max UUID A and max snapshot end
     * 700. At i=1, B≠A, so the bound becomes 500; at i=0 A matches and 700>500 gives true. With a
     * max snapshot end of 400 the result is false. An empty log throws, and a UUID that is missing
     * from the log always forces a rollback.
     */
    private boolean needToRollback(FailoverLogUpdateEvent event) {
        PartitionState ps = event.getPartitionState();
        DcpBucketState max = state.max();
        long maxSeq = max.getSnapshotEndSeq(ps.vbid());
        // Nothing has been received for this partition before.. don't roll back
        if (maxSeq == 0L) {
            return false;
        }
        long maxUuid = max.getUuid(ps.vbid());
        int failoverLogSize = ps.getFailoverLogSize();
        // failover log must have at least 1 entry
        if (failoverLogSize <= 0) {
            throw new IllegalStateException("Failover log should contain at least 1 entry");
        }

        // the newest entry has no upper bound; each older entry is bounded by the seq of the next newer one
        long upperBound = Long.MAX_VALUE;
        for (int i = failoverLogSize - 1; i >= 0; i--) {
            long uuid = ps.getFailoverLog(i).getUuid();
            if (uuid == maxUuid) {
                return maxSeq > upperBound;
            }
            upperBound = ps.getFailoverLog(i).getSeqno();
        }
        // we would only have reached here if we couldn't find the last uuid in the failover log
        return true;
    }

    /**
     * The unlocked check is a fast path; done or failureReported can change before the lock is
     * taken, so both are checked again under the read lock. Each dropped message is still acked
     * and released.
     */
    private void handleData(DcpAckHandle ackHandle, ByteBuf event) {
        if (failureReported || done) {
            ackHandle.ack(event);
            ReferenceCountUtil.release(event);
        } else {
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
        }
    }

    /**
     * Mutations, deletions and snapshot markers go to the consumer together with their handle; all
     * other messages are acked, counted and released right away. Snapshot markers count toward
     * numOthers, not numMutations.
     */
    private void deliverOrRelease(DcpAckHandle dcpMessageHandler, ByteBuf event) {
        if (DcpMutationMessage.is(event) || DcpDeletionMessage.is(event)) {
            numMutations.incrementAndGet();
            // Offering the handle and the buffer inside one monitor stops concurrent callbacks
            // from interleaving, which would misalign the two queues.
            synchronized (numMutations) {
                //Theses messages are eventually handled by worker threads.
                //we need to send them to the consumer here to aquire the correct ordering
                ackHandleInbox.offer(dcpMessageHandler);
                messageInbox.offer(event);
            }
            dcpTracer.queued(dcpMessageHandler);
        } else if (DcpSnapshotMarkerRequest.is(event)) {
            numOthers.incrementAndGet();
            synchronized (numMutations) {
                //Theses messages are eventually handled by worker threads.
                //we need to send them to the consumer here to aquire the correct ordering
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
     * Runs the drain-and-disconnect on the controller executor and waits for it uninterruptibly;
     * if the disconnect fails or the wait times out, the process is halted instead of returning.
     */
    public void close() {
        LOGGER.debug("{} closing...", clientId);
        ExecutorService executor = ctx.getJobletContext().getServiceContext().getControllerService().getExecutor();
        // Disconnect asynchronously and halt if it does not finish within the timeout
        Future<?> dcpClientDisconnectFuture = executor.submit((Runnable) this::disconnectDcpClient);
        Span disconnectDcpClientSpan = Span.start(DCP_CLIENT_DISCONNECT_TIMEOUT_SECS, TimeUnit.SECONDS);
        InvokeUtil.doUninterruptibly(() -> {
            while (!dcpClientDisconnectFuture.isDone() && !disconnectDcpClientSpan.elapsed()) {
                try {
                    // Each wait uses only the time left in the span, so the total wait stays
                    // within the ten-minute limit.
                    dcpClientDisconnectFuture.get(disconnectDcpClientSpan.remaining(TimeUnit.SECONDS),
                            TimeUnit.SECONDS);
                } catch (ExecutionException | TimeoutException e) {
                    LOGGER.fatal("failed to disconnect DCP client within {} seconds; halting to avoid memory leaks",
                            DCP_CLIENT_DISCONNECT_TIMEOUT_SECS, e);
                    ExitUtil.halt(106);
                }
            }
        });
        LOGGER.debug("{} closed...", clientId);
    }

    /**
     * The first call connects lazily under this object's monitor and makes up to 3 attempts,
     * disconnecting after any attempt that had connected. A CancellationException ends the reader
     * quietly with false, an interruption restores the flag and rethrows, and the third failure
     * rethrows. Later calls only report whether the poison pill has been seen.
     */
    @Override
    public boolean hasNext() throws Exception {
        if (!initialized) {
            synchronized (this) {
                if (done) {
                    return false;
                }
                boolean connected = false;
                // Set before any attempt, so after a failed or cancelled first call, later calls
                // never reconnect; they return false because poisoned was also set.
                initialized = true;
                int attempt = 0;
                final int maxAttempts = 3;
                boolean succeeded = false;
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
                        // Runs only after the whole connection sequence succeeds; if setController
                        // was never called, this throws and counts as a failed attempt.
                        parser.setBucketName(client.getEnvironment().bucket());
                    } catch (Throwable th) {
                        LOGGER.log(Level.WARN, "Failure when trying to connect to create dcp connection", th);
                        // something went wrong, disconnect
                        attempt++;
                        if (connected) {
                            try {
                                disconnect();
                                connected = false;
                            } catch (Throwable de) {
                                LOGGER.log(Level.WARN,
                                        "Failure when trying to disconnect client when connect failed", de);
                                // trump the current exception with the new one
                                Throwable t = trump(th, de);
                                throw HyracksDataException.create(t);
                            }
                        }
                        if (th instanceof CancellationException) {
                            poisoned = true;
                            done = true;
                            return false;
                        } else if (th instanceof InterruptedException) {
                            poisoned = true;
                            done = true;
                            Thread.currentThread().interrupt();
                            throw HyracksDataException.create(th);
                        } else if (attempt >= maxAttempts) {
                            poisoned = true;
                            done = true;
                            if (th instanceof Exception) {
                                throw (Exception) th;
                            }
                            throw HyracksDataException.create(th);
                        }
                    }
                }
                // The UUIDs are seeded after the connection loop and before streaming starts, so
                // any UUID_UPDATE consumed later overwrites these values.
                setStartingState();
                try {
                    LOGGER.trace("{} calling client.startStreaming()", clientId);
                    client.startStreaming(partitions);
                } catch (Throwable e) {
                    throw HyracksDataException.create(e);
                }
                LOGGER.debug("{} succeeded", clientId);
            }
        }
        // poison pill will set poisoned == true;
        return !poisoned;
    }

    /**
     * An interruption always wins so the caller sees it; for example, if a connect failure is
     * followed by an interrupted disconnect, the interrupt is returned with the connect failure
     * suppressed. Otherwise the first throwable is returned.
     */
    private Throwable trump(Throwable first, Throwable second) {
        if (!(first instanceof InterruptedException) && second instanceof InterruptedException) {
            //second overwrites first, add first as suppressed
            second.addSuppressed(first);
            return second;
        } else {
            //just add second as suppressed
            first.addSuppressed(second);
            return first;
        }
    }

    /**
     * Returns null, the end signal to the parser, both when the pill arrives and on any call after
     * it.
     */
    @Override
    public IRawRecord<ByteBuf> next() throws IOException, InterruptedException {
        if (poisoned) {
            LOGGER.warn("{} next() called while poisoned", clientId);
            // we are poisoned, but we still got a call for next.
            // so we just notify the parser that we are done (through null)
            return null;
        }
        synchronized (consumersLock) {
            ByteBuf dcpMessage = take();
            if (dcpMessage == POISON_PILL) {
                LOGGER.debug("{}: got poison pill; marking poisoned", clientId);
                poisoned = true;
                return null;
            }
            // The record is overwritten in place, so callers must finish with it before calling
            // next() again.
            record.set(dcpMessage);
            return record;
        }
    }

    /**
     * Pairs each non-pill message with the next queued handle, blocking if needed, and acks it
     * before returning, that is before the parser has processed it; the message is counted toward
     * the broadcast threshold. Example: with a threshold of 1000, the 1000th message taken since
     * the last flush triggers a flush.
     */
    private ByteBuf take() throws HyracksDataException, InterruptedException {
        ByteBuf dcpMessage = pollNextMessage();
        if (dcpMessage != POISON_PILL) {
            DcpAckHandle handle = ackHandleInbox.take();
            dcpTracer.consumed(handle);
            handle.ack(dcpMessage);
            mutationsSinceLastDcpBroadcast++;
            if (needToFlushCurrentFrame()) {
                flushCurrentFrame();
            }
        }
        return dcpMessage;
    }

    /**
     * Drains handled messages with non-blocking polls first. Only when the queue is empty does it
     * flush the pending frame and block, so buffered records move downstream while no new data
     * arrives; the blocking wait is traced as a duration.
     */
    private ByteBuf pollNextMessage() throws HyracksDataException, InterruptedException {
        ByteBuf dcpMessage = messageInbox.poll();
        while (handled(dcpMessage)) {
            dcpMessage = messageInbox.poll();
        }
        if (dcpMessage == null) {
            flushCurrentFrame();
            long threadId = tracer.durationB("Read-From-Empty-DCP-Queue", traceCategory, null);
            dcpMessage = messageInbox.take();
            while (handled(dcpMessage)) {
                dcpMessage = messageInbox.take();
            }
            tracer.durationE(threadId, traceCategory, null);
        }
        return dcpMessage;
    }

    // Some messages are handled inline by #next()
    // these messages are UUID_UPDATE, STREAM_END, and control-messages
    // These messages will not be returned to the caller via next() but rather,
    // they are handled internally in this function.
    private boolean handled(ByteBuf dcpMessage) throws InterruptedException, HyracksDataException {
        if (dcpMessage == UUID_UPDATE) {
            // Each UUID_UPDATE sentinel has exactly one queued UUID, because handleEvent offers
            // them as a pair.
            PartitionUuid uuidChange = uuidChangeInbox.take();
            masterState.setUuid(uuidChange.getPartition(), uuidChange.getUuid());
            return true;
        }
        if (dcpMessage == STREAM_END) {
            StreamEndEvent streamEnd = streamEndInbox.take();
            PartitionState ps = streamEnd.getPartitionState();
            // Restarts the ended vbucket from its second starting seq with no end bound, using the
            // partition's current UUID, so ingestion goes on past the first stream's end.
            long nextStartSeq = state.getSecondStartingSeq(ps.vbid());
            ps.setStreamRequest(
                    new StreamRequest(ps.vbid(), nextStartSeq, -1, ps.getUuid(), nextStartSeq, nextStartSeq));
            try {
                client.startStreaming(new short[] { ps.vbid() });
            } catch (Throwable e) {
                LOGGER.warn("Unable to start second stream for a vbucket", e);
                throw HyracksDataException.create(e);
            }
            return true;
        }
        if (dcpMessage == null || dcpMessage == POISON_PILL) {
            return false;
        }
        // Snapshot markers only move masterState's snapshot end seqno forward and are never handed
        // to the parser; they are released even if taking the handle is interrupted.
        if (DcpSnapshotMarkerRequest.is(dcpMessage)) {
            try {
                masterState.setSnapshotEndSeq(DcpSnapshotMarkerRequest.partition(dcpMessage),
                        DcpSnapshotMarkerRequest.endSeqno(dcpMessage));
                DcpAckHandle handle = ackHandleInbox.take();
                handle.ack(dcpMessage);
            } finally {
                ReferenceCountUtil.release(dcpMessage);
            }
            return true;
        } else if (DcpMutationMessage.is(dcpMessage)) {
            String key = DcpMutationMessage.keyString(dcpMessage);
            // Transaction metadata keys are dropped whether or not the partition has an end bound.
            if (isTxnRecord(key)) {
                //a transaction message, ignore it (and remove it from our message queue)
                ackMessage(dcpMessage);
                return true;
            }
            short partition = DcpMutationMessage.partition(dcpMessage);
            PartitionState ps = client.getState(partition);
            // A stream end seq of -1 means no bound was set for this partition, so such records
            // always pass through.
            if (ps.getStreamEndSeq() != -1L) {
                long seq = DcpMutationMessage.bySeqno(dcpMessage);
                return isPastEndSequence(dcpMessage, partition, seq);
            }
        } else if (DcpDeletionMessage.is(dcpMessage)) {
            String key = DcpDeletionMessage.keyString(dcpMessage);
            if (isTxnRecord(key)) {
                //a transaction message, ignore it (and remove it from our message queue)
                ackMessage(dcpMessage);
                return true;
            }
            short partition = DcpDeletionMessage.partition(dcpMessage);
            PartitionState ps = client.getState(partition);
            if (ps.getStreamEndSeq() != -1L) {
                long seq = DcpDeletionMessage.bySeqno(dcpMessage);
                return isPastEndSequence(dcpMessage, partition, seq);
            }
        }
        return false;
    }

    /**
     * Example: with a second starting seq of 100, seq 100 is kept and seq 101 is acked, released
     * and dropped; the stream restarted from 100 on STREAM_END delivers records past that point.
     */
    private boolean isPastEndSequence(ByteBuf dcpMessage, short partition, long seq) throws InterruptedException {
        if (seq <= state.getSecondStartingSeq(partition)) {
            //still before end + purged < start (1st case)
            return false;
        }
        //end + purged <= seq (2nd case)
        //ignore
        ackMessage(dcpMessage);
        return true;
    }

    /**
     * Takes exactly one handle even though the buffer is dropped, keeping the handle queue
     * aligned; the release in the finally block runs even if the take is interrupted.
     */
    private void ackMessage(ByteBuf dcpMessage) throws InterruptedException {
        try {
            DcpAckHandle handle = ackHandleInbox.take();
            handle.ack(dcpMessage);
        } finally {
            ReferenceCountUtil.release(dcpMessage);
        }
    }

    /**
     * Flipping done and disconnecting happen only once, under this monitor, but each call adds
     * another poison pill. It always returns true.
     */
    @Override
    public boolean stop() {
        LOGGER.debug("{} stopping...", clientId);
        try {
            synchronized (this) {
                if (!done) {
                    // This prevents other threads from adding messages to the messageInbox
                    producersLock.writeLock().lock();
                    done = true;
                    producersLock.writeLock().unlock();
                    // This disconnects the client so it won't receive/handle messages anymore
                    disconnect();
                }
            }
            // This unblocks the consumer if it's blocked on an empty inbox
            LOGGER.debug("{} adding poison pill", clientId);
            messageInbox.put(POISON_PILL);
        } catch (InterruptedException e) {
            LOGGER.info("Interrupted trying to disconnect client or add a poison pill");
            Thread.currentThread().interrupt();
        }
        LOGGER.debug("{} ...stopped", clientId);
        return true;
    }

    private void disconnect() throws InterruptedException {
        LOGGER.debug("{} disconnecting...", clientId);
        client.disconnect();
        LOGGER.debug("{} ...disconnected", clientId);
    }

    /**
     * Only accepts a FeedRecordDataFlowController whose parser is a CouchbaseParser; anything else
     * fails with a ClassCastException.
     */
    @Override
    public void setController(AbstractFeedDataFlowController controller) {
        this.controller = controller;
        parser = (CouchbaseParser) ((FeedRecordDataFlowController<?>) controller).getParser();
    }

    @Override
    public void setFeedLogManager(FeedLogManager feedLogManager) {
        // no feed log manager used for this connector
    }

    /**
     * Never recovers from an exception; the caller always gets false.
     */
    @Override
    public boolean handleException(Throwable th) {
        return false;
    }

    /**
     * Includes deletions as well as mutations.
     */
    public int getNumOfMutations() {
        return numMutations.get();
    }

    /**
     * Counts snapshot markers plus every control message acked directly in deliverOrRelease.
     */
    public int getNumOfOthers() {
        return numOthers.get();
    }

    public String getBucketName() {
        return this.client.getEnvironment().bucket();
    }

    /**
     * Builds a JSON-like object that always has the failed parse count; bucket and remaining
     * counts are added only when the client is connected and has streamed seqnos. Any throwable
     * yields null.
     */
    public String getStats() {
        try {
            StringBuilder stats = new StringBuilder();
            stats.append('{');
            stats.append("\"" + "failed-at-parser-records-count" + "\":").append(parser.getFailedToParseCount());
            if (!client.isConnected()) {
                // client not connected yet, return empty state
                LOGGER.debug("Getting stats and the client is disconnected, skipping adding progress info");
            } else {
                long[] streamedSeqs = client.getStreamedSequenceNumbers();
                if (streamedSeqs == null) {
                    // no streamed sequences, return emtpy state
                    LOGGER.debug(
                            "Getting stats and the streamed sequences are null, skipping adding progress info");
                } else {
                    List<Pair<Dataset, DcpBucketState>> mins = state.getMinsAsList();
                    int minsSize = mins.size();
                    long[] delta = new long[minsSize];
                    stats.append(",\"" + STATS_BUCKET_FIELD_NAME + "\":")
                            .append("\"" + client.getEnvironment().bucket() + "\",");
                    stats.append('\"').append(STATS_REMAINING_FIELD_NAME).append('\"').append(':').append('{');
                    for (int i = 0; i < partitions.length; i++) {
                        PartitionState ps = client.getState(partitions[i]);
                        // A partition with no state counts as seq 0, so it adds nothing after the
                        // clamp.
                        long kvSeq = ps == null ? 0 : ps.getCurrentVBucketSeqnoInMaster();
                        for (int j = 0; j < minsSize; j++) {
                            Pair<Dataset, DcpBucketState> entry = mins.get(j);
                            //kvSeq - max(streamedSeq (non-shadow), confirmedSeq (shadow))
                            long dsSeq = Long.max(streamedSeqs[partitions[i]], entry.getSecond().getSeq(partitions[i]));
                            delta[j] += Long.max(kvSeq - dsSeq, 0);
                        }
                    }
                    DcpUtil.appendDatasetStats(stats, mins, idx -> String.valueOf(delta[idx]));
                    stats.append('}');
                }
            }
            stats.append('}');
            return stats.toString();
        } catch (Throwable th) {
            LOGGER.warn("Failure getting bucket stats, returning null", th);
            return null;
        }
    }

    /**
     * Holds consumersLock so no next() call can run at the same time, then lets a helper thread
     * ack and release everything queued until a poison pill, while stop() disconnects and adds
     * that pill. It does nothing if the pill was already consumed.
     */
    private void disconnectDcpClient() {
        synchronized (consumersLock) {
            if (!poisoned) {
                final Thread drainer = new Thread(() -> {
                    try {
                        ByteBuf nextMessage = messageInbox.take();
                        while (nextMessage != POISON_PILL) {
                            // Sentinels have no ack handle, so taking one for them would misalign
                            // the handle queue.
                            if (nextMessage != UUID_UPDATE && nextMessage != STREAM_END) {
                                DcpAckHandle handle = ackHandleInbox.take();
                                handle.ack(nextMessage);
                                ReferenceCountUtil.release(nextMessage);
                            }
                            nextMessage = messageInbox.take();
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
                    // The drainer can still be alive only if the join was interrupted;
                    // interrupting it then ends its blocking take.
                    if (drainer.isAlive()) {
                        drainer.interrupt();
                    }
                }
            }
        }
    }

    private boolean needToFlushCurrentFrame() {
        return mutationsSinceLastDcpBroadcast >= dcpStateBroadcastMutationCount;
    }

    /**
     * Sends the controller's current frame downstream and restarts the count that
     * needToFlushCurrentFrame checks.
     */
    private void flushCurrentFrame() throws HyracksDataException {
        controller.flush();
        mutationsSinceLastDcpBroadcast = 0L;
    }

    private boolean isTxnRecord(String key) {
        // Uses find, so the transaction pattern can match anywhere in the key; only the client
        // record key must match exactly.
        return txnRecordKeyMatcher.reset(key).find() || key.equals(TXN_CLIENT_RECORD_KEY);
    }
}
