/*
 * Wraps an AsterixDB cluster-controller application context, passing most getters straight to the
 * delegate while owning the analytics-specific state: two fair read-write locks, a consistency
 * manager, a link reference store, a topology manager, the embedded NC context and a table of
 * shared link monitors. The constructor links this wrapper into the cluster state manager and
 * receptionist before building the objects that take `this`. Threads that need the embedded NC
 * block in `ensureEmbeddedNcAppCtx` until `registerEmbeddedNc` supplies it. Link monitors are
 * keyed by the aggregate link and counted by the set of links using them: `ensureLinkMonitor` adds
 * a user, and `stopLinkMonitor` removes one, shutting the monitor down when none remain.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.compat.ProductVersion;
import com.couchbase.analytics.config.AnalyticsCcProperties;
import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.couchbase.analytics.control.rebalance.TopologyManager;
import com.couchbase.analytics.dcp.IConsistencyManager;
import com.couchbase.analytics.external.ICbLinkReference;
import com.couchbase.analytics.metadata.CachingLinkReferenceStore;
import com.couchbase.analytics.metadata.ILinkReferenceStore;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.metadata.LinkMonitor;
import com.couchbase.analytics.request.AnalyticsReceptionist;
import com.couchbase.analytics.topology.ITopologyManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.asterix.common.api.IConfigValidator;
import org.apache.asterix.common.api.ICoordinationService;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.api.INodeJobTracker;
import org.apache.asterix.common.api.IReceptionist;
import org.apache.asterix.common.api.IRequestTracker;
import org.apache.asterix.common.cluster.ClusterPartition;
import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.asterix.common.cluster.IGlobalRecoveryManager;
import org.apache.asterix.common.config.ActiveProperties;
import org.apache.asterix.common.config.CompilerProperties;
import org.apache.asterix.common.config.ExtensionProperties;
import org.apache.asterix.common.config.ExternalProperties;
import org.apache.asterix.common.config.MessagingProperties;
import org.apache.asterix.common.config.MetadataProperties;
import org.apache.asterix.common.config.NodeProperties;
import org.apache.asterix.common.config.ReplicationProperties;
import org.apache.asterix.common.config.StorageProperties;
import org.apache.asterix.common.config.TransactionProperties;
import org.apache.asterix.common.context.IStorageComponentProvider;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.external.IAdapterFactoryService;
import org.apache.asterix.common.metadata.IMetadataBootstrap;
import org.apache.asterix.common.metadata.IMetadataLockUtil;
import org.apache.asterix.common.replication.INcLifecycleCoordinator;
import org.apache.asterix.common.storage.ICompressionManager;
import org.apache.asterix.common.transactions.IResourceIdManager;
import org.apache.asterix.common.transactions.ITxnIdFactory;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.api.application.ICCServiceContext;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.job.IJobLifecycleListener;
import org.apache.hyracks.control.cc.ClusterControllerService;
import org.apache.hyracks.control.cc.NodeControllerState;
import org.apache.hyracks.storage.common.IStorageManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsCcApplicationContext implements IAnalyticsCcApplicationContext {
    private static final Logger LOGGER = LogManager.getLogger();
    private final ICcApplicationContext delegate;
    private final AnalyticsCcProperties ccProperties;
    /**
     * Both locks are created fair (`true`) and owned here rather than by the delegate, while
     * `getCompilationLock` still comes from the delegate.
     */
    private final ReentrantReadWriteLock rebalanceLock = new ReentrantReadWriteLock(true);
    private final ReentrantReadWriteLock connectionLock = new ReentrantReadWriteLock(true);
    private final IConsistencyManager consistencyManager;
    private final ILinkReferenceStore linkRepository;
    private final INsServerHelper nsServerHelper;
    private final ITopologyManager topologyManager;
    /**
     * Volatile so that `getEmbeddedNcAppCtx` sees the value stored by `registerEmbeddedNc` without
     * locking; it stays null until registration.
     */
    private volatile AnalyticsNcApplicationContext embeddedNcAppCtx;
    /**
     * Key is the aggregate link's name; left is the set of link names currently using the monitor,
     * right is the shared monitor. Every access happens inside a synchronized method on this
     * object.
     */
    private final Map<LinkFullyQualifiedName, Pair<Set<LinkFullyQualifiedName>, LinkMonitor>> linkMonitors =
            new HashMap<>();

    public AnalyticsCcApplicationContext(ICcApplicationContext delegate, INsServerHelper nsServerHelper,
            AnalyticsCcProperties ccProperties) {
        this.delegate = delegate;
        this.nsServerHelper = nsServerHelper;
        this.ccProperties = ccProperties;
        // Registers this wrapper, not the delegate, so the cluster state manager reaches the
        // analytics-specific getters.
        this.delegate.getClusterStateManager().setCcAppCtx(this);
        // A partition id of -1 means none is configured; otherwise the metadata partition is built
        // with that id on the configured metadata node.
        if (ccProperties.getMetadataPartitionId() != -1) {
            ClusterPartition metadataPartition = new ClusterPartition(ccProperties.getMetadataPartitionId(),
                    this.delegate.getMetadataProperties().getMetadataNodeName(), 0);
            getClusterStateManager().setMetadataPartitionId(metadataPartition);
        }
        // The cast on the next line requires the delegate's receptionist to be an
        // `AnalyticsReceptionist`; any other type fails here with a ClassCastException.
        consistencyManager = new ConsistencyManager(delegate);
        ((AnalyticsReceptionist) getReceptionist()).setConsistencyManager(consistencyManager);
        // The caching store receives this context, and the object returned by `monitorLinkUpdates`
        // is what gets kept and registered, not necessarily the store passed in.
        this.linkRepository = nsServerHelper.monitorLinkUpdates(new CachingLinkReferenceStore(this));
        nsServerHelper.registerLinkRepository(linkRepository);
        // Built last, so the topology manager receives `this` with every other field already
        // assigned.
        topologyManager = new TopologyManager(this);
    }

    @Override
    public StorageProperties getStorageProperties() {
        return delegate.getStorageProperties();
    }

    @Override
    public TransactionProperties getTransactionProperties() {
        return delegate.getTransactionProperties();
    }

    @Override
    public CompilerProperties getCompilerProperties() {
        return delegate.getCompilerProperties();
    }

    @Override
    public MetadataProperties getMetadataProperties() {
        return delegate.getMetadataProperties();
    }

    @Override
    public ExternalProperties getExternalProperties() {
        return delegate.getExternalProperties();
    }

    @Override
    public ActiveProperties getActiveProperties() {
        return delegate.getActiveProperties();
    }

    @Override
    public org.apache.asterix.common.config.BuildProperties getBuildProperties() {
        return delegate.getBuildProperties();
    }

    @Override
    public IStorageManager getStorageManager() {
        return delegate.getStorageManager();
    }

    @Override
    public ReplicationProperties getReplicationProperties() {
        return delegate.getReplicationProperties();
    }

    @Override
    public MessagingProperties getMessagingProperties() {
        return delegate.getMessagingProperties();
    }

    @Override
    public NodeProperties getNodeProperties() {
        return delegate.getNodeProperties();
    }

    @Override
    public ICCServiceContext getServiceContext() {
        return delegate.getServiceContext();
    }

    @Override
    public IGlobalRecoveryManager getGlobalRecoveryManager() {
        return delegate.getGlobalRecoveryManager();
    }

    @Override
    public IJobLifecycleListener getActiveNotificationHandler() {
        return delegate.getActiveNotificationHandler();
    }

    @Override
    public IHyracksClientConnection getHcc() throws HyracksDataException {
        return delegate.getHcc();
    }

    @Override
    public IResourceIdManager getResourceIdManager() {
        return delegate.getResourceIdManager();
    }

    @Override
    public IStorageComponentProvider getStorageComponentProvider() {
        return delegate.getStorageComponentProvider();
    }

    @Override
    public Object getExtensionManager() {
        return delegate.getExtensionManager();
    }

    @Override
    public INcLifecycleCoordinator getNcLifecycleCoordinator() {
        return delegate.getNcLifecycleCoordinator();
    }

    @Override
    public INsServerHelper getNsServerHelper() {
        return nsServerHelper;
    }

    @Override
    public AnalyticsCcProperties getCcProperties() {
        return ccProperties;
    }

    @Override
    public IMetadataLockManager getMetadataLockManager() {
        return delegate.getMetadataLockManager();
    }

    @Override
    public IMetadataLockUtil getMetadataLockUtil() {
        return delegate.getMetadataLockUtil();
    }

    @Override
    public IClusterStateManager getClusterStateManager() {
        return delegate.getClusterStateManager();
    }

    @Override
    public IMetadataBootstrap getMetadataBootstrap() {
        return delegate.getMetadataBootstrap();
    }

    /**
     * Synchronized so `notifyAll` can run; it wakes every thread waiting in
     * `ensureEmbeddedNcAppCtx`.
     */
    public synchronized void registerEmbeddedNc(AnalyticsNcApplicationContext embeddedNcAppCtx) {
        this.embeddedNcAppCtx = embeddedNcAppCtx;
        this.notifyAll();
    }

    /**
     * Does not block; returns null before `registerEmbeddedNc` has been called.
     */
    public AnalyticsNcApplicationContext getEmbeddedNcAppCtx() {
        return embeddedNcAppCtx;
    }

    /**
     * The loop re-checks after each wakeup, so spurious wakeups are harmless. `wait` releases this
     * object's monitor, so the synchronized link-monitor methods stay usable while a caller waits.
     * An interrupt ends the wait with InterruptedException.
     */
    public synchronized AnalyticsNcApplicationContext ensureEmbeddedNcAppCtx() throws InterruptedException {
        while (embeddedNcAppCtx == null) {
            this.wait();
        }
        return embeddedNcAppCtx;
    }

    @Override
    public ExtensionProperties getExtensionProperties() {
        return delegate.getExtensionProperties();
    }

    @Override
    public INodeJobTracker getNodeJobTracker() {
        return delegate.getNodeJobTracker();
    }

    /**
     * The coordination service is the NS server helper, not the delegate's.
     */
    @Override
    public ICoordinationService getCoordinationService() {
        return getNsServerHelper();
    }

    @Override
    public ITxnIdFactory getTxnIdFactory() {
        return delegate.getTxnIdFactory();
    }

    @Override
    public ICompressionManager getCompressionManager() {
        return delegate.getCompressionManager();
    }

    @Override
    public ReentrantReadWriteLock getCompilationLock() {
        return delegate.getCompilationLock();
    }

    @Override
    public ReentrantReadWriteLock getRebalanceLock() {
        return rebalanceLock;
    }

    @Override
    public ReentrantReadWriteLock getConnectionLock() {
        return connectionLock;
    }

    @Override
    public IReceptionist getReceptionist() {
        return delegate.getReceptionist();
    }

    @Override
    public IRequestTracker getRequestTracker() {
        return delegate.getRequestTracker();
    }

    @Override
    public IConsistencyManager getConsistencyManager() {
        return consistencyManager;
    }

    @Override
    public IConfigValidator getConfigValidator() {
        return delegate.getConfigValidator();
    }

    @Override
    public IAdapterFactoryService getAdapterFactoryService() {
        return delegate.getAdapterFactoryService();
    }

    public ILinkReferenceStore getLinkRepository() {
        return linkRepository;
    }

    /**
     * Looks the node up through the cluster controller's node manager; the cast requires the
     * controller service to be a `ClusterControllerService`. The result is empty when the node is
     * not registered or its config carries no binaries version.
     */
    public Optional<ProductVersion> getNcBinariesVersion(String nodeId) {
        NodeControllerState ncState =
                ((ClusterControllerService) getServiceContext().getControllerService()).getNodeManager()
                        .getNodeControllerState(nodeId);
        if (ncState == null) {
            LOGGER.warn("returning unknown version on unregistered node: {}", nodeId);
            return Optional.empty();
        }
        String nodeVersion =
                (String) ncState.getConfig().get(AnalyticsNcProperties.Option.BINARIES_VERSION.toSerializable());
        if (nodeVersion == null) {
            return Optional.empty();
        }
        return Optional.of(ProductVersion.valueOf(nodeVersion));
    }

    /**
     * Returns the `compareTo` result against `reference`; an unknown version yields -1, so an
     * unregistered node counts as older than any reference.
     */
    public int compareNcVersion(String nodeId, ProductVersion reference) {
        Optional<ProductVersion> binariesVersion = getNcBinariesVersion(nodeId);
        return binariesVersion.map(productVersion -> productVersion.compareTo(reference)).orElse(-1);
    }

    /**
     * Resolves the link to its aggregate and rejects a Local link that is its own aggregate.
     * Otherwise it creates the aggregate's monitor on first use, records this link as a user and
     * asks the monitor to cover the given buckets.
     */
    public synchronized void ensureLinkMonitor(ICbLinkReference linkRef, Collection<String> buckets)
            throws HyracksDataException {
        ICbLinkReference finalLinkRef = linkRef.aggregate();
        if (linkRef.getLink().getType() == Link.LinkType.CB_LOCAL
                && finalLinkRef.getFullyQualifiedName().equals(linkRef.getFullyQualifiedName())) {
            throw new IllegalStateException("cannot monitor an aggregate link!");
        }
        Pair<Set<LinkFullyQualifiedName>, LinkMonitor> monitor =
                linkMonitors.computeIfAbsent(finalLinkRef.getFullyQualifiedName(),
                        linkName -> Pair.of(new HashSet<>(), new LinkMonitor(finalLinkRef, this)));
        // The user set ignores duplicates, so ensuring the same link twice still needs only one
        // `stopLinkMonitor` to release it.
        monitor.getLeft().add(linkRef.getFullyQualifiedName());
        LOGGER.debug("registered link {} on aggregate link monitor {} (now used by {})",
                linkRef.getFullyQualifiedDisplayName(), finalLinkRef.getFullyQualifiedDisplayName(), monitor.getLeft());
        // Runs on every call, even when the link was already registered, so later calls can add
        // buckets to an existing monitor.
        monitor.getRight().ensureMonitoringBuckets(buckets);
    }

    /**
     * Example: links A and B share aggregate X. After `ensure(A)` and `ensure(B)` the user set is
     * {A, B}; `stop(A)` leaves {B} and keeps the monitor; `stop(B)` empties the set, deinitializes
     * the monitor and drops the entry, so a later ensure builds a fresh one.
     */
    public synchronized void stopLinkMonitor(ICbLinkReference linkRef) {
        ICbLinkReference finalLinkRef = linkRef.aggregate();
        Pair<Set<LinkFullyQualifiedName>, LinkMonitor> monitor =
                linkMonitors.get(finalLinkRef.getFullyQualifiedName());
        if (monitor == null) {
            LOGGER.warn("request to stop link monitor {} whose aggregate {} is not running",
                    linkRef.getFullyQualifiedDisplayName(), finalLinkRef.getFullyQualifiedDisplayName());
            return;
        }
        // A link not in the user set only logs a warning, so repeated stops do not disturb other
        // users.
        if (!monitor.getLeft().remove(linkRef.getFullyQualifiedName())) {
            LOGGER.warn("request to stop link monitor {} that is not running (aggregated on {})",
                    linkRef.getFullyQualifiedDisplayName(), finalLinkRef.getFullyQualifiedDisplayName());
            return;
        }
        if (monitor.getLeft().isEmpty()) {
            LOGGER.debug("stopping aggregate link monitor {} after removing final link {}",
                    finalLinkRef.getFullyQualifiedDisplayName(), linkRef.getFullyQualifiedDisplayName());
            // Deinitialized before the entry is removed; both happen under the same lock, so no
            // ensure call can pick up the dying monitor.
            monitor.getRight().deinit();
            linkMonitors.remove(finalLinkRef.getFullyQualifiedName());
        } else {
            LOGGER.debug("unregistered link {} from aggregate link monitor {} (still used by {})",
                    linkRef.getFullyQualifiedDisplayName(), finalLinkRef.getFullyQualifiedDisplayName(),
                    monitor.getLeft());
        }
    }

    @Override
    public synchronized LinkMonitor getLinkMonitor(ICbLinkReference linkRef) {
        // Expects `ensureLinkMonitor` to have registered the aggregate. With no entry, `get`
        // returns null and `getRight` throws a NullPointerException.
        return linkMonitors.get(linkRef.aggregate().getFullyQualifiedName()).getRight();
    }

    @Override
    public ITopologyManager getTopologyManager() {
        return topologyManager;
    }
}
