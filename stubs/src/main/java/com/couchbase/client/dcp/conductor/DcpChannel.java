// Stand-in for the change-stream client's connection to a data node, not the real library: here one
// HTTP endpoint of the stand-in cluster manager.
package com.couchbase.client.dcp.conductor;

import java.net.InetSocketAddress;

public class DcpChannel {
    private final InetSocketAddress address;

    public DcpChannel(InetSocketAddress address) {
        this.address = address;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "DcpChannel{" + address + "}";
    }
}
