/*
 * Configures and builds DCP record readers that stream one Couchbase bucket's vbuckets into
 * ingestion partitions, and computes per-collection resume points for shadow datasets. On the
 * controller, configure resolves the link, asks a non-streaming client for the vbucket count and
 * collection support, picks partition locations, and fills schedule, which maps each vbucket to
 * one partition. Each node then calls createRecordReader, which takes its partition's vbuckets
 * from schedule and opens a streaming client with one stream per entry of cids. configure must run
 * first, because createRecordReader and the starting-point tasks read cids, schedule and
 * clientProperties. The starting-point path runs one aggregation task per distinct collection id
 * on the controller executor and passes the results to the bucket's events listener.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.IAnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.IAnalyticsNcApplicationContext;
import com.couchbase.analytics.common.metadata.BucketFullyQualifiedName;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.external.ICbLinkReference;
import com.couchbase.analytics.lang.IngestionJobUtil;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.BucketEventsListener;
import com.couchbase.analytics.metadata.CBMetadataRecordTypes;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.CbLinkReference;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.metadata.ShadowDataset;
import com.couchbase.analytics.runtime.AggregatedShadowState;
import com.couchbase.analytics.util.BlockingUnwindFuture;
import com.couchbase.analytics.util.CouchbaseConnectionUtils;
import com.couchbase.analytics.util.DcpPerformanceTracer;
import com.couchbase.analytics.util.DcpUtil;
import com.couchbase.analytics.util.EventLoopProvider;
import com.couchbase.analytics.util.IDcpPerformanceTracer;
import com.couchbase.analytics.util.IntSortedBitSet;
import com.couchbase.analytics.util.LoggingUtil;
import com.couchbase.analytics.util.NsServerUtil;
import com.couchbase.client.core.deps.io.netty.buffer.ByteBuf;
import com.couchbase.client.dcp.Client;
import com.couchbase.client.dcp.ConnectionNameGenerator;
import com.couchbase.client.dcp.DcpAckHandle;
import com.couchbase.client.dcp.config.DcpControl;
import com.couchbase.client.dcp.state.SessionState;
import com.couchbase.client.dcp.transport.netty.DcpMessageHandler;
import com.couchbase.client.dcp.util.ShortSortedBitSet;

import it.unimi.dsi.fastutil.ints.Int2ObjectAVLTreeMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.shorts.Short2ShortFunction;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortIterator;
import it.unimi.dsi.fastutil.shorts.ShortSet;
import it.unimi.dsi.fastutil.shorts.ShortSets;
import it.unimi.dsi.fastutil.shorts.ShortSortedSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.common.exceptions.RuntimeDataException;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.external.adapter.factory.GenericAdapterFactory;
import org.apache.asterix.external.api.IRecordReader;
import org.apache.asterix.external.api.IRecordReaderFactory;
import org.apache.asterix.external.provider.AdapterFactoryProvider;
import org.apache.asterix.external.util.ExternalDataUtils;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.om.utils.RecordUtil;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.algebricks.common.constraints.AlgebricksAbsolutePartitionConstraint;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.api.application.IServiceContext;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IWarningCollector;
import org.apache.hyracks.api.util.InvokeUtil;
import org.apache.hyracks.util.Span;
import org.apache.hyracks.util.trace.ITracer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CouchbaseConnectorFactory implements IRecordReaderFactory<ByteBuf> {
    private static final long serialVersionUID = 4L;
    private static final Logger LOGGER = LogManager.getLogger();
    public static final String FIELD_DATAVERSE_NAME = "BucketDataverseName";
    public static final String FIELD_LINK_NAME = "LinkName";
    public static final String FIELD_BUCKET_NAME = "BucketName";
    public static final String FIELD_UUID = "UUID";
    public static final String FIELD_SCOPE_NAMES = "ScopeNames";
    public static final String FIELD_COLLECTION_NAMES = "CollectionNames";
    public static final String FIELD_COLLECTION_UIDS = "Cids";
    public static final String FIELD_MANIFEST_UID = "ManifestUid";
    public static final String FIELD_VBUCKET_MAP = "VBucketMap";
    public static final String LIST_SEPARATOR = ",";
    /**
     * Number of permits in the semaphore that submitShadowStateFutures uses, so at most this many
     * per-collection aggregations run at once.
     */
    private static final int CALCULATE_STARTING_POINT_MAX_PARALLELISM = 50;

    /**
     * Empty sources for the starting iterators of the scheduling loop, so its first pass always
     * moves on to the first master's vbuckets.
     */
    private static final List<ShortSortedSet> EMPTY_SHORT_SORTED_SET_LIST = Collections.emptyList();
    private static final ShortSet EMPTY_SHORT_SET = ShortSets.emptySet();
    /**
     * Stream count below which calcMaxVbucketsPerConnection stops splitting a partition's vbuckets
     * across masters.
     */
    private static final int SPLIT_THRESHOLD = 64;

    private List<LinkFullyQualifiedName> linkNames;
    private String bucket;
    /**
     * Collection ids, one per stream: stream k reads cids[k - 1]. An id can repeat when several
     * shadow datasets read the same collection.
     */
    private int[] cids;
    private int numStreams;
    /**
     * Maps a stream id back to its scope and collection; stays null when the bucket is not
     * collection capable.
     */
    private IStreamResolver streamResolver;
    private int numOfBucketPartitions;
    private boolean collectionCapable;
    private String uuid;
    /**
     * Indexed by vbucket id, holding the ingestion partition that streams that vbucket; length is
     * the bucket's vbucket count.
     */
    private int[] schedule;
    private long manifestUid;
    private DcpClientProperties clientProperties;
    /**
     * Partition indexes that begin a run of consecutive partitions on the same location; computed
     * in configure.
     */
    private IntSet primaryPartitions;
    /**
     * Transient like aggregateLinkRef, so it does not travel with the serialized factory; only
     * configure sets it.
     */
    private transient AlgebricksAbsolutePartitionConstraint locationConstraints;
    /**
     * Rebuilt lazily by ensureLinkReference on whichever side needs it, because being transient it
     * is null after deserialization.
     */
    private transient CbLinkReference aggregateLinkRef;

    @Override
    public AlgebricksAbsolutePartitionConstraint getPartitionConstraint() {
        return locationConstraints;
    }

    @Override
    public void configure(IServiceContext serviceContext, Map<String, String> configuration,
            IWarningCollector warningCollector) throws AlgebricksException, HyracksDataException {
        // Runs on the controller; the casts here and below assume the analytics application
        // context.
        IAnalyticsCcApplicationContext appCtx = (IAnalyticsCcApplicationContext) serviceContext.getApplicationContext();
        clientProperties = DcpClientProperties.of(appCtx);
        // Each link name pairs with the dataverse name at the same position, so the dataverse list
        // must have at least as many entries as the link list.
        String[] linkNameArray = StringUtils.split(getRequiredConfig(FIELD_LINK_NAME, configuration), LIST_SEPARATOR);
        String[] dataverseNameArray = StringUtils
                .split(getRequiredConfig(FIELD_DATAVERSE_NAME, configuration), LIST_SEPARATOR);
        linkNames = new ArrayList<>();
        for (int i = 0; i < linkNameArray.length; i++) {
            linkNames.add(
                    new LinkFullyQualifiedName(DataverseName.createFromCanonicalForm(dataverseNameArray[i]), linkNameArray[i]));
        }
        this.bucket = getRequiredConfig(FIELD_BUCKET_NAME, configuration);
        ExternalDataUtils.setNumberOfKeys(configuration, 1); // we always produce 1 PK

        ExternalDataUtils.setChangeFeed(configuration, "true");
        ExternalDataUtils.setRecordWithMeta(configuration, "true");

        // Must come before the collection branch and before configureLocationConstraints, since it
        // sets collectionCapable and numOfBucketPartitions, which both read.
        fetchNumOfBucketPartitions(appCtx);

        uuid = configuration.get(FIELD_UUID);
        if (collectionCapable) {
            String collectionsUidsText = configuration.get(FIELD_COLLECTION_UIDS);
            if (collectionsUidsText == null) {
                throw new IllegalArgumentException("Collection uids not specified");
            }
            // Each comma-separated entry is decoded by IngestionJobUtil.decodeCid; scope and
            // collection names are split the same way and are read by stream id through
            // StreamResolver.
            cids = parseCids(getRequiredConfig(FIELD_COLLECTION_UIDS, configuration)).toIntArray();
            String[] scopeNames = Arrays.stream(getRequiredConfig(FIELD_SCOPE_NAMES, configuration).split(LIST_SEPARATOR))
                    .toArray(String[]::new);
            String[] collectionNames =
                    Arrays.stream(getRequiredConfig(FIELD_COLLECTION_NAMES, configuration).split(LIST_SEPARATOR))
                            .toArray(String[]::new);
            streamResolver = new StreamResolver(scopeNames, collectionNames);
        } else {
            // Without collections the bucket is read as one stream, with collection id 0 and no
            // stream resolver.
            cids = new int[] { 0 };
        }
        numStreams = cids.length;

        configureLocationConstraints(appCtx);
        // The master of each vbucket, from the vbucket server map of the bucket's configuration.
        configuration.put(FIELD_VBUCKET_MAP, Arrays.stream(aggregateLinkRef.getTerseBucket(bucket).getVBucketMasters())
                .mapToObj(String::valueOf).collect(Collectors.joining(LIST_SEPARATOR)));
        // Reads back the vbucket map written just above, so schedule gets a real assignment rather
        // than the all-zero default.
        distributePartitions(configuration);

        // Marks the first index of each run of equal consecutive locations, e.g. locations [nc1,
        // nc1, nc2, nc2] give primaries {0, 2}; a location that reappears after a different one
        // starts a new run.
        String lastLocation = null;
        String[] locations = getPartitionConstraint().getLocations();
        primaryPartitions = new IntSortedBitSet();
        for (int i = 0; i < locations.length; i++) {
            if (!locations[i].equals(lastLocation)) {
                primaryPartitions.add(i);
                lastLocation = locations[i];
            }
        }

        configuration.put("parser-factory", CouchbaseParserFactory.class.getName());
        ExternalDataUtils.setRecordWithMeta(configuration, "true");
        configuration.put("key-indexes", "0");
        configuration.put("key-indicators", "1");
        // Decodes the manifest uid in the same way as a collection id.
        manifestUid = IngestionJobUtil.decodeCid(configuration.get(FIELD_MANIFEST_UID));
    }

    /**
     * Uses every cluster location unless there are more locations than vbuckets; then a random
     * subset of vbucket-count size is taken, so no partition is left without a vbucket. For
     * example, 128 locations and 64 vbuckets give 64 shuffled locations. The shuffle works on a
     * clone, so the array from the cluster state manager is left in its original order.
     */
    protected void configureLocationConstraints(IAnalyticsCcApplicationContext appCtx) {
        IClusterStateManager csm = appCtx.getClusterStateManager();
        String[] locations = csm.getClusterLocations().getLocations();
        if (locations.length > numOfBucketPartitions) {
            LOGGER.debug(
                    "analytics partitions ({}) exceeds vbucket count ({}); limiting ingestion partitions to vbucket count",
                    locations.length, numOfBucketPartitions);
            // shuffle the locations
            String[] locationsCopy = locations.clone();
            ArrayUtils.shuffle(locationsCopy);
            // take vbCount locations
            locations = ArrayUtils.subarray(locationsCopy, 0, numOfBucketPartitions);
        }
        locationConstraints = new AlgebricksAbsolutePartitionConstraint(locations);
    }

    /**
     * Throws IllegalArgumentException naming the field when the key is absent; an empty value is
     * returned as is.
     */
    protected String getRequiredConfig(String fieldName, Map<String, String> configuration) {
        String value = configuration.get(fieldName);
        if (value == null) {
            throw new IllegalArgumentException(fieldName + " is not specified");
        }
        return value;
    }

    /**
     * Creates the aggregated link reference only once per instance. A local link is built from the
     * first link's dataverse alone; a remote link is allowed only when it is the sole link, else
     * IllegalStateException.
     */
    private void ensureLinkReference(IAnalyticsApplicationContext appCtx) throws HyracksDataException {
        if (aggregateLinkRef == null) {
            boolean isLocalLink = "Local".equals(linkNames.get(0).getLink());
            CbLinkReference linkRef;
            if (isLocalLink) {
                Link link = Link.createLocal(linkNames.get(0).getDataverse());
                linkRef = (CbLinkReference) CBMetadataUtil.getLinkReference(link, appCtx);
            } else {
                if (linkNames.size() > 1) {
                    throw new IllegalStateException("multiple remote links");
                }
                Link link = new Link(linkNames.get(0).getDataverse(), linkNames.get(0).getLink(),
                        Link.LinkType.CB_REMOTE, true);
                linkRef = (CbLinkReference) CBMetadataUtil.getLinkReference(link, appCtx);
            }
            aggregateLinkRef = linkRef.aggregate();
        }
    }

    /**
     * Opens a non-streaming compilation-time client through the aggregated link and reads the
     * bucket's partition count and collections support into fields that configure relies on.
     */
    private void fetchNumOfBucketPartitions(IAnalyticsCcApplicationContext appCtx) throws HyracksDataException {
        ensureLinkReference(appCtx);
        DcpUtil.BucketInfo bucketInfo = DcpUtil.fetchBucketInfo(newNonStreamingClient(bucket, appCtx,
                ConnectionNameGeneratorFactory.from(aggregateLinkRef, bucket,
                        ConnectionNameGeneratorFactory.Component.COMPILATION),
                aggregateLinkRef));
        numOfBucketPartitions = bucketInfo.getNumPartitions();
        collectionCapable = bucketInfo.isCollectionsCapable();
    }

    /**
     * Groups vbuckets by their master node id from the map string, where entry i is vbucket i's
     * master, and fills schedule. When the map is absent it returns early and schedule stays all
     * zeros, sending every vbucket to partition 0. The later check works because the assigning
     * pass removes each vbucket from its master's set, so any set left non-empty means a vbucket
     * was never scheduled.
     */
    private void distributePartitions(Map<String, String> configuration) {
        schedule = new int[numOfBucketPartitions];
        String vBucketMapString = configuration.get(FIELD_VBUCKET_MAP);
        if (vBucketMapString == null) {
            return;
        }
        Arrays.fill(schedule, -1); // -1 means unassigned
        String[] vBucketMasterMap = StringUtils.split(vBucketMapString, LIST_SEPARATOR);
        Int2ObjectSortedMap<ShortSortedSet> map = new Int2ObjectAVLTreeMap<>();
        // The map string must have at least numOfBucketPartitions entries; the node ids are parsed
        // as integers and kept in key order.
        for (short i = 0; i < numOfBucketPartitions; i++) {
            map.computeIfAbsent(Integer.parseInt(vBucketMasterMap[i]), n -> new ShortSortedBitSet()).add(i);
        }
        distributePartitions(map);
        if (map.values().stream().anyMatch(Predicate.not(Set::isEmpty))) {
            throw new IllegalStateException("all vbuckets not assigned! " + Arrays.toString(schedule));
        }
        if (LOGGER.isDebugEnabled()) {
            StringBuilder buf = new StringBuilder();
            // Debug-only summary of the schedule, built by IngestionJobUtil from each vbucket's
            // partition and master.
            IngestionJobUtil.consolidateAppendVbucketStates(numOfBucketPartitions, Short2ShortFunction.identity(),
                    vbucket -> schedule[vbucket] + ":" + vBucketMasterMap[vbucket], Function.identity(), buf);
            LOGGER.debug("{} partition schedule (vbuckets:ingestion partition:data node) : {}",
                    new BucketFullyQualifiedName(linkNames.get(0), bucket), buf);
        }
    }

    /**
     * Gives each partition vbucketCount / partitionCount vbuckets, plus one for the partitions
     * chosen to take the remainder, pulling them from masters in descending order of how many
     * vbuckets they hold. The list holds the same set objects as the map, so removals here empty
     * the map's sets too.
     */
    private void distributePartitions(Int2ObjectSortedMap<ShortSortedSet> nodeVbucketMap) {
        List<ShortSortedSet> vbucketsByMasters = new LinkedList<>(nodeVbucketMap.values());
        // Largest masters come first; the sort is stable, so masters of equal size keep node id
        // order.
        vbucketsByMasters.sort(Comparator.<Set<?>> comparingInt(Set::size).reversed());
        int numPartitions = getPartitionConstraint().getLocations().length;
        int[] partitionIds = IntStream.range(0, numPartitions).toArray();
        ShortSet remainderPartitionIds = new ShortSortedBitSet(numPartitions - 1);
        Random bucketBasedRandom = new Random();
        // The seed comes from the bucket name, so the same name gives the same remainder
        // partitions on every run.
        bucketBasedRandom.setSeed(bucket.hashCode());
        Iterator<ShortSortedSet> masterVbucketsIter = EMPTY_SHORT_SORTED_SET_LIST.iterator();
        ShortIterator vbucketsIter = EMPTY_SHORT_SET.iterator();

        // E.g. 1024 vbuckets over 3 partitions gives 341 each with remainder 1, so one randomly
        // chosen partition takes 342.
        int remainder = numOfBucketPartitions % numPartitions;
        // Adding an id already present leaves the size unchanged, so the loop draws until exactly
        // remainder distinct partitions are chosen.
        while (remainderPartitionIds.size() < remainder) {
            remainderPartitionIds.add((short) bucketBasedRandom.nextInt(numPartitions));
        }

        int maxPerMaster = calcMaxVbucketsPerConnection(nodeVbucketMap, numPartitions);

        for (int partition : partitionIds) {
            int perMaster = 0;
            int currentMaxPerMaster = 0;
            // The loop count is this partition's quota; removing the partition from the remainder
            // set reports whether it takes the extra vbucket.
            for (int index = (numOfBucketPartitions / numPartitions)
                    + (remainderPartitionIds.remove((short) partition) ? 1 : 0); index > 0; index--) {
                // Moves to the next master when the current one is used up or this partition has
                // hit its per-master cap. The iterators live outside the partition loop, so the
                // next partition carries on where this one stopped. When no more than twice
                // maxPerMaster vbuckets are still needed, the cap is raised to the whole remaining
                // count.
                while (perMaster >= currentMaxPerMaster || !vbucketsIter.hasNext()) {
                    // Example with maxPerMaster 64 and a quota of 256: the cap is 64 until 128 or
                    // fewer remain, then the cap becomes the remaining count, so the tail can come
                    // from one master. The max with 1 keeps the cap positive when maxPerMaster is
                    // 0.
                    currentMaxPerMaster = maxPerMaster * 2 >= index ? index : Math.max(maxPerMaster, 1);
                    if (!masterVbucketsIter.hasNext()) {
                        // Wraps round to the largest master again once every master has been
                        // visited; emptied masters are skipped because their iterators have
                        // nothing left.
                        masterVbucketsIter = vbucketsByMasters.iterator();
                    }
                    vbucketsIter = masterVbucketsIter.next().iterator();
                    perMaster = 0;
                }
                perMaster++;
                // Removing through the iterator deletes the vbucket from its master's set, so it
                // is never assigned twice and the caller's leftover check stays accurate.
                schedule[vbucketsIter.nextShort()] = partition;
                vbucketsIter.remove();
            }
        }
    }

    /**
     * Picks how many slices each partition's share is cut into, and so how many vbuckets one
     * partition may take from a master in one visit. Example with 1024 vbuckets, 4 partitions, 4
     * masters and one stream: the share is 256; the factor rises to 2 (128) and 3 (85), then stops
     * at 4 because it may not reach the master count, giving 1024 / 4 / 4 = 64. With 16 partitions
     * the share is 64, which fails the stream threshold at once, so the factor stays 1 and the
     * result is 64.
     */
    private int calcMaxVbucketsPerConnection(Int2ObjectSortedMap<ShortSortedSet> nodeVbucketMap, int numPartitions) {
        int vbucketsPerPartition = numOfBucketPartitions / numPartitions;
        int splitFactor;
        // split further while each split keeps more than 8 vbuckets per partition and more than SPLIT_THRESHOLD
        // vbucket streams, but never into more splits than there are masters
        for (splitFactor = 1; splitFactor < nodeVbucketMap.size()
                && vbucketsPerPartition / splitFactor > 8
                && ((vbucketsPerPartition * numStreams) / splitFactor) > SPLIT_THRESHOLD; splitFactor++) {
        }
        return numOfBucketPartitions / numPartitions / splitFactor;
    }

    /**
     * Shuts down the shared event loops only if they were ever created.
     */
    public static void shutdown() {
        EventLoopProvider.shutdownIfInitialized();
    }

    /**
     * Splits on the list separator and decodes every entry with IngestionJobUtil.decodeCid,
     * keeping order and duplicates.
     */
    public static IntList parseCids(String input) {
        return Arrays.stream(input.split(LIST_SEPARATOR)).mapToInt(IngestionJobUtil::decodeCid).collect(
                IntArrayList::new, IntList::add, IntList::addAll);
    }

    /**
     * Builds a client for metadata queries only, not for streaming, with the configured timeouts
     * and reconnect delays, noops, the factory event loop group and the default REST port as the
     * config port. The link reference applies its own connection settings last, so they can
     * override the ones set here.
     */
    public static Client newNonStreamingClient(String bucket, ICcApplicationContext ccAppCtx,
            ConnectionNameGenerator nameGenerator, ICbLinkReference linkRef) {
        IAnalyticsCcApplicationContext appCtx = (IAnalyticsCcApplicationContext) ccAppCtx;
        DcpClientProperties clientProperties = DcpClientProperties.of(appCtx);
        Client.Builder builder = Client.builder()
                .bucket(bucket)
                .configProviderTotalTimeout(clientProperties.getConfigProviderTotalTimeout())
                .dcpChannelTotalTimeout(clientProperties.getDcpChannelTotalTimeout())
                .dcpChannelAttemptTimeout(clientProperties.getDcpChannelAttemptTimeout())
                .configProviderAttemptTimeout(clientProperties.getConfigProviderAttemptTimeout())
                .configProviderReconnectDelay(CouchbaseConnectionUtils.CONFIG_PROVIDER_DELAY)
                .dcpChannelsReconnectDelay(CouchbaseConnectionUtils.DCP_CHANNEL_DELAY)
                // no connection buffer -- this client does not stream
                .controlParam(DcpControl.Names.CONNECTION_BUFFER_SIZE, 0)
                .controlParam(DcpControl.Names.SUPPORTS_CURSOR_DROPPING, Boolean.TRUE.toString())
                .controlParam(DcpControl.Names.ENABLE_NOOP, Boolean.TRUE.toString())
                .controlParam(DcpControl.Names.SET_NOOP_INTERVAL, appCtx.getCommonProperties().getDcpNoopInterval())
                .connectionNameGenerator(nameGenerator)
                .eventLoopGroup(EventLoopProvider.getFactoryEventLoopGroup())
                .configPort(NsServerUtil.CB_REST_PORT_DEFAULT);
        ccAppCtx.getServiceContext();
        linkRef.configureClientBuilder(builder);
        return builder.build();
    }

    /**
     * Acknowledges the message on the handle before releasing its buffer, so the ack still sees
     * the message's contents.
     */
    public static void ackAndRelease(DcpAckHandle handle, ByteBuf message) {
        handle.ack(message);
        DcpMessageHandler.release(message);
    }

    @Override
    public IRecordReader<? extends ByteBuf> createRecordReader(IHyracksTaskContext ctx, int partition)
            throws HyracksDataException {
        // Runs on a node, usually after deserialization, which is why the link reference may need
        // rebuilding here.
        INCServiceContext serviceContext = ctx.getJobletContext().getServiceContext();
        IAnalyticsNcApplicationContext appCtx = (IAnalyticsNcApplicationContext) serviceContext.getApplicationContext();
        ensureLinkReference(appCtx);
        String nodeName = serviceContext.getNodeId();
        ShortArrayList vbuckets = new ShortArrayList();
        // Collects this partition's vbuckets in ascending id order from schedule; a partition with
        // none gets an empty vbucket array.
        for (short i = 0; i < schedule.length; i++) {
            if (schedule[i] == partition) {
                vbuckets.add(i);
            }
        }
        short[] vbids = vbuckets.toShortArray();
        ConnectorStream[] streams = new ConnectorStream[cids.length + 1 - 1];
        for (int i = 0; i < cids.length; i++) {
            int streamId = i + 1; // stream ids start at 1
            streams[streamId - 1] = new ConnectorStream(streamId, cids[i]);
        }
        ITracer tracer = serviceContext.getTracer();
        IDcpPerformanceTracer dcpTracer = DcpPerformanceTracer.create(tracer);
        // Streaming client for this partition only, limited to its vbuckets and named after the
        // node and partition; its flow-control callback feeds the DCP performance tracer.
        Client.Builder builder = Client.builder()
                .eventLoopGroup(EventLoopProvider.getConnectorEventLoopGroup())
                .bucket(bucket)
                .configProviderTotalTimeout(clientProperties.getConfigProviderTotalTimeout())
                .dcpChannelTotalTimeout(clientProperties.getDcpChannelTotalTimeout())
                .dcpChannelAttemptTimeout(clientProperties.getDcpChannelAttemptTimeout())
                .configProviderAttemptTimeout(clientProperties.getConfigProviderAttemptTimeout())
                .configProviderReconnectDelay(CouchbaseConnectionUtils.CONFIG_PROVIDER_DELAY)
                .dcpChannelsReconnectDelay(CouchbaseConnectionUtils.DCP_CHANNEL_DELAY)
                .controlParam(DcpControl.Names.SUPPORTS_CURSOR_DROPPING, true).controlParam(DcpControl.Names.ENABLE_NOOP,
                        true)
                .controlParam(DcpControl.Names.SET_NOOP_INTERVAL, appCtx.getCommonProperties().getDcpNoopInterval())
                .vbuckets(vbids)
                .connectionNameGenerator(
                        ConnectionNameGeneratorFactory.from(aggregateLinkRef, bucket, nodeName, partition))
                .flowControlCallback(dcpTracer)
                .includePurgeSeqnosInStreamRequests(
                        appCtx.getCommonProperties().isDcpStreamRequestIncludePurgeSeqnos());
        // A connection buffer size and ack watermark are set only when flow control is enabled.
        if (appCtx.getNcProperties().enableDcpFlowControl()) {
            builder.controlParam(DcpControl.Names.CONNECTION_BUFFER_SIZE,
                    appCtx.getNcProperties().getDcpConnectionBufferSize());
            builder.bufferAckWatermark(appCtx.getNcProperties().getDcpBufferAckWatermark());
        }
        // Stream ids let several collection streams share one connection; out-of-order snapshots
        // and the marker version are requested only for collection-capable buckets.
        if (collectionCapable) {
            builder.controlParam(DcpControl.Names.ENABLE_STREAM_ID, true);
            if (appCtx.getNcProperties().enableOutOfOrderSnapshots()) {
                builder.controlParam(DcpControl.Names.ENABLE_OUT_OF_ORDER_SNAPSHOTS, "true_with_seqno_advanced");
            }
            builder.controlParam(DcpControl.Names.MAX_MARKER_VERSION, "2.2");
        }
        // Snappy support is always set explicitly; forcing compressed values only applies when
        // snappy is supported.
        if (appCtx.getNcProperties().isDcpSnappyCompressionSupported()) {
            builder.snappyCompressionSupported(true);
            if (appCtx.getNcProperties().isDcpSnappyCompressionForced()) {
                builder.controlParam(DcpControl.Names.FORCE_VALUE_COMPRESSION, true);
            }
        } else {
            builder.snappyCompressionSupported(false);
        }
        // Link settings are applied after the builder is configured here, so they take precedence.
        aggregateLinkRef.configureClientBuilder(builder);
        Client client = builder.build();
        // The last argument tells the connector whether this partition is the first of its
        // location's run, as computed in configure.
        return new CouchbaseConnector(ctx, client, numOfBucketPartitions, vbids, streams, manifestUid, dcpTracer,
                linkNames, aggregateLinkRef, streamResolver, primaryPartitions.contains(partition));
    }

    @Override
    public Class<?> getRecordClass() {
        return ByteBuf.class;
    }

    /**
     * Uses the name of the Bucket argument, not the configured bucket field, and fetches the
     * current session state through a non-streaming client; both message callbacks ack and release
     * each message.
     */
    public SessionState fetchSessionState(Bucket bucket, MetadataProvider mdProvider, boolean includeMasterSeqNos)
            throws HyracksDataException {
        ICcApplicationContext appCtx = mdProvider.getApplicationContext();
        ensureLinkReference((IAnalyticsApplicationContext) appCtx);
        Client ccClient = newNonStreamingClient(bucket.getBucketName(), appCtx,
                ConnectionNameGeneratorFactory.from(bucket, ConnectionNameGeneratorFactory.Component.COMPILATION),
                aggregateLinkRef);
        return DcpUtil.fetchCurrentState(ccClient, CouchbaseConnectorFactory::ackAndRelease,
                CouchbaseConnectorFactory::ackAndRelease, includeMasterSeqNos, true);
    }

    /**
     * Overwrites manifestUid and uuid from the caller and current state before the background
     * calculation starts, so later getters return these values. The returned future yields an
     * empty Optional on success or the failure.
     */
    public Future<Optional<Throwable>> startCalculateStartingPointTask(Bucket bucket, MetadataProvider mdProvider,
            List<ShadowDataset> shadows, long manifestUid, SessionState currentState) {
        ICcApplicationContext appCtx = mdProvider.getApplicationContext();
        this.manifestUid = manifestUid;
        this.uuid = currentState.getUuid();
        ExecutorService executor = appCtx.getServiceContext().getControllerService().getExecutor();
        return BlockingUnwindFuture
                .submit(executor, () -> calculateStartingPoint(bucket, mdProvider, shadows, currentState));
    }

    /**
     * Runs one aggregation per collection, waits for all of them, and reports the outcome to the
     * bucket's events listener: states with no error on success, or no states with the error on
     * failure. A missing listener is skipped, and a listener failure is only logged, so it never
     * changes the returned result.
     */
    private Optional<Throwable> calculateStartingPoint(Bucket bucket, MetadataProvider mdProvider,
            List<ShadowDataset> shadows, SessionState currentState) {
        Thread.currentThread().setName(
                bucket.getFullyQualifiedDisplayName() + " aggregated shadow state calculator");
        LOGGER.info("beginning starting state calculation for {}",
                shadows.stream().map(Dataset::getDatasetFullyQualifiedName).toList());
        ICcApplicationContext appCtx = mdProvider.getApplicationContext();
        ActiveNotificationHandler activeHandler =
                (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
        ExecutorService executor = appCtx.getServiceContext().getControllerService().getExecutor();
        // One slot per stream, aligned with cids, so a repeated collection id fills several slots
        // from the same result.
        AggregatedShadowState[] states = new AggregatedShadowState[cids.length];

        List<BlockingUnwindFuture<AggregatedShadowState>> stateFutures = new ArrayList<>();
        try {
            submitShadowStateFutures(bucket, mdProvider, shadows, currentState, executor, stateFutures);
            waitForShadowStateFutures(states, stateFutures);
        } catch (HyracksDataException hde) {
            BucketEventsListener listener = (BucketEventsListener) activeHandler.getListener(bucket.getActiveEntityId());
            LOGGER.info("starting state calculation failed for {} (listener {})",
                    shadows.stream().map(Dataset::getDatasetFullyQualifiedName).toList(), listener, hde);
            if (listener != null) {
                try {
                    listener.handleStates(null, hde);
                } catch (Exception e) {
                    LOGGER.info("handleStates failed", e);
                }
            }
            return Optional.of(hde);
        }
        BucketEventsListener listener = (BucketEventsListener) activeHandler.getListener(bucket.getActiveEntityId());
        LOGGER.info("got starting state calculated for {} (listener {})",
                shadows.stream().map(Dataset::getDatasetFullyQualifiedName).toList(), listener);
        if (listener != null) {
            try {
                listener.handleStates(states, null);
            } catch (Exception e) {
                LOGGER.info("handleStates failed", e);
            }
        }
        return Optional.empty();
    }

    /**
     * Submits one task per distinct collection id, while keeping stateFutures the same length and
     * order as cids. For cids [8, 9, 8] the list becomes [f8, f9, f8]. Each task releases its
     * permit in finally, so a failing aggregation still frees room for the next submission.
     */
    private void submitShadowStateFutures(Bucket bucket, MetadataProvider mdProvider, List<ShadowDataset> shadows,
            SessionState currentState, ExecutorService executor,
            List<BlockingUnwindFuture<AggregatedShadowState>> stateFutures) throws HyracksDataException {
        // throttle the number of collection requests that we start in parallel
        Semaphore submitThrottle = new Semaphore(CALCULATE_STARTING_POINT_MAX_PARALLELISM);
        for (int i = 0; i < cids.length; i++) {
            int cid = cids[i];
            // The streams of one collection (one per shadow dataset) share one state request.
            int first = ArrayUtils.indexOf(cids, cid);
            if (first < i) {
                stateFutures.add(stateFutures.get(first));
                continue;
            }
            try {
                // block until we can start again
                submitThrottle.acquire();
            } catch (InterruptedException e) {
                // interrupted after we started stuff...we're in a bad state, so try to unwind everything as best
                // we can and get out
                terminateFully(stateFutures);
                throw HyracksDataException.create(e);
            }
            stateFutures.add(BlockingUnwindFuture.submit(executor, () -> {
                try {
                    return coordinate(bucket, mdProvider, shadows, cid, currentState);
                } finally {
                    submitThrottle.release();
                }
            }));
        }
    }

    /**
     * All futures share a single deadline started here, so dcpCollectionTimeout bounds the whole
     * wait rather than each future. On any failure only futures from the current index on are
     * cancelled, because the earlier ones have already completed. For example, if the timeout is
     * 30000 ms and the first future takes 20000 ms, the rest share the remaining 10000 ms.
     */
    private void waitForShadowStateFutures(AggregatedShadowState[] states,
            List<BlockingUnwindFuture<AggregatedShadowState>> stateFutures) throws HyracksDataException {
        Span timeout = Span.start(clientProperties.getDcpCollectionTimeout(), TimeUnit.MILLISECONDS);
        int i = 0;
        while (i < cids.length) {
            try {
                states[i] = stateFutures.get(i).get(timeout.remaining(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
                i++;
            } catch (InterruptedException e) {
                // clean up, get out
                terminateFully(stateFutures.subList(i, stateFutures.size()));
                throw HyracksDataException.create(e);
            } catch (TimeoutException ee) {
                terminateFully(stateFutures.subList(i, stateFutures.size()));
                throw new RuntimeDataException(ErrorCode.NC_REQUEST_TIMEOUT, timeout.getSpan(TimeUnit.SECONDS));
            } catch (Exception ee) {
                terminateFully(stateFutures.subList(i, stateFutures.size()));
                // Futures wrap task failures, so the cause is rethrown rather than the wrapper.
                throw HyracksDataException.create(ee.getCause());
            }
        }
    }

    /**
     * Signals cancellation to every future before waiting on any, so all tasks can begin unwinding
     * together; the wait is uninterruptible, and each future's failure, including cancellation, is
     * only logged at debug.
     */
    private void terminateFully(List<BlockingUnwindFuture<AggregatedShadowState>> toCancel) {
        // first signal
        toCancel.forEach(future -> future.cancel(false));
        // then wait
        toCancel.forEach(future -> InvokeUtil.doUninterruptibly(() -> {
            try {
                future.get();
            } catch (Exception e) {
                // ignore it
                LOGGER.debug("ignoring exception on per-collection cancelled shadow state aggregation", e);
            }
        }));
    }

    /**
     * Aggregates DCP state for one collection id from the shadow datasets that carry that id;
     * datasets without a collection id are left out. Any failure, checked or not, is rethrown as a
     * HyracksDataException.
     */
    private AggregatedShadowState coordinate(Bucket bucket, MetadataProvider mdProvider, List<ShadowDataset> shadows,
            int cid, SessionState currentState) throws HyracksDataException {
        try {
            AggregatedShadowState state = DcpUtil.aggregateDcpState(bucket, mdProvider,
                    shadows.stream()
                            .filter(shadow -> shadow.getCollectionId().isPresent()
                                    && shadow.getCollectionId().getAsInt() == cid)
                            .toList(),
                    currentState, clientProperties.getDcpCollectionTimeout(), cid);
            LOGGER.log(LoggingUtil.CustomLevel.DCPDEBUG, "Resuming DCP streaming from {} catching up to {} for cid {}",
                    state::min, state::max, () -> IngestionJobUtil.displayCid(cid));
            return state;
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
    }

    /**
     * Valid only after configure has fetched the bucket info.
     */
    public boolean isCollectionCapable() {
        return collectionCapable;
    }

    public int getNumOfBucketPartitions() {
        return numOfBucketPartitions;
    }

    /**
     * Set by configure, then replaced by startCalculateStartingPointTask when that runs.
     */
    public long getManifestUid() {
        return manifestUid;
    }

    @Override
    public List<String> getRecordReaderNames() {
        return Collections.singletonList("cbas");
    }

    /**
     * Taken from the configuration in configure and replaced by the session state's uuid in
     * startCalculateStartingPointTask.
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * One configuration for the connector of several shadow datasets of a bucket, from theirs:
     * stream i + 1 reads the collection of configurations.get(i).
     */
    public static Map<String, String> streamsConfiguration(List<Map<String, String>> configurations) {
        // The list must not be empty. Fields other than the three joined here keep the first
        // configuration's values. A joined field is written only if the first configuration has
        // it; e.g. Cids "8" and "9" merge into "8,9", so stream 1 reads 8 and stream 2 reads 9.
        Map<String, String> merged = new HashMap<>(configurations.get(0));
        for (String field : new String[] { FIELD_SCOPE_NAMES, FIELD_COLLECTION_NAMES, FIELD_COLLECTION_UIDS }) {
            if (merged.containsKey(field)) {
                merged.put(field, configurations.stream().map(c -> c.get(field))
                        .collect(Collectors.joining(LIST_SEPARATOR)));
            }
        }
        return merged;
    }

    public static GenericAdapterFactory createAdapterFactory(MetadataProvider metadataProvider,
            Map<String, String> configuration, IWarningCollector warningCollector)
            throws HyracksDataException, AlgebricksException {
        // Creates the adapter factory by this class's name, with a fully open record type and the
        // Couchbase meta record type.
        return (GenericAdapterFactory) AdapterFactoryProvider.getAdapterFactory(
                metadataProvider.getApplicationContext().getServiceContext(),
                CouchbaseConnectorFactory.class.getName(), configuration, RecordUtil.FULLY_OPEN_RECORD_TYPE,
                CBMetadataRecordTypes.CB_META_RECORD_TYPE, warningCollector);
    }

    /**
     * Serializable so that it travels with the factory to the nodes; the name arrays are shared,
     * not copied.
     */
    private static class StreamResolver implements IStreamResolver, Serializable {
        private static final long serialVersionUID = 1L;
        private final String[] scopeNames;
        private final String[] collectionNames;

        private StreamResolver(String[] scopeNames, String[] collectionNames) {
            this.scopeNames = scopeNames;
            this.collectionNames = collectionNames;
        }

        @Override
        public Pair<String, String> toScopeCollection(int streamId) {
            // Stream ids start at 1, so stream k maps to the names at position k - 1, matching the
            // order of cids.
            return Pair.of(scopeNames[streamId - 1], collectionNames[streamId - 1]);
        }
    }
}
