// Stand-in for the change-stream client's stream end reasons, not the real library.
package com.couchbase.client.dcp.events;

public enum StreamEndReason {
    OK,
    CLOSED,
    STATE_CHANGED,
    DISCONNECTED,
    TOO_SLOW,
    BACKFILL_FAIL,
    ROLLBACK,
    FILTER_EMPTY,
    LOST_PRIVILEGES
}
