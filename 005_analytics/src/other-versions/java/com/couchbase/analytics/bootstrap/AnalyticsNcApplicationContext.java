/*
 * Serves as the node-controller runtime context, extending the Asterix NC runtime with analytics
 * properties, the NS server helper and local trackers. The constructor creates the backup and
 * request-result trackers and registers this context with the helper. The DCP state tracker and
 * the topology monitor exist only after postApplicationStart, so their getters return null before
 * then. Metadata is reached in-process through the LocalMetadataProxy singleton: export and
 * unexport do nothing, and bind points the proxy at MetadataNode.INSTANCE.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.couchbase.analytics.control.rebalance.TopologyMonitor;
import com.couchbase.analytics.dcp.IDcpStateTracker;
import com.couchbase.analytics.stats.BackupStatsTracker;
import com.couchbase.analytics.stats.IBackupStatsTracker;
import com.couchbase.analytics.stats.IRequestResultStatusTracker;
import com.couchbase.analytics.stats.RequestResultStatusTracker;
import com.couchbase.analytics.topology.ITopologyMonitor;
import com.couchbase.analytics.util.TlsUtil;

import java.util.Collection;
import java.util.Collections;

import org.apache.asterix.app.nc.NCAppRuntimeContext;
import org.apache.asterix.app.nc.NCExtensionManager;
import org.apache.asterix.common.api.ICoordinationService;
import org.apache.asterix.common.api.IPropertiesFactory;
import org.apache.asterix.metadata.MetadataNode;
import org.apache.asterix.metadata.api.IAsterixStateProxy;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.api.control.CcId;

public class AnalyticsNcApplicationContext extends NCAppRuntimeContext implements IAnalyticsNcApplicationContext {
    private final AnalyticsNcProperties ncProperties;
    private final INsServerHelper nsServerHelper;
    private final IBackupStatsTracker backupStatsTracker;
    private final IRequestResultStatusTracker requestResultStatusTracker;
    /**
     * Null until postApplicationStart runs.
     */
    private IDcpStateTracker dcpStateTracker;
    private AnalyticsCcApplicationContext embeddedCcAppCtx;
    private ITopologyMonitor topologyMonitor;

    public AnalyticsNcApplicationContext(INCServiceContext ncServiceContext, NCExtensionManager extensionManager,
            IPropertiesFactory propertiesFactory, INsServerHelper nsServerHelper,
            AnalyticsNcProperties ncProperties) {
        super(ncServiceContext, extensionManager, propertiesFactory);
        this.nsServerHelper = nsServerHelper;
        this.ncProperties = ncProperties;
        this.backupStatsTracker = new BackupStatsTracker();
        this.requestResultStatusTracker = new RequestResultStatusTracker();
        nsServerHelper.registerAppCtx(this);
    }

    @Override
    public void postApplicationStart() {
        // Created after startup because both trackers are constructed with this context and so
        // depend on the application having started.
        this.dcpStateTracker = new DcpStateTracker(this);
        this.topologyMonitor = new TopologyMonitor(this);
        // Gives the library manager a method reference, TlsUtil::getLibraryHttpClient, to use as
        // its upload client.
        getLibraryManager().setUploadClient(TlsUtil::getLibraryHttpClient);
    }

    @Override
    protected Collection<IAsterixStateProxy> getAsterixStateProxies() {
        // A single proxy, the local one, replaces whatever proxies the base class would look up.
        return Collections.singleton(LocalMetadataProxy.INSTANCE);
    }

    /**
     * Left empty because the metadata node is not exported for remote callers; it is bound locally
     * in bindMetadataNodeStub.
     */
    @Override
    public synchronized void exportMetadataNodeStub() {
    }

    @Override
    public synchronized void unexportMetadataNodeStub() {
    }

    /**
     * The CC id is ignored; binding always installs the in-process MetadataNode singleton.
     */
    @Override
    public synchronized void bindMetadataNodeStub(CcId ccId) {
        LocalMetadataProxy.INSTANCE.setMetadataNode(MetadataNode.INSTANCE);
    }

    @Override
    public AnalyticsCommonProperties getCommonProperties() {
        return ncProperties;
    }

    @Override
    public INsServerHelper getNsServerHelper() {
        return nsServerHelper;
    }

    public AnalyticsNcProperties getNcProperties() {
        return ncProperties;
    }

    /**
     * Null until a caller registers the embedded CC context.
     */
    public void registerEmbeddedCc(AnalyticsCcApplicationContext embeddedCcAppCtx) {
        this.embeddedCcAppCtx = embeddedCcAppCtx;
    }

    public AnalyticsCcApplicationContext getEmbeddedCcApplicationContext() {
        return embeddedCcAppCtx;
    }

    public ICoordinationService getCoordinationService() {
        return nsServerHelper;
    }

    public IDcpStateTracker getDcpStateTracker() {
        return dcpStateTracker;
    }

    @Override
    public ITopologyMonitor getTopologyMonitor() {
        return topologyMonitor;
    }

    @Override
    public IRequestResultStatusTracker getRequestResultStatusTracker() {
        return requestResultStatusTracker;
    }

    @Override
    public IBackupStatsTracker getBackupStatsTracker() {
        return backupStatsTracker;
    }
}
