/*
 * Implements IAdapterFactoryService by returning an AnalyticsAdapterFactory on each request.
 */
package com.couchbase.analytics.adapter;

import org.apache.asterix.common.external.IAdapterFactoryService;
import org.apache.asterix.external.api.ITypedAdapterFactory;

public class AnalyticsAdapterFactoryService implements IAdapterFactoryService {

    @Override
    public ITypedAdapterFactory createAdapterFactory() {
        // Each call builds a new factory, so callers never share one instance.
        return new AnalyticsAdapterFactory();
    }

}
