/*
 * Runs one partition of the bucket ingestion. start opens the output writer and hands it to the
 * feed adapter, which pushes data until it stops. abort, from another thread, stops the adapter
 * and waits for start to finish. The two coordinate through this object's monitor: poisoned tells
 * a start that has not reached the adapter to return, and completed, set with notifyAll in start's
 * final block, ends abort's waits.
 */
package com.couchbase.analytics.runtime;

import java.util.concurrent.TimeUnit;

import org.apache.asterix.active.ActiveRuntimeId;
import org.apache.asterix.active.ActiveSourceOperatorNodePushable;
import org.apache.asterix.active.message.ActiveManagerMessage;
import org.apache.asterix.common.external.IAdapterFactory;
import org.apache.asterix.external.dataset.adapter.FeedAdapter;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.util.CleanupUtils;
import org.apache.hyracks.api.util.ExceptionUtils;
import org.apache.hyracks.dataflow.common.utils.TaskUtil;
import org.apache.hyracks.util.Span;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BucketOperatorNodePushable extends ActiveSourceOperatorNodePushable {
    private static final Logger LOGGER = LogManager.getLogger();
    public static final String KEY_RUNTIME_ID = "runtimeId";
    private final FeedAdapter feedAdapter;
    /**
     * Both flags are read and written only while holding this object's monitor.
     */
    private boolean poisoned = false;
    private boolean completed = false;

    public BucketOperatorNodePushable(IHyracksTaskContext ctx, ActiveRuntimeId runtimeId,
            IAdapterFactory adapterFactory) throws HyracksDataException {
        super(ctx, runtimeId);
        LOGGER.trace("creating {}", runtimeId);
        feedAdapter = (FeedAdapter) adapterFactory.createAdapter(ctx, runtimeId.getPartition());
    }

    @Override
    public void start() throws HyracksDataException, InterruptedException {
        Throwable failure = null;
        LOGGER.trace("starting {}", runtimeId);
        // Stores the runtime id in the task context under KEY_RUNTIME_ID, for other code running
        // in the same task.
        TaskUtil.put(KEY_RUNTIME_ID, runtimeId, ctx);
        final String before = Thread.currentThread().getName();
        // The thread is renamed for the run so that dumps show which runtime owns it; the old name
        // is restored in the finally block.
        Thread.currentThread().setName(before + ':' + BucketOperatorNodePushable.class.getSimpleName() + ':'
                + String.valueOf(runtimeId));
        try {
            writer.open();
            // Checked after the writer is opened, so an earlier abort still leaves an opened
            // writer for the finally block to close. Returning here still sets completed.
            synchronized (this) {
                if (poisoned) {
                    return;
                }
            }
            feedAdapter.start(ctx.getTaskAttemptId().getTaskId().getPartition(), writer);
        } catch (Throwable th) {
            // The writer is failed and the error is kept rather than thrown, so the closing steps
            // below still run.
            CleanupUtils.fail(writer, th);
            LOGGER.log(Level.WARN, "Failure during data ingestion", th);
            failure = th;
        } finally {
            try {
                // The adapter is closed before the writer, each close taking the failure so far
                // and returning the failure to carry on.
                failure = CleanupUtils.close(feedAdapter, failure);
                failure = CleanupUtils.close(writer, failure);
            } finally {
                synchronized (this) {
                    completed = true;
                    notifyAll();
                }
                Thread.currentThread().setName(before);
            }
        }
        if (failure != null) {
            throw HyracksDataException.create(failure);
        }
    }

    public FeedAdapter getAdapter() {
        return feedAdapter;
    }

    @Override
    public synchronized void abort(long timeout, TimeUnit unit) throws InterruptedException, HyracksDataException {
        if (completed) {
            // no-op
            return;
        }
        LOGGER.info("{} aborting", runtimeId);
        // Set before stopping, so a start that has not yet started the adapter returns instead.
        poisoned = true;
        Span span = Span.start(timeout, unit);
        boolean stopped = false;
        try {
            stopped = feedAdapter.stop(unit.toMillis(timeout));
            // A false return means the adapter did not stop in time, so the task thread is
            // interrupted to break it out.
            if (!stopped) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("{} failed to stop adapter. interrupting the thread...", runtimeId,
                            ExceptionUtils.fromThreadStack(taskThread));
                }
                taskThread.interrupt();
            }
        } catch (HyracksDataException hde) {
            if (hde.getComponent() != "HYR" || hde.getErrorCode() != 91) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.log(Level.WARN, "Failure during attempt to stop " + runtimeId, hde);
                }
                throw hde;
            }
            // The one tolerated error is logged as a stop timeout and handled like a failed stop.
            if (LOGGER.isWarnEnabled()) {
                LOGGER.log(Level.WARN, "{} stop adapter timed out. interrupting the thread...", runtimeId, hde);
                LOGGER.log(Level.WARN, "{} stack trace :", runtimeId, ExceptionUtils.fromThreadStack(taskThread));
            }
            taskThread.interrupt();
        }
        while (!completed) {
            // Waiting releases the monitor, which start's final block needs in order to set
            // completed.
            span.wait(this);
            if (span.elapsed()) {
                break;
            }
        }
        // After the timeout, abort keeps interrupting the thread every 5 seconds and does not
        // return until start has finished.
        while (!completed) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn(
                        "{} was aborted, adapter.stop {} but the thread is still running. re-interrupting the thread...",
                        runtimeId, stopped ? "succeeded" : "did not succeed",
                        ExceptionUtils.fromThreadStack(taskThread));
            }
            taskThread.interrupt();
            this.wait(5_000);
        }
    }

    @Override
    public String getStats() {
        return feedAdapter.getStats();
    }

    /**
     * Generic events (the starting DCP states, requests from the bucket's listener) go on to the
     * adapter's record reader.
     */
    @Override
    public void handleGenericEvent(ActiveManagerMessage event) {
        feedAdapter.handleGenericEvent(event);
    }
}
