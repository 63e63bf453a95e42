// Stand-in for the change-stream client's config receiver, not the real library.
package com.couchbase.client.dcp.conductor;

import com.couchbase.client.core.config.CouchbaseBucketConfig;

public interface IConfigurable {
    void configure(CouchbaseBucketConfig config) throws Exception;

    void fail(Throwable throwable);
}
