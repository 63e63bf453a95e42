// Stand-in for the change-stream client's fixed credentials, not the real library.
package com.couchbase.client.dcp;

import java.net.InetSocketAddress;

import org.apache.commons.lang3.tuple.Pair;

public class StaticCredentialsProvider implements CredentialsProvider {
    private final Pair<String, String> credentials;

    public StaticCredentialsProvider(String username, String password) {
        this.credentials = Pair.of(username, password);
    }

    @Override
    public Pair<String, String> get(InetSocketAddress address) {
        return credentials;
    }
}
