/*
 * Keeps this node's replicas in line with the partition topology that the cluster controller
 * pushes to it. topologyUpdated stores each new topology under the monitor's lock, marks it as new
 * and wakes a background task that the constructor submits. That task waits for a first topology,
 * then reconciles the replica manager against it once per report interval, or sooner when woken,
 * and reports the node's replicas to the primary controller. The shared fields topology,
 * lastTopologyRev and newTopologyReceived are read and written only while the TopologyMonitor
 * instance lock is held.
 */
package com.couchbase.analytics.control.rebalance;

import com.couchbase.analytics.bootstrap.IAnalyticsNcApplicationContext;
import com.couchbase.analytics.messaging.ReplicasReportMessage;
import com.couchbase.analytics.topology.ITopologyMonitor;
import com.couchbase.analytics.topology.PartitionState;
import com.couchbase.analytics.topology.PartitionsTopology;
import com.couchbase.analytics.topology.ReplicasReport;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.common.cluster.ClusterPartition;
import org.apache.asterix.common.replication.IPartitionReplica;
import org.apache.asterix.common.replication.IReplicationStrategy;
import org.apache.asterix.common.storage.IReplicaManager;
import org.apache.asterix.common.storage.ReplicaIdentifier;
import org.apache.asterix.messaging.NCMessageBroker;
import org.apache.asterix.replication.api.PartitionReplica;
import org.apache.asterix.transaction.management.resource.PersistentLocalResourceRepository;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopologyMonitor implements ITopologyMonitor {
    private static final Logger LOGGER = LogManager.getLogger();
    private final IAnalyticsNcApplicationContext appCtx;
    private PartitionsTopology topology;
    /**
     * Used as the wait timeout between passes and converted from seconds in the constructor; with
     * a setting of 0 the wait has no timeout, so passes run only when topologyUpdated notifies.
     */
    private final long replicasReportIntervalMillis;
    private final String nodeId;
    private final IReplicaManager replicaManager;
    /**
     * Highest revision already acted on; starting at -1 makes a first topology with revision 0 or
     * more count as new.
     */
    private long lastTopologyRev = -1;
    /**
     * Set by topologyUpdated and cleared after one pass; while set, the pass reports even without
     * replicas, re-syncs disconnected replicas and may clean up storage.
     */
    private boolean newTopologyReceived = false;

    private class TopologyMonitorThread implements Runnable {
        private ReplicasReport report;

        @Override
        public void run() {
            Thread.currentThread().setName("Topology Monitor");
            // A non-interrupt exception ends up here and the loop starts again, so the task
            // survives a failed pass; only an interrupt stops it.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    synchronized (TopologyMonitor.this) {
                        // Rechecks after each wakeup, because wait can return without
                        // topologyUpdated having set a topology.
                        while (topology == null) {
                            TopologyMonitor.this.wait();
                        }
                    }
                    while (!Thread.currentThread().isInterrupted()) {
                        synchronized (TopologyMonitor.this) {
                            try {
                                ensureTopology();
                            } finally {
                                // Sits in finally so that a failing pass still pauses for the
                                // interval before the exception escapes, rather than retrying at
                                // once; wait also releases the lock so topologyUpdated can run.
                                TopologyMonitor.this.wait(replicasReportIntervalMillis);
                            }
                        }
                    }
                } catch (InterruptedException e1) {
                    // Restores the interrupt flag so that both loop conditions see it and the task
                    // exits.
                    Thread.currentThread().interrupt();
                    LOGGER.info("topology watcher interrupted. exiting..");
                } catch (Exception e) {
                    LOGGER.error("failure while processing topology changes", e);
                }
            }
        }

        /**
         * Releases local partitions now mastered by another node and reconciles partitions active
         * here, then reports and cleans up; lastTopologyRev is updated only after the loop, so
         * processNodePartition promotes only in the first pass of a new revision.
         */
        private void ensureTopology() throws HyracksDataException {
            List<PartitionState> partitionsState = topology.getPartitions();
            Set<Integer> partitions = replicaManager.getPartitions();
            for (PartitionState state : partitionsState) {
                ClusterPartition partition = state.getPartition();
                // Example: if this node "a" holds partition 3 and the topology names "b" as its
                // master, partition 3 is released; a null master leaves it untouched.
                if (partitions.contains(partition.getPartitionId()) && state.getMaster() != null
                        && !state.getMaster().equals(nodeId)) {
                    LOGGER.warn("releasing partition {} due to changing master; new master {}", state.getId(),
                            state.getMaster());
                    replicaManager.release(partition.getPartitionId());
                }
                if (partition.getActiveNodeId() != null && partition.getActiveNodeId().equals(nodeId)) {
                    processNodePartition(state);
                }
            }
            if (topology.getRevision() > lastTopologyRev) {
                lastTopologyRev = topology.getRevision();
                // A fresh report object is made once per revision and reused, cleared, in later
                // passes of the same revision.
                report = ReplicasReport.forTopology(nodeId, lastTopologyRev);
            }
            // Nodes with replicas report on every pass; the others report only once after each new
            // topology.
            if (topology.nodeHasReplicas(nodeId) || newTopologyReceived) {
                sendReport();
            }
            if (newTopologyReceived) {
                newTopologyReceived = false;
                if (topology.isBalanced()) {
                    cleanupStorage();
                }
            }
        }

        /**
         * Builds the set of partition ids this node must keep: the metadata partition and every
         * partition it masters, originated or replicates. Example: if partition 5 has master "b"
         * and origin this node, it is kept. The set goes to the local resource repository, and a
         * failure there is logged, not rethrown.
         */
        private void cleanupStorage() {
            final Set<Integer> keepPartitions = new HashSet<>();
            keepPartitions.add(topology.getMetadataPartition());
            final List<PartitionState> partitionsState = topology.getPartitions();
            for (PartitionState state : partitionsState) {
                ClusterPartition partition = state.getPartition();
                // && binds tighter than ||, so this reads as (master is non-null and equals this
                // node) or origin equals this node.
                if (state.getMaster() != null && state.getMaster().equals(nodeId)
                        || state.getOrigin().equals(nodeId)) {
                    keepPartitions.add(partition.getPartitionId());
                }
                if (state.isReplica(nodeId)) {
                    keepPartitions.add(partition.getPartitionId());
                }
            }
            try {
                LOGGER.info("keeping partitions {}", keepPartitions);
                final PersistentLocalResourceRepository lrs =
                        (PersistentLocalResourceRepository) appCtx.getLocalResourceRepository();
                lrs.keepPartitions(keepPartitions);
            } catch (Exception ex) {
                LOGGER.error("failed to perform storage cleanup; keep partitions {}", keepPartitions, ex);
            }
        }

        /**
         * Runs only for partitions active on this node. On a new revision it promotes the
         * partition and drops unlisted replicas; on every pass it adds listed replicas that are
         * missing, and it re-syncs disconnected ones only in a pass after a new topology.
         */
        private void processNodePartition(PartitionState partitionState) throws HyracksDataException {
            ClusterPartition partition = partitionState.getPartition();
            if (topology.getRevision() > lastTopologyRev) {
                replicaManager.promote(partition.getPartitionId());
                cleanExistingReplicas(partitionState, partition);
            }
            for (ReplicaIdentifier replica : partitionState.getReplicas()) {
                // Relies on the replica manager returning PartitionReplica instances, since any
                // other type fails this cast.
                PartitionReplica existingReplica = (PartitionReplica) replicaManager.getReplica(replica);
                if (existingReplica == null) {
                    LOGGER.info("adding replica: {}", replica);
                    replicaManager.addReplica(replica);
                } else if (existingReplica.getStatus() == IPartitionReplica.PartitionReplicaStatus.DISCONNECTED
                        && newTopologyReceived) {
                    LOGGER.warn("trying to re-sync failed replica {}", replica.getId());
                    existingReplica.sync();
                }
            }
        }

        /**
         * Example: if the manager holds replicas {r1, r2} and the topology lists {r2, r3}, r1 is
         * removed here and the caller's loop then adds r3.
         */
        private void cleanExistingReplicas(PartitionState partitionState, ClusterPartition partition) {
            final List<IPartitionReplica> replicas = replicaManager.getReplicas(partition.getPartitionId());
            for (IPartitionReplica replica : replicas) {
                ReplicaIdentifier identifier = replica.getIdentifier();
                if (!partitionState.getReplicas().contains(identifier)) {
                    replicaManager.removeReplica(identifier);
                }
            }
        }

        /**
         * Rebuilds the report from the replica manager's current partitions on every call. A send
         * failure is logged and dropped, and a later pass sends again only if the node has
         * replicas or a new topology arrives.
         */
        private void sendReport() {
            report.clear();
            for (Integer partition : replicaManager.getPartitions()) {
                report.addPartition(partition, replicaManager.getReplicas(partition));
            }
            final ReplicasReportMessage topologyReport = new ReplicasReportMessage(report.asJson());
            final NCMessageBroker messageBroker = (NCMessageBroker) appCtx.getServiceContext().getMessageBroker();
            try {
                messageBroker.sendMessageToPrimaryCC(topologyReport);
            } catch (Exception e) {
                LOGGER.debug("failed to send replica report to cc; will retry");
            }
        }
    }

    /**
     * The monitor task is submitted at once and blocks until the first topologyUpdated call.
     */
    public TopologyMonitor(IAnalyticsNcApplicationContext appCtx) {
        this.appCtx = appCtx;
        nodeId = appCtx.getServiceContext().getNodeId();
        replicasReportIntervalMillis =
                TimeUnit.SECONDS.toMillis(appCtx.getCommonProperties().getReplicasReportIntervalSeconds());
        final TopologyMonitorThread topologyMonitorThread = new TopologyMonitorThread();
        appCtx.getServiceContext().getControllerService().getExecutor().submit(topologyMonitorThread);
        replicaManager = appCtx.getReplicaManager();
    }

    @Override
    public synchronized void topologyUpdated(PartitionsTopology newTopology) {
        topology = newTopology;
        newTopologyReceived = true;
        LOGGER.info("got topology from cc: {}", topology);
        ensureReplicationStrategy();
        notifyAll();
    }

    @Override
    public synchronized void removeMetadataReplicas() {
        if (topology != null) {
            final int metadataPartition = topology.getMetadataPartition();
            topology.getPartitions().stream().filter(p -> p.getPartition().getPartitionId() == metadataPartition)
                    .findAny().ifPresent(p -> p.getReplicas().clear());
        }
    }

    /**
     * Only a CBReplicationStrategy is told the metadata partition id; any other strategy is left
     * unchanged.
     */
    private void ensureReplicationStrategy() {
        final IReplicationStrategy replicationStrategy = appCtx.getReplicationManager().getReplicationStrategy();
        if (replicationStrategy instanceof CBReplicationStrategy) {
            final CBReplicationStrategy cbReplicationStrategy = (CBReplicationStrategy) replicationStrategy;
            cbReplicationStrategy.metadataPartitionUpdated(topology.getMetadataPartition());
        }
    }
}
