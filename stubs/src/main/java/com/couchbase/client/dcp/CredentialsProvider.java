// Stand-in for the change-stream client's credentials provider, not the real library.
package com.couchbase.client.dcp;

import java.net.InetSocketAddress;

import org.apache.commons.lang3.tuple.Pair;

public interface CredentialsProvider {
    /** Username (left) and password (right) for the node at the given address. */
    Pair<String, String> get(InetSocketAddress address) throws Exception;
}
