/*
 * Extends the node-controller runtime context with analytics settings, a server helper and two
 * services built after startup. The constructor stores the properties and helper and then hands
 * this object to the helper. postApplicationStart must run before the DCP state tracker or
 * topology monitor getters return anything other than null. The embedded CC context is attached
 * later through registerEmbeddedCc. Metadata access is always resolved in-process through a single
 * local proxy rather than exported stubs.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.couchbase.analytics.control.rebalance.TopologyMonitor;
import com.couchbase.analytics.dcp.IDcpStateTracker;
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
    private IDcpStateTracker dcpStateTracker;
    //NOTE: has to be non-final as the embedded CC gets created after this instance.
    private AnalyticsCcApplicationContext embeddedCcAppCtx;
    /**
     * Like dcpStateTracker, this stays null until postApplicationStart runs.
     */
    private ITopologyMonitor topologyMonitor;

    public AnalyticsNcApplicationContext(INCServiceContext ncServiceContext, NCExtensionManager extensionManager,
            IPropertiesFactory propertiesFactory, INsServerHelper nsServerHelper, AnalyticsNcProperties ncProperties) {
        super(ncServiceContext, extensionManager, propertiesFactory);
        this.nsServerHelper = nsServerHelper;
        this.ncProperties = ncProperties;
        // Passes this object to the helper while the constructor is still running: ncProperties
        // and nsServerHelper are already set, but the tracker, monitor and embedded CC fields are
        // still null.
        nsServerHelper.registerAppCtx(this);
    }

    public void postApplicationStart() {
        dcpStateTracker = new DcpStateTracker(this);
        topologyMonitor = new TopologyMonitor(this);
        // Gives the library manager a method reference to TlsUtil::getLibraryHttpClient rather
        // than a client instance.
        this.getLibraryManager().setUploadClient(TlsUtil::getLibraryHttpClient);
    }

    protected Collection<IAsterixStateProxy> getAsterixStateProxies() {
        // Metadata state always comes from the one in-process LocalMetadataProxy instance.
        return Collections.singleton(LocalMetadataProxy.INSTANCE);
    }

    public synchronized void exportMetadataNodeStub() {
        // no-op
    }

    public synchronized void unexportMetadataNodeStub() {
        // no-op
    }

    public synchronized void bindMetadataNodeStub(CcId ccId) {
        // Ignores ccId and binds the in-process MetadataNode singleton to the local proxy.
        LocalMetadataProxy.INSTANCE.setMetadataNode(MetadataNode.INSTANCE);
    }

    @Override
    public AnalyticsCommonProperties getCommonProperties() {
        // Returns the same object as getNcProperties, seen through its common-properties type.
        return ncProperties;
    }

    @Override
    public INsServerHelper getNsServerHelper() {
        return nsServerHelper;
    }

    public AnalyticsNcProperties getNcProperties() {
        return ncProperties;
    }

    public void registerEmbeddedCc(AnalyticsCcApplicationContext embeddedCcAppCtx) {
        this.embeddedCcAppCtx = embeddedCcAppCtx;
    }

    public AnalyticsCcApplicationContext getEmbeddedCcApplicationContext() {
        return embeddedCcAppCtx;
    }

    public ICoordinationService getCoordinationService() {
        // The server helper also serves as the coordination service, so both getters return one
        // object.
        return nsServerHelper;
    }

    public IDcpStateTracker getDcpStateTracker() {
        return dcpStateTracker;
    }

    @Override
    public ITopologyMonitor getTopologyMonitor() {
        return topologyMonitor;
    }
}
