// Stand-in for the change-stream client's event handler, not the real library.
package com.couchbase.client.dcp;

import com.couchbase.client.dcp.events.DcpEvent;

@FunctionalInterface
public interface SystemEventHandler {
    void onEvent(DcpEvent event);
}
