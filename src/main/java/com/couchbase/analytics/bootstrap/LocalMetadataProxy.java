/*
 * Makes callers of waitForMetadataNode block until setMetadataNode has been called, then hands
 * them the local MetadataNode singleton; the node passed in is ignored.
 */
package com.couchbase.analytics.bootstrap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.metadata.MetadataNode;
import org.apache.asterix.metadata.api.IAsterixStateProxy;
import org.apache.asterix.metadata.api.IMetadataNode;

/**
 * Local-only metadata node proxy that always hands out the local {@link MetadataNode} once it has been set.
 */
class LocalMetadataProxy implements IAsterixStateProxy {
    private static final long serialVersionUID = 1L;
    static final LocalMetadataProxy INSTANCE = new LocalMetadataProxy();
    /**
     * A count of one means the first set call releases all current and later waiters, and further
     * calls change nothing; transient keeps it out of serialization.
     */
    private final transient CountDownLatch initLatch = new CountDownLatch(1);

    private LocalMetadataProxy() {
    }

    @Override
    public void setMetadataNode(IMetadataNode ignore) {
        initLatch.countDown();
    }

    @Override
    public IMetadataNode waitForMetadataNode(long waitFor, TimeUnit unit) throws InterruptedException {
        // Returns null if the timeout passes before setMetadataNode is called.
        return initLatch.await(waitFor, unit) ? MetadataNode.INSTANCE : null;
    }
}
