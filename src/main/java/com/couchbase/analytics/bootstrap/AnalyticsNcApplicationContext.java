/*
 * Node-side application context that wraps the platform's INcApplicationContext and adds analytics
 * services on top: the ns server helper, analytics properties, a DCP state tracker, a link
 * reference store and a topology monitor. Most methods forward unchanged to the delegate. The
 * constructor builds the added services in a fixed order. The DCP tracker gets the delegate, while
 * the link store and the topology monitor get this wrapper, so they reach delegated services
 * through it. An embedded cluster-controller context can be attached later through
 * registerEmbeddedCc and stays null until then.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.couchbase.analytics.control.rebalance.TopologyMonitor;
import com.couchbase.analytics.dcp.IDcpStateTracker;
import com.couchbase.analytics.metadata.ILinkReferenceStore;
import com.couchbase.analytics.metadata.LookupLinkReferenceStore;
import com.couchbase.analytics.topology.ITopologyMonitor;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class AnalyticsNcApplicationContext implements IAnalyticsNcApplicationContext {

    /**
     * Wrapped platform context; every overridden method except getNsServerHelper and
     * getTopologyMonitor returns its value or forwards the call to it.
     */
    private final INcApplicationContext delegate;
    /**
     * Held as the NC-specific type but also handed out by getCommonProperties, so
     * AnalyticsNcProperties has to be assignable to AnalyticsCommonProperties.
     */
    private final AnalyticsNcProperties ncProperties;
    /**
     * Also returned by getCoordinationService, so this one object serves both as the ns server
     * helper and as the coordination service.
     */
    private final INsServerHelper nsServerHelper;
    private final IDcpStateTracker dcpStateTracker;
    private final ILinkReferenceStore linkRepository;
    private final ITopologyMonitor topologyMonitor;
    /**
     * The only non-final field; it is null until registerEmbeddedCc is called, so
     * getEmbeddedCcApplicationContext can return null.
     */
    private AnalyticsCcApplicationContext embeddedCcAppCtx;

    public AnalyticsNcApplicationContext(INcApplicationContext delegate, INsServerHelper nsServerHelper,
            AnalyticsNcProperties ncProperties) {
        this.delegate = delegate;
        this.nsServerHelper = nsServerHelper;
        this.ncProperties = ncProperties;
        // The DCP tracker is built from the delegate itself, not from this wrapper.
        this.dcpStateTracker = new DcpStateTracker(delegate);
        // The store is given this context while topologyMonitor is still unassigned, so
        // getTopologyMonitor returns null until the constructor finishes.
        this.linkRepository = new LookupLinkReferenceStore(this);
        // Must come after the assignment above; moved earlier, the helper would be handed null.
        nsServerHelper.registerLinkRepository(linkRepository);
        // Created last, so the DCP tracker and link store are already set on this context when the
        // monitor receives it.
        topologyMonitor = new TopologyMonitor(this);
    }

    /**
     * Exposes the NC properties through their common type; the same object as getNcProperties.
     */
    public AnalyticsCommonProperties getCommonProperties() {
        return ncProperties;
    }

    // Delegate methods
    @Override
    public org.apache.asterix.common.config.StorageProperties getStorageProperties() {
        // These property getters add no caching of their own; each call goes to the delegate and
        // returns whatever it returns.
        return delegate.getStorageProperties();
    }

    @Override
    public org.apache.asterix.common.config.TransactionProperties getTransactionProperties() {
        return delegate.getTransactionProperties();
    }

    @Override
    public org.apache.asterix.common.config.CompilerProperties getCompilerProperties() {
        return delegate.getCompilerProperties();
    }

    @Override
    public org.apache.asterix.common.config.MetadataProperties getMetadataProperties() {
        return delegate.getMetadataProperties();
    }

    @Override
    public org.apache.asterix.common.config.ExternalProperties getExternalProperties() {
        return delegate.getExternalProperties();
    }

    @Override
    public org.apache.asterix.common.config.ActiveProperties getActiveProperties() {
        return delegate.getActiveProperties();
    }

    @Override
    public org.apache.asterix.common.config.BuildProperties getBuildProperties() {
        return delegate.getBuildProperties();
    }

    @Override
    public org.apache.asterix.common.config.ReplicationProperties getReplicationProperties() {
        return delegate.getReplicationProperties();
    }

    @Override
    public org.apache.asterix.common.config.MessagingProperties getMessagingProperties() {
        return delegate.getMessagingProperties();
    }

    @Override
    public org.apache.asterix.common.config.NodeProperties getNodeProperties() {
        return delegate.getNodeProperties();
    }

    @Override
    public org.apache.hyracks.api.io.IIOManager getIoManager() {
        return delegate.getIoManager();
    }

    @Override
    public java.util.concurrent.Executor getThreadExecutor() {
        return delegate.getThreadExecutor();
    }

    @Override
    public org.apache.asterix.common.transactions.ITransactionSubsystem getTransactionSubsystem() {
        return delegate.getTransactionSubsystem();
    }

    @Override
    public org.apache.asterix.common.library.ILibraryManager getLibraryManager() {
        return delegate.getLibraryManager();
    }

    @Override
    public org.apache.asterix.common.api.IDiskWriteRateLimiterProvider getDiskWriteRateLimiterProvider() {
        return delegate.getDiskWriteRateLimiterProvider();
    }

    /**
     * Shutdown hooks and the shutting-down flag live entirely in the delegate; this wrapper keeps
     * no shutdown state of its own.
     */
    @Override
    public void preStop() throws Exception {
        delegate.preStop();
    }

    @Override
    public boolean isShuttingdown() {
        return delegate.isShuttingdown();
    }

    @Override
    public org.apache.hyracks.storage.am.lsm.common.api.ILSMIOOperationScheduler getLSMIOScheduler() {
        return delegate.getLSMIOScheduler();
    }

    @Override
    public org.apache.hyracks.storage.am.lsm.common.api.ILSMMergePolicyFactory getMetadataMergePolicyFactory() {
        return delegate.getMetadataMergePolicyFactory();
    }

    @Override
    public org.apache.hyracks.storage.common.buffercache.IBufferCache getBufferCache() {
        return delegate.getBufferCache();
    }

    @Override
    public org.apache.hyracks.storage.am.lsm.common.api.IVirtualBufferCache getVirtualBufferCache() {
        return delegate.getVirtualBufferCache();
    }

    @Override
    public org.apache.hyracks.storage.common.ILocalResourceRepository getLocalResourceRepository() {
        return delegate.getLocalResourceRepository();
    }

    @Override
    public org.apache.hyracks.api.application.INCServiceContext getServiceContext() {
        return delegate.getServiceContext();
    }

    @Override
    public org.apache.asterix.common.api.IDatasetLifecycleManager getDatasetLifecycleManager() {
        return delegate.getDatasetLifecycleManager();
    }

    @Override
    public org.apache.hyracks.storage.common.file.IResourceIdFactory getResourceIdFactory() {
        return delegate.getResourceIdFactory();
    }

    @Override
    public void initialize(org.apache.asterix.common.transactions.IRecoveryManagerFactory recoveryMgrFactory,
            org.apache.asterix.common.api.IReceptionistFactory receptionistFactory,
            org.apache.asterix.common.api.IConfigValidatorFactory configValidatorFactory,
            org.apache.asterix.common.replication.IReplicationStrategyFactory replicationStrategyFactory,
            boolean initialRun) throws java.io.IOException, org.apache.asterix.common.exceptions.ACIDException,
            org.apache.hyracks.algebricks.common.exceptions.AlgebricksException {
        // All five arguments, including initialRun, pass through unchanged; the analytics services
        // built in the constructor are not reinitialized here.
        delegate.initialize(recoveryMgrFactory, receptionistFactory, configValidatorFactory, replicationStrategyFactory,
                initialRun);

    }

    @Override
    public void setShuttingdown(boolean shuttingdown) {
        delegate.setShuttingdown(shuttingdown);
    }

    @Override
    public void deinitialize() throws HyracksDataException {
        delegate.deinitialize();
    }

    @Override
    public Object getActiveManager() {
        // The interface types this as Object, so callers must cast the result.
        return delegate.getActiveManager();
    }

    @Override
    public org.apache.asterix.common.replication.IReplicationManager getReplicationManager() {
        return delegate.getReplicationManager();
    }

    @Override
    public org.apache.asterix.common.replication.IReplicationChannel getReplicationChannel() {
        return delegate.getReplicationChannel();
    }

    @Override
    public void exportMetadataNodeStub() throws java.rmi.RemoteException {
        delegate.exportMetadataNodeStub();
    }

    /**
     * Metadata stub export, binding and initialization are handled by the delegate alone.
     */
    @Override
    public void initializeMetadata(boolean newUniverse, int metadataPartitionId) throws Exception {
        delegate.initializeMetadata(newUniverse, metadataPartitionId);
    }

    @Override
    public void unexportMetadataNodeStub() throws java.rmi.RemoteException {
        delegate.unexportMetadataNodeStub();
    }

    @Override
    public void bindMetadataNodeStub(org.apache.hyracks.api.control.CcId newCcId) throws java.rmi.RemoteException {
        delegate.bindMetadataNodeStub(newCcId);
    }

    @Override
    public org.apache.asterix.common.context.IStorageComponentProvider getStorageComponentProvider() {
        return delegate.getStorageComponentProvider();
    }

    @Override
    public org.apache.asterix.common.storage.IReplicaManager getReplicaManager() {
        return delegate.getReplicaManager();
    }

    /**
     * Served from this wrapper's own field rather than from the delegate.
     */
    @Override
    public INsServerHelper getNsServerHelper() {
        return nsServerHelper;
    }

    public AnalyticsNcProperties getNcProperties() {
        return ncProperties;
    }

    /**
     * Replaces any context registered before; passing null clears it.
     */
    public void registerEmbeddedCc(AnalyticsCcApplicationContext ccApplicationContext) {
        embeddedCcAppCtx = ccApplicationContext;
    }

    public AnalyticsCcApplicationContext getEmbeddedCcApplicationContext() {
        return embeddedCcAppCtx;
    }

    @Override
    public org.apache.hyracks.api.client.IHyracksClientConnection getHcc() throws HyracksDataException {
        // Any HyracksDataException from the delegate reaches the caller unchanged.
        return delegate.getHcc();
    }

    @Override
    public org.apache.asterix.common.storage.IIndexCheckpointManagerProvider getIndexCheckpointManagerProvider() {
        return delegate.getIndexCheckpointManagerProvider();
    }

    /**
     * Returns the ns server helper itself, so coordination calls and ns server calls reach the
     * same object.
     */
    public org.apache.asterix.common.api.ICoordinationService getCoordinationService() {
        return nsServerHelper;
    }

    @Override
    public org.apache.asterix.common.api.IReceptionist getReceptionist() {
        return delegate.getReceptionist();
    }

    @Override
    public long getMaxTxnId() {
        return delegate.getMaxTxnId();
    }

    @Override
    public org.apache.hyracks.api.io.IPersistedResourceRegistry getPersistedResourceRegistry() {
        return delegate.getPersistedResourceRegistry();
    }

    /**
     * The same tracker instance for the whole life of this context.
     */
    public IDcpStateTracker getDcpStateTracker() {
        return dcpStateTracker;
    }

    @Override
    public org.apache.hyracks.util.cache.ICacheManager getCacheManager() {
        return delegate.getCacheManager();
    }

    @Override
    public org.apache.asterix.common.api.IConfigValidator getConfigValidator() {
        return delegate.getConfigValidator();
    }

    @Override
    public Object getExtensionManager() {
        return delegate.getExtensionManager();
    }

    /**
     * The same store instance that the constructor registered with the ns server helper.
     */
    public ILinkReferenceStore getLinkRepository() {
        return linkRepository;
    }

    /**
     * Built in the constructor from this context; it reads as null only while the constructor is
     * still running.
     */
    @Override
    public ITopologyMonitor getTopologyMonitor() {
        return topologyMonitor;
    }
}
