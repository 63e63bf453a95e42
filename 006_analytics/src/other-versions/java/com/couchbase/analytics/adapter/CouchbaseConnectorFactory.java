/*
 * Builds the DCP record readers that stream a Couchbase bucket into an analytics feed. On the
 * cluster controller, configure reads the bucket and optional external nodes and credentials, asks
 * a short-lived client for the bucket's partition count, and assigns those partitions round-robin
 * to the cluster locations in schedule. calculateStartingPoint then fetches the bucket's current
 * DCP state, checks it against the stored UUID and aggregates it with the shadow datasets into
 * state. The factory is then serialized to the worker nodes, where createRecordReader opens a
 * streaming client over only the partitions assigned to that reader's location index; the
 * transient fields stay behind.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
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
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.api.application.IServiceContext;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.network.INetworkSecurityConfig;
import org.apache.hyracks.api.network.INetworkSecurityManager;
import org.apache.hyracks.api.service.IControllerService;
import org.apache.hyracks.util.trace.ITracer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CouchbaseConnectorFactory implements IRecordReaderFactory<ByteBuf> {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LogManager.getLogger();
    public static final String FIELD_BUCKET_NAME = "BucketName";
    private String bucket;
    private StaticCredentialsProvider staticCredentialsProvider;
    /**
     * Filled only when the configuration names external nodes; it stays empty for the local
     * cluster's bucket.
     */
    private List<InetSocketAddress> couchbaseNodes = new ArrayList<>();
    private int numOfBucketPartitions;
    private String uuid;
    /**
     * Indexed by bucket partition id; each value is the index of the location that streams that
     * partition.
     */
    private int[] schedule;
    private String entityId;
    /**
     * Set by calculateStartingPoint through coordinate, and handed as-is to every reader built by
     * createRecordReader.
     */
    private AggregatedShadowState state;
    private DcpClientNcProperties clientProperties;

    // Transient members...
    private transient AlgebricksAbsolutePartitionConstraint locationConstraints;
    private transient IServiceContext serviceContext;
    /**
     * Holds the snapshot fetched in calculateStartingPoint for coordinate to use; it is not
     * serialized.
     */
    private transient SessionState currentState;

    /**
     * Builds the constraint once from the cluster's current locations and caches it. It needs
     * serviceContext from configure, so it only works where configure ran, since both fields are
     * transient.
     */
    public AlgebricksAbsolutePartitionConstraint getPartitionConstraint() {
        if (locationConstraints == null) {
            ICcApplicationContext appContext =
                    (ICcApplicationContext) serviceContext.getApplicationContext();
            IClusterStateManager csm = appContext.getClusterStateManager();
            locationConstraints =
                    new AlgebricksAbsolutePartitionConstraint(csm.getClusterLocations().getLocations());
        }
        return locationConstraints;
    }

    @Override
    public void configure(IServiceContext serviceContext, Map<String, String> configuration)
            throws AlgebricksException, HyracksDataException {
        this.serviceContext = serviceContext;
        IAnalyticsApplicationContext appCtx =
                (IAnalyticsApplicationContext) serviceContext.getApplicationContext();
        // Reading these node properties here lets readers on other nodes use the serialized
        // values.
        clientProperties = DcpClientNcProperties.of(appCtx);

        // Connector
        bucket = configuration.get(FIELD_BUCKET_NAME);
        if (bucket == null) {
            throw new IllegalArgumentException("Bucket is not specified");
        }

        // A nodes entry selects an external cluster. It is also the only place
        // staticCredentialsProvider is set, which is what isInternalBucket tests.
        if (configuration.containsKey("nodes")) {
            // Adds to the field list rather than replacing it. An entry that yields no address at
            // all leaves the list empty and fails with error 2.
            parseHosts(configuration.get("nodes"), couchbaseNodes);
            if (couchbaseNodes.isEmpty()) {
                throw new AnalyticsAlgebricksException(2, new Serializable[] { "nodes" });
            }
            // With no username given, the bucket name is used as the user.
            String username = configuration.getOrDefault("username", bucket);
            String password = configuration.getOrDefault("password", "");
            this.staticCredentialsProvider = new StaticCredentialsProvider(username, password);
        }

        ExternalDataUtils.setNumberOfKeys(configuration, 1);
        ExternalDataUtils.setChangeFeed(configuration, "true");
        ExternalDataUtils.setRecordWithMeta(configuration, "true");

        entityId = configuration.get("feed");

        // The cast means configure must run with a controller-side context. This call must precede
        // distributePartitions, which sizes schedule from its result.
        fetchNumOfBucketPartitions((ICCServiceContext) serviceContext);
        uuid = configuration.get("UUID");
        distributePartitions();

        // These entries change the caller's configuration map, so the parser built later finds the
        // keys at field index 0 and the indicator 1.
        configuration.put("parser-factory", CouchbaseParserFactory.class.getName());
        ExternalDataUtils.setChangeFeed(configuration, "true");
        ExternalDataUtils.setRecordWithMeta(configuration, "true");
        configuration.put("key-indexes", "0");
        configuration.put("key-indicators", "1");
    }

    private int fetchNumOfBucketPartitions(ICCServiceContext ctx) throws HyracksDataException {
        // Opens a one-off client just to read the count; the result is both stored and returned.
        numOfBucketPartitions = DcpUtil.fetchNumOfPartitions(
                newNonStreamingClient(bucket, ctx, isInternalBucket(), staticCredentialsProvider, couchbaseNodes));
        return numOfBucketPartitions;
    }

    // Assigns bucket partitions to the cluster locations round-robin
    private void distributePartitions() {
        // With 1024 partitions and 3 locations, partition 0 goes to location 0, 1 to 1, 2 to 2, 3
        // to 0 again. Location 0 gets 342 partitions and the other two get 341 each.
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
        // StringUtils.split drops empty tokens, so "a,,b" yields only "a" and "b". Each spec adds
        // its address or addresses to the list.
        for (String hostSpec : StringUtils.split(input, ',')) {
            NsServerUtil.parseHost(hostSpec, couchbaseNodes);
        }
    }

    /**
     * Builds a client for one-off metadata queries, not for a feed stream. It uses controller
     * properties and the factory event loop group, and sets no partition list or flow-control
     * callback. The connection is named "cbas:" plus the bucket.
     */
    public static Client newNonStreamingClient(String bucket, ICCServiceContext serviceContext, boolean internal,
            StaticCredentialsProvider staticCredentialsProvider, List<InetSocketAddress> nodes) {
        IAnalyticsApplicationContext appCtx =
                (IAnalyticsApplicationContext) serviceContext.getApplicationContext();
        DcpClientProperties clientProperties = DcpClientProperties.of(appCtx);
        Client.Builder builder = Client.builder().bucket(bucket)
                .configProviderTotalTimeout(clientProperties.getConfigProviderTotalTimeout())
                .dcpChannelTotalTimeout(clientProperties.getDcpChannelTotalTimeout())
                .dcpChannelAttemptTimeout(clientProperties.getDcpChannelAttemptTimeout())
                .configProviderAttemptTimeout(clientProperties.getConfigProviderAttemptTimeout())
                .configProviderReconnectDelay(CouchbaseConnectionUtils.CONFIG_PROVIDER_DELAY)
                .dcpChannelsReconnectDelay(CouchbaseConnectionUtils.DCP_CHANNEL_DELAY)
                .controlParam(DcpControl.Names.CONNECTION_BUFFER_SIZE, 128 * 1024)
                .controlParam(DcpControl.Names.SUPPORTS_CURSOR_DROPPING, Boolean.TRUE.toString())
                .controlParam(DcpControl.Names.ENABLE_NOOP, Boolean.TRUE.toString())
                .controlParam(DcpControl.Names.SET_NOOP_INTERVAL, 120).bufferAckWatermark(20)
                .connectionNameGenerator(() -> generateConnectionName(bucket))
                .eventLoopGroup(EventLoopProvider.getFactoryEventLoopGroup())
                .configPort(8091);
        // SSL must be set before configureCredentialsNodes, which reads builder.sslEnabled() to
        // choose the ns_server address.
        configClientSslSettings(builder, serviceContext);

        return configureCredentialsNodes(builder, () -> appCtx, internal, staticCredentialsProvider,
                nodes).build();
    }

    /**
     * The ack comes before the release because the handle reads the message. Releasing first would
     * hand it a freed buffer.
     */
    public static void ackAndRelease(DcpAckHandle handle, ByteBuf message) {
        handle.ack(message);
        ReferenceCountUtil.release(message);
    }

    @Override
    public IRecordReader<? extends ByteBuf> createRecordReader(IHyracksTaskContext ctx, int partition)
            throws HyracksDataException {
        INCServiceContext serviceContext = ctx.getJobletContext().getServiceContext();
        String nodeName = serviceContext.getNodeId();
        // Collects every partition whose schedule entry equals this reader's partition. With 3
        // locations, reader 1 gets partitions 1, 4, 7 and so on.
        ArrayList<Short> vbuckets = new ArrayList<>();
        for (short i = 0; i < schedule.length; i++) {
            if (schedule[i] == partition) {
                vbuckets.add(i);
            }
        }

        short[] vbids = new short[vbuckets.size()];
        for (int i = 0; i < vbuckets.size(); i++) {
            vbids[i] = vbuckets.get(i);
        }

        ITracer tracer = serviceContext.getTracer();
        IDcpPerformanceTracer dcpTracer = DcpPerformanceTracer.create(tracer);
        // Uses the same timeouts and DCP controls as the non-streaming client, plus the partition
        // subset and a tracer as flow-control callback. The connection name includes the feed,
        // node and partition, such as "cbas:feed1:nc1:2".
        Client.Builder builder = Client.builder()
                .eventLoopGroup(EventLoopProvider.getConnectorEventLoopGroup())
                .bucket(bucket).configProviderTotalTimeout(clientProperties.getConfigProviderTotalTimeout())
                .dcpChannelTotalTimeout(clientProperties.getDcpChannelTotalTimeout())
                .dcpChannelAttemptTimeout(clientProperties.getDcpChannelAttemptTimeout())
                .configProviderAttemptTimeout(clientProperties.getConfigProviderAttemptTimeout())
                .configProviderReconnectDelay(CouchbaseConnectionUtils.CONFIG_PROVIDER_DELAY)
                .dcpChannelsReconnectDelay(CouchbaseConnectionUtils.DCP_CHANNEL_DELAY)
                .controlParam(DcpControl.Names.CONNECTION_BUFFER_SIZE, 128 * 1024)
                .controlParam(DcpControl.Names.SUPPORTS_CURSOR_DROPPING, Boolean.TRUE.toString())
                .controlParam(DcpControl.Names.ENABLE_NOOP, Boolean.TRUE.toString())
                .controlParam(DcpControl.Names.SET_NOOP_INTERVAL, 120).bufferAckWatermark(20).vbuckets(vbids)
                .connectionNameGenerator(() -> generateConnectionName(entityId, nodeName, partition))
                .flowControlCallback(dcpTracer);
        configClientSslSettings(builder, serviceContext);
        Client client = configureCredentialsNodes(builder,
                () -> (IAnalyticsApplicationContext) serviceContext.getApplicationContext(),
                isInternalBucket(), staticCredentialsProvider, couchbaseNodes).build();
        // The reader owns the client and starts from the shared aggregated state; the broadcast
        // count comes from the node properties.
        return new CouchbaseConnector(ctx, client, vbids, state, dcpTracer,
                clientProperties.getDcpStateBroadcastMutationCount());
    }

    private static Client.Builder configureCredentialsNodes(Client.Builder builder,
            Supplier<IAnalyticsApplicationContext> contextSupplier, boolean internalBucket,
            StaticCredentialsProvider staticCredentialsProvider, List<InetSocketAddress> couchbaseNodes) {

        // Internal buckets authenticate through the local ns_server helper at one fixed address
        // and ignore couchbaseNodes. External clusters use the static credentials and let the
        // client discover further nodes.
        if (internalBucket) {
            // Bucket of the local cluster, reached through ns_server
            IAnalyticsApplicationContext appContext = contextSupplier.get();
            // The SSL address comes from node properties and the plain address from controller
            // properties.
            InetSocketAddress nsServerAddress = builder.sslEnabled()
                    ? appContext.getNcProperties().getNsServerSslInetSocketAddress()
                    : appContext.getCcProperties().getNsServerInetSocketAddress();
            builder.credentialsProvider(appContext.getNsServerHelper().getAuthorizationProvider())
                    .clusterAt(new InetSocketAddress[] { nsServerAddress });
            builder.dynamicConfigurationNodes(false);
        } else {
            // External Couchbase
            builder.credentialsProvider(staticCredentialsProvider).clusterAt(couchbaseNodes);
            builder.dynamicConfigurationNodes(true);
        }
        return builder;
    }

    private boolean isInternalBucket() {
        return staticCredentialsProvider == null;
    }

    /**
     * Uses String.valueOf, so a null identifier shows as "null". For example ("b", 3) gives
     * "cbas:b:3".
     */
    private static String generateConnectionName(Object... identifiers) {
        return "cbas:" + Stream.of(identifiers).map(String::valueOf).collect(Collectors.joining(":"));
    }

    @Override
    public Class<?> getRecordClass() {
        return ByteBuf.class;
    }

    /**
     * The bucket argument's name is used for the client instead of the configured field. Both ack
     * callbacks go through ackAndRelease so every message fetched while reading state is freed.
     */
    public void calculateStartingPoint(Bucket bucket, MetadataProvider mdProvider, List<Dataset> shadows,
            boolean force) throws HyracksDataException, AlgebricksException {
        Client ccClient =
                newNonStreamingClient(bucket.getBucketName(), mdProvider.getApplicationContext().getServiceContext(),
                        isInternalBucket(), staticCredentialsProvider, couchbaseNodes);
        currentState =
                DcpUtil.fetchCurrentState(ccClient, CouchbaseConnectorFactory::ackAndRelease,
                        CouchbaseConnectorFactory::ackAndRelease);

        // Has uuid been set?
        if (uuid.isEmpty() || force) {
            uuid = currentState.getUuid();
        } else if (!uuid.equals(currentState.getUuid())) {
            LOGGER.warn("The bucket ({}) UUID was changed from {} to {}", bucket, uuid, currentState.getUuid());
            throw new AnalyticsHyracksException(24);
        }

        coordinate(bucket, mdProvider, shadows);
    }

    private void coordinate(Bucket bucket, MetadataProvider mdProvider, List<Dataset> shadows)
            throws HyracksDataException {
        try {
            // Combines the live state with the shadow datasets' progress, bounded by the
            // collection timeout.
            state = DcpUtil.aggregateDcpState(bucket, mdProvider, shadows, currentState,
                    clientProperties.getDcpCollectionTimeout());
            // Method references defer the min and max calls until the custom level is enabled.
            LOGGER.log(LoggingUtil.CustomLevel.DCPDEBUG, "Resuming DCP streaming from {} catching up to {}",
                    state::min, state::max);
        } catch (Exception e) {
            // Any failure, checked or not, is wrapped so callers see only HyracksDataException.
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

    private static void configClientSslSettings(Client.Builder builder, IServiceContext serviceContext) {
        IControllerService controllerService = serviceContext.getControllerService();
        INetworkSecurityManager networkSecurityManager = controllerService.getNetworkSecurityManager();
        INetworkSecurityConfig securityConfig = networkSecurityManager.getConfiguration();
        // Keystore settings are applied only with SSL on; otherwise the builder keeps its
        // defaults. The keystore path is made absolute for the client.
        if (securityConfig.isSslEnabled()) {
            builder.sslEnabled(securityConfig.isSslEnabled())
                    .sslKeystoreFile(securityConfig.getKeyStoreFile().getAbsolutePath())
                    .sslKeystorePassword(securityConfig.getKeyStorePassword());
        }
    }

}
