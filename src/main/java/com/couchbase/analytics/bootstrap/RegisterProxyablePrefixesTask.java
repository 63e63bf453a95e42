package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.util.ProxyUtil;

import java.util.List;

import org.apache.asterix.common.api.INCLifecycleTask;
import org.apache.hyracks.api.control.CcId;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.service.IControllerService;
import org.apache.hyracks.control.nc.NodeControllerService;

/**
 * A task run on the NC to populate a registry with servlet path prefixes to enumerate criteria by which
 * requests for the server should be deemed proxyable
 */
public class RegisterProxyablePrefixesTask implements INCLifecycleTask {

    /**
     * Tasks are serialized to the NC, so the path list must be serializable too.
     */
    private static final long serialVersionUID = 1L;

    private final List<String> servletPaths;

    public RegisterProxyablePrefixesTask(List<String> servletPaths) {
        this.servletPaths = servletPaths;
    }

    @Override
    public void perform(CcId ccId, IControllerService cs) throws HyracksDataException {
        // Only works on an NC whose controller is a NodeControllerService running
        // AnalyticsNCApplication; anything else fails with ClassCastException.
        AnalyticsNCApplication ncApplication = (AnalyticsNCApplication) ((NodeControllerService) cs.getContext()
                .getControllerService()).getApplication();
        // The registry is replaced with one built only from these paths.
        ncApplication.updateProxyRegistry(ProxyUtil.genProxyRegistry(servletPaths));
    }
}
