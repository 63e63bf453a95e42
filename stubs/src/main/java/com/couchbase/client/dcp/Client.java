// Stand-in for the key-value store's change-stream (DCP) client, not the real library. It reads the
// bucket config from the stand-in cluster manager and streams the documents that the stand-in holds,
// per vbucket and in seqno order, over plain HTTP to the stand-in's /pools/default/buckets/<b>/_dcp/*
// routes: failover logs, seqnos, item counts, and stream batches (rollback decisions, snapshot
// markers, mutations, deletions, system events, seqno advances). Each batch becomes messages in the
// memcached binary layout (see message.MessageUtil) on the served netty buffers.
package com.couchbase.client.dcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.tuple.Pair;

import com.couchbase.client.core.config.BucketCapabilities;
import com.couchbase.client.core.config.BucketConfigParser;
import com.couchbase.client.core.config.CouchbaseBucketConfig;
import io.netty.buffer.ByteBuf;
import io.netty.channel.EventLoopGroup;
import com.couchbase.client.core.env.NetworkResolution;
import com.couchbase.client.core.error.CouchbaseException;
import com.couchbase.client.core.node.StandardMemcachedHashingStrategy;
import com.couchbase.client.core.time.Delay;
import com.couchbase.client.dcp.conductor.ConfigProvider;
import com.couchbase.client.dcp.conductor.DcpChannel;
import com.couchbase.client.dcp.config.ClientEnvironment;
import com.couchbase.client.dcp.config.DcpControl;
import com.couchbase.client.dcp.error.AuthorizationException;
import com.couchbase.client.dcp.error.BucketNotFoundException;
import com.couchbase.client.dcp.events.DcpEvent;
import com.couchbase.client.dcp.events.FailoverLogUpdateEvent;
import com.couchbase.client.dcp.events.OpenStreamResponse;
import com.couchbase.client.dcp.events.OpenStreamRollbackResponse;
import com.couchbase.client.dcp.events.StreamEndEvent;
import com.couchbase.client.dcp.events.StreamEndReason;
import com.couchbase.client.dcp.events.UnexpectedFailureEvent;
import com.couchbase.client.dcp.message.DcpDeletionMessage;
import com.couchbase.client.dcp.message.DcpMutationMessage;
import com.couchbase.client.dcp.message.DcpSnapshotMarkerRequest;
import com.couchbase.client.dcp.message.DcpSystemEvent;
import com.couchbase.client.dcp.message.MessageUtil;
import com.couchbase.client.dcp.state.CollectionState;
import com.couchbase.client.dcp.state.FailoverLogEntry;
import com.couchbase.client.dcp.state.SessionPartitionState;
import com.couchbase.client.dcp.state.SessionState;
import com.couchbase.client.dcp.state.StreamPartitionState;
import com.couchbase.client.dcp.state.StreamRequest;
import com.couchbase.client.dcp.state.StreamState;
import com.couchbase.client.dcp.transport.netty.DcpMessageHandler;
import com.couchbase.client.dcp.util.CollectionsUtil;
import com.couchbase.client.dcp.util.FlowControlCallback;
import com.couchbase.client.dcp.util.MemcachedStatus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class Client {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** How long the stand-in may hold a stream batch open when it has nothing new. */
    private static final long POLL_WAIT_MILLIS = 200;
    /** Status of a stream request for a collection the bucket does not have. */
    private static final short UNKNOWN_COLLECTION = 0x88;
    /** Shared by the clients without TLS; request timeouts are set per request. */
    private static final HttpClient PLAIN_HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final Builder builder;
    private final ClientEnvironment env;
    private final HttpClient http;
    /**
     * The library's client refuses to connect until a data and a control handler are set; this
     * stub instead falls back to acknowledging and releasing each message unseen.
     */
    private volatile ControlEventHandler controlEventHandler = Client::ackAndRelease;
    private volatile ClientDataEventHandler dataEventHandler = Client::ackAndRelease;
    private volatile SystemEventHandler systemEventHandler = event -> {
    };
    private volatile CouchbaseBucketConfig config;
    private volatile SessionState sessionState;
    private volatile InetSocketAddress node;
    private volatile DcpChannel channel;
    private volatile DcpMessageHandler ackHandle;
    private volatile boolean connected;
    private volatile Dispatcher dispatcher;
    /** Open and opening streams: stream id, then vbucket. */
    private final Map<Integer, Map<Short, VbStream>> streams = new ConcurrentHashMap<>();

    private Client(Builder builder) {
        this.builder = builder;
        this.env = new ClientEnvironment(builder.bucket, builder.connectionNameGenerator,
                builder.configProviderReconnectDelay, builder.dcpChannelsReconnectDelay,
                builder.configProviderAttemptTimeout, builder.configProviderTotalTimeout,
                builder.dcpChannelAttemptTimeout, builder.dcpChannelTotalTimeout, builder.controls);
        if (builder.sslEnabled) {
            HttpClient.Builder hb = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofMillis(Math.max(1000, builder.dcpChannelAttemptTimeout)));
            if (builder.sslKeystore != null) {
                hb.sslContext(sslContext(builder.sslKeystore));
            }
            this.http = hb.build();
        } else {
            this.http = PLAIN_HTTP;
        }
        builder.environmentCallbacks.forEach(cb -> cb.accept(env));
    }

    public static Builder builder() {
        return new Builder();
    }

    private static void ackAndRelease(DcpAckHandle ackHandle, ByteBuf message) {
        ackHandle.ack(message);
        DcpMessageHandler.release(message);
    }

    private static SSLContext sslContext(KeyStore trust) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public ClientEnvironment getEnvironment() {
        return env;
    }

    public void controlEventHandler(ControlEventHandler handler) {
        this.controlEventHandler = handler;
    }

    public void dataEventHandler(ClientDataEventHandler handler) {
        this.dataEventHandler = handler;
    }

    public void systemEventHandler(SystemEventHandler handler) {
        this.systemEventHandler = handler;
    }

    public CouchbaseBucketConfig config() {
        return config;
    }

    public SessionState sessionState() {
        return sessionState;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isCollectionCapable() {
        CouchbaseBucketConfig c = config;
        return c != null && c.hasCapability(BucketCapabilities.COLLECTIONS);
    }

    // ---- connection ------------------------------------------------------------------------------

    /** Fetches the bucket config, retrying unreachable nodes until the config provider's total timeout. */
    public synchronized void connect() {
        if (connected) {
            return;
        }
        // This stub blocks until the config is fetched or the total timeout is spent, while the
        // library's connect returns an asynchronous result at once; here a 404, 401 or 403 ends
        // the retries immediately.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(builder.configProviderTotalTimeout);
        for (int attempt = 1;; attempt++) {
            try {
                config = fetchConfig();
                break;
            } catch (BucketNotFoundException | AuthorizationException e) {
                throw e;
            } catch (CouchbaseException e) {
                if (System.nanoTime() >= deadline) {
                    throw e;
                }
                sleep(builder.configProviderReconnectDelay, attempt);
            }
        }
        if (config.numberOfPartitions() == 0) {
            throw new CouchbaseException("bucket " + env.bucket() + " has no vbucket map");
        }
        env.setUuid(config.uuid());
        sessionState = new SessionState(config.uuid(), config.numberOfPartitions());
        connected = true;
    }

    private CouchbaseBucketConfig fetchConfig() {
        if (builder.configProvider != null) {
            try {
                builder.configProvider.refresh(builder.configProviderAttemptTimeout,
                        builder.configProviderTotalTimeout);
            } catch (CouchbaseException e) {
                throw e;
            } catch (Throwable t) {
                throw new CouchbaseException("failed to refresh the bucket config", t);
            }
            // With a config provider the stub simply takes the first seed as its node, and with
            // seeds it takes the first one that answers. The library instead connects to the data
            // nodes that the config lists.
            node = seedNodes().get(0);
            return builder.configProvider.config();
        }
        CouchbaseException failure = null;
        for (InetSocketAddress seed : seedNodes()) {
            try {
                JsonNode json = get(seed, "/pools/default/b/" + encode(env.bucket()));
                node = seed;
                return BucketConfigParser.parse(MAPPER.writeValueAsString(json),
                        StandardMemcachedHashingStrategy.INSTANCE, seed.getHostString());
            } catch (BucketNotFoundException | AuthorizationException e) {
                throw e;
            } catch (CouchbaseException e) {
                failure = e;
            } catch (IOException e) {
                failure = new CouchbaseException("failed to read the config of bucket " + env.bucket(), e);
            }
        }
        throw failure != null ? failure : new CouchbaseException("no node to fetch the bucket config from");
    }

    private List<InetSocketAddress> seedNodes() {
        if (builder.clusterAt.isEmpty()) {
            throw new CouchbaseException("no cluster address given");
        }
        List<InetSocketAddress> nodes = new ArrayList<>();
        for (InetSocketAddress a : builder.clusterAt) {
            nodes.add(a.getPort() > 0 ? a : new InetSocketAddress(a.getHostString(), builder.configPort));
        }
        return nodes;
    }

    /** Opens the stream channel: checks that the node answers for the bucket's change stream. */
    public synchronized void establishDcpConnections() {
        ensureConnected();
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(builder.dcpChannelTotalTimeout);
        for (int attempt = 1;; attempt++) {
            try {
                get(node, dcpPath("failoverLogs") + "?vbs=");
                break;
            } catch (IOException | CouchbaseException e) {
                if (e instanceof BucketNotFoundException || e instanceof AuthorizationException
                        || System.nanoTime() >= deadline) {
                    throw e instanceof CouchbaseException ? (CouchbaseException) e
                            : new CouchbaseException("failed to open the stream channel to " + node, e);
                }
                sleep(builder.dcpChannelsReconnectDelay, attempt);
            }
        }
        // One channel to this single node carries every vbucket, and streaming goes over HTTP to
        // the cluster-manager port. The library opens a memcached binary-protocol connection to
        // each data node and sends each vbucket's stream to that vbucket's master node.
        channel = new DcpChannel(node);
        int bufferSize = controlInt(DcpControl.Names.CONNECTION_BUFFER_SIZE, 0);
        int watermark = bufferSize > 0 ? Math.max(1, bufferSize * builder.bufferAckWatermark / 100) : Integer.MAX_VALUE;
        ackHandle = new DcpMessageHandler(channel, builder.flowControlCallback, watermark, this::acked);
        // Every handler call and event in this stub runs on the one dispatcher thread, which polls
        // for data. The library delivers messages on its netty event-loop threads as the server
        // pushes them.
        dispatcher = new Dispatcher();
        dispatcher.start();
    }

    public void disconnect() {
        Dispatcher d;
        synchronized (this) {
            connected = false;
            d = dispatcher;
            dispatcher = null;
            streams.clear();
        }
        if (d != null) {
            // Waits up to 30 seconds for the dispatcher to stop, whereas the library's disconnect
            // returns an asynchronous result.
            d.shutdown();
        }
    }

    private void ensureConnected() {
        if (!connected) {
            throw new IllegalStateException("client of bucket " + env.bucket() + " is not connected");
        }
    }

    // ---- failover logs and seqnos -----------------------------------------------------------------

    public void getFailoverLogs() {
        getFailoverLogs(builder.dcpChannelTotalTimeout, TimeUnit.MILLISECONDS);
    }

    /** Fetches the failover logs of the client's vbuckets; each one is also delivered as an event. */
    public void getFailoverLogs(long timeout, TimeUnit unit) {
        ensureConnected();
        short[] vbs = vbuckets();
        JsonNode json = getOrThrow(dcpPath("failoverLogs") + "?vbs=" + join(vbs), unit.toMillis(timeout));
        List<DcpEvent> events = new ArrayList<>();
        for (JsonNode vb : json.path("vbuckets")) {
            SessionPartitionState ps = sessionState.get(vb.path("vb").asInt());
            ps.setFailoverLog(failoverLog(vb.path("failoverLog")));
            events.add(new FailoverLogUpdateEvent(ps));
        }
        Dispatcher d = dispatcher;
        if (d != null) {
            events.forEach(e -> d.submit(() -> systemEventHandler.onEvent(e)));
        }
    }

    /** Fetches the current high seqno of every vbucket of the client. */
    public void getSequenceNumbers() {
        ensureConnected();
        JsonNode json = getOrThrow(dcpPath("seqnos") + "?vbs=" + join(vbuckets()), builder.dcpChannelTotalTimeout);
        for (JsonNode vb : json.path("vbuckets")) {
            sessionState.get(vb.path("vb").asInt()).setCurrentVBucketSeqnoInMaster(vb.path("high").asLong());
        }
    }

    /** Starts fetching the per-vbucket high seqnos of the collections; see {@link #waitForSeqNos}. */
    public void requestSeqNos(int[] cids) {
        ensureConnected();
        SessionState ss = sessionState;
        for (int cid : cids) {
            ss.pendingSeqnos(cid);
        }
        Thread t = new Thread(() -> {
            try {
                JsonNode json = getOrThrow(dcpPath("seqnos") + "?vbs=&cids=" + joinCids(cids),
                        builder.dcpChannelTotalTimeout);
                applyCollections(ss, json);
                for (int cid : cids) {
                    ss.pendingSeqnos(cid).complete(null);
                }
            } catch (RuntimeException e) {
                for (int cid : cids) {
                    ss.failPendingSeqnos(e, cid);
                }
            }
        }, env.connectionNameGenerator() != null ? env.connectionNameGenerator().name() + " seqnos" : "seqnos");
        t.setDaemon(true);
        t.start();
    }

    public void waitForSeqNos(int[] cids) throws Exception {
        for (int cid : cids) {
            try {
                sessionState.awaitSeqnos(cid);
            } catch (java.util.concurrent.ExecutionException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
    }

    public void failPendingSeqnos(Throwable cause, int[] cids) {
        SessionState ss = sessionState;
        if (ss != null) {
            for (int cid : cids) {
                ss.failPendingSeqnos(cause, cid);
            }
        }
    }

    /** Fetches the item counts of the collections, in the background. */
    public void requestCollectionItemCounts(int[] cids) {
        SessionState ss = sessionState;
        if (!connected || ss == null) {
            return;
        }
        Dispatcher d = dispatcher;
        Runnable fetch = () -> {
            try {
                applyCollections(ss, getOrThrow(dcpPath("seqnos") + "?vbs=&cids=" + joinCids(cids),
                        builder.dcpChannelAttemptTimeout));
            } catch (RuntimeException e) {
                // counts stay as they were
            }
        };
        if (d != null) {
            d.submitBackground(fetch);
        } else {
            fetch.run();
        }
    }

    private static void applyCollections(SessionState ss, JsonNode json) {
        json.path("collections").fields().forEachRemaining(e -> {
            CollectionState cs = ss.getCollectionState(CollectionsUtil.decodeCid(e.getKey()));
            cs.setItemCount(e.getValue().path("items").asLong());
            JsonNode highs = e.getValue().path("high");
            for (short vb = 0; vb < highs.size() && vb < ss.getNumOfPartitions(); vb++) {
                cs.setMasterSeqno(vb, highs.get(vb).asLong());
            }
        });
    }

    /** Seqnos the consumer recorded for the stream, indexed by vbucket (0 for vbuckets not streamed). */
    public long[] getStreamedSequenceNumbers(int streamId) {
        long[] seqnos = new long[sessionState.getNumOfPartitions()];
        StreamState ss = sessionState.streamState(streamId);
        if (ss != null) {
            for (StreamPartitionState ps : ss.partitions()) {
                seqnos[ps.vbid()] = ps.getSeqno();
            }
        }
        return seqnos;
    }

    // ---- streaming --------------------------------------------------------------------------------

    public void startStreaming(short[] vbuckets) {
        startStreaming(1, vbuckets);
    }

    /**
     * Opens the stream's vbuckets from the requests set on their partition states. The outcome of
     * each open arrives as an event: an open stream response, or a rollback response.
     */
    public void startStreaming(int streamId, short[] vbuckets) {
        ensureConnected();
        if (dispatcher == null) {
            throw new IllegalStateException("stream channel of bucket " + env.bucket() + " is not open");
        }
        StreamState ss = sessionState.streamState(streamId);
        if (ss == null) {
            ss = sessionState.newStream(streamId, new int[0], vbuckets);
        }
        if (ss.cids().length > 0) {
            JsonNode json = getOrThrow(dcpPath("seqnos") + "?vbs=&cids=" + joinCids(ss.cids()),
                    builder.dcpChannelAttemptTimeout);
            for (int cid : ss.cids()) {
                if (!json.path("collections").path(CollectionsUtil.encodeCid(cid)).path("exists").asBoolean()) {
                    throw new CouchbaseException("stream request for collection " + CollectionsUtil.displayCid(cid)
                            + " failed with " + MemcachedStatus.formatCode(UNKNOWN_COLLECTION)
                            + " (unknown collection)");
                }
            }
        }
        Map<Short, VbStream> open = streams.computeIfAbsent(streamId, id -> new ConcurrentHashMap<>());
        for (short vb : vbuckets) {
            StreamPartitionState ps = ss.get(vb);
            StreamRequest request = ps.getStreamRequest();
            if (request == null) {
                request = new StreamRequest(vb, 0, -1, sessionState.get(vb).uuid(), 0, 0, 0, 0, streamId,
                        ss.cids());
                ps.setStreamRequest(request, false);
            }
            open.put(vb, new VbStream(ps, request));
        }
        dispatcher.wake();
    }

    private final class VbStream {
        final StreamPartitionState ps;
        final StreamRequest request;
        boolean opened;
        long cursor;

        VbStream(StreamPartitionState ps, StreamRequest request) {
            this.ps = ps;
            this.request = request;
            this.cursor = request.getStartSeqno();
        }
    }

    /** One batch: a request to the stand-in for every open or opening vbucket of one stream. */
    private boolean pollStream(int streamId, Map<Short, VbStream> open) throws IOException, InterruptedException {
        if (open.isEmpty()) {
            return false;
        }
        StreamState ss = sessionState.streamState(streamId);
        ObjectNode body = MAPPER.createObjectNode();
        ArrayNode cids = body.putArray("cids");
        for (int cid : ss.cids()) {
            cids.add(CollectionsUtil.encodeCid(cid));
        }
        body.put("wait", POLL_WAIT_MILLIS);
        ArrayNode reqs = body.putArray("streams");
        for (VbStream s : open.values()) {
            ObjectNode r = reqs.addObject();
            r.put("vb", s.ps.vbid());
            r.put("open", !s.opened);
            r.put("uuid", Long.toUnsignedString(s.request.getVbucketUuid()));
            r.put("start", Long.toUnsignedString(s.opened ? s.cursor : s.request.getStartSeqno()));
            r.put("end", Long.toUnsignedString(s.request.getEndSeqno()));
            r.put("snapStart", Long.toUnsignedString(s.request.getSnapshotStartSeqno()));
            r.put("snapEnd", Long.toUnsignedString(s.request.getSnapshotEndSeqno()));
        }
        // The stub fetches each batch by polling, and the server may hold the request open for up
        // to POLL_WAIT_MILLIS. In the library no polling happens: the server pushes messages on
        // each open stream.
        JsonNode json = post(node, dcpPath("stream"), body, builder.dcpChannelAttemptTimeout + POLL_WAIT_MILLIS);
        boolean delivered = false;
        boolean streamIds = "true".equals(env.control(DcpControl.Names.ENABLE_STREAM_ID));
        int sid = streamIds ? streamId : 0;
        boolean collections = isCollectionCapable();
        boolean v22 = "2.2".equals(env.control(DcpControl.Names.MAX_MARKER_VERSION));
        for (JsonNode r : json.path("results")) {
            short vb = (short) r.path("vb").asInt();
            VbStream s = open.get(vb);
            if (s == null) {
                continue;
            }
            String status = r.path("status").asText();
            if (!s.opened) {
                if ("rollback".equals(status)) {
                    open.remove(vb);
                    event(new OpenStreamRollbackResponse(s.ps, Long.parseUnsignedLong(r.path("rollback").asText())));
                    continue;
                }
                if (!"ok".equals(status)) {
                    open.remove(vb);
                    event(new UnexpectedFailureEvent(new CouchbaseException("stream request for vbucket " + vb
                            + " failed with " + MemcachedStatus.formatCode(UNKNOWN_COLLECTION) + ": "
                            + status)));
                    continue;
                }
                s.opened = true;
                SessionPartitionState sps = sessionState.get(vb);
                sps.setFailoverLog(failoverLog(r.path("failoverLog")));
                event(new OpenStreamResponse(s.ps));
                event(new FailoverLogUpdateEvent(sps));
            } else if (!"ok".equals(status)) {
                open.remove(vb);
                event(new StreamEndEvent(s.ps, "filter_empty".equals(status) ? StreamEndReason.FILTER_EMPTY
                        : StreamEndReason.STATE_CHANGED));
                continue;
            }
            long snapEnd = Long.parseUnsignedLong(r.path("snapEnd").asText("0"));
            JsonNode items = r.path("items");
            if (Long.compareUnsigned(snapEnd, s.cursor) > 0) {
                long purge = Long.parseUnsignedLong(r.path("purge").asText("0"));
                long snapStart = items.size() > 0 ? Long.parseUnsignedLong(items.get(0).path("seq").asText())
                        : snapEnd;
                // The stub gives every marker the disk flag, while the server flags a snapshot as
                // memory or disk according to where it was read from.
                control(DcpSnapshotMarkerRequest.build(vb, sid, snapStart, snapEnd,
                        DcpSnapshotMarkerRequest.FLAG_DISK, purge, v22));
                long last = s.cursor;
                for (JsonNode item : items) {
                    last = Long.parseUnsignedLong(item.path("seq").asText());
                    data(item(vb, sid, collections, item, s.ps));
                }
                if (last != snapEnd) {
                    s.ps.incSeqnoAdvances();
                    data(MessageUtil.build(MessageUtil.DCP_SEQNO_ADVANCED_OPCODE, vb, sid, (byte) 0, 0,
                            java.nio.ByteBuffer.allocate(8).putLong(snapEnd).array(), new byte[0], new byte[0]));
                }
                s.cursor = snapEnd;
                delivered = true;
            }
            long end = s.request.getEndSeqno();
            if (end != -1 && Long.compareUnsigned(s.cursor, end) >= 0) {
                open.remove(vb);
                event(new StreamEndEvent(s.ps, StreamEndReason.OK));
            }
        }
        return delivered;
    }

    private static ByteBuf item(short vb, int sid, boolean collections, JsonNode item, StreamPartitionState ps) {
        String type = item.path("type").asText();
        long seq = Long.parseUnsignedLong(item.path("seq").asText());
        int cid = CollectionsUtil.decodeCid(item.path("cid").asText("0"));
        if ("system".equals(type)) {
            return DcpSystemEvent.build(DcpSystemEvent.Type.valueOf(item.path("event").asText()), vb, sid, seq,
                    CollectionsUtil.decodeManifestUid(item.path("manifest").asText("0")),
                    CollectionsUtil.decodeCid(item.path("scope").asText("0")), cid, item.path("name").asText(""));
        }
        byte[] keyBytes = item.path("key").asText().getBytes(StandardCharsets.UTF_8);
        byte[] key = keyBytes;
        if (collections) {
            byte[] prefix = MessageUtil.leb128(cid);
            key = new byte[prefix.length + keyBytes.length];
            System.arraycopy(prefix, 0, key, 0, prefix.length);
            System.arraycopy(keyBytes, 0, key, prefix.length, keyBytes.length);
        }
        long cas = item.path("cas").asLong();
        long rev = item.path("rev").asLong();
        if ("deletion".equals(type)) {
            ps.incDeletionsProcessed();
            return MessageUtil.build(MessageUtil.DCP_DELETION_OPCODE, vb, sid, (byte) 0, cas,
                    DcpDeletionMessage.extras(seq, rev), key, new byte[0]);
        }
        ps.incMutationsProcessed();
        // snappyCompressionSupported is never read, so values always arrive uncompressed and the
        // datatype never carries the snappy bit. The library's flag lets the server send
        // snappy-compressed values.
        byte[] value = Base64.getDecoder().decode(item.path("value").asText(""));
        return MessageUtil.build(MessageUtil.DCP_MUTATION_OPCODE, vb, sid,
                item.path("json").asBoolean(true) ? MessageUtil.DATATYPE_JSON : 0, cas,
                DcpMutationMessage.extras(seq, rev, item.path("flags").asInt(), item.path("expiry").asInt()), key,
                value);
    }

    private void data(ByteBuf message) throws InterruptedException {
        awaitWindow();
        ackHandle.sent(message);
        dataEventHandler.onEvent(ackHandle, message);
    }

    private void control(ByteBuf message) throws InterruptedException {
        awaitWindow();
        ackHandle.sent(message);
        controlEventHandler.onEvent(ackHandle, message);
    }

    private void event(DcpEvent event) {
        systemEventHandler.onEvent(event);
    }

    /** With a connection buffer, waits while the unacknowledged bytes fill it. */
    private void awaitWindow() throws InterruptedException {
        int bufferSize = controlInt(DcpControl.Names.CONNECTION_BUFFER_SIZE, 0);
        if (bufferSize <= 0) {
            return;
        }
        synchronized (ackHandle) {
            // The stub blocks its own dispatcher thread here, checking every 100 ms, until
            // acknowledgements bring the unacknowledged bytes below the buffer size. In the
            // library the server stops sending when the buffer is full, and the client only
            // returns buffer acknowledgements.
            while (connected && ackHandle.unackedBytes() >= bufferSize) {
                ackHandle.wait(100);
            }
        }
    }

    private void acked() {
        DcpMessageHandler h = ackHandle;
        synchronized (h) {
            h.notifyAll();
        }
    }

    /** The client's thread: runs submitted tasks in order and polls the open streams. */
    private final class Dispatcher extends Thread {
        private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
        private volatile boolean running = true;
        private int failures;

        Dispatcher() {
            super((env.connectionNameGenerator() != null ? env.connectionNameGenerator().name() : env.bucket())
                    + " dcp dispatcher");
            setDaemon(true);
        }

        void submit(Runnable task) {
            tasks.add(task);
        }

        void submitBackground(Runnable task) {
            Thread t = new Thread(task, getName() + " background");
            t.setDaemon(true);
            t.start();
        }

        void wake() {
            tasks.add(() -> {
            });
        }

        void shutdown() {
            running = false;
            interrupt();
            if (Thread.currentThread() != this) {
                try {
                    join(TimeUnit.SECONDS.toMillis(30));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void run() {
            long failingSince = 0;
            while (running) {
                try {
                    Runnable task;
                    while ((task = tasks.poll()) != null) {
                        task.run();
                    }
                    boolean any = false;
                    for (Map.Entry<Integer, Map<Short, VbStream>> e : streams.entrySet()) {
                        any |= !e.getValue().isEmpty();
                        pollStream(e.getKey(), e.getValue());
                    }
                    failures = 0;
                    failingSince = 0;
                    if (!any) {
                        task = tasks.poll(POLL_WAIT_MILLIS, TimeUnit.MILLISECONDS);
                        if (task != null) {
                            task.run();
                        }
                    }
                } catch (InterruptedException e) {
                    if (!running) {
                        return;
                    }
                } catch (IOException | RuntimeException e) {
                    if (!running) {
                        return;
                    }
                    long now = System.nanoTime();
                    failingSince = failingSince == 0 ? now : failingSince;
                    if (now - failingSince > TimeUnit.MILLISECONDS.toNanos(builder.dcpChannelTotalTimeout)) {
                        failingSince = 0;
                        event(new UnexpectedFailureEvent(e));
                    }
                    try {
                        Client.sleep(builder.dcpChannelsReconnectDelay, ++failures);
                    } catch (RuntimeException interrupted) {
                        return;
                    }
                }
            }
        }
    }

    // ---- transport --------------------------------------------------------------------------------

    private String dcpPath(String what) {
        return "/pools/default/buckets/" + encode(env.bucket()) + "/_dcp/" + what;
    }

    private JsonNode getOrThrow(String path, long timeoutMillis) {
        try {
            return send(node, HttpRequest.newBuilder().GET(), path, timeoutMillis);
        } catch (IOException e) {
            throw new CouchbaseException("request " + path + " to " + node + " failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CouchbaseException("interrupted", e);
        }
    }

    private JsonNode get(InetSocketAddress target, String path) throws IOException {
        try {
            return send(target, HttpRequest.newBuilder().GET(), path, builder.configProviderAttemptTimeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CouchbaseException("interrupted", e);
        }
    }

    private JsonNode post(InetSocketAddress target, String path, JsonNode body, long timeoutMillis)
            throws IOException, InterruptedException {
        return send(target, HttpRequest.newBuilder().header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(MAPPER.writeValueAsBytes(body))), path, timeoutMillis);
    }

    private JsonNode send(InetSocketAddress target, HttpRequest.Builder request, String path, long timeoutMillis)
            throws IOException, InterruptedException {
        String scheme = builder.sslEnabled ? "https" : "http";
        request.uri(URI.create(scheme + "://" + hostPort(target) + path))
                .timeout(Duration.ofMillis(Math.max(1000, timeoutMillis)));
        Pair<String, String> creds = credentials(target);
        if (creds != null && creds.getLeft() != null) {
            String token = creds.getLeft() + ":" + (creds.getRight() == null ? "" : creds.getRight());
            // The stub sends HTTP basic auth on each request, whereas the library authenticates
            // its binary-protocol connections with SASL.
            request.header("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<byte[]> response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        int code = response.statusCode();
        if (code == 404) {
            throw new BucketNotFoundException("Bucket " + env.bucket() + " does not exist");
        }
        if (code == 401 || code == 403) {
            throw new AuthorizationException(
                    "Unauthorized - Incorrect credentials or bucket " + env.bucket() + " does not exist");
        }
        if (code != 200) {
            throw new CouchbaseException(
                    "unexpected status " + code + " from " + path + ": "
                            + new String(response.body(), StandardCharsets.UTF_8));
        }
        return MAPPER.readTree(response.body());
    }

    private Pair<String, String> credentials(InetSocketAddress target) {
        if (builder.credentialsProvider == null) {
            return null;
        }
        try {
            return builder.credentialsProvider.get(target);
        } catch (CouchbaseException e) {
            throw e;
        } catch (Exception e) {
            throw new CouchbaseException("failed to get the credentials for " + target, e);
        }
    }

    private static String hostPort(InetSocketAddress a) {
        String host = a.getHostString();
        return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + a.getPort();
    }

    private static String encode(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static List<FailoverLogEntry> failoverLog(JsonNode log) {
        List<FailoverLogEntry> entries = new ArrayList<>();
        for (JsonNode e : log) {
            entries.add(new FailoverLogEntry(Long.parseUnsignedLong(e.path("seqno").asText()),
                    Long.parseUnsignedLong(e.path("uuid").asText())));
        }
        return entries;
    }

    private short[] vbuckets() {
        if (builder.vbuckets != null) {
            return builder.vbuckets;
        }
        short[] all = new short[config.numberOfPartitions()];
        for (short i = 0; i < all.length; i++) {
            all[i] = i;
        }
        return all;
    }

    private static String join(short[] vbs) {
        StringBuilder sb = new StringBuilder();
        for (short vb : vbs) {
            sb.append(sb.length() == 0 ? "" : ",").append(vb);
        }
        return sb.toString();
    }

    private static String joinCids(int[] cids) {
        StringBuilder sb = new StringBuilder();
        for (int cid : cids) {
            sb.append(sb.length() == 0 ? "" : ",").append(CollectionsUtil.encodeCid(cid));
        }
        return sb.toString();
    }

    private int controlInt(DcpControl.Names name, int dflt) {
        String v = env.control(name);
        return v == null ? dflt : (int) Math.min(Integer.MAX_VALUE, Long.parseLong(v));
    }

    private static void sleep(Delay delay, long attempt) {
        try {
            delay.unit().sleep(Math.max(1, delay.calculate(attempt)));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CouchbaseException("interrupted", e);
        }
    }

    // ---- builder ----------------------------------------------------------------------------------

    public static class Builder {
        private String bucket;
        private final List<InetSocketAddress> clusterAt = new ArrayList<>();
        private int configPort = 8091;
        private CredentialsProvider credentialsProvider;
        private ConnectionNameGenerator connectionNameGenerator;
        /**
         * Stored but never read in this stub; the library runs its netty channels on this group.
         */
        private EventLoopGroup eventLoopGroup;
        private short[] vbuckets;
        private final Map<DcpControl.Names, String> controls = new EnumMap<>(DcpControl.Names.class);
        private long configProviderTotalTimeout = TimeUnit.SECONDS.toMillis(30);
        private long configProviderAttemptTimeout = TimeUnit.SECONDS.toMillis(10);
        private long dcpChannelTotalTimeout = TimeUnit.SECONDS.toMillis(30);
        private long dcpChannelAttemptTimeout = TimeUnit.SECONDS.toMillis(10);
        private Delay configProviderReconnectDelay = Delay.linear(TimeUnit.SECONDS, 5, 1);
        private Delay dcpChannelsReconnectDelay = Delay.exponential(TimeUnit.MILLISECONDS, 4000, 200);
        private FlowControlCallback flowControlCallback = FlowControlCallback.NOOP;
        private int bufferAckWatermark = 80;
        private boolean includePurgeSeqnos;
        private boolean snappyCompressionSupported;
        private boolean sslEnabled;
        private boolean sslIncludeKeyMaterial = true;
        private String sslKeystoreFile;
        private String sslKeystorePassword;
        private KeyStore sslKeystore;
        /**
         * dynamicConfigurationNodes and networkResolution are never read in this stub, so the node
         * addresses are used exactly as given. The library uses network resolution to choose
         * between the nodes' default and external addresses.
         */
        private boolean dynamicConfigurationNodes = true;
        private NetworkResolution networkResolution = NetworkResolution.DEFAULT;
        private ConfigProvider configProvider;
        private final List<Consumer<ClientEnvironment>> environmentCallbacks = new ArrayList<>();

        public Builder bucket(String bucket) {
            this.bucket = bucket;
            return this;
        }

        public Builder clusterAt(InetSocketAddress address) {
            return clusterAt(Collections.singletonList(address));
        }

        public Builder clusterAt(List<InetSocketAddress> addresses) {
            clusterAt.clear();
            clusterAt.addAll(addresses);
            return this;
        }

        public Builder configPort(int port) {
            this.configPort = port;
            return this;
        }

        public Builder credentialsProvider(CredentialsProvider provider) {
            this.credentialsProvider = provider;
            return this;
        }

        public Builder connectionNameGenerator(ConnectionNameGenerator generator) {
            this.connectionNameGenerator = generator;
            return this;
        }

        public Builder eventLoopGroup(EventLoopGroup group) {
            this.eventLoopGroup = group;
            return this;
        }

        public Builder vbuckets(short[] vbuckets) {
            this.vbuckets = vbuckets;
            return this;
        }

        public Builder controlParam(DcpControl.Names name, Object value) {
            controls.put(name, String.valueOf(value));
            return this;
        }

        public Builder configProviderTotalTimeout(long millis) {
            this.configProviderTotalTimeout = millis;
            return this;
        }

        public Builder configProviderAttemptTimeout(long millis) {
            this.configProviderAttemptTimeout = millis;
            return this;
        }

        public Builder dcpChannelTotalTimeout(long millis) {
            this.dcpChannelTotalTimeout = millis;
            return this;
        }

        public Builder dcpChannelAttemptTimeout(long millis) {
            this.dcpChannelAttemptTimeout = millis;
            return this;
        }

        public Builder configProviderReconnectDelay(Delay delay) {
            this.configProviderReconnectDelay = delay;
            return this;
        }

        public Builder dcpChannelsReconnectDelay(Delay delay) {
            this.dcpChannelsReconnectDelay = delay;
            return this;
        }

        public Builder flowControlCallback(FlowControlCallback callback) {
            this.flowControlCallback = callback;
            return this;
        }

        /** Percentage of the connection buffer after which acknowledged bytes are flushed. */
        public Builder bufferAckWatermark(int percent) {
            this.bufferAckWatermark = percent;
            return this;
        }

        public Builder includePurgeSeqnosInStreamRequests(boolean include) {
            this.includePurgeSeqnos = include;
            return this;
        }

        public Builder snappyCompressionSupported(boolean supported) {
            this.snappyCompressionSupported = supported;
            return this;
        }

        public Builder sslEnabled(boolean enabled) {
            this.sslEnabled = enabled;
            return this;
        }

        public boolean sslEnabled() {
            return sslEnabled;
        }

        public Builder sslIncludeKeyMaterial(boolean include) {
            this.sslIncludeKeyMaterial = include;
            return this;
        }

        public Builder sslKeystoreFile(String file) {
            this.sslKeystoreFile = file;
            return this;
        }

        public Builder sslKeystorePassword(String password) {
            this.sslKeystorePassword = password;
            return this;
        }

        public Builder sslKeystore(KeyStore keystore) {
            this.sslKeystore = keystore;
            return this;
        }

        public Builder dynamicConfigurationNodes(boolean dynamic) {
            this.dynamicConfigurationNodes = dynamic;
            return this;
        }

        public Builder networkResolution(NetworkResolution resolution) {
            this.networkResolution = resolution;
            return this;
        }

        public Builder configProvider(ConfigProvider provider) {
            this.configProvider = provider;
            return this;
        }

        public Builder addEnvironmentCallback(Consumer<ClientEnvironment> callback) {
            environmentCallbacks.add(callback);
            return this;
        }

        public Client build() {
            if (sslEnabled && sslKeystore == null && sslKeystoreFile != null) {
                try (java.io.InputStream in =
                        java.nio.file.Files.newInputStream(java.nio.file.Paths.get(sslKeystoreFile))) {
                    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                    ks.load(in, sslKeystorePassword == null ? null : sslKeystorePassword.toCharArray());
                    sslKeystore = ks;
                } catch (Exception e) {
                    throw new IllegalStateException("failed to load the keystore " + sslKeystoreFile, e);
                }
            }
            return new Client(this);
        }
    }
}
