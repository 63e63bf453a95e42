/*
 * Wraps an existing node-controller application context and forwards most calls unchanged to it,
 * including lifecycle calls such as initialize, preStop, deinitialize and setShuttingdown, so
 * storage, transaction, replication and metadata state all belong to the wrapped context. On top
 * of that, it carries the analytics CC and NC properties and the ns-server helper, all fixed at
 * construction. The helper also serves as the coordination service. An embedded CC context can be
 * attached later through registerEmbeddedCc and is null until then.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsCcProperties;
import com.couchbase.analytics.config.AnalyticsNcProperties;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.concurrent.Executor;

import org.apache.asterix.common.api.ICoordinationService;
import org.apache.asterix.common.api.IDatasetLifecycleManager;
import org.apache.asterix.common.api.IDatasetMemoryManager;
import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.config.ActiveProperties;
import org.apache.asterix.common.config.BuildProperties;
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
import org.apache.hyracks.storage.common.ILocalResourceRepository;
import org.apache.hyracks.storage.common.buffercache.IBufferCache;
import org.apache.hyracks.storage.common.file.IResourceIdFactory;

/**
 * AnalyticsNcApplicationContext delegates the NC application context calls to the wrapped context and adds the
 * analytics properties, the ns server helper and the embedded CC context
 */
public class AnalyticsNcApplicationContext implements INcApplicationContext, IAnalyticsApplicationContext {

    /**
     * Holds all state behind the forwarded methods; this class keeps no copy of it.
     */
    private final INcApplicationContext delegate;
    private final AnalyticsCcProperties ccProperties;
    private final AnalyticsNcProperties ncProperties;
    /**
     * Not final and not set by the constructor; it changes only through registerEmbeddedCc.
     */
    private AnalyticsCcApplicationContext embeddedCcAppCtx;
    /**
     * Returned both as the ns-server helper and as the coordination service, so both names refer
     * to the same object.
     */
    private final INsServerHelper nsServerHelper;

    /**
     * Stores the arguments as given, without checks. AnalyticsNCApplication passes the base
     * context it got from its superclass, with properties read from that node's app config.
     */
    public AnalyticsNcApplicationContext(INcApplicationContext delegate, INsServerHelper nsServerHelper,
            AnalyticsCcProperties ccProperties, AnalyticsNcProperties ncProperties) {
        this.delegate = delegate;
        this.nsServerHelper = nsServerHelper;
        this.ccProperties = ccProperties;
        this.ncProperties = ncProperties;
    }

    /**
     * The standard property groups come from the wrapped context, not from ccProperties or
     * ncProperties, which hold only the analytics settings.
     */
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
    public BuildProperties getBuildProperties() {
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

    /**
     * Forwards only to the wrapped context; the coordinator service is stopped separately in
     * AnalyticsNCApplication.preStop.
     */
    @Override
    public void preStop() throws Exception {
        delegate.preStop();
    }

    /**
     * The shutting-down flag lives in the wrapped context, so this reports whatever
     * setShuttingdown last passed through to it.
     */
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
    public ILocalResourceRepository getLocalResourceRepository() {
        return delegate.getLocalResourceRepository();
    }

    @Override
    public IDatasetLifecycleManager getDatasetLifecycleManager() {
        return delegate.getDatasetLifecycleManager();
    }

    @Override
    public IDatasetMemoryManager getDatasetMemoryManager() {
        return delegate.getDatasetMemoryManager();
    }

    @Override
    public IResourceIdFactory getResourceIdFactory() {
        return delegate.getResourceIdFactory();
    }

    /**
     * Recovery setup happens entirely in the wrapped context with the factory passed in; the
     * wrapper adds nothing around it.
     */
    @Override
    public void initialize(IRecoveryManagerFactory recoveryManagerFactory, boolean initialRun)
        throws IOException, ACIDException, AlgebricksException {
        delegate.initialize(recoveryManagerFactory, initialRun);
    }

    @Override
    public void setShuttingdown(boolean b) {
        delegate.setShuttingdown(b);
    }

    @Override
    public void deinitialize() throws HyracksDataException {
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

    /**
     * Returns the wrapped node service context; AnalyticsNCApplication.startupCompleted reads
     * per-node effective configs through it.
     */
    @Override
    public INCServiceContext getServiceContext() {
        return delegate.getServiceContext();
    }

    @Override
    public IReplicaManager getReplicaManager() {
        return delegate.getReplicaManager();
    }

    /**
     * Same object as getCoordinationService returns.
     */
    @Override
    public INsServerHelper getNsServerHelper() {
        return nsServerHelper;
    }

    public AnalyticsCcProperties getCcProperties() {
        return ccProperties;
    }

    public AnalyticsNcProperties getNcProperties() {
        return ncProperties;
    }

    /**
     * A later call replaces any context registered earlier.
     */
    public void registerEmbeddedCc(AnalyticsCcApplicationContext embeddedCcAppCtx) {
        this.embeddedCcAppCtx = embeddedCcAppCtx;
    }

    /**
     * Returns null if registerEmbeddedCc has not been called.
     */
    public AnalyticsCcApplicationContext getEmbeddedCcApplicationContext() {
        return embeddedCcAppCtx;
    }

    /**
     * setupNcWebServer stores this connection as a server attribute for every node web server.
     */
    @Override
    public IHyracksClientConnection getHcc() throws HyracksDataException {
        return delegate.getHcc();
    }

    @Override
    public IIndexCheckpointManagerProvider getIndexCheckpointManagerProvider() {
        return delegate.getIndexCheckpointManagerProvider();
    }

    /**
     * Returns the ns-server helper, so the helper type must also be an ICoordinationService. In
     * AnalyticsNCApplication.start, stored logging settings are applied through this object.
     */
    public ICoordinationService getCoordinationService() {
        return nsServerHelper;
    }

    @Override
    public long getMaxTxnId() {
        return delegate.getMaxTxnId();
    }

    /**
     * AnalyticsNCApplication installs its analytics registry on the service context, not here;
     * this only reports what the wrapped context returns.
     */
    @Override
    public IPersistedResourceRegistry getPersistedResourceRegistry() {
        return delegate.getPersistedResourceRegistry();
    }
}
