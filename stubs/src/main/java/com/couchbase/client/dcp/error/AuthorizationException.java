// Stand-in for the change-stream client's AuthorizationException, not the real library.
package com.couchbase.client.dcp.error;

import com.couchbase.client.core.error.CouchbaseException;

public class AuthorizationException extends CouchbaseException {
    private static final long serialVersionUID = 1L;

    public AuthorizationException(String message) {
        super(message);
    }

    public AuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
