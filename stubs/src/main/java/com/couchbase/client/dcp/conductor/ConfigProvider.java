// Stand-in for the change-stream client's bucket config source, not the real library.
package com.couchbase.client.dcp.conductor;

import com.couchbase.client.core.config.CouchbaseBucketConfig;
import com.couchbase.client.core.time.Delay;

public interface ConfigProvider {
    void refresh() throws Throwable;

    void refresh(long attemptTimeout, long totalTimeout) throws Throwable;

    void refresh(long attemptTimeout, long totalTimeout, Delay delay) throws Throwable;

    CouchbaseBucketConfig config();
}
