/*
 * Base class for links whose buckets are reached through the server helper. It keeps the
 * application context and the helper taken from it at construction. It forwards bucket stream
 * monitoring and terse bucket lookups to that helper, passing itself so the helper acts for this
 * link. Subclasses must supply aggregate(), narrowed here to return a CbLinkReference.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.bootstrap.ITerseBucket;
import com.couchbase.analytics.external.ICbLinkReference;

import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.util.HyracksThrowingConsumer;

public abstract class CbLinkReference extends AbstractLinkReference implements ICbLinkReference {

    protected final INsServerHelper nsServerHelper;
    protected final IAnalyticsApplicationContext appCtx;

    CbLinkReference(Link link, IAnalyticsApplicationContext appCtx) {
        super(link);
        this.appCtx = appCtx;
        // Fetched once here; every forwarding method below uses this copy.
        this.nsServerHelper = appCtx.getNsServerHelper();
    }

    @Override
    public void monitorBucketStream(String bucketName, HyracksThrowingConsumer<ITerseBucket> action)
            throws HyracksDataException {
        nsServerHelper.monitorTerseBucketStream(this, bucketName, action);
    }

    public ITerseBucket getTerseBucket(String bucketName) throws HyracksDataException {
        return nsServerHelper.getTerseBucket(bucketName, this);
    }

    @Override
    public abstract CbLinkReference aggregate();
}
