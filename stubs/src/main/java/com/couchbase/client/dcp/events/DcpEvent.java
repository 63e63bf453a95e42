// Stand-in for the change-stream client's events, not the real library.
package com.couchbase.client.dcp.events;

public interface DcpEvent {
    enum Type {
        OPEN_STREAM_RESPONSE,
        OPEN_STREAM_ROLLBACK_RESPONSE,
        FAILOVER_LOG_RESPONSE,
        STREAM_END,
        UNEXPECTED_FAILURE
    }

    Type getType();
}
