// Stand-in for the key-value client library's exception of its older generation, not the real library.
package com.couchbase.client.core;

public class CouchbaseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CouchbaseException(String message) {
        super(message);
    }

    public CouchbaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
