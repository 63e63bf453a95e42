/*
 * Lazily creates two shared Netty NIO event loop groups: one sized to the processor count for
 * connectors and one single-threaded for factories. Each group lives in a holder class whose
 * static initializer runs on the first call to its getter. Each group's lifecycle state sits in a
 * mutable object that also serves as its lock. shutdownIfInitialized closes only groups that were
 * actually created, and waits for each one to finish.
 */
package com.couchbase.analytics.util;

import com.couchbase.client.core.deps.io.netty.channel.EventLoopGroup;
import com.couchbase.client.core.deps.io.netty.channel.nio.NioEventLoopGroup;

import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventLoopProvider {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Moves from UNINITIALIZED to INITIALIZED only inside the holder's initializer, so the
     * shutdown check can tell whether the group exists without creating it.
     */
    private static final MutableObject<State> connectorGroupState = new MutableObject<>(State.UNINITIALIZED);
    private static final MutableObject<State> factoryGroupState = new MutableObject<>(State.UNINITIALIZED);

    private enum State {
        UNINITIALIZED,
        INITIALIZED,
        SHUTDOWN
    }

    private static class ConnectorHolder {
        private static final EventLoopGroup INSTANCE;

        static {
            synchronized (connectorGroupState) {
                LOGGER.info("Initializing Couchbase Environment");
                // One event loop per available processor, so an 8-core machine gets 8 loops.
                INSTANCE = new NioEventLoopGroup(Runtime.getRuntime().availableProcessors());
                connectorGroupState.setValue(State.INITIALIZED);
            }
        }
    }

    private static class FactoryHolder {
        private static final EventLoopGroup INSTANCE;

        static {
            synchronized (factoryGroupState) {
                LOGGER.info("Initializing Couchbase Environment");
                INSTANCE = new NioEventLoopGroup(1);
                factoryGroupState.setValue(State.INITIALIZED);
            }
        }
    }

    public static EventLoopGroup getConnectorEventLoopGroup() {
        return ConnectorHolder.INSTANCE;
    }

    public static EventLoopGroup getFactoryEventLoopGroup() {
        return FactoryHolder.INSTANCE;
    }

    public static void shutdownIfInitialized() {
        synchronized (connectorGroupState) {
            // The getter is only reached when the group is INITIALIZED, so shutdown never forces
            // creation of a group that was never used.
            if (connectorGroupState.getValue() == State.INITIALIZED) {
                try {
                    LOGGER.info("Shutting down connector event loop group");
                    getConnectorEventLoopGroup().shutdownGracefully().awaitUninterruptibly();
                } finally {
                    // Runs even if the shutdown call throws, so a later call sees SHUTDOWN and
                    // does not try again.
                    connectorGroupState.setValue(State.SHUTDOWN);
                }
            }
        }
        synchronized (factoryGroupState) {
            if (factoryGroupState.getValue() == State.INITIALIZED) {
                try {
                    LOGGER.info("Shutting down factory event loop group");
                    getFactoryEventLoopGroup().shutdownGracefully().awaitUninterruptibly();
                } finally {
                    factoryGroupState.setValue(State.SHUTDOWN);
                }
            }
        }
    }
}
