/*
 * Drives a partitions topology revision to a synced state on the cluster controller. coordinate
 * records the revision, resets the expected master acks and the per-replica status table, and
 * sends the topology to the masters. It then polls once a second until every participating master
 * has acked and every replica is IN_SYNC. Reports arrive through replicasReportReceived, which
 * clears the sender's pending ack and queues the report. A background TopologyReportsProcessor
 * drains the queue, updates the status table and may start a recovery attempt. Shared state is
 * guarded by the coordinator's monitor, and a newer revision makes waits on older ones throw.
 */
package com.couchbase.analytics.control.rebalance;

import static org.apache.asterix.common.replication.IPartitionReplica.PartitionReplicaStatus.CATCHING_UP;
import static org.apache.asterix.common.replication.IPartitionReplica.PartitionReplicaStatus.DISCONNECTED;
import static org.apache.asterix.common.replication.IPartitionReplica.PartitionReplicaStatus.IN_SYNC;

import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.messaging.TopologyMessage;
import com.couchbase.analytics.topology.PartitionState;
import com.couchbase.analytics.topology.PartitionsTopology;
import com.couchbase.analytics.topology.ReplicaStatus;
import com.couchbase.analytics.topology.ReplicasReport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.asterix.common.cluster.ClusterPartition;
import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.asterix.common.replication.IPartitionReplica.PartitionReplicaStatus;
import org.apache.asterix.common.storage.ReplicaIdentifier;
import org.apache.asterix.messaging.CCMessageBroker;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopologyCoordinator {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Number of report intervals a replica may stay DISCONNECTED without progress before it counts
     * as failed. With a 10-second report interval this gives a 30-second catching-up timeout.
     */
    private static final int REPLICA_CATCHING_UP_MISS_CYCLES = 3;
    private final AnalyticsCcApplicationContext appCtx;
    private final LinkedBlockingQueue<ReplicasReport> reports = new LinkedBlockingQueue<>();
    private final IClusterStateManager csm;
    /**
     * Status per replica id for the current revision only. It is rebuilt by resetPendingReplicas
     * and updated by the report processor, both under the coordinator lock.
     */
    private final Map<String, TimedReplicaStatus> replicasId2Status = new HashMap<>();
    /**
     * Masters that have not yet sent a report for the latest revision; allSynced needs this set
     * empty.
     */
    private final Set<String> mastersPendingAck = Collections.synchronizedSet(new HashSet<>());
    /**
     * Masters of the current revision that are participant nodes; ensureProgress throws if any of
     * them has failed.
     */
    private final Set<String> participatingMasters = Collections.synchronizedSet(new HashSet<>());
    private final long replicaInactivityTimeoutNanos;
    private final long replicaCatchingUpTimeoutNanos;
    /**
     * While this is true, report processing submits no further recovery attempt.
     */
    private final AtomicBoolean replicaRecoveryRunning = new AtomicBoolean();
    private final ExecutorService executorService;
    /**
     * Volatile because coordinate reads it before taking the lock. The start value of -1 lets any
     * first revision of 0 or above pass the check.
     */
    private volatile long latestTopologyRev = -1;

    public TopologyCoordinator(AnalyticsCcApplicationContext appCtx) {
        this.appCtx = appCtx;
        this.csm = appCtx.getClusterStateManager();
        final AnalyticsCommonProperties commonProperties = appCtx.getCommonProperties();
        int replicaInactivityTimeoutSeconds = commonProperties.getReplicaInactivityTimeoutSeconds();
        replicaInactivityTimeoutNanos = TimeUnit.SECONDS.toNanos(replicaInactivityTimeoutSeconds);
        final int replicaCatchingUpTimeoutSeconds =
                commonProperties.getReplicasReportIntervalSeconds() * REPLICA_CATCHING_UP_MISS_CYCLES;
        replicaCatchingUpTimeoutNanos = TimeUnit.SECONDS.toNanos(replicaCatchingUpTimeoutSeconds);
        executorService = appCtx.getServiceContext().getControllerService().getExecutor();
        // The report processor is started once here and runs on the controller's executor for the
        // coordinator's lifetime.
        executorService.submit(new TopologyReportsProcessor());
    }

    /**
     * Blocks the caller until the revision is synced. It throws on an older revision, a failed
     * master, or a failed or inactive replica, and also when a newer revision supersedes this one
     * during the wait.
     */
    public void coordinate(PartitionsTopology topology) throws Exception {
        if (topology.getRevision() < latestTopologyRev) {
            throw new Exception(
                    "topology revision changed; was " + topology.getRevision() + " now " + latestTopologyRev);
        }
        // Reports need the same lock, so a report for this revision is applied only after the
        // resets and is never wiped by them.
        synchronized (this) {
            // An equal revision is coordinated again: acks and statuses are reset and the topology
            // is re-sent.
            if (topology.getRevision() > latestTopologyRev) {
                latestTopologyRev = topology.getRevision();
            }
            resetMastersPendingAck(topology);
            resetPendingReplicas(topology);
            broadcastTopology(topology);
        }
        waitForSync(topology.getRevision());
    }

    private synchronized void resetMastersPendingAck(PartitionsTopology topology) {
        final Set<String> participantNodes = csm.getParticipantNodes(false);
        // Only this revision's masters that are still participant nodes must ack it.
        participatingMasters.clear();
        participatingMasters.addAll(topology.getMasters());
        participatingMasters.removeIf(n -> !participantNodes.contains(n));
        mastersPendingAck.clear();
        mastersPendingAck.addAll(participatingMasters);
    }

    private void waitForSync(long topologyRev) throws Exception {
        while (true) {
            // The lock is held only for the check and is released during the one-second sleep, so
            // reports can be handled between polls.
            synchronized (this) {
                if (allSynced(topologyRev)) {
                    LOGGER.info("partitions topology rev {} is now in-sync", topologyRev);
                    return;
                }
                ensureProgress();
            }
            TimeUnit.SECONDS.sleep(1);
        }
    }

    private synchronized void ensureProgress() throws Exception {
        if (csm.nodesFailed(participatingMasters)) {
            throw new Exception("unexpected node failure while waiting for topology sync");
        }
        //get failed replicas
        Optional<TimedReplicaStatus> failedReplicaOpt =
                replicasId2Status.values().stream().filter(p -> Objects.nonNull(p.getFailure())).findAny();
        //abort if failed replicas exists
        if (failedReplicaOpt.isPresent()) {
            throw failedReplicaOpt.get().getFailure();
        }
        final long currentTime = System.nanoTime();
        //get replica with stalled progress
        Optional<TimedReplicaStatus> inactiveReplicaOpt = replicasId2Status.values().stream()
                .filter(p -> p.getStatus() != IN_SYNC && (currentTime - p.getLastUpdate() > replicaInactivityTimeoutNanos))
                .findAny();

        // A replica is inactive when it is not IN_SYNC and its progress has not grown for longer
        // than the inactivity timeout, counting from the table reset. For example, with a
        // 60-second timeout, a CATCHING_UP replica stuck at the same progress for 61 seconds
        // aborts the wait.
        if (inactiveReplicaOpt.isPresent()) {
            throw new Exception("replica " + inactiveReplicaOpt.get() + " inactivity timeout; "
                    + TimeUnit.NANOSECONDS.toSeconds(replicaInactivityTimeoutNanos)
                    + " seconds passed with no progress");
        }
    }

    /**
     * Throws if a newer revision has been coordinated meanwhile. With no replicas in the table,
     * only the master acks decide the result.
     */
    public synchronized boolean allSynced(long topologyRev) throws Exception {
        if (topologyRev < latestTopologyRev) {
            throw new Exception("topology revision changed; was " + topologyRev + " now " + latestTopologyRev);
        }
        return mastersPendingAck.isEmpty()
                && replicasId2Status.values().stream().noneMatch(s -> s.getStatus() != IN_SYNC);
    }

    /**
     * Every listed replica starts DISCONNECTED with progress -1.0. Any first reported progress of
     * 0 or more therefore counts as growth and refreshes its timer.
     */
    private synchronized void resetPendingReplicas(PartitionsTopology topology) {
        replicasId2Status.clear();
        for (PartitionState partition : topology.getPartitions()) {
            if (!partition.getReplicas().isEmpty()) {
                for (ReplicaIdentifier replica : partition.getReplicas()) {
                    replicasId2Status.put(replica.getId(),
                            new TimedReplicaStatus(replica.getId(), DISCONNECTED, -1.0));
                }
            }
        }
    }

    private void broadcastTopology(PartitionsTopology topology) throws Exception {
        final Set<String> masters = topology.getMasters();
        // A null master entry is removed before the loop so no message is sent to a null node id.
        masters.remove(null);
        CCMessageBroker messageBroker = (CCMessageBroker) appCtx.getServiceContext().getMessageBroker();
        // One message holding the topology's string form is built once and reused for every
        // master.
        String topologyJson = topology.toString();
        TopologyMessage topologyMessage = new TopologyMessage(topologyJson);
        LOGGER.debug("broadcasting topology to masters {}; will wait for acks from masters {}", masters,
                mastersPendingAck);
        for (String nc : masters) {
            messageBroker.sendRealTimeApplicationMessageToNC(topologyMessage, nc);
        }
    }

    public synchronized void replicasReportReceived(ReplicasReport report) {
        // Reports for any other revision are dropped. The check holds the lock, so coordinate
        // cannot raise the revision and reset the pending acks between it and the removal.
        if (report.getRev() == latestTopologyRev) {
            mastersPendingAck.remove(report.getNodeId());
            reports.add(report);
        }
    }

    /**
     * Holds the lock so the report processor cannot change statuses while the JSON is built.
     */
    public synchronized JsonNode getTopologyStatus(PartitionsTopology topology) {
        return topology.asJson(replicasId2Status);
    }

    /**
     * Sole consumer of the reports queue; it blocks on take until a report arrives.
     */
    private class TopologyReportsProcessor implements Runnable {
        @Override
        public void run() {
            Thread.currentThread().setName("TopologyReportsProcessor");
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    ReplicasReport report = reports.take();
                    processReport(report);
                } catch (InterruptedException e) {
                    LOGGER.info("TopologyReportsProcessor interrupted; exiting");
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    LOGGER.info("ignoring failure processing report", e);
                }
            }
        }

        /**
         * Each partition in a report makes the sender its master. Then each listed replica known
         * to this revision gets its status and progress updated, and unknown ids are skipped.
         */
        private void processReport(ReplicasReport report) throws HyracksDataException {
            for (ReplicasReport.PartitionReplicas partition : report.getPartitions()) {
                ensureMaster(report.getNodeId(), partition.getPartitionId());
                for (ReplicaStatus reportReplicaStatus : partition.getReplicaStatuses()) {
                    String id = reportReplicaStatus.getId();
                    // The lock is taken per replica, so coordinate and status reads can interleave
                    // between updates.
                    synchronized (TopologyCoordinator.this) {
                        if (replicasId2Status.containsKey(id)) {
                            final TimedReplicaStatus replicaStatus = replicasId2Status.get(id);
                            replicaStatus.setStatus(reportReplicaStatus.getStatus());
                            replicaStatus.setSyncProgress(reportReplicaStatus.getSyncProgress());
                            ensureReplicaActive(replicaStatus);
                        }
                    }
                }
            }
        }

        /**
         * A recovery attempt starts only for a replica already marked failed, only while the
         * cluster is active, and only when no attempt is flagged running. The attempt receives the
         * latest revision and the shared flag.
         */
        private void ensureReplicaActive(TimedReplicaStatus replicaStatus) {
            if (replicaStatus.getFailure() != null) {
                if (!replicaRecoveryRunning.get()) { //make sure just running a single attempt for now
                    if (!csm.isClusterActive()) {
                        LOGGER.debug("ignoring replica {} failure since cluster is not active", replicaStatus.getId());
                    } else {
                        replicaRecoveryRunning.set(true);
                        executorService.submit(new ReplicasRecoveryAttempt(appCtx, TopologyCoordinator.this, latestTopologyRev, replicaRecoveryRunning));
                    }
                }
            }
        }

        /**
         * Makes the reporting node the partition's active node when cluster state names another
         * node or none, then refreshes cluster state. Partition ids the cluster state does not
         * know are left alone.
         */
        private void ensureMaster(String nodeId, int partitionId) throws HyracksDataException {
            final ClusterPartition clusterPartition = csm.getClusterPartitions().get(partitionId);
            if (clusterPartition != null && (clusterPartition.getActiveNodeId() == null
                    || !clusterPartition.getActiveNodeId().equals(nodeId))) {
                LOGGER.warn("changing master of partition {} to node {}", partitionId, nodeId);
                csm.updateClusterPartition(partitionId, nodeId, true);
                csm.refreshState();
            }
        }
    }

    /**
     * Replica status that also records when sync progress last grew and whether the replica has
     * been judged failed. Its accessors synchronize on the instance.
     */
    private class TimedReplicaStatus extends ReplicaStatus {
        private Exception failure = null;
        private long lastUpdate = System.nanoTime();

        public TimedReplicaStatus(String id, PartitionReplicaStatus status, double syncProgress) {
            super(id, status, syncProgress);
        }

        @Override
        public synchronized void setSyncProgress(double newSyncProgress) {
            // Only an increase refreshes the timer, and a repeated or lower value leaves it
            // unchanged. The inactivity and catching-up timeouts both measure from this timer.
            if (newSyncProgress > syncProgress) {
                lastUpdate = System.nanoTime();
            }
            super.setSyncProgress(newSyncProgress);
        }

        public synchronized void setStatus(PartitionReplicaStatus newStatus) {
            if (status != newStatus) {
                LOGGER.info("CC noticed replica {} status changed: {} -> {}", id, status, newStatus);
            }
            // A repeated DISCONNECTED is not skipped, so it is rechecked against the catching-up
            // timeout on every report.
            if (status == newStatus && status != DISCONNECTED) {
                return;
            }
            // Once set, the failure stays on this object; only a table rebuild by
            // resetPendingReplicas drops it.
            if (replicaFailed(newStatus)) {
                failure = new Exception("replica " + id + " failed");
                LOGGER.info("CC noticed replica failed {}; status: {} -> {}", id, status, newStatus);
            }
            status = newStatus;
        }

        /**
         * Failure means either dropping from CATCHING_UP or IN_SYNC to DISCONNECTED, or staying
         * DISCONNECTED with no progress for longer than the catching-up timeout.
         */
        private boolean replicaFailed(PartitionReplicaStatus newStatus) {
            return (status == DISCONNECTED && newStatus == DISCONNECTED
                    && (System.nanoTime() - lastUpdate) > replicaCatchingUpTimeoutNanos)
                    || ((status == CATCHING_UP || status == IN_SYNC) && newStatus == DISCONNECTED);
        }

        public synchronized long getLastUpdate() {
            return lastUpdate;
        }

        public synchronized Exception getFailure() {
            return failure;
        }

        @Override
        public String toString() {
            // Adds lastUpdate, in System.nanoTime units, to the base JSON; this string appears in
            // the inactivity-timeout message.
            ObjectNode jsonNode = (ObjectNode) super.asJson();
            jsonNode.put("lastUpdate", getLastUpdate());
            return jsonNode.toString();
        }
    }
}
