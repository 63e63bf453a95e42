/*
 * Link reference for Couchbase-backed links: resolves a bucket by name in two forms, attaches an
 * action taking the terse bucket to a named bucket's stream, configures DCP client builders for
 * the link and can produce an aggregated reference.
 */
package com.couchbase.analytics.external;

import com.couchbase.analytics.bootstrap.IClusterBucket;
import com.couchbase.analytics.bootstrap.ITerseBucket;
import com.couchbase.client.dcp.Client;

import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.util.HyracksThrowingConsumer;

public interface ICbLinkReference extends ILinkReference {
    ITerseBucket getTerseBucket(String name) throws HyracksDataException;

    IClusterBucket getClusterBucket(String name) throws HyracksDataException;

    void monitorBucketStream(String bucketName, HyracksThrowingConsumer<ITerseBucket> action)
            throws HyracksDataException;

    void configureClientBuilder(Client.Builder builder);

    ICbLinkReference aggregate();
}
