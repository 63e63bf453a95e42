/*
 * Binds the shared configuration servlet to the cluster controller section. Pending edits are kept
 * in the servlet context under this class's own key and seeded from the running application
 * config, and each accepted change is pushed to the wrapper under the "cc" path segment.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.config.AnalyticsCommonProperties;

import java.util.concurrent.ConcurrentMap;

import org.apache.asterix.common.api.IApplicationContext;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.config.Section;

@Deprecated
public class CcConfigServlet extends ConfigServlet {
    /**
     * Key into the shared context map. Any other servlet that returned this same key would read
     * and edit the same pending map.
     */
    public static final String PENDING_CONFIG_CC = "com.couchbase.analytics.PENDING_CONFIG_CC";

    public CcConfigServlet(ConcurrentMap<String, Object> ctx, IApplicationContext appCtx,
            AnalyticsCommonProperties cbasProperties, String path) {
        super(ctx, appCtx, cbasProperties, path, Section.CC);
    }

    @Override
    protected String getContextKey() {
        return PENDING_CONFIG_CC;
    }

    @Override
    protected String getConfigUriPath() {
        return "cc";
    }

    @Override
    protected IApplicationConfig getApplicationConfig() {
        return appCtx.getServiceContext().getAppConfig();
    }
}
