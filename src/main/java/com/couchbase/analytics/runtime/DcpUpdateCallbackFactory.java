/*
 * Builds the frame operation callbacks used by LSM index operations; each call returns a new
 * DcpUpdateCallback tied to the given task context and index accessor, so callbacks are never
 * shared between accessors.
 */
package com.couchbase.analytics.runtime;

import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.storage.am.lsm.common.api.IFrameOperationCallback;
import org.apache.hyracks.storage.am.lsm.common.api.IFrameOperationCallbackFactory;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIndexAccessor;

public class DcpUpdateCallbackFactory implements IFrameOperationCallbackFactory {
    private static final long serialVersionUID = 1L;

    @Override
    public IFrameOperationCallback createFrameOperationCallback(IHyracksTaskContext ctx,
            ILSMIndexAccessor indexAccessor) {
        return new DcpUpdateCallback(ctx, indexAccessor);
    }
}
