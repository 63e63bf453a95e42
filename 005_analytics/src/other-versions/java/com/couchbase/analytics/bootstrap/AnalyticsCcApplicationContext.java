/*
 * Serves as the cluster-controller application context: almost every getter forwards to the
 * wrapped ICcApplicationContext, while this class owns its own locks, recovery semaphores,
 * consistency manager, topology manager and link stats tracker. The constructor wires the pieces
 * in a fixed order, registering itself with the cluster state manager and the NS server helper.
 * The embedded NC context is handed over through wait/notify on this object's monitor. Link
 * monitors are shared per aggregate link and reference-counted by the set of member link names,
 * with all map access serialized by synchronized methods.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.compat.ProductVersion;
import com.couchbase.analytics.config.AnalyticsCcProperties;
import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.couchbase.analytics.control.rebalance.TopologyManager;
import com.couchbase.analytics.dcp.IConsistencyManager;
import com.couchbase.analytics.external.ICbLinkReference;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.metadata.LinkMonitor;
import com.couchbase.analytics.request.AnalyticsReceptionist;
import com.couchbase.analytics.stats.ILinkStatsTracker;
import com.couchbase.analytics.stats.LinkStatsTracker;
import com.couchbase.analytics.topology.ITopologyManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.asterix.common.api.IConfigValidator;
import org.apache.asterix.common.api.ICoordinationService;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.api.INodeJobTracker;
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
import org.apache.hyracks.api.result.IResultSet;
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
     * Created fair (true), so waiting threads acquire the lock in roughly arrival order and a
     * steady stream of readers cannot starve a writer.
     */
    private final ReentrantReadWriteLock rebalanceLock = new ReentrantReadWriteLock(true);
    private final ReentrantReadWriteLock connectionLock = new ReentrantReadWriteLock(true);
    /**
     * A single permit makes each of these semaphores a mutex that, unlike a lock, may be released
     * by a thread other than the one that acquired it.
     */
    private final Semaphore replicasRecoveryMutex = new Semaphore(1);
    private final Semaphore globalRecoveryMutex = new Semaphore(1);
    private final IConsistencyManager consistencyManager;
    private final INsServerHelper nsServerHelper;
    private final ILinkStatsTracker linkStatsTracker;
    /**
     * Volatile so that the unsynchronized getEmbeddedNcAppCtx sees the value written by
     * registerEmbeddedNc.
     */
    private volatile AnalyticsNcApplicationContext embeddedNcAppCtx;
    /**
     * Keyed by the aggregate link name; the left set holds every member link currently using the
     * monitor on the right. Accessed only inside synchronized methods.
     */
    private final Map<LinkFullyQualifiedName, Pair<Set<LinkFullyQualifiedName>, LinkMonitor>> linkMonitors =
            new HashMap<>();
    private ITopologyManager topologyManager;

    /**
     * Steps run in order: this is registered with the cluster state manager and the NS server
     * helper before linkStatsTracker is assigned, so anything they call back during construction
     * sees a null link stats tracker.
     */
    public AnalyticsCcApplicationContext(ICcApplicationContext delegate, INsServerHelper nsServerHelper,
            AnalyticsCcProperties ccProperties) {
        this.delegate = delegate;
        this.nsServerHelper = nsServerHelper;
        this.ccProperties = ccProperties;
        delegate.getClusterStateManager().setCcAppCtx(this);
        int metadataPartitionId = ccProperties.getMetadataPartitionId();
        // Integer.MIN_VALUE means no metadata partition id was configured, and the cluster state
        // manager is left untouched.
        if (metadataPartitionId != Integer.MIN_VALUE) {
            ClusterPartition metadataPartition = new ClusterPartition(ccProperties.getMetadataPartitionId(),
                    delegate.getMetadataProperties().getMetadataNodeName(), 0);
            getClusterStateManager().setMetadataPartitionId(metadataPartition);
        }
        this.consistencyManager = new ConsistencyManager(delegate);
        // The receptionist obtained from the delegate must be an AnalyticsReceptionist, or
        // getReceptionist throws ClassCastException.
        getReceptionist().setConsistencyManager(consistencyManager);
        // The topology manager receives this context before linkStatsTracker is set.
        topologyManager = new TopologyManager(this);
        nsServerHelper.registerAppCtx(this);
        linkStatsTracker = new LinkStatsTracker();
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
    public IResultSet getResultSet() throws HyracksDataException {
        return delegate.getResultSet();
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
     * Synchronized with ensureEmbeddedNcAppCtx; notifyAll wakes every thread blocked there waiting
     * for the NC context.
     */
    public synchronized void registerEmbeddedNc(AnalyticsNcApplicationContext embeddedNcAppCtx) {
        this.embeddedNcAppCtx = embeddedNcAppCtx;
        notifyAll();
    }

    /**
     * Returns without blocking, so it yields null until registerEmbeddedNc has run.
     */
    public AnalyticsNcApplicationContext getEmbeddedNcAppCtx() {
        return embeddedNcAppCtx;
    }

    /**
     * Blocks until an NC context is registered; the while loop re-checks after each wake-up, so
     * spurious wake-ups are harmless. Interruption propagates as InterruptedException.
     */
    public synchronized AnalyticsNcApplicationContext ensureEmbeddedNcAppCtx() throws InterruptedException {
        while (embeddedNcAppCtx == null) {
            wait();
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
     * The NS server helper doubles as the coordination service, so both getters return the same
     * object.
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
    public ReentrantReadWriteLock getRebalanceLock() {
        return rebalanceLock;
    }

    @Override
    public ReentrantReadWriteLock getConnectionLock() {
        return connectionLock;
    }

    @Override
    public Semaphore getReplicasRecoveryMutex() {
        return replicasRecoveryMutex;
    }

    @Override
    public Semaphore getGlobalRecoveryMutex() {
        return globalRecoveryMutex;
    }

    @Override
    public AnalyticsReceptionist getReceptionist() {
        return (AnalyticsReceptionist) delegate.getReceptionist();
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

    /**
     * Unlike the rebalance and connection locks, the compilation lock belongs to the delegate and
     * is shared with it.
     */
    @Override
    public ReentrantReadWriteLock getCompilationLock() {
        return delegate.getCompilationLock();
    }

    /**
     * Looks the node up in the cluster controller's node manager, which requires the controller
     * service to be a ClusterControllerService. Yields empty both for a node that is not
     * registered (logged as a warning) and for one whose config carries no binaries-version entry.
     */
    public Optional<ProductVersion> getNcBinariesVersion(String nodeId) {
        NodeControllerState ncState = ((ClusterControllerService) getServiceContext().getControllerService())
                .getNodeManager().getNodeControllerState(nodeId);
        if (ncState == null) {
            LOGGER.warn("returning unknown version on unregistered node: {}", nodeId);
            return Optional.empty();
        }
        final String nodeVersion = (String) ncState.getConfig()
                .get(AnalyticsNcProperties.Option.BINARIES_VERSION.toSerializable());
        if (nodeVersion == null) {
            return Optional.empty();
        }
        return Optional.of(ProductVersion.valueOf(nodeVersion));
    }

    /**
     * An unknown version counts as older than any reference: it returns -1. Otherwise it returns
     * the sign of compareTo, e.g. a node at the reference version gives 0.
     */
    public int compareNcVersion(String nodeId, ProductVersion reference) {
        Optional<ProductVersion> binariesVersion = getNcBinariesVersion(nodeId);
        return binariesVersion.map(p -> p.compareTo(reference)).orElse(-1);
    }

    /**
     * Every link that shares an aggregate shares one LinkMonitor. Example: links L and M both
     * aggregate to A; the first call creates A -> ({L}, monitor), the second adds M to the same
     * set, and registering L again leaves the set unchanged.
     */
    public synchronized void ensureLinkMonitor(ICbLinkReference linkRef, Collection<String> buckets)
            throws HyracksDataException {
        final ICbLinkReference finalLinkRef = linkRef.aggregate();
        // Rejects a CB_LOCAL reference whose aggregate has its own name, meaning the caller passed
        // the aggregate itself rather than a member link.
        if (linkRef.getLink().getType() == Link.LinkType.CB_LOCAL
                && finalLinkRef.getFullyQualifiedName().equals(linkRef.getFullyQualifiedName())) {
            throw new IllegalStateException("cannot monitor an aggregate link!");
        }
        // computeIfAbsent builds the monitor only the first time an aggregate is seen; later calls
        // reuse it.
        final Pair<Set<LinkFullyQualifiedName>, LinkMonitor> monitor =
                linkMonitors.computeIfAbsent(finalLinkRef.getFullyQualifiedName(),
                        linkName -> Pair.of(new HashSet<>(), new LinkMonitor(finalLinkRef, this)));
        monitor.getLeft().add(linkRef.getFullyQualifiedName());
        LOGGER.debug("registered link {} on aggregate link monitor {} (now used by {})",
                linkRef.getFullyQualifiedDisplayName(), finalLinkRef.getFullyQualifiedDisplayName(), monitor.getLeft());
        // Called on every registration, including for a pre-existing monitor, with the buckets of
        // this call.
        monitor.getRight().ensureMonitoringBuckets(buckets);
    }

    /**
     * Reverses ensureLinkMonitor by reference count: the member name is removed, and the shared
     * monitor is torn down only when no member remains. An aggregate that is not running and a
     * member that is not registered are each logged and ignored.
     */
    public synchronized void stopLinkMonitor(ICbLinkReference linkRef) {
        final ICbLinkReference finalLinkRef = linkRef.aggregate();
        final Pair<Set<LinkFullyQualifiedName>, LinkMonitor> monitor =
                linkMonitors.get(finalLinkRef.getFullyQualifiedName());
        if (monitor == null) {
            LOGGER.debug("request to stop link monitor {} whose aggregate {} is not running",
                    linkRef.getFullyQualifiedDisplayName(), finalLinkRef.getFullyQualifiedDisplayName());
            return;
        }
        if (!monitor.getLeft().remove(linkRef.getFullyQualifiedName())) {
            LOGGER.debug("request to stop link monitor {} that is not running (aggregated on {})",
                    linkRef.getFullyQualifiedDisplayName(), finalLinkRef.getFullyQualifiedDisplayName());
            return;
        }
        if (monitor.getLeft().isEmpty()) {
            LOGGER.debug("stopping aggregate link monitor {} after removing final link {}",
                    finalLinkRef.getFullyQualifiedDisplayName(), linkRef.getFullyQualifiedDisplayName());
            // Deinit and map removal happen under the same lock, so a concurrent ensureLinkMonitor
            // never gets the monitor being torn down; it creates a new one.
            monitor.getRight().deinit();
            linkMonitors.remove(finalLinkRef.getFullyQualifiedName());
        } else {
            LOGGER.debug("unregistered link {} from aggregate link monitor {} (still used by {})",
                    linkRef.getFullyQualifiedDisplayName(), finalLinkRef.getFullyQualifiedDisplayName(),
                    monitor.getLeft());
        }
    }

    /**
     * Precondition: a monitor must already be registered for the link's aggregate, since a missing
     * entry makes get return null and getRight throw NullPointerException.
     */
    @Override
    public synchronized LinkMonitor getLinkMonitor(ICbLinkReference linkRef) {
        return linkMonitors.get(linkRef.aggregate().getFullyQualifiedName()).getRight();
    }

    @Override
    public ITopologyManager getTopologyManager() {
        return topologyManager;
    }

    @Override
    public ILinkStatsTracker getLinkStatsTracker() {
        return linkStatsTracker;
    }
}
