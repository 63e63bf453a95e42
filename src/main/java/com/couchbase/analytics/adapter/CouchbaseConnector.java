/*
 * Reads Couchbase DCP change streams and hands each message to an analytics ingestion pipeline as
 * a raw record. DCP client callbacks on producer threads filter, count and queue buffers, plus
 * internal sentinel buffers, into a shared inbox. The consumer calls hasNext and next. The first
 * hasNext connects and opens the streams, and next applies snapshot markers, uuid updates, OSO
 * markers and stream ends to session state, forwarding only mutations, deletions, system events,
 * seqno advances and OSO end markers. A read/write lock and the done flag keep producers from
 * queuing after stop, which enqueues a poison pill last so consumers wake and end. Rollbacks,
 * reconnects, dropped collections and idle thresholds go to the CC asynchronously with retries,
 * and the CC sends back per-stream starting shadow states that the connection setup waits on.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.analytics.bootstrap.IAnalyticsNcApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.common.metadata.BucketFullyQualifiedName;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.lang.IngestionJobUtil;
import com.couchbase.analytics.metadata.BucketGenericEvent;
import com.couchbase.analytics.metadata.CbLinkReference;
import com.couchbase.analytics.metadata.CbLinkUtil;
import com.couchbase.analytics.metadata.ConnectorGenericEvent;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.metadata.ShadowDataset;
import com.couchbase.analytics.runtime.AggregatedShadowState;
import com.couchbase.analytics.runtime.ConnectorSessionDcpState;
import com.couchbase.analytics.runtime.ConnectorStreamDcpState;
import com.couchbase.analytics.runtime.DcpBucketState;
import com.couchbase.analytics.util.CouchbaseConnectionUtils;
import com.couchbase.analytics.util.DcpUtil;
import com.couchbase.analytics.util.IDcpPerformanceTracer;
import com.couchbase.analytics.util.PanicUtils;
import com.couchbase.analytics.util.SizeConstrainedBlockingByteBufQueue;
import com.couchbase.analytics.util.SizeConstrainedBlockingQueue;
import com.couchbase.client.core.deps.io.netty.buffer.ByteBuf;
import com.couchbase.client.core.deps.io.netty.buffer.Unpooled;
import com.couchbase.client.core.error.CouchbaseException;
import com.couchbase.client.dcp.Client;
import com.couchbase.client.dcp.DcpAckHandle;
import com.couchbase.client.dcp.events.DcpEvent;
import com.couchbase.client.dcp.events.FailoverLogUpdateEvent;
import com.couchbase.client.dcp.events.OpenStreamRollbackResponse;
import com.couchbase.client.dcp.events.StreamEndEvent;
import com.couchbase.client.dcp.message.CollectionDropped;
import com.couchbase.client.dcp.message.DcpDataMessage;
import com.couchbase.client.dcp.message.DcpOsoSnapshotMarkerMessage;
import com.couchbase.client.dcp.message.DcpSeqnoAdvancedMessage;
import com.couchbase.client.dcp.message.DcpSnapshotMarkerRequest;
import com.couchbase.client.dcp.message.DcpSystemEvent;
import com.couchbase.client.dcp.message.DcpSystemEventMessage;
import com.couchbase.client.dcp.message.MessageUtil;
import com.couchbase.client.dcp.state.SessionPartitionState;
import com.couchbase.client.dcp.state.SessionState;
import com.couchbase.client.dcp.state.StreamPartitionState;
import com.couchbase.client.dcp.state.StreamRequest;
import com.couchbase.client.dcp.state.StreamState;
import com.couchbase.client.dcp.transport.netty.DcpMessageHandler;
import com.couchbase.client.dcp.util.CollectionsUtil;
import com.couchbase.client.dcp.util.MemcachedStatus;
import com.google.common.collect.MapMaker;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntObjectImmutablePair;
import it.unimi.dsi.fastutil.ints.IntObjectPair;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;
import it.unimi.dsi.fastutil.shorts.Short2ObjectAVLTreeMap;
import it.unimi.dsi.fastutil.shorts.Short2ObjectMap;
import it.unimi.dsi.fastutil.shorts.Short2ObjectRBTreeMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.asterix.active.ActiveRuntimeId;
import org.apache.asterix.active.message.ActiveManagerMessage;
import org.apache.asterix.active.message.ActivePartitionMessage;
import org.apache.asterix.external.api.IRawRecord;
import org.apache.asterix.external.api.IRecordReader;
import org.apache.asterix.external.dataflow.AbstractFeedDataFlowController;
import org.apache.asterix.external.dataflow.FeedRecordDataFlowController;
import org.apache.asterix.external.input.record.GenericRecord;
import org.apache.asterix.external.util.FeedLogManager;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.util.InvokeUtil;
import org.apache.hyracks.dataflow.common.utils.TaskUtil;
import org.apache.hyracks.util.ExitUtil;
import org.apache.hyracks.util.LogRedactionUtil;
import org.apache.hyracks.util.Span;
import org.apache.hyracks.util.ThrowingConsumer;
import org.apache.hyracks.util.trace.ITracer;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One GenericRecord instance is reused for every record that next returns, so a caller must be
 * finished with a returned record before it calls next again.
 */
public class CouchbaseConnector implements IRecordReader<ByteBuf> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * find() is used rather than matches(), so a key matches if it contains "_txn:client-record"
     * or "_txn:atr-<digits>-#<hex digits>" anywhere. Mutations and deletions whose key matches are
     * acked and dropped in handled, after their seqno has been recorded.
     */
    private static final Pattern TXN_RECORD_KEY_PATTERN =
            Pattern.compile("_txn:(client-record|atr-[0-9]+-#[a-f0-9]+)");

    /**
     * Field names used in the JSON built by getStats, for the bucket name and for the per-dataset
     * remaining section.
     */
    public static final String STATS_BUCKET_FIELD_NAME = "bucket";
    public static final String STATS_REMAINING_FIELD_NAME = "remaining";
    /**
     * Frame flushes slower than this many milliseconds (30 seconds) are logged at debug level in
     * flushCurrentFrame.
     */
    private static final int FRAME_FLUSH_MILLIS_THRESHOLD = 30_000;
    /**
     * Both sentinels are shared static buffers that are recognised by identity (==) in next and in
     * the drainer. They are never released, which is why the drainer skips STREAM_END and why next
     * returns before touching the poison pill's content.
     */
    private static final ByteBuf POISON_PILL = Unpooled.buffer(2);
    private static final ByteBuf STREAM_END = Unpooled.buffer(2);
    /**
     * close waits this long, 600 seconds, for the DCP client to disconnect before halting the
     * process.
     */
    private static final long DCP_CLIENT_DISCONNECT_TIMEOUT_SECS = TimeUnit.MINUTES.toSeconds(10);

    // retry backoff used when notifying the CC of events
    private static final int INITIAL_RETRY_MILLIS = 100;
    /**
     * Each retry waits min(INITIAL_RETRY_MILLIS * (long) 1.25^attempt, MAX_RETRY_MILLIS). Because
     * the power is truncated before the multiply, attempts 0 to 3 wait 100 ms, attempt 4 waits 200
     * ms, attempt 5 waits 300 ms, and so on up to the 15 second cap.
     */
    private static final double RETRY_ATTEMPT_FACTOR = 1.25;
    private static final long MAX_RETRY_MILLIS = TimeUnit.SECONDS.toMillis(15);

    /**
     * Private opcodes for the internal sentinels. They share the switch in handled with the real
     * DCP opcodes, so their values must stay distinct from every DCP opcode listed there.
     */
    private static final byte POISON_PILL_OPCODE = (byte) 0xFD;
    private static final byte STREAM_END_OPCODE = (byte) 0xFE;
    private static final byte UUID_CHANGE_OPCODE = (byte) 0xFF;

    private final IHyracksTaskContext ctx;
    private final Client client;
    private final GenericRecord<ByteBuf> record;
    /**
     * Holds DCP buffers and sentinels in arrival order. With flow control it is an unbounded queue
     * that is paired with ackHandleInbox. Without flow control it is bounded by the configured
     * connection buffer size, so producer put calls block until the consumer drains it.
     */
    private final BlockingQueue<ByteBuf> messageInbox;
    /**
     * A StreamEndEvent is offered here right after each STREAM_END sentinel is put into
     * messageInbox. When handled meets a sentinel it takes the event at the head of this queue.
     */
    private final BlockingQueue<StreamEndEvent> streamEndInbox;
    /**
     * Null when flow control is off. Otherwise it holds exactly one ack handle per queued message,
     * in the same order as messageInbox. ackNoRelease takes one handle per consumed message, so a
     * message queued without a handle would misalign every later ack.
     */
    private final BlockingQueue<DcpAckHandle> ackHandleInbox;
    /**
     * A fair lock. Producers hold the read lock while they check done and queue a message. stop
     * takes the write lock to set done, so once done is true no producer is mid-queue and nothing
     * can land behind the poison pill.
     */
    private final ReentrantReadWriteLock producersLock = new ReentrantReadWriteLock(true);
    /**
     * Serialises next with disconnectDcpClient, so the shutdown drain never competes with a
     * consumer for messages or for the poisoned flag.
     */
    private final Object consumersLock = new Object();
    /**
     * A reusable Matcher, which is not thread-safe. It is only reset and used in isTxnRecord from
     * the consumer path.
     */
    private final Matcher txnRecordKeyMatcher = TXN_RECORD_KEY_PATTERN.matcher("");
    private final String clientId;
    /**
     * Per-vbucket uuids, published under "HYX:MSG" in the task context. They are seeded from each
     * stream's minimum shadow state at start and replaced by uuid update messages in handled.
     */
    private final ConnectorSessionDcpState masterState;
    private final AtomicLong numMutations;
    private final AtomicLong numOthers;
    /**
     * Mutations whose seqno lies beyond the second starting seq of a purge-guarded stream request.
     * They are moved here from numMutations.
     */
    private final AtomicLong numExtraMutations;
    private final short[] partitions;
    /**
     * Indexed by streamId - 1. Slots may be null, which is why every iteration goes through
     * streamsStream.
     */
    private final ConnectorStream[] streams;
    /**
     * Released either by the CC's AllStreamsOpenedEvent through handle or by cleanup. startStreams
     * waits on it after reporting that all streams are open.
     */
    private final CountDownLatch allStreamsStartedLatch;
    private boolean collectionCapable;
    private long manifestUid;
    private final ITracer tracer;
    private final List<LinkFullyQualifiedName> linkNames;
    /**
     * Zero disables the idle watchdog. See calculateReconnectIdleSeconds for how the value is
     * chosen.
     */
    private final long idleAuthRefreshSeconds;
    // true implies reconnect on idle, false implies reportToCC
    private final boolean reconnectOnIdle;
    private final long traceCategory;
    private final BucketFullyQualifiedName idleConnectionKey;
    /**
     * Set only on the primary NC partition, which submits the watchdog. cleanup cancels it with
     * interruption.
     */
    private Future<?> idleConnectionMonitor;
    private long dcpStateBroadcastMutationCount;

    /**
     * Volatile because handleData reads it without the lock on its fast path before re-checking
     * under the read lock.
     */
    private volatile boolean done = false;
    /**
     * When set, handleData acks and drops every incoming message, and failover log responses are
     * ignored.
     */
    private final AtomicBoolean fixRequestReported = new AtomicBoolean();
    /**
     * Set once the poison pill is seen, either by next or by the drainer. After that hasNext
     * returns false and next returns null.
     */
    private boolean poisoned = false;
    /**
     * Set in init's finally block even when init fails, so init runs at most once. hasNext then
     * relies on done to report a failed start.
     */
    private boolean initialized = false;
    private AbstractFeedDataFlowController controller;
    private CouchbaseParser parser;
    private IDcpPerformanceTracer dcpTracer;
    private long mutationsSinceLastDcpBroadcast = 0L;
    private IdleConnectionWatchdog idleConnectionWatchdog;

    /**
     * Synchronised because producer callbacks may run on several threads. add returns false for a
     * collection that was already reported, which makes each drop report happen once.
     */
    private final IntSet reportedDrops = IntSets.synchronize(new IntOpenHashSet());
    /**
     * The stats map from the previous getStats call. Each new dataset entry is aggregated with its
     * predecessor before this map is replaced.
     */
    private Int2ObjectMap<DatasetIngestionStats> lastDatasetStatsMap = Int2ObjectMaps.emptyMap();
    private long lastConnectTimeNanos;
    /**
     * Filled by handleGenericEvent at index streamId - 1. It is read only after statesLatch opens.
     */
    private final AggregatedShadowState[] shadowStates;
    private Throwable shadowStatesFailure;
    /**
     * Counts streams.length arrivals, null slots included. It opens when that many states have
     * arrived, or immediately when a failure payload or cleanup drains it.
     */
    private final CountDownLatch statesLatch;

    /**
     * A positive value gives flushTimeout a finite span. A negative value also disables the idle
     * flush inside pollNextMessage.
     */
    private final long idleQueueFlushThresholdMillis;
    private final Span flushTimeout;
    /**
     * True when a record has been handed out since the last flush. flushCurrentFrame does nothing
     * while this is false.
     */
    private boolean dirty;
    /**
     * Requests a flush before the next message is polled. It is set by the mutation-count
     * threshold or by the idle timeout elapsing in next.
     */
    private boolean flushNext;
    /**
     * Sorted by vbid so that a run of uuid updates is logged as one ordered line once a different
     * message arrives.
     */
    private Short2ObjectMap<String> uuidChangesLogPending = new Short2ObjectRBTreeMap<>();

    private final Span startStreamTimeout;
    /**
     * Starts at zero so that open-stream responses counted down before startStreams have no
     * effect. startStreams replaces it with a latch sized for the streams being opened.
     */
    private CountDownLatch pendingStreamStartResponses = new CountDownLatch(0);
    /**
     * Synchronised because DCP event threads append rollback responses while startStreams later
     * reads the list.
     */
    private final Collection<OpenStreamRollbackResponse> openStreamRollbacks;
    /**
     * Set by cleanup so that the waits in startStreams end with an exception instead of running
     * until the timeout.
     */
    private Exception startStreamFailure;

    static {
        // internal sentinel messages: magic byte followed by a private opcode
        POISON_PILL.writeByte(68);
        // The opcode sits in the second byte, which is where handled reads it through
        // MessageUtil.getOpcode, so each sentinel reaches its own case.
        POISON_PILL.writeByte(POISON_PILL_OPCODE);
        STREAM_END.writeByte(68);
        STREAM_END.writeByte(STREAM_END_OPCODE);
    }

    /**
     * Weak values, so an entry disappears once no connector holds its watchdog. Connectors on the
     * same link and bucket in this process share one watchdog, meaning activity on any of them
     * resets the same per-stream timers.
     */
    private static final ConcurrentMap<BucketFullyQualifiedName, IdleConnectionWatchdog> idleConnectionWatchdogs =
            new MapMaker().weakValues().makeMap();

    /**
     * Fixes queues, limits and initial state, publishes the DCP states and stream resolver to the
     * task context, and then registers the callbacks. Nothing connects until the first hasNext.
     */
    public CouchbaseConnector(IHyracksTaskContext ctx, Client client, int numOfBucketPartitions, short[] partitions,
            ConnectorStream[] streams,
            long manifestUid, IDcpPerformanceTracer dcpTracer, List<LinkFullyQualifiedName> linkNames,
            CbLinkReference aggregateLinkRef, IStreamResolver streamResolver, boolean primaryNcPartition) {
        this.ctx = ctx;
        this.client = client;
        this.partitions = partitions;
        this.streams = streams;
        this.shadowStates = new AggregatedShadowState[streams.length];
        this.statesLatch = new CountDownLatch(streams.length);
        this.manifestUid = manifestUid;
        this.dcpTracer = dcpTracer;
        this.tracer = ctx.getJobletContext().getServiceContext().getTracer();
        this.linkNames = Collections.unmodifiableList(linkNames);
        this.idleConnectionKey = new BucketFullyQualifiedName(aggregateLinkRef.getFullyQualifiedName(),
                client.getEnvironment().bucket());
        this.traceCategory = tracer.getRegistry().get("Ingestion");

        this.numMutations = new AtomicLong(0);
        this.numOthers = new AtomicLong(0);
        this.numExtraMutations = new AtomicLong(0);
        this.clientId = client.getEnvironment().connectionNameGenerator().name();

        final INCServiceContext serviceContext = ctx.getJobletContext().getServiceContext();
        final IAnalyticsNcApplicationContext appCtx =
                (IAnalyticsNcApplicationContext) serviceContext.getApplicationContext();
        this.dcpStateBroadcastMutationCount = appCtx.getNcProperties().getBroadcastDcpStateMutationCount();
        this.idleQueueFlushThresholdMillis = appCtx.getNcProperties().getIdleDcpQueueFlushThresholdMillis();
        // For example, a threshold of 500 gives a 500 ms span. It is reset at the end of init,
        // after each flush, and whenever a forwarded mutation or a blocking take completes.
        flushTimeout = idleQueueFlushThresholdMillis > 0
                ? Span.start(idleQueueFlushThresholdMillis, TimeUnit.MILLISECONDS) : Span.INFINITE;

        // Flow control pairs each message with its ack handle in a second queue. Without flow
        // control, memory is bounded by blocking producers on a size-constrained queue instead.
        if (appCtx.getNcProperties().enableDcpFlowControl()) {
            ackHandleInbox = new LinkedBlockingQueue<>();
            messageInbox = new LinkedBlockingQueue<>();
        } else {
            ackHandleInbox = null;
            // Math.toIntExact throws ArithmeticException if the configured buffer size does not
            // fit in an int.
            messageInbox = new SizeConstrainedBlockingByteBufQueue(Math.toIntExact(appCtx.getNcProperties().getDcpConnectionBufferSize()),
                    SizeConstrainedBlockingQueue.OversizedItemPolicy.ACCEPT);
        }
        this.idleAuthRefreshSeconds = calculateReconnectIdleSeconds(aggregateLinkRef, appCtx);
        // The inverse of the same predicate that calculateReconnectIdleSeconds uses. Links that
        // close on lost permissions report idle thresholds to the CC, and all other links
        // reconnect.
        this.reconnectOnIdle = !CbLinkUtil.closesConnectionOnLostPermissions(aggregateLinkRef);
        this.streamEndInbox = new LinkedBlockingQueue<>();
        this.record = new GenericRecord<>();
        this.masterState = new ConnectorSessionDcpState(numOfBucketPartitions, partitions);
        this.startStreamTimeout = Span.start(DcpClientProperties.of(appCtx).getDcpChannelTotalTimeout(),
                TimeUnit.MILLISECONDS);
        this.openStreamRollbacks = Collections.synchronizedList(new ArrayList<>());
        // Each non-null stream gets its own state, and these are what the "CBAS:SS" array
        // publishes, with null entries for empty slots.
        streamsStream().forEach(
                stream -> stream.setStreamState(new ConnectorStreamDcpState(numOfBucketPartitions, partitions)));
        TaskUtil.put("HYX:MSG", masterState, ctx);
        TaskUtil.put("CBAS:SS",
                Stream.of(streams).map(s -> (s != null) ? s.getStreamState() : null)
                        .toArray(ConnectorStreamDcpState[]::new),
                ctx);
        TaskUtil.put("CBAS:SR", streamResolver, ctx);
        // Control and data messages both go to handleData, which dispatches on opcode. System
        // events such as stream ends, failover logs and open-stream responses go to handleEvent.
        client.controlEventHandler(this::handleData);
        client.dataEventHandler(this::handleData);
        client.systemEventHandler(this::handleEvent);
        if (idleAuthRefreshSeconds > 0) {
            // Only the primary partition creates, registers and runs the watchdog. Other
            // partitions take whatever the shared map holds at construction, and a null result
            // makes resetIdleTimer a no-op.
            if (primaryNcPartition) {
                idleConnectionWatchdog = new IdleConnectionWatchdog();
                idleConnectionWatchdogs.put(idleConnectionKey, idleConnectionWatchdog);
                //noinspection resource
                idleConnectionMonitor = ctx.getExecutorService().submit(idleConnectionWatchdog);
            } else {
                idleConnectionWatchdog = idleConnectionWatchdogs.get(idleConnectionKey);
            }
        }
        this.allStreamsStartedLatch = new CountDownLatch(1);
    }

    /**
     * Returns 0, which disables the watchdog, for any link that is not a remote Couchbase link.
     * Remote links that close on lost permissions use the auth refresh frequency; other remote
     * links use the remote idle reconnect interval.
     */
    private int calculateReconnectIdleSeconds(CbLinkReference aggregateLinkRef,
            IAnalyticsNcApplicationContext appCtx) {
        if (aggregateLinkRef.getLink().getType() != Link.LinkType.CB_REMOTE) {
            return 0;
        }
        if (CbLinkUtil.closesConnectionOnLostPermissions(aggregateLinkRef)) {
            return appCtx.getNcProperties().getRemoteLinkRefreshAuthFrequencySeconds();
        }
        return appCtx.getNcProperties().getDcpChannelReconnectRemoteIdleSeconds();
    }

    /**
     * Blocks until shadow states arrive, then copies the minimum uuid of every vbucket in this
     * stream's shadow state into masterState. When there are several streams, the last stream
     * started wins for each vbucket.
     */
    private void setStartingState(ConnectorStream stream) throws HyracksDataException {
        DcpBucketState min = streamShadowState(stream.getStreamId()).min();
        for (short vbid : partitions) {
            long uuid = min.getUuid(vbid);
            masterState.setUuid(vbid, uuid);
        }
    }

    /**
     * Records one stream request per non-null stream and vbucket, starting from the minimum shadow
     * state, before any DCP connection opens. This call blocks on statesLatch through
     * streamShadowState.
     */
    private void establish(short[] vbuckets) throws HyracksDataException {
        SessionState ss = client.sessionState();
        for (ConnectorStream stream : streams) {
            if (stream != null) {
                int streamId = stream.getStreamId();
                StreamState streamState = ss.newStream(streamId, stream.getCids(), vbuckets);
                AggregatedShadowState shadowState = streamShadowState(streamId);
                DcpBucketState min = shadowState.min();
                Short2ObjectAVLTreeMap<String> map = LOGGER.isDebugEnabled() ? new Short2ObjectAVLTreeMap<>() : null;
                for (short vbid : vbuckets) {
                    StreamPartitionState ps = streamState.get(vbid);
                    long uuid = min.getUuid(vbid);
                    long seq = min.getSeq(vbid);
                    long purgeSeq = min.getPurgeSeq(vbid);
                    // When the shadow state guards this vbucket against purge, the request ends at
                    // the second starting seq. The STREAM_END case in handled then reopens it from
                    // that seq with no end. Otherwise -1 leaves the stream open-ended.
                    long endSeqno = shadowState.guardAgainstPurge(vbid) ? shadowState.getSecondStartingSeq(vbid) : -1;
                    ps.setStreamRequest(new StreamRequest(vbid, seq, endSeqno, uuid, seq, seq, purgeSeq, manifestUid,
                            stream.streamId, stream.getCids()), false);
                    if (map != null) {
                        // The debug entry reads "seq[-end]:purgeSeq" with unsigned values, for
                        // example "100-250:40" for a guarded vbucket or "100:40" for an open one.
                        map.put(vbid, Long.toUnsignedString(seq) +
                                (endSeqno == -1 ? "" : "-" + Long.toUnsignedString(endSeqno)) +
                                ":" + Long.toUnsignedString(purgeSeq));
                    }
                }
                if (map != null) {
                    StringBuilder buf = new StringBuilder();
                    IngestionJobUtil.consolidateAppendVbucketStates(map.keySet().iterator(), map,
                            Function.identity(), buf);
                    LOGGER.debug("setStreamRequests: sid {} manifestUid {} cids {} {}", streamId,
                            CollectionsUtil.displayManifestUid(manifestUid),
                            CollectionsUtil.displayCids(stream.getCids()), buf);
                }
            }
        }
    }

    private void handleEvent(DcpEvent event) {
        // Any system event counts as activity for every stream, because the event is not tied to a
        // single stream here.
        streamsStream().forEach(stream -> resetIdleTimer(stream.getStreamId()));
        switch (event.getType()) {
            case STREAM_END:
                StreamEndEvent streamEnd = (StreamEndEvent) event;
                switch (streamEnd.reason()) {
                    case OK:
                        // The done check and both queue operations sit under the read lock, so a
                        // stream end can never be queued after stop's poison pill.
                        producersLock.readLock().lock();
                        try {
                            if (!done) {
                                // The sentinel goes in first, so handled may briefly block taking
                                // from streamEndInbox until the offer on the next line lands. With
                                // a bounded inbox, this put blocks until there is room.
                                InvokeUtil.doUninterruptibly(() -> messageInbox.put(STREAM_END));
                                streamEndInbox.offer(streamEnd);
                            }
                        } finally {
                            producersLock.readLock().unlock();
                        }
                        break;
                    // These end reasons cannot be resumed by this connector, so the CC is asked to
                    // reconnect the bucket.
                    case STATE_CHANGED:
                    case FILTER_EMPTY:
                    case LOST_PRIVILEGES:
                        requestReconnect();
                        break;
                    default:
                        break;
                }
                break;
            case OPEN_STREAM_ROLLBACK_RESPONSE:
                OpenStreamRollbackResponse response = (OpenStreamRollbackResponse) event;
                // After init, rollbacks go straight to the CC. Before that, they are collected and
                // reported in one batch by startStreams, and they also count as an open-stream
                // response through the fall-through below.
                if (initialized) {
                    notifyCC(Collections.singleton(response));
                    break;
                } else {
                    openStreamRollbacks.add(response);
                }
                // fall through: the rollback response also answers an open stream request
            case OPEN_STREAM_RESPONSE:
                // Every open-stream response, rollback or not, counts down the latch that
                // startStreams awaits.
                pendingStreamStartResponses.countDown();
                break;
            case UNEXPECTED_FAILURE:
                LOGGER.info("an event received of type " + event.getClass().getSimpleName());
                requestReconnect();
                break;
            // The failover log is checked against every stream's shadow state. If none needs a
            // rollback, the new partition uuid is queued in order with the data, so handled
            // applies it to masterState only after the messages queued before it.
            case FAILOVER_LOG_RESPONSE:
                FailoverLogUpdateEvent failoverLogEvent = (FailoverLogUpdateEvent) event;
                if (!fixRequestReported.get()) {
                    if (needToRollback(failoverLogEvent)) {
                        requestReconnect();
                    } else {
                        producersLock.readLock().lock();
                        try {
                            if (!done) {
                                ByteBuf uuidUpdate = UuidUpdate.init(Unpooled.buffer(), failoverLogEvent);
                                // The no-op handle keeps ackHandleInbox in step with messageInbox,
                                // because handled acks uuid updates like any other queued message.
                                queueMessage(DcpAckHandle.Util.NOOP_ACK_HANDLE, uuidUpdate);
                            }
                        } finally {
                            producersLock.readLock().unlock();
                        }
                    }
                }
            // The failover log case falls through to here, which does nothing.
            default:
                break;
        }
    }

    private void requestReconnect() { dispatchCcEvent(new BucketGenericEvent.ReconnectEvent()); }

    /**
     * Only full rollbacks are included, reduced to distinct (streamId, collection ids) pairs. If
     * no response is a full rollback, the event is still sent with an empty set.
     */
    private void notifyCC(Collection<OpenStreamRollbackResponse> responses) {
        LOGGER.info("notifying CC of the following required rollbacks: {}", responses);
        Set<IntObjectPair<IntSet>> rollbackStreams = responses.stream()
                .filter(OpenStreamRollbackResponse::isFullRollback)
                .map(OpenStreamRollbackResponse::getPartitionState)
                .map(ps -> ps.getStreamState())
                .map(ss -> IntObjectImmutablePair.of(ss.streamId(), ss.cidsSet()))
                .collect(HashSet::new, HashSet::add, HashSet::addAll);
        BucketGenericEvent event = new BucketGenericEvent.RollbackEvent(rollbackStreams);
        dispatchCcEvent(event);
    }

    private void reportAllStreamsOpen() {
        LOGGER.info("notifying CC that we have completed opening all streams");
        BucketGenericEvent event = new BucketGenericEvent.AllPartitionStreamsOpened(clientId);
        dispatchCcEvent(event);
    }

    /**
     * The payload chooses the path. An array of (streamId, state) pairs fills shadowStates at
     * streamId - 1, one latch count per pair. A Throwable is recorded and the latch is drained so
     * that every waiter sees the failure. A ConnectorGenericEvent dispatches back into this
     * connector.
     */
    public void handleGenericEvent(ActiveManagerMessage event) {
        if (event.getPayload() instanceof Pair<?, ?>[]) {
            Pair<Integer, AggregatedShadowState>[] streamStates = (Pair<Integer, AggregatedShadowState>[]) event
                    .getPayload();
            LOGGER.debug("{}: handleGenericEvent {}: rec'd {} stream starting state(s)", clientId, event,
                    streamStates.length);
            for (Pair<Integer, AggregatedShadowState> streamState : streamStates) {
                shadowStates[streamState.getLeft() - 1] = streamState.getRight();
                statesLatch.countDown();
            }
        } else if (event.getPayload() instanceof Throwable throwable) {
            LOGGER.debug("{}: handleGenericEvent {} ({})", clientId, event, String.valueOf(throwable));
            shadowStatesFailure = throwable;
            while (statesLatch.getCount() > 0) {
                statesLatch.countDown();
            }
        } else if (event.getPayload() instanceof ConnectorGenericEvent) {
            ((ConnectorGenericEvent) event.getPayload()).handle(this);
        } else {
            throw new UnsupportedOperationException("unknown generic event: " + event + " payload: " + event.getPayload());
        }
    }

    /**
     * Lets startStreams return once the CC confirms that every partition has opened its streams.
     */
    public void handle(ConnectorGenericEvent.AllStreamsOpenedEvent allStreamsOpenedEvent) {
        allStreamsStartedLatch.countDown();
    }

    /**
     * Any single stream needing a rollback is enough to request a reconnect.
     */
    private boolean needToRollback(FailoverLogUpdateEvent event) {
        return streamsStream().anyMatch(stream -> needToRollback(stream, event.getPartitionState()));
    }

    /**
     * Checks the stream's shadow state against the failover log held by the SessionPartitionState
     *
     * @param stream stream to operate on
     * @param ps     SessionPartitionState to use for failover log
     * @return true if a rollback is required
     */
    private boolean needToRollback(ConnectorStream stream, SessionPartitionState ps) {
        // Walks the failover log from the highest index down, where upperBound is the seqno of the
        // entry above the one being checked, or unsigned max for the top entry. For example, with
        // log [(A,0),(B,500)], a state of uuid A and maxSeq 600 gives: B does not match, so
        // upperBound becomes 500; A matches and 600 > 500, so a rollback is needed. With maxSeq
        // 400 no rollback is needed. If no uuid matches, the result is also a rollback.
        final AggregatedShadowState state = streamShadowStateSafe(stream.getStreamId());
        final DcpBucketState max = state.max();
        final long maxSeq = max.getSnapshotEndSeq(ps.vbid());
        // A snapshot end of zero means nothing has been ingested for this vbucket, so there is
        // nothing to roll back.
        if (maxSeq == 0) {
            return false;
        }
        final long maxUuid = max.getUuid(ps.vbid());

        final int failoverLogSize = ps.getFailoverLogSize();
        if (failoverLogSize <= 0) {
            throw new IllegalStateException("Failover log should contain at least 1 entry");
        }
        long upperBound = -1;
        for (int i = failoverLogSize - 1; i >= 0; i--) {
            final long uuid = ps.getFailoverLog(i).getUuid();
            if (uuid == maxUuid) {
                return Long.compareUnsigned(maxSeq, upperBound) > 0;
            }
            upperBound = ps.getFailoverLog(i).getSeqno();
        }

        return true;
    }

    /**
     * Every path either acks and releases the buffer or transfers it to the inbox. The unlocked
     * check is a fast path, and the check is repeated under the read lock because stop may set
     * done in between.
     */
    private void handleData(DcpAckHandle ackHandle, ByteBuf event) {
        try {
            // Messages from which no stream id can be read still continue to processing; they only
            // skip the idle timer reset.
            resetIdleTimer(MessageUtil.streamId(event));
        } catch (IllegalStateException e) {
            LOGGER.debug("ignoring {} extracting streamId from DCP event", String.valueOf(e));
        }

        if (fixRequestReported.get() || done) {
            ackHandle.ack(event);
            DcpMessageHandler.release(event);
            return;
        }

        // Someone has to release this message before leaving this method
        producersLock.readLock().lock();
        try {
            if (fixRequestReported.get() || done) {
                ackHandle.ack(event);
                DcpMessageHandler.release(event);
            } else {
                deliverOrRelease(ackHandle, event);
            }
        } finally {
            producersLock.readLock().unlock();
        }
    }

    /**
     * Counts the message, reports dropped collections, and queues the message. Only opcodes not
     * listed here are acked and released on the spot.
     */
    private void deliverOrRelease(DcpAckHandle ackHandle, ByteBuf event) {
        switch (MessageUtil.getOpcode(event)) {
            case MessageUtil.DCP_SEQNO_ADVANCED_OPCODE:
                // A seqno advance that is not consumed falls through and is counted and queued
                // like a snapshot marker.
                if (handledPastEndSequence(ackHandle, event, DcpSeqnoAdvancedMessage::getSeqno)) {
                    return;
                }
            case MessageUtil.DCP_SNAPSHOT_MARKER_OPCODE:
            case MessageUtil.DCP_OSO_SNAPSHOT_MARKER_OPCODE:
                numOthers.incrementAndGet();
                queueMessage(ackHandle, event);
                break;
            case MessageUtil.DCP_MUTATION_OPCODE:
            case MessageUtil.DCP_DELETION_OPCODE:
                if (handledPastEndSequence(ackHandle, event, DcpDataMessage::bySeqno)) {
                    return;
                }
                numMutations.incrementAndGet();
                queueMessage(ackHandle, event);
                break;
            case MessageUtil.DCP_SYSTEM_EVENT_OPCODE:
                if (handledPastEndSequence(ackHandle, event, DcpSystemEvent::getSeqno)) {
                    return;
                }
                final DcpSystemEvent systemEvent = DcpSystemEvent.parse(event);
                // The drop is reported to the CC asynchronously, while the system event itself is
                // still queued for the pipeline.
                if (systemEvent.getType() == DcpSystemEvent.Type.COLLECTION_DROPPED) {
                    final int droppedId = ((CollectionDropped) systemEvent).getCollectionId();
                    // report each dropped collection to the CC only once
                    if (reportedDrops.add(droppedId)) {
                        dispatchCcEvent(new BucketGenericEvent.CollectionDroppedEvent(droppedId));
                    }
                }
                numOthers.incrementAndGet();
                queueMessage(ackHandle, event);
                break;
            default:
                // unexpected message; ack and release it
                ackHandle.ack(event);
                numOthers.incrementAndGet();
                DcpMessageHandler.release(event);
                break;
        }
    }

    /**
     * Applies only when the stream request has an end seq. For a data message past the second
     * starting seq, numMutations is decremented here and incremented again by the caller, so the
     * net effect is a single extra mutation. Every path returns false, so the caller always goes
     * on to queue the message.
     */
    private boolean handledPastEndSequence(DcpAckHandle ackHandle, ByteBuf event,
            ToLongFunction<ByteBuf> seqnoAccessor) {
        // the current snapshot may extend beyond the end sequence of the stream request; count the mutations
        // past that end as extra mutations
        short partition = MessageUtil.getVbucket(event);
        int streamId = MessageUtil.streamId(event);
        StreamPartitionState ps = client.sessionState().streamState(streamId).get(partition);
        if (ps.getStreamEndSeq() != -1) {
            long seq = seqnoAccessor.applyAsLong(event);
            if (isPastEndSequence(partition, seq, streamShadowStateSafe(streamId))) {
                ps.incPastEndSequence();
                byte opcode = MessageUtil.getOpcode(event);
                if (opcode == MessageUtil.DCP_MUTATION_OPCODE || opcode == MessageUtil.DCP_DELETION_OPCODE) {
                    numMutations.decrementAndGet();
                    numExtraMutations.incrementAndGet();
                }
            }
        }
        return false;
    }

    private void dispatchCcEvent(BucketGenericEvent event) {
        // Runs on the task executor so that DCP and consumer threads never block on the CC. The
        // thread name is restored afterwards because the executor's threads are reused.
        ctx.getExecutorService().submit(() -> {
            String origName = Thread.currentThread().getName();
            Thread.currentThread().setName(clientId + "- cc event dispatch");
            try {
                ActiveRuntimeId runtimeId = (ActiveRuntimeId) TaskUtil.get("runtimeId", ctx);
                try {
                    // Retries every failure for up to 10 minutes with the backoff described above.
                    // Exhausting the retries halts the process unless the thread was interrupted.
                    InvokeUtil.retryUntilSuccessOrExhausted(Span.start(10, TimeUnit.MINUTES),
                            () -> {
                                ctx.sendApplicationMessageToCC(new ActivePartitionMessage(runtimeId,
                                        ctx.getJobletContext().getJobId(), ActivePartitionMessage.Event.GENERIC_EVENT,
                                        event), null);
                                return null;
                            },
                            t -> true,
                            attempt -> Math.min(INITIAL_RETRY_MILLIS * (long) Math.pow(RETRY_ATTEMPT_FACTOR, attempt),
                                    MAX_RETRY_MILLIS));
                } catch (HyracksDataException e) {
                    if (!Thread.currentThread().isInterrupted()) {
                        LOGGER.fatal("failed to inform CC of system event within {} seconds; halting",
                                TimeUnit.MINUTES.toSeconds(10), e);
                        ExitUtil.halt(PanicUtils.EC_CONNECTOR_CC_COMMUNICATION_TIMEOUT);
                    }
                }
                return null;
            } finally {
                Thread.currentThread().setName(origName);
            }
        });
    }

    /**
     * With flow control, both offers are made inside one synchronised block so that concurrent
     * producers cannot interleave a handle with another producer's message. Without flow control,
     * put blocks on a full inbox, which pushes back on the DCP thread.
     */
    private void queueMessage(DcpAckHandle ackHandle, ByteBuf event) {
        if (ackHandleInbox != null) {
            synchronized (ackHandleInbox) {
                ackHandleInbox.offer(ackHandle);
                messageInbox.offer(event);
            }
            dcpTracer.queued(ackHandle);
        } else {
            InvokeUtil.doUninterruptibly(() -> messageInbox.put(event));
        }
    }

    /**
     * Stream ids are 1-based, and the result is null for an empty slot.
     */
    private ConnectorStream connectorStream(int streamId) {
        return streams[streamId - 1];
    }

    /**
     * Disconnects on a controller worker thread and waits for it without being interruptible. A
     * disconnect that fails or takes longer than DCP_CLIENT_DISCONNECT_TIMEOUT_SECS halts the
     * process.
     */
    public void close() {
        LOGGER.debug("closing...");
        // we need to disconnect the DCP client from a worker thread.
        final ExecutorService executor =
                ctx.getJobletContext().getServiceContext().getControllerService().getExecutor();
        // we grab the future, to check back on it
        final Future<?> dcpClientDisconnectFuture =
                executor.submit((Runnable) this::disconnectDcpClient);
        // create a timespan with the preconfigured timeout
        Span disconnectDcpClientSpan = Span.start(DCP_CLIENT_DISCONNECT_TIMEOUT_SECS, TimeUnit.SECONDS);
        InvokeUtil.doUninterruptibly(() -> {
            // continue to loop until either the future is done, or disconnectDcpClientSpan has elapsed
            while (!dcpClientDisconnectFuture.isDone() && !disconnectDcpClientSpan.elapsed()) {
                try {
                    dcpClientDisconnectFuture.get(disconnectDcpClientSpan.remaining(TimeUnit.SECONDS),
                            TimeUnit.SECONDS);
                } catch (ExecutionException | TimeoutException e) {
                    // we've waited too long - just halt
                    LOGGER.fatal("failed to disconnect DCP client within {} seconds; halting to avoid memory leaks",
                            DCP_CLIENT_DISCONNECT_TIMEOUT_SECS, e);
                    ExitUtil.halt(PanicUtils.EC_DCP_CLIENT_DISCONNECT_TIMEOUT);
                }
            }
        });
        LOGGER.debug("closed...");
    }


    /**
     * The first call connects and opens the streams. If init failed, stop has set done and this
     * returns false. Otherwise it stays true until the poison pill is consumed.
     */
    @Override
    public boolean hasNext() throws Exception {
        if (!initialized) {
            init();
            if (done) {
                return false;
            }
        }
        return !poisoned;
    }

    /**
     * Synchronised on this, the same monitor stop uses and startStreams waits on. The order
     * matters: establish records stream requests from the shadow states before the DCP connections
     * and streams are opened. setController must already have supplied the parser.
     */
    private synchronized void init() throws Exception {
        if (done || initialized) {
            return;
        }
        boolean connected = false;
        try {
            LOGGER.debug("calling client.connect()");
            client.connect();
            connected = true;
            establish(partitions);
            client.establishDcpConnections();
            client.getFailoverLogs(CouchbaseConnectionUtils.FETCH_BUCKET_STATE_TIMEOUT, TimeUnit.MILLISECONDS);
            parser.setBucketName(client.getEnvironment().bucket());
            collectionCapable = client.isCollectionCapable();
            parser.setCollectionCapable(collectionCapable);
            startStreams();
        } catch (InterruptedException e) {
            LOGGER.debug("interrupted before init");
            processInitFailure(connected, e);
            return;
        } catch (Throwable th) {
            // Thread.interrupted clears the flag while recording it, so stop runs uninterrupted;
            // an interrupted failure is then treated like a plain interrupt.
            boolean interrupted = Thread.interrupted();
            processInitFailure(connected, th);
            if (interrupted) {
                LOGGER.debug("interrupted before init");
                return;
            }
            throw HyracksDataException.create(th);
        } finally {
            initialized = true;
        }
        lastConnectTimeNanos = System.nanoTime();
        flushTimeout.reset();
        LOGGER.debug("init succeeded");
    }

    /**
     * Stopping unblocks every latch wait, sets done, disconnects the client and queues the poison
     * pill.
     */
    private void processInitFailure(boolean connected, Throwable th) throws HyracksDataException {
        LOGGER.warn("failure when trying to connect to create dcp connection", th);
        stop();
    }

    /**
     * All item-count and seqno requests are issued while the list is collected, before any wait.
     * Each stream then waits for its seqnos, seeds masterState and starts streaming on every
     * vbucket. The latch expects one response per stream and vbucket, for example 2 streams × 64
     * vbuckets = 128.
     */
    private void startStreams() throws Exception {
        List<ConnectorStream> pending = streamsStream()
                .peek(s -> client.requestCollectionItemCounts(s.getCids()))
                .peek(s -> client.requestSeqNos(s.getCids()))
                .collect(Collectors.toList());
        final int totalStreamsOpened = pending.size() * partitions.length;
        pendingStreamStartResponses = new CountDownLatch(totalStreamsOpened);
        LOGGER.debug("opening {} ({} sids * {} vbuckets) streams", totalStreamsOpened,
                pending.size(), partitions.length);
        ThrowingConsumer.forEach(pending, stream -> {
            try {
                client.waitForSeqNos(stream.getCids());
                setStartingState(stream);
                LOGGER.trace("{} calling client.startStreaming()", clientId);
                client.startStreaming(stream.getStreamId(), partitions);
            } catch (CouchbaseException e) {
                // 136: unknown collection
                if (MemcachedStatus.messageContains(e, (short) 136)) {
                    // Maps the unknown-collection status to a dedicated error that names the
                    // stream's collections.
                    throw new AnalyticsHyracksException(ErrorCode.CB_COLLECTION_DOES_NOT_EXIST, e,
                            String.valueOf(CollectionsUtil.displayCids(stream.getCids())));
                }
                throw HyracksDataException.create(e);
            } catch (Throwable t) {
                throw HyracksDataException.create(t);
            }
        });

        // Reset once only, so this single budget covers the open responses, the rollback wait and
        // the all-streams-open wait combined.
        startStreamTimeout.reset();
        LOGGER.debug("awaiting up to {} for {} open stream responses", startStreamTimeout, pendingStreamStartResponses);
        boolean success = startStreamTimeout.await(pendingStreamStartResponses);
        // cleanup counts the latch down and sets this failure, so a stop during the wait surfaces
        // here as an exception.
        if (startStreamFailure != null) {
            LOGGER.info("failure while awaiting open stream responses", startStreamFailure);
            throw startStreamFailure;
        }
        LOGGER.debug("rec'd {} open stream responses", totalStreamsOpened - pendingStreamStartResponses.getCount());
        if (!success) {
            throw new TimeoutException(
                    "timed out awaiting " + pendingStreamStartResponses.getCount() + "/" + totalStreamsOpened
                            + " open stream responses");
        }

        // With rollbacks pending, the connector cannot proceed. It reports them and waits on this
        // monitor until stop supplies a failure or the budget runs out, and either way this method
        // throws.
        if (!openStreamRollbacks.isEmpty()) {
            notifyCC(openStreamRollbacks);
            LOGGER.info("suspending the connector pending the CC reacting to the required rollbacks");
            while (startStreamFailure == null && !startStreamTimeout.elapsed()) {
                startStreamTimeout.wait(this);
            }
            if (startStreamFailure != null) {
                LOGGER.debug("async exception after reporting required rollbacks to CC: {}", startStreamFailure.toString());
                throw startStreamFailure;
            }
            throw new TimeoutException("timed out waiting CC to process stream open rollbacks");
        }

        reportAllStreamsOpen();
        LOGGER.debug("waiting for {}s for all partitions to complete open streams", startStreamTimeout.remaining(TimeUnit.SECONDS));
        // cleanup also releases this latch, so a failure set by stop is checked before treating
        // the release as success.
        if (startStreamTimeout.await(allStreamsStartedLatch)) {
            if (startStreamFailure != null) {
                LOGGER.debug("async exception while awaiting all partitions reporting open streams completed: {}",
                        startStreamFailure.toString());
                throw startStreamFailure;
            }
            LOGGER.debug("all partitions report open streams completed");
            return;
        }
        throw new TimeoutException("timed out waiting for CC to report all stream opens completed");
    }

    private Stream<ConnectorStream> streamsStream() {
        return Stream.of(streams).filter(Objects::nonNull);
    }

    /**
     * Blocks until every stream's starting state has arrived or a failure drained the latch. The
     * debug line is logged only when a wait actually happens.
     */
    private AggregatedShadowState streamShadowState(int streamId) throws HyracksDataException {
        try {
            final long remaining = statesLatch.getCount();
            final boolean waited;
            if (LOGGER.isDebugEnabled() && remaining > 0) {
                LOGGER.debug("waiting for starting shadow state ({} still remaining)...", remaining);
                waited = true;
            } else {
                waited = false;
            }
            statesLatch.await();
            if (waited) {
                LOGGER.debug("rec'd starting shadow state for all streams");
            }
            if (shadowStatesFailure != null) {
                throw HyracksDataException.create(shadowStatesFailure);
            }
            return shadowStates[streamId - 1];
        } catch (InterruptedException e) {
            throw HyracksDataException.create(e);
        }
    }

    /**
     * For callbacks that cannot throw checked exceptions; a failure is wrapped in an
     * IllegalStateException.
     */
    private AggregatedShadowState streamShadowStateSafe(int streamId) {
        try {
            return streamShadowState(streamId);
        } catch (HyracksDataException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return clientId;
    }

    /**
     * Returns null once poisoned. A pending flush happens before polling only if records were
     * emitted since the last one, and a stale flush request is otherwise cleared.
     */
    @Override
    public IRawRecord<ByteBuf> next() throws IOException, InterruptedException {
        if (poisoned) {
            LOGGER.warn("next() called while poisoned");
            return null;
        }
        synchronized (consumersLock) {
            if (flushNext && dirty) {
                // The idle queue flush timeout threshold was reached. Flush the frame
                LOGGER.log(Level.TRACE,
                        "flushing current frame due to idle dcp queue exceeding configured threshold ({} ms)",
                        idleQueueFlushThresholdMillis);
                flushCurrentFrame();
            } else {
                flushNext = false;
            }
            ByteBuf dcpMessage = pollNextMessage();
            if (dcpMessage == POISON_PILL) {
                LOGGER.debug("got poison pill; marking poisoned");
                poisoned = true;
                return null;
            } else if (Thread.interrupted()) {
                DcpMessageHandler.release(dcpMessage);
                throw new InterruptedException();
            }
            // we've committed to returning the message to the caller; update state to reflect that
            record.set(dcpMessage);
            dirty = true;
            // If the idle span ran out while this record was being prepared, the frame is flushed
            // before the following poll.
            flushNext |= flushTimeout.elapsed();
            return record;
        }
    }

    /**
     * Loops until a message that handled does not consume. With an empty queue it waits only for
     * the rest of the flush span, flushes if the threshold is not negative, and then blocks. For
     * example, with a 200 ms threshold and a last reset 150 ms ago, it waits up to 50 ms, flushes,
     * and then blocks.
     */
    private ByteBuf pollNextMessage() throws HyracksDataException, InterruptedException {
        ByteBuf dcpMessage;
        do {
            dcpMessage = messageInbox.poll();
            if (dcpMessage == null) {
                // queue is empty
                long durationStart = tracer.durationB("Read-From-Empty-DCP-Queue", traceCategory);
                long flushRemainingMillis = flushTimeout.remaining(TimeUnit.MILLISECONDS);
                // check if we had any flush timeout remaining
                if (flushRemainingMillis > 0) {
                    // we have some remaining time before triggering a flush. Wait up to flushRemainingMillis
                    dcpMessage = messageInbox.poll(flushRemainingMillis, TimeUnit.MILLISECONDS);
                }
                if (dcpMessage == null) {
                    // no message arrived before the flush timeout
                    if (idleQueueFlushThresholdMillis >= 0) {
                        // we were idle, attempt flushing the frameTupeAppender and block until a new dcpMessage arrives
                        LOGGER.log(Level.TRACE,
                                "flushing current frame due to idle dcp queue exceeding configured threshold ({} ms)",
                                idleQueueFlushThresholdMillis);
                        flushCurrentFrame();
                    }
                    // We are still waiting for a new DCP message to arrive
                    dcpMessage = messageInbox.take();
                    flushTimeout.reset();
                }
                tracer.durationE(traceCategory, durationStart);
            }
        } while (handled(dcpMessage));
        return dcpMessage;
    }

    /**
     * Handles internal messages that shouldn't be fed into the analytics runtime
     *
     * @param dcpMessage the message taken from the inbox
     * @return true if the dcpMessage should not be fed into the analytics runtime
     * @throws HyracksDataException if a second stream cannot be started or the shadow state is unavailable
     */
    private boolean handled(ByteBuf dcpMessage) throws HyracksDataException {
        final byte opCode = getOpcodeOf(dcpMessage);
        // log the accumulated uuid changes once a different message arrives
        if (opCode != UUID_CHANGE_OPCODE && !uuidChangesLogPending.isEmpty()) {
            LOGGER.debug("applied uuid updates for vbuckets: {}", uuidChangesLogPending);
            uuidChangesLogPending.clear();
        }
        switch (opCode) {
            case POISON_PILL_OPCODE:
                // Sentinel; return to caller
                return false;
            case STREAM_END_OPCODE: {
                // The matching event was offered right after this sentinel, so this take blocks at
                // most briefly.
                StreamEndEvent streamEnd = takeUninterruptibly(streamEndInbox);
                StreamPartitionState ps = streamEnd.getPartitionState();
                StreamState streamState = streamEnd.getStreamState();
                int streamId = streamState.streamId();
                resetIdleTimer(streamId);
                ConnectorStream stream = connectorStream(streamId);
                // The first request for this vbucket ended at the second starting seq because of
                // the purge guard. The new request resumes there with no end seq (-1), using the
                // session's current uuid for the vbucket.
                final long nextStartSeq = streamShadowState(stream.getStreamId()).getSecondStartingSeq(ps.vbid());
                ps.setStreamRequest(new StreamRequest(ps.vbid(), nextStartSeq, -1,
                        streamState.session().get(ps.vbid()).uuid(), nextStartSeq, nextStartSeq, ps.getPurgeSeqno(),
                        manifestUid, streamId, stream.getCids()), true);
                try {
                    client.startStreaming(stream.getStreamId(), new short[] { ps.vbid() });
                } catch (Throwable e) {
                    LOGGER.warn("{} unable to start second stream for a vbucket", clientId, e);
                    throw HyracksDataException.create(e);
                }
                return true;
            }
            case UUID_CHANGE_OPCODE: {
                final short vbid = UuidUpdate.getVbid(dcpMessage);
                final long uuid = UuidUpdate.getUuid(dcpMessage);
                final long oldUuid = masterState.getPartitionUuid(masterState.getPartitionIndex(vbid));
                // A repeated uuid is acked and dropped without flushing or logging.
                if (oldUuid == uuid) {
                    // uuid unchanged; nothing to apply
                    LOGGER.trace("ignoring no-op uuid change vbid {} uuid {}", vbid, uuid);
                } else {
                    // Records already handed out are flushed while masterState still holds the old
                    // uuid. An old uuid of zero skips the flush.
                    if (dirty && oldUuid != 0) {
                        LOGGER.debug("flushing current frame prior to applying vbucket uuid update");
                        flushCurrentFrame();
                    }
                    // Logged later as entries such as "5->7".
                    uuidChangesLogPending.put(vbid, oldUuid + "->" + uuid);
                    // only update the dcp state (uuid) if the uuid has actually changed
                    masterState.setUuid(vbid, uuid);
                }
                // consumed the release() duty of the buffer
                ackRelease(dcpMessage);
                return true;
            }
            // Snapshot markers are not forwarded. They record the snapshot end in the connector's
            // stream state and the snapshot bounds and purge seqno in the session partition state.
            case MessageUtil.DCP_SNAPSHOT_MARKER_OPCODE: {
                int streamId = MessageUtil.streamId(dcpMessage);
                final StreamState streamState = client.sessionState().streamState(streamId);
                resetIdleTimer(streamId);
                DcpSnapshotMarkerRequest.VersionSpecificHandler handler = DcpSnapshotMarkerRequest.handler(dcpMessage);
                short vbid = handler.partition(dcpMessage);
                long end = handler.endSeqno(dcpMessage);
                long start = handler.startSeqno(dcpMessage);
                final ConnectorStreamDcpState streamDcpState = connectorStream(streamId).getStreamState();
                streamDcpState.setSnapshotEndSeq(vbid, end);
                StreamPartitionState ps = streamState.get(vbid);
                OptionalLong purgeSeqno = handler.purgeSeqno(dcpMessage);
                if (purgeSeqno.isPresent()) {
                    ps.setPurgeSeqno(purgeSeqno.getAsLong());
                }
                ps.useStreamRequest();
                // first(or second) snapshot marker
                ps.setSnapshotStartSeqno(start);
                ps.setSnapshotEndSeqno(end);
                // consumed the release() duty of the buffer
                ackRelease(dcpMessage);
                return true;
            }
            case MessageUtil.DCP_MUTATION_OPCODE:
            case MessageUtil.DCP_DELETION_OPCODE: {
                resetIdleTimer(MessageUtil.streamId(dcpMessage));
                int streamId = MessageUtil.streamId(dcpMessage);
                final StreamState streamState = client.sessionState().streamState(streamId);
                StreamPartitionState ps = streamState.get(DcpSystemEventMessage.vbucket(dcpMessage));
                // The seqno is recorded before the transaction check, so dropped transaction
                // records still advance the partition's progress.
                ps.setSeqno(DcpDataMessage.bySeqno(dcpMessage));
                String key = DcpDataMessage.keyString(dcpMessage, collectionCapable);
                boolean txnRecord = isTxnRecord(key);
                if (txnRecord) {
                    // consumed the release() duty of the buffer
                    ackRelease(dcpMessage);
                    return true;
                }
                // if it's not a txn record, push message into the reader pipeline
                // consumed the ack() duty of the buffer
                ackNoRelease(dcpMessage);
                mutationsSinceLastDcpBroadcast++;
                handleBroadcastMutationCountThreshold();
                // high bit of the cbas flags marks an OSO snapshot
                IngestionJobUtil.injectCbasFlags((short) ((ps.isOsoSnapshot()
                        ? IngestionJobUtil.CBAS_OPAQUE_FLAG_OSO_SNAPSHOT : 0) | streamId), dcpMessage);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("{} vbid {} seq {} cid {} key {}", MessageUtil.humanizeOpcode(dcpMessage), MessageUtil.getVbucket(dcpMessage), DcpDataMessage.bySeqno(dcpMessage), CollectionsUtil.displayCid(MessageUtil.getCid(dcpMessage)), LogRedactionUtil.userData(key));
                }
                // a data message arrived; restart the idle flush timer
                flushTimeout.reset();
                return false;
            }
            case MessageUtil.DCP_SYSTEM_EVENT_OPCODE: {
                int streamId = MessageUtil.streamId(dcpMessage);
                resetIdleTimer(streamId);
                final StreamState streamState = client.sessionState().streamState(streamId);
                final StreamPartitionState ps = streamState.get(DcpSystemEventMessage.vbucket(dcpMessage));
                final DcpSystemEvent event = DcpSystemEvent.parse(dcpMessage);
                ps.setSeqno(event.getSeqno());
                ps.setManifestUid(event.getManifestUid());
                final boolean osoSnapshot = ps.isOsoSnapshot();
                // Inside an OSO snapshot, system events only update the seqno and manifest uid.
                // They are not forwarded.
                if (osoSnapshot) {
                    // system events are not forwarded while in an OSO snapshot
                    ackRelease(dcpMessage);
                    return true;
                }
                // Forwarded system events carry the seqno-advance flag.
                IngestionJobUtil.injectCbasFlags(
                        (short) (IngestionJobUtil.CBAS_OPAQUE_FLAG_SEQNO_ADVANCE | streamId), dcpMessage);
                ackNoRelease(dcpMessage);
                return false;
            }
            case MessageUtil.DCP_SEQNO_ADVANCED_OPCODE: {
                int streamId = MessageUtil.streamId(dcpMessage);
                resetIdleTimer(streamId);
                final StreamState streamState = client.sessionState().streamState(streamId);
                short vbid = DcpSeqnoAdvancedMessage.vbucket(dcpMessage);
                final StreamPartitionState ps = streamState.get(vbid);
                final long seqno = DcpSeqnoAdvancedMessage.getSeqno(dcpMessage);
                ps.setSeqno(seqno);
                // Inside an OSO snapshot, only the seqno is recorded and the message is not
                // forwarded.
                if (ps.isOsoSnapshot()) {
                    // seqno advanced events are not forwarded while in an OSO snapshot
                    ackRelease(dcpMessage);
                    return true;
                } else {
                    IngestionJobUtil.injectCbasFlags(
                            (short) (IngestionJobUtil.CBAS_OPAQUE_FLAG_SEQNO_ADVANCE | streamId), dcpMessage);
                    ackNoRelease(dcpMessage);
                    return false;
                }
            }
            case MessageUtil.DCP_OSO_SNAPSHOT_MARKER_OPCODE: {
                int streamId = MessageUtil.streamId(dcpMessage);
                resetIdleTimer(streamId);
                short vbid = DcpOsoSnapshotMarkerMessage.vbucket(dcpMessage);
                final StreamState streamState = client.sessionState().streamState(streamId);
                final boolean begin = DcpOsoSnapshotMarkerMessage.begin(dcpMessage);
                // The begin marker only switches the partition into out-of-order mode.
                if (begin) {
                    // just bump oso state and don't forward message
                    streamState.get(vbid).beginOutOfOrder();
                    ackRelease(dcpMessage); // ack failures still holds us to releasing the buffer
                    return true;
                } else {
                    // fixup the OSO marker message's seqno to actual end of snapshot (implicit, vs explicit)
                    IngestionJobUtil.injectCbasFlags((short) (streamId | IngestionJobUtil.CBAS_OPAQUE_FLAG_OSO_SNAPSHOT
                            | IngestionJobUtil.CBAS_OPAQUE_FLAG_SEQNO_ADVANCE), dcpMessage);
                    // The end marker is rewritten to carry the highest seqno seen in the OSO
                    // snapshot. An empty snapshot, where endOutOfOrder returns -1, is dropped
                    // without forwarding.
                    long maxSeqNo = streamState.get(vbid).endOutOfOrder();
                    if (maxSeqNo == -1) {
                        LOGGER.debug("empty OSO snapshot for sid {} vbid {}", streamId, vbid);
                        ackRelease(dcpMessage);
                        return true;
                    }
                    DcpOsoSnapshotMarkerMessage.setMaxSeqNo(maxSeqNo, dcpMessage);
                    connectorStream(streamId).getStreamState().setSnapshotEndSeq(vbid, maxSeqNo);
                    ackNoRelease(dcpMessage); // ack failures still holds us to forwarding the buffer to the pipeline
                    return false;
                }
            }
            default:
                // Reached for any opcode that deliverOrRelease and the internal producers never
                // queue, including anything unexpected in the inbox.
                throw new IllegalStateException("unknown DCP message: " + MessageUtil.humanize(dcpMessage));
        }
    }

    /**
     * A holder object carries the taken item out of the lambda, which cannot assign a local
     * variable.
     */
    private static <T> T takeUninterruptibly(BlockingQueue<T> queue) {
        MutableObject<T> item = new MutableObject<>();
        InvokeUtil.doUninterruptibly(() -> item.setValue(queue.take()));
        return item.getValue();
    }

    private static byte getOpcodeOf(ByteBuf dcpMessage) {
        return MessageUtil.getOpcode(dcpMessage);
    }

    /**
     * An unsigned compare. With a second starting seq of 1000, seq 1001 is past the end but 1000
     * is not.
     */
    private boolean isPastEndSequence(short partition, long seq, AggregatedShadowState state) {
        return Long.compareUnsigned(seq, state.getSecondStartingSeq(partition)) > 0;
    }

    /**
     * Takes the handle that was queued with this message; this depends on the strict one-to-one
     * ordering with messageInbox. Without flow control there is nothing to ack.
     */
    private void ackNoRelease(ByteBuf dcpMessage) {
        if (ackHandleInbox != null) {
            final DcpAckHandle handle = takeUninterruptibly(ackHandleInbox);
            handle.ack(dcpMessage);
            dcpTracer.consumed(handle);
        }
    }

    /**
     * The buffer is released even if the ack throws.
     */
    private void ackRelease(ByteBuf dcpMessage) {
        try {
            ackNoRelease(dcpMessage);
        } finally {
            DcpMessageHandler.release(dcpMessage);
        }
    }

    /**
     * cleanup runs on every call to unblock waiters, and notifyAll wakes startStreams' rollback
     * wait. The shutdown steps after that run once: set done under the write lock, disconnect,
     * queue the poison pill last, and fail pending seqno requests. With a bounded inbox the pill
     * put blocks until something drains the queue, which is why disconnectDcpClient starts a
     * drainer before calling this.
     */
    @Override
    public boolean stop() {
        LOGGER.debug("{} stopping...", clientId);
        cleanup();
        synchronized (this) {
            this.notifyAll();
            // make sure we only run through the shutdown logic once
            if (done) {
                return true;
            }
            producersLock.writeLock().lock();
            done = true;
            producersLock.writeLock().unlock();
        }
        InvokeUtil.doUninterruptibly(this::disconnect);
        // wake up any consumer blocked on the inbox
        LOGGER.debug("{} adding poison pill", clientId);
        InvokeUtil.doUninterruptibly(() -> messageInbox.put(POISON_PILL));
        SessionState sessionState = client.sessionState();
        if (sessionState != null) {
            LOGGER.debug("{} failing any pending seqno requests", clientId);
            sessionState.interruptPendingSeqnoRequests();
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
     * The controller must be a FeedRecordDataFlowController whose parser is a CouchbaseParser, or
     * a ClassCastException is thrown. init and the stats methods need the parser.
     */
    @Override
    public void setController(AbstractFeedDataFlowController controller) {
        this.controller = controller;
        this.parser = (CouchbaseParser) ((FeedRecordDataFlowController<?>) controller).getParser();
    }

    @Override
    public void setFeedLogManager(FeedLogManager feedLogManager) {
    }

    @Override
    public boolean handleException(Throwable th) {
        // Returning false leaves every exception to the caller.
        return false;
    }

    @SuppressWarnings("unused")
    public long getNumOfMutations() {
        return numMutations.get();
    }

    @SuppressWarnings("unused")
    public long getNumExtraMutations() {
        return numExtraMutations.get();
    }

    public long getNumOfOthers() {
        return numOthers.get();
    }

    /**
     * Needs setController to have supplied the parser first.
     */
    public long getFailedToParseCount() {
        return parser.getFailedToParseCount();
    }

    public String getBucketName() {
        return client.getEnvironment().bucket();
    }

    public List<LinkFullyQualifiedName> getLinkNames() {
        return linkNames;
    }

    /**
     * Builds {"failed-at-parser-records-count":N} and, while connected, adds "bucket" and a
     * "remaining" object with per-dataset stats. Any exception returns null. Each call aggregates
     * its dataset stats with the previous call's and keeps them for the next call.
     */
    public String getStats() {
        try {
            final boolean traceEnabled = LOGGER.isTraceEnabled();
            StringBuilder json = new StringBuilder();
            json.append("{\"failed-at-parser-records-count\":").append(parser.getFailedToParseCount());
            SessionState sessionState = client.sessionState();
            if (client.isConnected() && sessionState != null) {
                json.append(",\"").append(STATS_BUCKET_FIELD_NAME).append("\":\"").append(getBucketName())
                        .append("\",\"").append(STATS_REMAINING_FIELD_NAME).append("\":{");
                Map<Dataset, DcpBucketState> allMins = new HashMap<>();
                Int2ObjectOpenHashMap<DatasetIngestionStats> datasetStatsMap =
                        new Int2ObjectOpenHashMap<>();
                final long statsMillisSinceEpoch = System.currentTimeMillis();
                final long statsNanoTime = System.nanoTime();
                final MutableLong totalItemCount = new MutableLong(0);
                final MutableLong connectorNetMutations = new MutableLong(0);
                // Collection ids are deduplicated, so a collection shared by several streams adds
                // its item count only once.
                streamsStream()
                        .flatMapToInt(s -> IntStream.of(s.getCids()))
                        .sorted()
                        .distinct()
                        .mapToLong(cid -> sessionState.getCollectionState(cid).getItemCount())
                        .forEach(totalItemCount::add);
                streamsStream().forEach(stream -> {
                    int streamId = stream.getStreamId();
                    StreamState streamState = sessionState.streamState(streamId);
                    if (streamState == null) {
                        return;
                    }
                    long[] seqs = client.getStreamedSequenceNumbers(streamId);
                    final Map<ShadowDataset, DcpBucketState> minsByDatasetId;
                    try {
                        minsByDatasetId = streamShadowState(streamId).getMins();
                    } catch (HyracksDataException e) {
                        LOGGER.debug("{} exception trying to get shadow state for stream {}", clientId, streamId, e);
                        return;
                    }
                    for (ShadowDataset shadow : minsByDatasetId.keySet()) {
                        // Each dataset's stats start from its collection's current item count,
                        // used as the OSO target.
                        final int cid =
                                shadow.getCollectionId().orElseThrow(IllegalStateException::new);
                        // seed the initial OSO target items. if the item count for a stream is changing quickly,
                        // our snapshot of OSO target might not be accurate for long-running snapshots
                        final long itemCount = sessionState.getCollectionState(cid).getItemCount();
                        datasetStatsMap.put(shadow.getDatasetId(),
                                new DatasetIngestionStats.Builder().setOsoTargetItemCount(itemCount)
                                        .setTimestamp(statsMillisSinceEpoch).setNanoTime(statsNanoTime)
                                        .setLastConnectTimeNanos(lastConnectTimeNanos).setDataset(shadow)
                                        .setBucketName(shadow.getBucketFullyQualifiedName()).build());
                    }
                    // A one-element array, because the lambda cannot assign a local variable. Item
                    // counts are re-requested at most once per stream per call.
                    final boolean[] refreshRequested = { false };
                    for (short partition : partitions) {
                        Optional<StreamPartitionState> maybePartition = streamState.getOptional(partition);
                        if (maybePartition.isEmpty()) {
                            // the vbucket is not part of this stream
                            continue;
                        }
                        StreamPartitionState ps = maybePartition.get();
                        final boolean osoSnapshot = ps.isOsoSnapshot();
                        if (osoSnapshot && !refreshRequested[0]) {
                            // refresh the item counts once per stream while in an OSO snapshot
                            client.requestCollectionItemCounts(stream.getCids());
                            refreshRequested[0] = true;
                        }
                        for (Map.Entry<ShadowDataset, DcpBucketState> minEntry : minsByDatasetId.entrySet()) {
                            long dsMinSeq = minEntry.getValue().getSeq(partition);
                            // The dataset seq combines the streamed seq for the vbucket with the
                            // dataset's minimum shadow seq.
                            long dsSeq = IngestionJobUtil.maxSeqNo(seqs[partition], dsMinSeq);
                            int cid = minEntry.getKey().getCollectionId()
                                    .orElseThrow(IllegalStateException::new);
                            long kvSeq = sessionState.getMasterSeqno(cid, partition);
                            if (kvSeq == -1) {
                                // no kv seqno known for this collection and vbucket
                                continue;
                            }
                            // Lag is floored at zero. For example, kvSeq 1000 and dsSeq 900 give a
                            // lag of 100 and a progress of 0.9. A kvSeq of 0 counts as full
                            // progress.
                            long lag = Long.max(kvSeq - dsSeq, 0);
                            DatasetIngestionStats datasetStats = datasetStatsMap.get(minEntry.getKey().getDatasetId());
                            datasetStats.addSeqnoLag(lag);
                            datasetStats.addSeqnoProgress(kvSeq != 0 ? (double) (kvSeq - lag) / kvSeq : 1D);
                            if (lag > 0) {
                                if (dsSeq != 0) {
                                    LOGGER.trace("{} {} lags behind kv by {} (kvSeqno {}, dsSeqno {} for vbid {})",
                                            clientId, minEntry.getKey().getDatasetFullyQualifiedName(), lag, kvSeq,
                                            dsSeq, partition);
                                }
                                datasetStats.setIncludesOso(osoSnapshot);
                            }
                            datasetStats.addSeqnoAdvances(ps.getSeqnoAdvances());
                            datasetStats.addMutations(ps.getMutationsProcessed());
                            datasetStats.addDeletions(ps.getDeletionsProcessed());
                            // Added once per dataset entry for each vbucket, so datasets sharing a
                            // stream each add that vbucket's net mutations.
                            connectorNetMutations.add(ps.getMutationsProcessed() - ps.getDeletionsProcessed());
                            datasetStats.setDatasetSeqNo(partition, dsSeq);
                        }
                    }
                    allMins.putAll(minsByDatasetId);
                });
                for (var it = datasetStatsMap.int2ObjectEntrySet().iterator(); it.hasNext();) {
                    final Int2ObjectMap.Entry<DatasetIngestionStats> entry = it.next();
                    final DatasetIngestionStats datasetStats = entry.getValue();
                    datasetStats.setConnectorNetMutations(connectorNetMutations.longValue());
                    datasetStats.setTotalItemCount(totalItemCount.longValue());
                    // aggregate with the stats from the previous call
                    datasetStats.aggregatePartition(lastDatasetStatsMap.get(entry.getIntKey()));
                    if (traceEnabled) {
                        LOGGER.debug("{} final stats: {}", clientId, datasetStats);
                    }
                }
                // Drops shadow minimums for datasets without a stats entry, so every lookup in the
                // lambda below finds one.
                allMins.entrySet().removeIf(e -> !datasetStatsMap.containsKey(e.getKey().getDatasetId()));
                var orderedMins = DcpUtil.convertDatasetMapToOrderedList(allMins);
                DcpUtil.appendDatasetStats(json, orderedMins,
                        i -> datasetStatsMap.get(orderedMins.get(i).getFirst().getDatasetId()).asJson());
                json.append('}');
                lastDatasetStatsMap = datasetStatsMap;
            } else {
                LOGGER.debug("{} getting stats and the client is disconnected or not yet established, skipping " +
                        "adding progress info", clientId);
            }
            json.append('}');
            return json.toString();
        } catch (Exception ex) {
            LOGGER.warn("{} failure getting bucket stats, returning null", clientId, ex);
            return null;
        }
    }

    /**
     * Holds consumersLock so no consumer runs concurrently. If not yet poisoned, a drainer thread
     * acks and releases queued messages until the poison pill, making room for stop's pill in a
     * bounded inbox. The static STREAM_END sentinel is skipped rather than released.
     */
    private void disconnectDcpClient() {
        synchronized (consumersLock) {
            if (!poisoned) {
                Thread drainer = new Thread(() -> {
                    try {
                        ByteBuf event = messageInbox.take();
                        while (event != POISON_PILL) {
                            if (event != STREAM_END) {
                                ackRelease(event);
                            }
                            event = messageInbox.take();
                        }
                        poisoned = true;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        LOGGER.warn("{} unexpected interruption while draining inbox", clientId, e);
                    }
                }, "Couchbase Connector Drainer");
                drainer.start();
                try {
                    stop();
                    drainer.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    LOGGER.warn("{} unexpected interruption while draining inbox", clientId, e);
                } finally {
                    if (drainer.isAlive()) {
                        drainer.interrupt();
                    }
                }
            }
        }
    }

    /**
     * For example, with a threshold of 1000, the 1000th forwarded mutation since the last flush
     * sets flushNext. next then flushes before polling the following message, after the caller has
     * consumed this one.
     */
    private void handleBroadcastMutationCountThreshold() {
        if (!flushNext && mutationsSinceLastDcpBroadcast >= dcpStateBroadcastMutationCount) {
            LOGGER.debug("triggering flush of current frame due to mutations since last broadcast ({} >= {})",
                    mutationsSinceLastDcpBroadcast, dcpStateBroadcastMutationCount);
            // we've processed enough mutations/deletions to warrant broadcasting a DCP state update.
            // trigger a flush to occur *after* the current message is consumed
            flushNext = true;
        }
    }

    /**
     * Clears the flush request even when nothing is dirty. After a real flush, the mutation count,
     * idle span and dirty flag all start over.
     */
    private void flushCurrentFrame() throws HyracksDataException {
        flushNext = false;
        if (!dirty) {
            // nothing new to sync
            return;
        }
        long startNanos = System.nanoTime();
        controller.flush();
        long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
        if (millis > FRAME_FLUSH_MILLIS_THRESHOLD) {
            LOGGER.debug("flush took {}ms", millis);
        }
        mutationsSinceLastDcpBroadcast = 0L;
        flushTimeout.reset();
        dirty = false;
    }

    private boolean isTxnRecord(String key) {
        return txnRecordKeyMatcher.reset(key).find();
    }

    private void resetIdleTimer(int streamId) {
        if (idleConnectionWatchdog != null) {
            idleConnectionWatchdog.resetIdleTimer(streamId);
        }
    }

    /**
     * A single InterruptedException instance serves as the failure for every wait. The
     * shadow-state failure is set only while states are still missing, so states that already
     * arrived stay usable. The start failure is always set, so any later check in startStreams
     * throws.
     */
    private void cleanup() {
        InterruptedException interruptedEx = new InterruptedException();
        // notify the inbound pipeline if it may be waiting for a message that it should stop waiting
        if (statesLatch.getCount() > 0) {
            shadowStatesFailure = interruptedEx;
            while (statesLatch.getCount() > 0) {
                statesLatch.countDown();
            }
        }
        // interrupt the stream start if we're waiting on it
        startStreamFailure = interruptedEx;
        while (pendingStreamStartResponses.getCount() > 0) {
            pendingStreamStartResponses.countDown();
        }
        allStreamsStartedLatch.countDown();
        client.failPendingSeqnos(interruptedEx,
                streamsStream().map(ConnectorStream::getCids).flatMapToInt(IntStream::of).toArray());
        final Future<?> monitor = idleConnectionMonitor;
        if (monitor != null) {
            monitor.cancel(true);
            idleConnectionMonitor = null;
        }
    }

    /**
     * Keeps one idle span per stream slot, reset on activity, and sleeps until a trigger span
     * elapses. It then checks whether any stream span has elapsed and schedules the next check at
     * the earliest remaining expiry. For example, with 300 s and streams last active 100 s and 250
     * s ago, the next check is in 50 s.
     */
    private class IdleConnectionWatchdog implements Runnable {
        private final Span[] streamSpans = new Span[streams.length];
        private Span trigger = Span.start(idleAuthRefreshSeconds, TimeUnit.SECONDS);

        public IdleConnectionWatchdog() {
            for (int i = 0; i < streamSpans.length; i++) {
                streamSpans[i] = Span.start(idleAuthRefreshSeconds, TimeUnit.SECONDS);
            }
        }

        @Override
        public void run() {
            Thread.currentThread().setName(clientId + " idle connection watchdog");
            LOGGER.info("will notify CC on idle streams after {} seconds", idleAuthRefreshSeconds);
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    while (!trigger.elapsed()) {
                        trigger.sleep();
                    }
                    final MutableLong nextWakeupMillis =
                            new MutableLong(TimeUnit.SECONDS.toMillis(idleAuthRefreshSeconds));
                    long elapsedStreams = Stream.of(streamSpans)
                            .peek(span -> nextWakeupMillis.setValue(
                                    Math.min(nextWakeupMillis.longValue(), span.remaining(TimeUnit.MILLISECONDS))))
                            .filter(Span::elapsed).count();
                    // In reconnect mode the watchdog asks for a reconnect and exits. Otherwise it
                    // notifies the CC and waits a full interval, leaving the stream spans
                    // untouched, so the notice repeats each interval until activity resets them.
                    if (elapsedStreams > 0) {
                        if (reconnectOnIdle) {
                            LOGGER.info("instructing CC to restart idle connection; exiting watchdog");
                            requestReconnect();
                            return;
                        } else {
                            LOGGER.info("notifying CC on {} idle stream(s) thresholds met", elapsedStreams);
                            BucketGenericEvent event = new BucketGenericEvent
                                    .IdleThresholdEvent(ctx.getJobletContext().getServiceContext().getNodeId());
                            dispatchCcEvent(event);
                            // reset for next interval
                            trigger = Span.start(idleAuthRefreshSeconds, TimeUnit.SECONDS);
                        }
                    } else {
                        trigger = Span.start(nextWakeupMillis.longValue(), TimeUnit.MILLISECONDS);
                    }
                    LOGGER.debug("will next check for idle streams in {}", trigger);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            LOGGER.debug("idle connection watchdog interrupted; exiting");
        }

        /**
         * Stream ids are 1-based.
         */
        public void resetIdleTimer(int streamId) {
            try {
                streamSpans[streamId - 1].reset();
            } catch (NullPointerException e) {
                // stream null, nothing to do
            }
        }
    }

    /**
     * Layout of the internal uuid update message: byte 0 is the magic byte, byte 1 is
     * UUID_CHANGE_OPCODE, bytes 2–3 hold the vbid and bytes 4–11 the uuid, 12 bytes in all. The
     * getters read by absolute index and do not move the reader index.
     */
    private static class UuidUpdate {

        private UuidUpdate() {
            throw new AssertionError("do not instantiate");
        }

        /**
         * Writes the partition's current uuid from the failover log event's session state.
         */
        static ByteBuf init(ByteBuf buf, FailoverLogUpdateEvent failoverLogEvent) {
            final SessionPartitionState ps = failoverLogEvent.getPartitionState();
            buf.writeByte(68);
            buf.writeByte(UUID_CHANGE_OPCODE);
            buf.writeShort(ps.vbid());
            buf.writeLong(ps.uuid());
            return buf;
        }

        static short getVbid(ByteBuf buf) {
            return buf.getShort(2);
        }

        static long getUuid(ByteBuf buf) {
            return buf.getLong(4);
        }
    }
}
