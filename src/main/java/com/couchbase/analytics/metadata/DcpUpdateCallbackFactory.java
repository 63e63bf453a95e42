/*
 * Serializable factory that produces a DcpUpdateCallback for each task context and LSM index
 * accessor, so frame operations on that index are handled by the callback.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.runtime.DcpUpdateCallback;

import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.storage.am.lsm.common.api.IFrameOperationCallback;
import org.apache.hyracks.storage.am.lsm.common.api.IFrameOperationCallbackFactory;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIndexAccessor;

public class DcpUpdateCallbackFactory implements IFrameOperationCallbackFactory {

    private static final long serialVersionUID = 1L;

    @Override
    public IFrameOperationCallback createFrameOperationCallback(IHyracksTaskContext ctx,
            ILSMIndexAccessor indexAccessor) {
        // A new callback is created on every call; nothing is cached or shared between accessors.
        return new DcpUpdateCallback(ctx, indexAccessor);
    }

}
