/*
 * Feed statistics subscriber tied to an active entity's event listener; construction and reset go
 * straight to the base class.
 */
package com.couchbase.analytics.runtime;

import org.apache.asterix.active.IActiveEntityEventsListener;
import org.apache.asterix.external.feed.watch.StatsSubscriber;
import org.apache.hyracks.api.exceptions.HyracksDataException;

public class BucketStatsSubscriber extends StatsSubscriber {

    public BucketStatsSubscriber(IActiveEntityEventsListener eventListener) throws HyracksDataException {
        super(eventListener);
    }

    @Override
    public boolean isDone() {
        // Hard-coded false, so this subscriber never reports itself finished.
        return false;
    }

    @Override
    public void reset() {
        super.reset();
    }
}
