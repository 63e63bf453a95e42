// Stand-in for the change-stream client's BucketNotFoundException, not the real library.
package com.couchbase.client.dcp.error;

import com.couchbase.client.core.error.CouchbaseException;

public class BucketNotFoundException extends CouchbaseException {
    private static final long serialVersionUID = 1L;

    public BucketNotFoundException(String message) {
        super(message);
    }

    public BucketNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
