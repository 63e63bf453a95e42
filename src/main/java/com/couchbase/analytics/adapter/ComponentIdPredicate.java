/*
 * Decides per LSM component whether it must be rolled back, given the largest component id that
 * should be kept. It returns true for inactive components and for any component whose id range
 * ends above that limit.
 */
package com.couchbase.analytics.adapter;

import java.util.function.Predicate;

import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMComponent;
import org.apache.hyracks.storage.am.lsm.common.impls.LSMComponentId;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ComponentIdPredicate implements Predicate<ILSMComponent> {
    private static final Logger LOGGER = LogManager.getLogger();
    private final long maxId;

    public ComponentIdPredicate(long maxId) {
        this.maxId = maxId;
    }

    @Override
    public boolean test(ILSMComponent component) {
        LSMComponentId id;
        try {
            id = (LSMComponentId) component.getId();
        } catch (HyracksDataException e) {
            // Predicate.test cannot throw checked exceptions, so a failure reading the id is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // roll back inactive components and components newer than maxId
        final boolean rollback = component.getState() == ILSMComponent.ComponentState.INACTIVE || id.getMaxId() > maxId;
        if (rollback && LOGGER.isWarnEnabled()) {
            LOGGER.log(Level.WARN, "Rolling back " + component);
        }
        return rollback;
    }
}
