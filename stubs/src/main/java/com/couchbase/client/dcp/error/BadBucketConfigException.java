// Stand-in for the change-stream client's BadBucketConfigException, not the real library.
package com.couchbase.client.dcp.error;

import com.couchbase.client.core.error.CouchbaseException;

public class BadBucketConfigException extends CouchbaseException {
    private static final long serialVersionUID = 1L;

    public BadBucketConfigException(String message) {
        super(message);
    }

    public BadBucketConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
