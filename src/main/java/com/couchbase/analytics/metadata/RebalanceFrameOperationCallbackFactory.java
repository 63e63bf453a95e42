/*
 * Serializable factory that gives every frame callback it creates the same DcpBucketState to write
 * into index metadata when the callback closes.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.runtime.DcpBucketState;

import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.storage.am.lsm.common.api.IFrameOperationCallback;
import org.apache.hyracks.storage.am.lsm.common.api.IFrameOperationCallbackFactory;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIndexAccessor;

public class RebalanceFrameOperationCallbackFactory implements IFrameOperationCallbackFactory {
    private static final long serialVersionUID = 1L;
    /**
     * The same reference is passed to each created callback; none gets its own copy.
     */
    private final DcpBucketState state;

    public RebalanceFrameOperationCallbackFactory(DcpBucketState state) {
        this.state = state;
    }

    @Override
    public IFrameOperationCallback createFrameOperationCallback(IHyracksTaskContext ctx,
            ILSMIndexAccessor indexAccessor) {
        return new RebalanceFrameOperationCallback(ctx, indexAccessor, state);
    }

}
