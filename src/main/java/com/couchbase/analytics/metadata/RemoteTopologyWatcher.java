/*
 * Runs as a background task that keeps monitorTopologyChanges going for one remote link until its
 * thread is interrupted. Each time the monitor call throws, the loop waits longer before calling
 * it again. When the call returns normally, the wait is cleared, so the next call happens at once.
 * The thread is renamed after the link's canonical form, which makes the watcher easy to identify
 * in logs and thread dumps.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.util.LinkUtil;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoteTopologyWatcher implements Runnable {
    // back off grows by 1 second per failure, capped at 10
    private static final Logger LOGGER = LogManager.getLogger();
    private static final long MAX_BACK_OFF_SECS = TimeUnit.SECONDS.toSeconds(10);
    private final CbRemoteLinkReference linkRef;
    private final IAnalyticsApplicationContext appCtx;

    public RemoteTopologyWatcher(CbRemoteLinkReference linkRef, IAnalyticsApplicationContext appCtx) {
        this.linkRef = linkRef;
        this.appCtx = appCtx;
    }

    @Override
    public void run() {
        Thread.currentThread().setName(LinkUtil.toCanonicalForm(linkRef) + " topology change watcher");
        LOGGER.info("{} starting", Thread.currentThread().getName());
        // Starts at -1 so the first failure gives 0: min(-1 + 1, 10) = 0 skips the sleep and
        // retries at once. Later failures wait 1, 2, ... seconds, up to 10.
        long backOffSecs = -1L;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (backOffSecs > 0L) {
                    TimeUnit.SECONDS.sleep(backOffSecs);
                }
                // Expected to block while it watches topology; any return or throw brings control
                // back here to loop again.
                appCtx.getNsServerHelper().monitorTopologyChanges(linkRef);
                // returned normally; reset the back off
                backOffSecs = -1L;
            } catch (InterruptedException th) {
                // Interruption during the sleep or the monitor call ends the watcher.
                break;
            } catch (Exception th) {
                // When the thread is already interrupted, the back-off and log are skipped, and
                // the loop condition ends the watcher.
                if (!Thread.currentThread().isInterrupted()) {
                    backOffSecs = Math.min(backOffSecs + 1L, MAX_BACK_OFF_SECS);
                    logFailedAttempt(backOffSecs, th);
                }
            }
        }
        LOGGER.info("{} interrupted", Thread.currentThread().getName());
    }

    private void logFailedAttempt(long backOffSecs, Throwable t) {
        if (LOGGER.isEnabled(Level.INFO)) {
            // At the cap, the throwable is the last argument, so log4j logs it with its stack
            // trace. Below the cap, it fills a {} placeholder and appears only as its string form.
            if (backOffSecs == MAX_BACK_OFF_SECS) {
                LOGGER.info("failure on pool watch for {}; reattempting after: {} seconds", linkRef.getLink(),
                        backOffSecs, t);
            } else {
                LOGGER.info("failure on pool watch for {} due to {}; reattempting after: {} seconds", linkRef.getLink(),
                        t, backOffSecs);
            }
        }
    }
}
