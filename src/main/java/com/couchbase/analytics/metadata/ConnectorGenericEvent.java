/*
 * Serializable events that a CouchbaseConnector processes by double dispatch: each event passes
 * itself back to the connector's matching handle overload.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.adapter.CouchbaseConnector;

import java.io.Serializable;

public interface ConnectorGenericEvent extends Serializable {

    void handle(CouchbaseConnector listener);

    class AllStreamsOpenedEvent implements ConnectorGenericEvent {
        private static final long serialVersionUID = 1L;

        @Override
        public void handle(CouchbaseConnector listener) {
            // Passing this with its concrete type selects the connector's overload for this event.
            listener.handle(this);
        }

        @Override
        public String toString() {
            return "AllStreamsOpenedEvent";
        }
    }

}
