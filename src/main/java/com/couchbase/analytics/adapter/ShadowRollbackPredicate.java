/*
 * Decides, for each LSM component, whether it must be rolled back against a bucket's complete
 * failover log. Memory components, and disk components whose metadata holds no stored shadow
 * state, are always rolled back. Otherwise the stored bytes are decoded into a DcpBucketState, and
 * the component is rolled back only when that state is not within the failover log. Every decision
 * is logged at warning level.
 */
package com.couchbase.analytics.adapter;

import com.couchbase.analytics.runtime.DcpBucketState;

import java.util.function.Predicate;

import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.data.std.util.DataUtils;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMComponent;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMDiskComponent;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShadowRollbackPredicate implements Predicate<ILSMComponent> {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Caller-supplied buffer, reused on every test call to receive the shadow-state metadata
     * value.
     */
    private final ArrayBackedValueStorage pointable;
    private final CompleteBucketFailoverLog failoverLog;

    public ShadowRollbackPredicate(ArrayBackedValueStorage pointable, CompleteBucketFailoverLog failoverLog) {
        this.pointable = pointable;
        this.failoverLog = failoverLog;
    }

    @Override
    public boolean test(ILSMComponent component) {
        // Rollback all memory components
        if (component.getType() == ILSMComponent.LSMComponentType.MEMORY) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.log(Level.WARN, "Rolling back " + component);
            }
            return true;
        }
        final ILSMDiskComponent diskComponent = (ILSMDiskComponent) component;

        try {
            diskComponent.getMetadata().get(ShadowStatesRequest.KEY_SHADOW_STATE, pointable);
        } catch (Exception e) {
            LOGGER.log(Level.ERROR, "Failure reading dcp state from " + component, e);
            // Predicate.test cannot throw checked exceptions, so a metadata read failure is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        if (pointable.getLength() == 0) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.log(Level.WARN, "Rolling back " + component + " since it doesn't have a dcp state");
            }
            return true;
        }
        // The value is copied into a new array of exactly its length before decoding, since the
        // shared buffer is overwritten by the next test call.
        final byte[] bytes = new byte[pointable.getLength()];
        DataUtils.copyInto(pointable, bytes);
        final DcpBucketState state = new DcpBucketState(bytes);
        // true if component's dcp state has diverged from source's failover log
        final boolean rollback = !state.isWithin(failoverLog);
        if (rollback) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.log(Level.WARN,
                        "Rolling back " + component + " since its state has branched off of source history");
            }
        } else {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.log(Level.WARN,
                        "Not rolling back " + component + " since its state has NOT branched off of source history");
            }
        }
        return rollback;
    }
}
