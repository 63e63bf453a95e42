/*
 * Extends the base node-controller lifecycle coordinator so that both idle and active node
 * registration task lists end with a CheckRebalanceRequiredTask. Each override builds the base
 * list first and then appends to it, so the added check is placed after every task the base class
 * created.
 */
package com.couchbase.analytics.bootstrap;

import java.util.List;

import org.apache.asterix.app.replication.NcLifecycleCoordinator;
import org.apache.asterix.common.api.INCLifecycleTask;
import org.apache.asterix.common.transactions.IRecoveryManager;
import org.apache.hyracks.api.application.ICCServiceContext;

public class AnalyticsNcLifecycleCoordinator extends NcLifecycleCoordinator {
    public AnalyticsNcLifecycleCoordinator(ICCServiceContext ccServiceCtx, boolean replicationEnabled) {
        super(ccServiceCtx, replicationEnabled);
    }

    @Override
    protected List<INCLifecycleTask> buildIdleNcRegTasks(String nodeId, boolean metadataNode,
            IRecoveryManager.SystemState state) {
        List<INCLifecycleTask> tasks = super.buildIdleNcRegTasks(nodeId, metadataNode, state);
        // Appending changes the list returned by the base class in place, so that list must accept
        // additions.
        tasks.add(new CheckRebalanceRequiredTask());
        return tasks;
    }

    @Override
    protected List<INCLifecycleTask> buildActiveNCRegTasks(boolean metadataNode) {
        List<INCLifecycleTask> tasks = super.buildActiveNCRegTasks(metadataNode);
        tasks.add(new CheckRebalanceRequiredTask());
        return tasks;
    }
}
