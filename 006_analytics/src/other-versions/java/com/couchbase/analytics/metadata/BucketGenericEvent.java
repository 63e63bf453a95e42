/*
 * Serializable bucket events that route themselves to a BucketEventsListener: each event's handle
 * passes the event to the listener method for its own type, so callers can deliver any event
 * without checking its class. The events carry a reconnect signal, a rollback with the streams
 * that need a full rollback, the ids of dropped collections, or the node id that crossed an idle
 * threshold.
 */
package com.couchbase.analytics.metadata;

import it.unimi.dsi.fastutil.ints.IntObjectPair;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public interface BucketGenericEvent extends Serializable {
    void handle(BucketEventsListener listener);

    class ReconnectEvent implements BucketGenericEvent {
        private static final long serialVersionUID = 1L;

        @Override
        public void handle(BucketEventsListener listener) {
            listener.handle(this);
        }

        @Override
        public String toString() {
            return "ReconnectEvent";
        }
    }

    class RollbackEvent implements BucketGenericEvent {
        private static final long serialVersionUID = 1L;
        private final boolean fullRollback;
        private final HashSet<IntObjectPair<IntSet>> fullRollbackStreams;

        public RollbackEvent(Set<IntObjectPair<IntSet>> fullRollbackStreams) {
            // The flag follows from the set alone: one or more stream pairs give true, and an
            // empty set gives false.
            fullRollback = !fullRollbackStreams.isEmpty();
            // Copying into a HashSet keeps the event's field serializable and unaffected by later
            // changes to the caller's set.
            this.fullRollbackStreams = new HashSet<>(fullRollbackStreams);
        }

        public boolean isFullRollback() {
            return fullRollback;
        }

        public Collection<IntObjectPair<IntSet>> getFullRollbackStreams() {
            // Falls back to an empty set if the field is null, so callers can iterate without a
            // null check.
            return fullRollbackStreams == null ? Collections.emptySet() : fullRollbackStreams;
        }

        @Override
        public void handle(BucketEventsListener listener) {
            listener.handle(this);
        }

        @Override
        public String toString() {
            return "RollbackEvent{fullRollback=" + fullRollback + ", fullRollbackStreams=" + fullRollbackStreams + '}';
        }
    }

    class CollectionDroppedEvent implements BucketGenericEvent {
        private static final long serialVersionUID = 1L;
        private final int[] cids;

        public CollectionDroppedEvent(int... cids) {
            // The varargs array is kept without copying, so an array passed directly stays shared
            // with the caller.
            this.cids = cids;
        }

        public int[] getCollectionIds() {
            return cids;
        }

        @Override
        public void handle(BucketEventsListener listener) {
            // Unlike the other events, this one calls a listener method with its own name rather
            // than the overloaded handle.
            listener.handleCollectionDroppedEvent(this);
        }

        @Override
        public String toString() {
            return "CollectionDroppedEvent{" + "cids=" + Arrays.toString(cids) + '}';
        }
    }

    class IdleThresholdEvent implements BucketGenericEvent {
        private static final long serialVersionUID = 1L;
        private final String nodeId;

        public IdleThresholdEvent(String nodeId) {
            this.nodeId = nodeId;
        }

        public String getNodeId() {
            return nodeId;
        }

        @Override
        public void handle(BucketEventsListener listener) {
            listener.handle(this);
        }

        @Override
        public String toString() {
            return "IdleThresholdEvent{" + "nodeId='" + nodeId + '\'' + '}';
        }
    }
}
