/*
 * Defines the serializable notifications delivered to a bucket: rollback, reconnect, collection
 * drop, node idle threshold, and all partition streams opened. Each event calls back into a
 * BucketEventsListener from its handle method, passing itself, so the listener reacts per event
 * type without instanceof checks. Most events call an overloaded listener.handle, while the
 * collection drop event calls a separately named listener method. Events carry only immutable
 * references set in their constructors, apart from the shared array and set described below.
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

    /**
     * Dispatches this event to one of the {@link BucketEventsListener} methods based on the event type
     *
     * @param listener bucket event listener
     */
    void handle(BucketEventsListener listener);

    /**
     * Rollback notification
     */
    class RollbackEvent implements BucketGenericEvent {
        private static final long serialVersionUID = 1L;

        /**
         * True exactly when at least one stream pair was passed in; kept as its own field so it is
         * not recomputed.
         */
        private final boolean fullRollback;
        private final HashSet<IntObjectPair<IntSet>> fullRollbackStreams;

        public RollbackEvent(Set<IntObjectPair<IntSet>> fullRollbackStreams) {
            // A set with one pair gives true and an empty set gives false; a null set throws
            // NullPointerException here.
            fullRollback = !fullRollbackStreams.isEmpty();
            // Copies the caller's set into a HashSet, so later changes to the caller's set are not
            // seen; the pairs themselves are shared, not copied.
            this.fullRollbackStreams = new HashSet<>(fullRollbackStreams);
        }

        public boolean isFullRollback() {
            return fullRollback;
        }

        public Collection<IntObjectPair<IntSet>> getFullRollbackStreams() {
            // Falls back to an empty set when the field is null; otherwise returns the stored set
            // itself.
            return fullRollbackStreams == null ? Collections.emptySet() : fullRollbackStreams;
        }

        @Override
        public void handle(BucketEventsListener listener) {
            // Because this has static type RollbackEvent, Java picks the listener's RollbackEvent
            // overload at compile time; each subclass repeats this body for the same reason.
            listener.handle(this);
        }

        @Override
        public String toString() {
            return "RollbackEvent{fullRollback=" + fullRollback + ", fullRollbackStreams=" + fullRollbackStreams + '}';
        }
    }

    /**
     * Reconnect notification
     */
    class ReconnectEvent implements BucketGenericEvent {
        private static final long serialVersionUID = 1L;

        public ReconnectEvent() {
        }

        @Override
        public void handle(BucketEventsListener listener) {
            listener.handle(this);
        }

        @Override
        public String toString() {
            return "ReconnectEvent";
        }
    }

    /**
     * Defines a collection drop notification
     */
    class CollectionDroppedEvent implements BucketGenericEvent {
        private static final long serialVersionUID = 1L;
        private final int[] cids;

        public CollectionDroppedEvent(int... cids) {
            // Keeps the varargs array as given; the getter returns this same array, so edits
            // through either reference are shared.
            this.cids = cids;
        }

        public int[] getCollectionIds() {
            return cids;
        }

        @Override
        public void handle(BucketEventsListener listener) {
            // Dispatches to a separately named listener method rather than a handle overload.
            listener.handleCollectionDroppedEvent(this);
        }

        @Override
        public String toString() {
            return "CollectionDroppedEvent{cids=" + Arrays.toString(cids) + '}';
        }
    }

    /**
     * Notifies the bucket that a threshold for inactivity has been reached on a node
     */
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

    /**
     * Notifies the bucket that all partition streams have been opened
     */
    class AllPartitionStreamsOpened implements BucketGenericEvent {
        private static final long serialVersionUID = 1L;
        private final String clientId;

        public AllPartitionStreamsOpened(String clientId) {
            this.clientId = clientId;
        }

        public String getClientId() {
            return clientId;
        }

        @Override
        public void handle(BucketEventsListener listener) {
            listener.handle(this);
        }

        @Override
        public String toString() {
            return "AllPartitionStreamsOpened{" + "clientId'=" + '\'' + clientId + '\'' + '}';
        }
    }
}
