/*
 * Configures and builds DCP clients that stream a Couchbase bucket into Analytics feed partitions.
 * configure reads the bucket name and the optional nodes and credentials, and loads the timeouts.
 * It then asks a cluster-controller client for the bucket's partition count and assigns those
 * partitions round-robin across cluster locations in schedule. calculateStartingPoint checks the
 * live bucket UUID against the stored one and aggregates the resume state into state.
 * createRecordReader builds, per task partition, a client limited to that partition's vbuckets and
 * hands it with state to a CouchbaseConnector, so configure and then calculateStartingPoint must
 * run first for state to be set.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.runtime.AggregatedShadowState;
import com.couchbase.analytics.util.CouchbaseConnectionUtils;
import com.couchbase.analytics.util.DcpPerformanceTracer;
import com.couchbase.analytics.util.DcpUtil;
import com.couchbase.analytics.util.EventLoopProvider;
import com.couchbase.analytics.util.IDcpPerformanceTracer;
import com.couchbase.analytics.util.LoggingUtil;
import com.couchbase.analytics.util.NsServerUtil;
import com.couchbase.client.dcp.Client;
import com.couchbase.client.dcp.DcpAckHandle;
import com.couchbase.client.dcp.StaticCredentialsProvider;
import com.couchbase.client.dcp.config.DcpControl;
import com.couchbase.client.dcp.state.SessionState;
import com.couchbase.client.deps.io.netty.buffer.ByteBuf;
import com.couchbase.client.deps.io.netty.util.ReferenceCountUtil;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.external.api.IRecordReader;
import org.apache.asterix.external.api.IRecordReaderFactory;
import org.apache.asterix.external.util.ExternalDataUtils;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.commons.lang3.StringUtils;
import org.apache.hyracks.algebricks.common.constraints.AlgebricksAbsolutePartitionConstraint;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.application.ICCServiceContext;
import org.apache.hyracks.api.application.IServiceContext;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.util.trace.ITracer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CouchbaseConnectorFactory implements IRecordReaderFactory<ByteBuf> {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger();
    public static final String FIELD_BUCKET_NAME = "BucketName";
    private String bucket;
    /**
     * Stays null unless the configuration lists nodes, and that null is what isInternalBucket
     * checks to treat the bucket as internal.
     */
    private StaticCredentialsProvider staticCredentialsProvider;
    private List<InetSocketAddress> couchbaseNodes = new ArrayList<>();
    private int numOfBucketPartitions;
    private String uuid;
    private long dcpCollectionTimeout;
    private long configProviderAttemptTimeout;
    private long dcpChannelAttemptTimeout;
    private long configProviderTotalTimeout;
    private long dcpChannelTotalTimeout;
    /**
     * Index is the bucket partition id and the value is the index of the location that reads it;
     * distributePartitions fills it and createRecordReader reads it.
     */
    private int[] schedule;
    private String entityId;
    /**
     * Resume state set by coordinate and passed to each connector that createRecordReader builds.
     */
    private AggregatedShadowState state;
    /**
     * Transient fields are not serialized with the factory, so everything createRecordReader needs
     * on a task node comes from the non-transient fields above.
     */
    private transient AlgebricksAbsolutePartitionConstraint locationConstraints;
    private transient IServiceContext serviceContext;
    private transient SessionState currentState;

    @Override
    public AlgebricksAbsolutePartitionConstraint getPartitionConstraint() {
        // Computed once from the cluster state manager's locations and then cached; it reads
        // serviceContext, so it works only after configure has stored it.
        if (locationConstraints == null) {
            ICcApplicationContext appCtx = (ICcApplicationContext) serviceContext.getApplicationContext();
            IClusterStateManager csm = appCtx.getClusterStateManager();
            locationConstraints = new AlgebricksAbsolutePartitionConstraint(csm.getClusterLocations().getLocations());
        }
        return locationConstraints;
    }

    @Override
    public void configure(IServiceContext serviceContext, Map<String, String> configuration)
            throws AlgebricksException, HyracksDataException {
        // Stored first because initDefaultConfig, fetchNumOfBucketPartitions and
        // getPartitionConstraint all read it.
        this.serviceContext = serviceContext;
        // Timeouts must be loaded before fetchNumOfBucketPartitions builds a client from them.
        initDefaultConfig();
        bucket = configuration.get(FIELD_BUCKET_NAME);
        if (bucket == null) {
            throw new IllegalArgumentException("Bucket is not specified");
        }
        // Without a nodes entry no static credentials are created, so clients later authenticate
        // through the ns server helper instead.
        if (configuration.containsKey("nodes")) {
            parseHosts(configuration.get("nodes"), couchbaseNodes);
            if (couchbaseNodes.isEmpty()) {
                // A nodes value that yields no addresses fails with error code 2, naming the
                // field.
                throw new AnalyticsAlgebricksException(2, new Serializable[] { "nodes" });
            }
            // The user name falls back to the bucket name when none is given.
            String username = configuration.getOrDefault("username", bucket);
            String password = configuration.getOrDefault("password", "");
            staticCredentialsProvider = new StaticCredentialsProvider(username, password);
        }

        // constant
        ExternalDataUtils.setNumberOfKeys(configuration, 1);
        // just to be sure... Couchbase always provides the metadata
        ExternalDataUtils.setChangeFeed(configuration, "true");
        ExternalDataUtils.setRecordWithMeta(configuration, "true");
        // cbas feed entity
        entityId = configuration.get("feed");
        // Builds a cluster-controller client and records the bucket's partition count, which
        // distributePartitions needs next to size the schedule.
        fetchNumOfBucketPartitions((ICCServiceContext) serviceContext);
        uuid = configuration.get("UUID");
        distributePartitions();

        // Points the feed at CouchbaseParserFactory and sets key-indexes and key-indicators to
        // match the single key declared above.
        configuration.put("parser-factory", CouchbaseParserFactory.class.getName());
        // just to be sure... Couchbase always provides the metadata
        ExternalDataUtils.setChangeFeed(configuration, "true");
        ExternalDataUtils.setRecordWithMeta(configuration, "true");
        configuration.put("key-indexes", "0");
        configuration.put("key-indicators", "1");
    }

    private int fetchNumOfBucketPartitions(ICCServiceContext ctx) throws HyracksDataException {
        numOfBucketPartitions = DcpUtil.fetchNumOfPartitions(getCcClient(ctx));
        return numOfBucketPartitions;
    }

    private void distributePartitions() {
        // Round-robin assignment: with 1024 partitions and 3 locations, partitions 0, 1 and 2 go
        // to locations 0, 1 and 2, partition 3 goes to location 0 again, so location 0 reads 342
        // partitions and locations 1 and 2 read 341 each.
        schedule = new int[numOfBucketPartitions];
        String[] locations = getPartitionConstraint().getLocations();
        for (int i = 0; i < numOfBucketPartitions; i++) {
            schedule[i] = i % locations.length;
        }
    }

    public static void shutdown() {
        EventLoopProvider.shutdownIfInitialized();
    }

    public static void parseHosts(String input, List<InetSocketAddress> couchbaseNodes) {
        // StringUtils.split treats adjacent commas as one separator, so "a,,b" gives two host
        // specs, and each spec's parsed addresses are appended to couchbaseNodes.
        for (String hostSpec : StringUtils.split(input, ',')) {
            NsServerUtil.parseHost(hostSpec, couchbaseNodes);
        }
    }

    private Client getCcClient(ICCServiceContext serviceContext) {
        // Client used on the cluster controller to read partition counts and current state; it
        // runs on the factory event loop group and is named from the bucket alone, e.g.
        // cbas:travel for bucket travel.
        Client.Builder builder = Client.builder();
        builder.bucket(bucket).configProviderTotalTimeout(configProviderTotalTimeout)
                .dcpChannelTotalTimeout(dcpChannelTotalTimeout).dcpChannelAttemptTimeout(dcpChannelAttemptTimeout)
                .configProviderAttemptTimeout(configProviderAttemptTimeout)
                .configProviderReconnectDelay(CouchbaseConnectionUtils.CONFIG_PROVIDER_DELAY)
                .dcpChannelsReconnectDelay(CouchbaseConnectionUtils.DCP_CHANNEL_DELAY)
                .controlParam(DcpControl.Names.CONNECTION_BUFFER_SIZE, 131072)
                .controlParam(DcpControl.Names.SUPPORTS_CURSOR_DROPPING, Boolean.TRUE.toString())
                .controlParam(DcpControl.Names.ENABLE_NOOP, Boolean.TRUE.toString())
                .controlParam(DcpControl.Names.SET_NOOP_INTERVAL, 120)
                .bufferAckWatermark(20)
                .connectionNameGenerator(() -> generateConnectionName(bucket))
                .eventLoopGroup(EventLoopProvider.getFactoryEventLoopGroup()).configPort(8091);
        // Credentials and seed nodes are applied last so that internal and external buckets share
        // all the settings above.
        return configureCredentialsNodes(builder,
                () -> (IAnalyticsApplicationContext) serviceContext.getApplicationContext()).build();
    }

    /**
     * Acknowledges the message before dropping a reference, so the buffer is still held while it
     * is acked; calculateStartingPoint passes this as both message handlers while fetching state.
     */
    public static void ackAndRelease(DcpAckHandle handle, ByteBuf message) {
        handle.ack(message);
        ReferenceCountUtil.release(message);
    }

    @Override
    public IRecordReader<? extends ByteBuf> createRecordReader(IHyracksTaskContext ctx, int partition)
            throws HyracksDataException {
        String nodeName = ctx.getJobletContext().getServiceContext().getNodeId();
        // Collects the ids the schedule assigns to this partition: with the 3-location schedule
        // above, partition 1 gets 1, 4, 7 and so on.
        List<Short> vbuckets = new ArrayList<>();
        for (short i = 0; i < schedule.length; i++) {
            if (schedule[i] == partition) {
                vbuckets.add(i);
            }
        }
        // Copied into a primitive array because both the builder and CouchbaseConnector take
        // short[].
        short[] vbids = new short[vbuckets.size()];
        for (int i = 0; i < vbuckets.size(); i++) {
            vbids[i] = vbuckets.get(i);
        }

        ITracer tracer = ctx.getJobletContext().getServiceContext().getTracer();
        IDcpPerformanceTracer dcpTracer = DcpPerformanceTracer.create(tracer);

        Client.Builder builder = Client.builder();
        // Same settings as getCcClient, but on the connector event loop group, limited to this
        // partition's vbuckets, reporting flow control to the tracer and named per feed, node and
        // partition, e.g. cbas:myfeed:nc1:2.
        builder.eventLoopGroup(EventLoopProvider.getConnectorEventLoopGroup()).bucket(bucket)
                .configProviderTotalTimeout(configProviderTotalTimeout)
                .dcpChannelTotalTimeout(dcpChannelTotalTimeout).dcpChannelAttemptTimeout(dcpChannelAttemptTimeout)
                .configProviderAttemptTimeout(configProviderAttemptTimeout)
                .configProviderReconnectDelay(CouchbaseConnectionUtils.CONFIG_PROVIDER_DELAY)
                .dcpChannelsReconnectDelay(CouchbaseConnectionUtils.DCP_CHANNEL_DELAY)
                .controlParam(DcpControl.Names.CONNECTION_BUFFER_SIZE, 131072)
                .controlParam(DcpControl.Names.SUPPORTS_CURSOR_DROPPING, Boolean.TRUE.toString())
                .controlParam(DcpControl.Names.ENABLE_NOOP, Boolean.TRUE.toString())
                .controlParam(DcpControl.Names.SET_NOOP_INTERVAL, 120)
                .bufferAckWatermark(20).vbuckets(vbids)
                .connectionNameGenerator(() -> generateConnectionName(entityId, nodeName, partition))
                .configPort(8091).flowControlCallback(dcpTracer);
        Client client = configureCredentialsNodes(builder, () -> (IAnalyticsApplicationContext) ctx.getJobletContext()
                .getServiceContext().getApplicationContext()).build();
        return new CouchbaseConnector(ctx, client, vbids, state, dcpTracer);
    }

    private Client.Builder configureCredentialsNodes(Client.Builder builder,
            Supplier<IAnalyticsApplicationContext> contextSupplier) {
        // Internal buckets use the ns server helper's credentials and connect only to the local ns
        // server address with dynamic configuration nodes off; external buckets use the configured
        // credentials and nodes with it on.
        if (isInternalBucket()) {
            // The supplier defers the context lookup to this branch, since the controller and task
            // sides reach the application context by different paths.
            IAnalyticsApplicationContext appContext = contextSupplier.get();
            builder.credentialsProvider(appContext.getNsServerHelper().getAuthorizationProvider())
                    .clusterAt(new InetSocketAddress[] { appContext.getCcProperties().getNsServerInetSocketAddress() });
            builder.dynamicConfigurationNodes(false);
        } else {
            // static credentials are given
            builder.credentialsProvider(staticCredentialsProvider).clusterAt(couchbaseNodes);
            builder.dynamicConfigurationNodes(true);
        }
        return builder;
    }

    private boolean isInternalBucket() {
        return staticCredentialsProvider == null;
    }

    private static String generateConnectionName(Object... identifiers) {
        // String.valueOf turns a null identifier into the text null, so a missing feed name still
        // yields a name such as cbas:null:nc1:0.
        return "cbas:" + Stream.of(identifiers).map(String::valueOf).collect(Collectors.joining(":"));
    }

    @Override
    public Class<?> getRecordClass() {
        return ByteBuf.class;
    }

    /**
     * The Bucket parameter shadows the bucket-name field, so the warning and coordinate receive
     * the metadata entity, not the name string; this must run after configure has set uuid and the
     * timeouts.
     */
    public void calculateStartingPoint(Bucket bucket, MetadataProvider mdProvider, List<Dataset> shadows, boolean force)
            throws HyracksDataException, AlgebricksException {
        // A fresh controller client reads the bucket's current session state, and messages
        // arriving during the fetch are acked and released by ackAndRelease.
        Client ccClient = getCcClient(mdProvider.getApplicationContext().getServiceContext());
        currentState =
                DcpUtil.fetchCurrentState(ccClient, CouchbaseConnectorFactory::ackAndRelease, CouchbaseConnectorFactory::ackAndRelease);
        // An empty stored UUID or force adopts the live UUID; otherwise a different live UUID logs
        // a warning and fails with error code 24 before any state is aggregated.
        if (uuid.isEmpty() || force) {
            // just connect, no need to verify
            uuid = currentState.getUuid();
        } else if (!uuid.equals(currentState.getUuid())) {
            // the bucket UUID changed, stop right there
            LOGGER.warn("The bucket ({}) UUID was changed from {} to {}", bucket, uuid, currentState.getUuid());
            throw new AnalyticsHyracksException(24);
        }

        coordinate(bucket, mdProvider, shadows);
    }

    private void coordinate(Bucket bucket, MetadataProvider mdProvider, List<Dataset> shadows)
            throws HyracksDataException {
        try {
            // Any failure, checked or unchecked, is rethrown as HyracksDataException; on success
            // state replaces the previous value.
            state = DcpUtil.aggregateDcpState(bucket, mdProvider, shadows, currentState, dcpCollectionTimeout);
            // Method references keep state.min and state.max from being evaluated unless the
            // DCPDEBUG level is enabled.
            LOGGER.log(LoggingUtil.CustomLevel.DCPDEBUG, "Resuming DCP streaming from {} catching up to {}",
                    state::min, state::max);
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
    }

    public int getNumOfBucketPartitions() {
        return numOfBucketPartitions;
    }

    @Override
    public List<String> getRecordReaderNames() {
        return Collections.singletonList("cbas");
    }

    public String getUuid() {
        return uuid;
    }

    private void initDefaultConfig() {
        IAnalyticsApplicationContext appCtx = (IAnalyticsApplicationContext) serviceContext.getApplicationContext();
        AnalyticsNcProperties ncProperties = appCtx.getNcProperties();
        // Node properties are given in seconds and converted to milliseconds, so a 30 second
        // setting becomes 30000.
        configProviderTotalTimeout = TimeUnit.SECONDS.toMillis(ncProperties.getBucketConfigTotalTimeout());
        configProviderAttemptTimeout = TimeUnit.SECONDS.toMillis(ncProperties.getBucketConfigAttemptTimeout());
        dcpChannelAttemptTimeout = TimeUnit.SECONDS.toMillis(ncProperties.getDcpChannelConnectAttemptTimeout());
        dcpChannelTotalTimeout = TimeUnit.SECONDS.toMillis(ncProperties.getDcpChannelConnectTotalTimeout());
        dcpCollectionTimeout = TimeUnit.SECONDS.toMillis(ncProperties.getCollectDcpStateFromNodesTimeout());
    }
}
