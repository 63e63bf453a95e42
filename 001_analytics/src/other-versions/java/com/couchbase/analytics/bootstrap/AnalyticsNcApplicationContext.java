/*
 * Wraps an existing node-controller application context and forwards nearly every property,
 * storage, transaction, replication and metadata call to it unchanged, adding a few node-local
 * objects of its own. The constructor builds a DCP state tracker over the delegate and a topology
 * monitor over this wrapper, then registers the wrapper with the given helper, which also serves
 * as the coordination service. An embedded cluster-controller context can be attached at any time
 * after construction and reads as null until then. Lifecycle calls such as initialize, preStop and
 * deinitialize go straight to the delegate, so any ordering they need is the delegate's.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.couchbase.analytics.control.rebalance.TopologyMonitor;
import com.couchbase.analytics.dcp.IDcpStateTracker;
import com.couchbase.analytics.topology.ITopologyMonitor;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.concurrent.Executor;

import org.apache.asterix.common.api.IConfigValidator;
import org.apache.asterix.common.api.IConfigValidatorFactory;
import org.apache.asterix.common.api.ICoordinationService;
import org.apache.asterix.common.api.IDatasetLifecycleManager;
import org.apache.asterix.common.api.IDiskWriteRateLimiterProvider;
import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.api.IReceptionist;
import org.apache.asterix.common.api.IReceptionistFactory;
import org.apache.asterix.common.config.ActiveProperties;
import org.apache.asterix.common.config.CompilerProperties;
import org.apache.asterix.common.config.ExternalProperties;
import org.apache.asterix.common.config.MessagingProperties;
import org.apache.asterix.common.config.MetadataProperties;
import org.apache.asterix.common.config.NodeProperties;
import org.apache.asterix.common.config.ReplicationProperties;
import org.apache.asterix.common.config.StorageProperties;
import org.apache.asterix.common.config.TransactionProperties;
import org.apache.asterix.common.context.IStorageComponentProvider;
import org.apache.asterix.common.exceptions.ACIDException;
import org.apache.asterix.common.library.ILibraryManager;
import org.apache.asterix.common.replication.IReplicationChannel;
import org.apache.asterix.common.replication.IReplicationManager;
import org.apache.asterix.common.replication.IReplicationStrategyFactory;
import org.apache.asterix.common.storage.IIndexCheckpointManagerProvider;
import org.apache.asterix.common.storage.IReplicaManager;
import org.apache.asterix.common.transactions.IRecoveryManagerFactory;
import org.apache.asterix.common.transactions.ITransactionSubsystem;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.control.CcId;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.io.IIOManager;
import org.apache.hyracks.api.io.IPersistedResourceRegistry;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIOOperationScheduler;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMMergePolicyFactory;
import org.apache.hyracks.storage.am.lsm.common.api.IVirtualBufferCache;
import org.apache.hyracks.storage.common.ILocalResourceRepository;
import org.apache.hyracks.storage.common.buffercache.IBufferCache;
import org.apache.hyracks.storage.common.file.IResourceIdFactory;
import org.apache.hyracks.util.cache.ICacheManager;

public class AnalyticsNcApplicationContext implements IAnalyticsNcApplicationContext {
    /**
     * Every getter not backed by a field of this class returns the delegate's own result, so
     * storage, transaction, replication and metadata behaviour is decided entirely by the wrapped
     * context.
     */
    private final INcApplicationContext delegate;
    private final AnalyticsNcProperties ncProperties;
    private final INsServerHelper nsServerHelper;
    private final IDcpStateTracker dcpStateTracker;
    /**
     * Not final: it is assigned only by registerEmbeddedCc after construction, so
     * getEmbeddedCcApplicationContext returns null on a node where no embedded controller has been
     * registered.
     */
    private AnalyticsCcApplicationContext embeddedCcAppCtx;
    private final ITopologyMonitor topologyMonitor;

    public AnalyticsNcApplicationContext(INcApplicationContext delegate, INsServerHelper nsServerHelper,
            AnalyticsNcProperties ncProperties) {
        this.delegate = delegate;
        this.nsServerHelper = nsServerHelper;
        this.ncProperties = ncProperties;
        // The DCP tracker is built from the delegate rather than from this wrapper, so it sees the
        // base context and none of the analytics additions.
        dcpStateTracker = new DcpStateTracker(delegate);
        // The monitor receives this wrapper while the constructor is still running; the other
        // final fields are already set, but topologyMonitor itself is still null, and the wrapper
        // is not yet registered with the helper.
        topologyMonitor = new TopologyMonitor(this);
        // Registration comes last so the helper is handed a wrapper whose final fields are all
        // assigned, even though the constructor has not returned yet.
        nsServerHelper.registerAppCtx(this);
    }

    @Override
    public AnalyticsCommonProperties getCommonProperties() {
        // Returns the analytics node properties rather than anything from the delegate; it is the
        // same object getNcProperties returns, seen through the wider common-properties type.
        return ncProperties;
    }

    @Override
    public StorageProperties getStorageProperties() {
        // This getter and the others below that only call the delegate return its objects
        // directly, so anything changed through them changes the wrapped context as well.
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
    public IIOManager getIoManager() {
        return delegate.getIoManager();
    }

    @Override
    public Executor getThreadExecutor() {
        return delegate.getThreadExecutor();
    }

    @Override
    public ITransactionSubsystem getTransactionSubsystem() {
        return delegate.getTransactionSubsystem();
    }

    @Override
    public ILibraryManager getLibraryManager() {
        return delegate.getLibraryManager();
    }

    @Override
    public IDiskWriteRateLimiterProvider getDiskWriteRateLimiterProvider() {
        return delegate.getDiskWriteRateLimiterProvider();
    }

    @Override
    public void preStop() throws Exception {
        // Only the delegate is prepared for stopping; the topology monitor and DCP tracker held
        // here are not touched.
        delegate.preStop();
    }

    @Override
    public boolean isShuttingdown() {
        return delegate.isShuttingdown();
    }

    @Override
    public ILSMIOOperationScheduler getLSMIOScheduler() {
        return delegate.getLSMIOScheduler();
    }

    @Override
    public ILSMMergePolicyFactory getMetadataMergePolicyFactory() {
        return delegate.getMetadataMergePolicyFactory();
    }

    @Override
    public IBufferCache getBufferCache() {
        return delegate.getBufferCache();
    }

    @Override
    public IVirtualBufferCache getVirtualBufferCache() {
        return delegate.getVirtualBufferCache();
    }

    @Override
    public ILocalResourceRepository getLocalResourceRepository() {
        return delegate.getLocalResourceRepository();
    }

    @Override
    public IDatasetLifecycleManager getDatasetLifecycleManager() {
        return delegate.getDatasetLifecycleManager();
    }

    @Override
    public IResourceIdFactory getResourceIdFactory() {
        return delegate.getResourceIdFactory();
    }

    @Override
    public void initialize(IRecoveryManagerFactory recoveryManagerFactory, IReceptionistFactory receptionistFactory,
            IConfigValidatorFactory configValidatorFactory, IReplicationStrategyFactory replicationStrategyFactory,
            boolean initialRun)
            throws IOException, ACIDException, AlgebricksException {
        // All four factories and the initialRun flag pass through unchanged; the wrapper does no
        // set-up here because its own members already exist from the constructor.
        delegate.initialize(recoveryManagerFactory, receptionistFactory, configValidatorFactory,
                replicationStrategyFactory, initialRun);
    }

    @Override
    public void setShuttingdown(boolean b) {
        delegate.setShuttingdown(b);
    }

    @Override
    public void deinitialize() throws HyracksDataException {
        // Only the delegate is deinitialized; the DCP tracker, topology monitor and any embedded
        // controller context stay referenced by this wrapper.
        delegate.deinitialize();
    }

    @Override
    public Object getActiveManager() {
        return delegate.getActiveManager();
    }

    @Override
    public IReplicationManager getReplicationManager() {
        return delegate.getReplicationManager();
    }

    @Override
    public IReplicationChannel getReplicationChannel() {
        return delegate.getReplicationChannel();
    }

    @Override
    public void exportMetadataNodeStub() throws RemoteException {
        delegate.exportMetadataNodeStub();
    }

    @Override
    public void initializeMetadata(boolean newUniverse, int partitionId) throws Exception {
        // newUniverse and partitionId are forwarded as given, so which partition holds metadata is
        // decided by the caller and the delegate.
        delegate.initializeMetadata(newUniverse, partitionId);
    }

    @Override
    public void unexportMetadataNodeStub() throws RemoteException {
        delegate.unexportMetadataNodeStub();
    }

    @Override
    public void bindMetadataNodeStub(CcId ccId) throws RemoteException {
        delegate.bindMetadataNodeStub(ccId);
    }

    @Override
    public IStorageComponentProvider getStorageComponentProvider() {
        return delegate.getStorageComponentProvider();
    }

    @Override
    public INCServiceContext getServiceContext() {
        return delegate.getServiceContext();
    }

    @Override
    public IReplicaManager getReplicaManager() {
        return delegate.getReplicaManager();
    }

    @Override
    public INsServerHelper getNsServerHelper() {
        // Returns the helper passed to the constructor, the same object that received
        // registerAppCtx for this wrapper.
        return nsServerHelper;
    }

    public AnalyticsNcProperties getNcProperties() {
        return ncProperties;
    }

    public void registerEmbeddedCc(AnalyticsCcApplicationContext embeddedCcAppCtx) {
        // Replaces any context registered earlier; there is no check for null or for repeat calls,
        // so the last call wins.
        this.embeddedCcAppCtx = embeddedCcAppCtx;
    }

    public AnalyticsCcApplicationContext getEmbeddedCcApplicationContext() {
        return embeddedCcAppCtx;
    }

    @Override
    public IHyracksClientConnection getHcc() throws HyracksDataException {
        // Any HyracksDataException raised while the delegate obtains the connection propagates to
        // the caller unchanged.
        return delegate.getHcc();
    }

    @Override
    public IIndexCheckpointManagerProvider getIndexCheckpointManagerProvider() {
        return delegate.getIndexCheckpointManagerProvider();
    }

    public ICoordinationService getCoordinationService() {
        // The helper is returned as the coordination service, which compiles only because the
        // helper type is assignable to ICoordinationService; both getters hand out the same
        // instance.
        return nsServerHelper;
    }

    @Override
    public IReceptionist getReceptionist() {
        return delegate.getReceptionist();
    }

    @Override
    public long getMaxTxnId() {
        return delegate.getMaxTxnId();
    }

    @Override
    public IPersistedResourceRegistry getPersistedResourceRegistry() {
        return delegate.getPersistedResourceRegistry();
    }

    public IDcpStateTracker getDcpStateTracker() {
        // The one tracker made in the constructor, so all callers on this node share its state.
        return dcpStateTracker;
    }

    @Override
    public ICacheManager getCacheManager() {
        return delegate.getCacheManager();
    }

    @Override
    public IConfigValidator getConfigValidator() {
        return delegate.getConfigValidator();
    }

    @Override
    public Object getExtensionManager() {
        return delegate.getExtensionManager();
    }

    @Override
    public ITopologyMonitor getTopologyMonitor() {
        // The one monitor made in the constructor, so all callers on this node share the same
        // monitor, which was built around this wrapper.
        return topologyMonitor;
    }
}
