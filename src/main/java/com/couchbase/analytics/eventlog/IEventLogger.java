/*
 * Sink for system log events; events are handed over with offer, and it is Closeable.
 */
package com.couchbase.analytics.eventlog;

import java.io.Closeable;

public interface IEventLogger extends Closeable {

    void offer(ISystemLogEvent event);
}
