/*
 * Names a server group by URI and collects its node ids; the list is mutable and returned
 * directly, so callers fill it in place.
 */
package com.couchbase.analytics.topology;

import java.util.ArrayList;
import java.util.List;

public class ServerGroup {
    private final String uri;
    private final List<String> nodes = new ArrayList<>();

    public ServerGroup(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public List<String> getNodes() {
        return nodes;
    }

    @Override
    public String toString() {
        return "ServerGroup{" + "uri='" + uri + '\'' + ", nodes=" + nodes + '}';
    }
}
