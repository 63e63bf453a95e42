/*
 * Stores a DCP state into an LSM index's metadata once a frame-based write ends, then forces a
 * flush and waits for it so the state is persisted. open() and frameCompleted() do nothing. fail()
 * only sets a flag, which makes close() skip the metadata write and flush.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.adapter.ShadowStatesRequest;
import com.couchbase.analytics.runtime.DcpBucketState;
import com.couchbase.analytics.runtime.DcpUpdateCallback;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.dataflow.LSMIndexUtil;
import org.apache.asterix.common.transactions.ILogManager;
import org.apache.asterix.common.transactions.LogRecord;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.storage.am.common.freepage.MutableArrayValueReference;
import org.apache.hyracks.storage.am.lsm.common.api.IFrameOperationCallback;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIndexAccessor;
import org.apache.hyracks.storage.am.lsm.common.impls.FlushOperation;

public class RebalanceFrameOperationCallback implements IFrameOperationCallback {
    private final IHyracksTaskContext ctx;
    private final ILSMIndexAccessor indexAccessor;
    private final DcpBucketState state;
    /**
     * Set by fail(); close() checks it, so a failed write never records the state.
     */
    private boolean failed = false;

    public RebalanceFrameOperationCallback(IHyracksTaskContext ctx, ILSMIndexAccessor indexAccessor,
            DcpBucketState state) {
        this.ctx = ctx;
        this.indexAccessor = indexAccessor;
        this.state = state;
    }

    @Override
    public void open() throws HyracksDataException {
        // no op
    }

    @Override
    public void frameCompleted() throws HyracksDataException {
        // no op
    }

    @Override
    public void close() throws IOException {
        // States with no partitions are not written.
        if (!failed && state.getNumOfPartitions() > 0) {
            // At the end write the state bytes into the index metadata, then flush and wait
            INcApplicationContext appCtx =
                    (INcApplicationContext) ctx.getJobletContext().getServiceContext().getApplicationContext();
            ILogManager logManager = appCtx.getTransactionSubsystem().getLogManager();
            LogRecord waitLog = new LogRecord();
            waitLog.setLogType((byte) 9);
            // The log record's size is computed after its type is set, before the record is passed
            // to the flush helper.
            waitLog.computeAndSetLogSize();
            MutableArrayValueReference stateValue = new MutableArrayValueReference(state.getBytes());
            // The metadata is updated before the flush is requested, so the flushed component
            // carries this state.
            indexAccessor.updateMeta(ShadowStatesRequest.KEY_SHADOW_STATE, stateValue);
            ArrayList<FlushOperation> flushes = new ArrayList<>();
            DcpUpdateCallback.flush(logManager, waitLog, indexAccessor, flushes);
            // close() blocks until every flush operation collected by the helper has completed.
            LSMIndexUtil.waitFor(flushes);
        }
    }

    @Override
    public void fail(Throwable th) {
        failed = true;
    }
}
