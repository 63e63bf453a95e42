// Stand-in for the change-stream client's connection control names, not the real library.
package com.couchbase.client.dcp.config;

public final class DcpControl {
    private DcpControl() {
    }

    public enum Names {
        CONNECTION_BUFFER_SIZE("connection_buffer_size"),
        SUPPORTS_CURSOR_DROPPING("supports_cursor_dropping"),
        ENABLE_NOOP("enable_noop"),
        SET_NOOP_INTERVAL("set_noop_interval"),
        ENABLE_STREAM_ID("enable_stream_id"),
        ENABLE_OUT_OF_ORDER_SNAPSHOTS("enable_out_of_order_snapshots"),
        MAX_MARKER_VERSION("max_marker_version"),
        FORCE_VALUE_COMPRESSION("force_value_compression");

        private final String value;

        Names(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }
}
