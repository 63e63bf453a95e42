/*
 * Wraps an existing cluster-controller application context and forwards almost every getter to it.
 * It answers a few things itself: its own CC and NC properties, the NS server helper (also
 * returned as the coordination service), three locks, and a slot for the embedded NC context. The
 * constructor hands this wrapper to the delegate's cluster state manager and can override the
 * metadata partition. registerEmbeddedNc and ensureEmbeddedNcAppCtx share this object's monitor,
 * so any thread calling ensureEmbeddedNcAppCtx blocks until registerEmbeddedNc has stored a
 * context.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsCcProperties;
import com.couchbase.analytics.config.AnalyticsNcProperties;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.asterix.common.api.ICoordinationService;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.api.INodeJobTracker;
import org.apache.asterix.common.cluster.ClusterPartition;
import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.asterix.common.cluster.IGlobalRecoveryManager;
import org.apache.asterix.common.config.ActiveProperties;
import org.apache.asterix.common.config.BuildProperties;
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
import org.apache.asterix.common.library.ILibraryManager;
import org.apache.asterix.common.metadata.IMetadataBootstrap;
import org.apache.asterix.common.replication.INcLifecycleCoordinator;
import org.apache.asterix.common.transactions.IResourceIdManager;
import org.apache.asterix.common.transactions.ITxnIdFactory;
import org.apache.hyracks.api.application.ICCServiceContext;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.job.IJobLifecycleListener;
import org.apache.hyracks.storage.common.IStorageManager;

public class AnalyticsCcApplicationContext implements ICcApplicationContext, IAnalyticsApplicationContext {

    /**
     * Receives every call this class does not answer itself; set once in the constructor.
     */
    private final ICcApplicationContext delegate;
    private final AnalyticsCcProperties ccProperties;
    private final AnalyticsNcProperties ncProperties;
    /**
     * Plain monitor handed out by getDmlLock; this class never synchronizes on it itself, so any
     * mutual exclusion comes from callers that all synchronize on this same object.
     */
    private final Object dmlLock = new Object();
    /**
     * The true flag makes the lock fair: waiting threads acquire in roughly arrival order, so a
     * steady stream of readers cannot starve a writer. connectionLock below uses the same mode.
     */
    private final ReentrantReadWriteLock rebalanceLock = new ReentrantReadWriteLock(true);
    private final ReentrantReadWriteLock connectionLock = new ReentrantReadWriteLock(true);
    private INsServerHelper nsServerHelper;
    /**
     * Volatile so the unsynchronized getEmbeddedNcAppCtx sees the value written inside
     * registerEmbeddedNc without taking the monitor.
     */
    private volatile AnalyticsNcApplicationContext embeddedNcAppCtx;

    public AnalyticsCcApplicationContext(ICcApplicationContext delegate, INsServerHelper nsServerHelper,
            AnalyticsCcProperties ccProperties, AnalyticsNcProperties ncProperties) {
        this.delegate = delegate;
        this.nsServerHelper = nsServerHelper;
        this.ccProperties = ccProperties;
        this.ncProperties = ncProperties;
        // The wrapper, not the delegate, is registered, so the cluster state manager calls back
        // into this class; all four fields are assigned above, so they are set when it receives
        // the reference.
        delegate.getClusterStateManager().setCcAppCtx(this);
        // the metadata partition is replaced only if the metadataPartitionId config param is set
        int metadataPartitionId = ccProperties.getMetadataPartitionId();
        // -1 means the option is unset, and the delegate's metadata partition stays as it is. With
        // id 5, partition 5 is placed on the configured metadata node at IO device index 0.
        if (metadataPartitionId != -1) {
            ClusterPartition metadataPartition = new ClusterPartition(ccProperties.getMetadataPartitionId(),
                    delegate.getMetadataProperties().getMetadataNodeName(), 0);
            // getClusterStateManager returns the delegate's manager, the same one that received
            // this wrapper above.
            getClusterStateManager().setMetadataPartitionId(metadataPartition);
        }
    }

    /**
     * Like most getters below, this returns the delegate's object unchanged.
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
    public ILibraryManager getLibraryManager() {
        return delegate.getLibraryManager();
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

    /**
     * Returns the helper given to the constructor; nothing in this class reassigns it.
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

    @Override
    public IMetadataLockManager getMetadataLockManager() {
        return delegate.getMetadataLockManager();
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
     * Holding the monitor makes the store and notifyAll atomic with respect to waiters, and
     * notifyAll wakes every thread blocked in ensureEmbeddedNcAppCtx. A second call replaces the
     * stored context.
     */
    public synchronized void registerEmbeddedNc(AnalyticsNcApplicationContext embeddedNcAppCtx) {
        this.embeddedNcAppCtx = embeddedNcAppCtx;
        notifyAll();
    }

    /**
     * Never blocks, so it returns null until registerEmbeddedNc has run; use
     * ensureEmbeddedNcAppCtx when a value is required.
     */
    public AnalyticsNcApplicationContext getEmbeddedNcAppCtx() {
        return embeddedNcAppCtx;
    }

    // blocks until the embedded nc has registered itself
    public synchronized AnalyticsNcApplicationContext ensureEmbeddedNcAppCtx() throws InterruptedException {
        // The loop rechecks after every wakeup, so a spurious wakeup never returns null. wait
        // releases the monitor so registerEmbeddedNc can enter, and an interrupt ends the wait
        // with InterruptedException.
        while (embeddedNcAppCtx == null) {
            wait();
        }
        return embeddedNcAppCtx;
    }

    @Override
    public void setExtensionManager(Object extensionManager) {
        delegate.setExtensionManager(extensionManager);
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
     * The coordination service is the NS server helper, not the delegate's, so this relies on that
     * helper also being an ICoordinationService.
     */
    @Override
    public ICoordinationService getCoordinationService() {
        return getNsServerHelper();
    }

    @Override
    public ITxnIdFactory getTxnIdFactory() {
        return delegate.getTxnIdFactory();
    }

    /**
     * Returns the same object on every call, so all callers that synchronize on it exclude each
     * other.
     */
    public Object getDmlLock() {
        return dmlLock;
    }

    /**
     * This lock and the connection lock belong to this wrapper instance, not to the delegate, so
     * they are shared only among users of this context.
     */
    @Override
    public ReentrantReadWriteLock getRebalanceLock() {
        return rebalanceLock;
    }

    @Override
    public ReentrantReadWriteLock getConnectionLock() {
        return connectionLock;
    }
}
