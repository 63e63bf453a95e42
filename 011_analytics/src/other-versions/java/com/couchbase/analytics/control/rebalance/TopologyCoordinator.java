/*
 * Pushes a partitions topology from the cluster controller to the partition masters and blocks
 * until it is in sync. coordinate records the newest revision and resets the masters whose ack is
 * awaited and the per-replica status table. It then sends the topology JSON to every master and
 * polls once a second until each participating master has reported and every replica is IN_SYNC.
 * Reports arrive through replicasReportReceived, which counts them as acks only for the latest
 * revision and queues them for a background TopologyReportsProcessor. That processor updates
 * replica statuses, reassigns partition masters to the reporting node and starts a recovery
 * attempt when a replica fails. Waiting aborts on a master node failure, a replica failure, or a
 * replica that stays out of sync with no progress past the inactivity timeout.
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
     * The catching-up timeout is the report interval times this value; for example, a 10-second
     * interval gives 30 seconds.
     */
    private static final int REPLICA_CATCHING_UP_MISS_CYCLES = 3;

    private final AnalyticsCcApplicationContext appCtx;
    private final LinkedBlockingQueue<ReplicasReport> reports = new LinkedBlockingQueue<>();
    private final IClusterStateManager csm;
    /**
     * Keyed by replica id and rebuilt on each coordinate call; reports only update ids already
     * present.
     */
    private final Map<String, TimedReplicaStatus> replicasId2Status = new HashMap<>();
    /**
     * Emptied by incoming reports; allSynced needs it empty before a revision counts as synced.
     */
    private final Set<String> mastersPendingAck = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> participatingMasters = Collections.synchronizedSet(new HashSet<>());
    private final long replicaInactivityTimeoutNanos;
    private final long replicaCatchingUpTimeoutNanos;
    /**
     * Set to true before a ReplicasRecoveryAttempt is submitted and handed to it; while true, no
     * further attempt is submitted.
     */
    private final AtomicBoolean replicaRecoveryRunning = new AtomicBoolean();
    private final ExecutorService executorService;
    /**
     * Volatile because coordinate reads it before taking the lock; the start value of -1 lets the
     * first revision, 0 or above, through.
     */
    private volatile long latestTopologyRev = -1L;

    public TopologyCoordinator(AnalyticsCcApplicationContext appCtx) {
        this.appCtx = appCtx;
        csm = appCtx.getClusterStateManager();
        final AnalyticsCommonProperties commonProperties = appCtx.getCommonProperties();
        final int replicaInactivityTimeoutSeconds = commonProperties.getReplicaInactivityTimeoutSeconds();
        replicaInactivityTimeoutNanos = TimeUnit.SECONDS.toNanos(replicaInactivityTimeoutSeconds);
        final int replicaCatchingUpTimeoutSeconds =
                commonProperties.getReplicasReportIntervalSeconds() * REPLICA_CATCHING_UP_MISS_CYCLES;
        replicaCatchingUpTimeoutNanos = TimeUnit.SECONDS.toNanos(replicaCatchingUpTimeoutSeconds);
        executorService = appCtx.getServiceContext().getControllerService().getExecutor();
        // The processor starts with the coordinator and keeps taking reports until its thread is
        // interrupted.
        executorService.submit(new TopologyReportsProcessor());
    }

    public void coordinate(PartitionsTopology topology) throws Exception {
        // A fast rejection outside the lock; for example, revision 4 arriving after 5 throws,
        // while an equal revision is coordinated again.
        if (topology.getRevision() < latestTopologyRev) {
            throw new Exception(
                    "topology revision changed; was " + topology.getRevision() + " now " + latestTopologyRev);
        }
        // Reset and broadcast share one lock, so report handling, which needs the same lock, never
        // sees the tables half reset.
        synchronized (this) {
            if (topology.getRevision() > latestTopologyRev) {
                latestTopologyRev = topology.getRevision();
            }
            resetMastersPendingAck(topology);
            resetPendingReplicas(topology);
            broadcastTopology(topology);
        }
        // Waiting happens outside the block so report processing can take the lock; waitForSync
        // locks again for each check.
        waitForSync(topology.getRevision());
    }

    private synchronized void resetMastersPendingAck(PartitionsTopology topology) {
        Set<String> participantNodes = csm.getParticipantNodes(false);
        // This set holds only the masters of this topology, and nodes no longer participating are
        // dropped. Masters from earlier revisions are not awaited.
        participatingMasters.clear();
        participatingMasters.addAll(topology.getMasters());
        // Masters that are not participant nodes are dropped, so they never hold up the sync.
        participatingMasters.removeIf(n -> !participantNodes.contains(n));
        mastersPendingAck.clear();
        mastersPendingAck.addAll(participatingMasters);
    }

    /**
     * Loops until allSynced returns true; ensureProgress aborts by throwing, and the one-second
     * sleep happens without the lock.
     */
    private void waitForSync(long topologyRev) throws Exception {
        while (true) {
            synchronized (this) {
                if (allSynced(topologyRev)) {
                    LOGGER.info("partitions topology rev {} is now in-sync", topologyRev);
                    return; // break out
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
        Optional<TimedReplicaStatus> failedReplicaOpt =
                replicasId2Status.values().stream().filter(p -> Objects.nonNull(p.getFailure())).findAny();
        // Rethrows the replica's stored exception object itself, not a new one.
        if (failedReplicaOpt.isPresent()) {
            throw failedReplicaOpt.get().getFailure();
        }
        long currentTime = System.nanoTime();
        // lastUpdate moves only at creation and when sync progress rises. With a 60-second
        // timeout, a CATCHING_UP replica stuck at the same progress for 61 seconds aborts the
        // wait.
        Optional<TimedReplicaStatus> inactiveReplicaOpt = replicasId2Status.values().stream()
                .filter(p -> p.getStatus() != IN_SYNC && currentTime - p.getLastUpdate() > replicaInactivityTimeoutNanos)
                .findAny();
        if (inactiveReplicaOpt.isPresent()) {
            throw new Exception("replica " + inactiveReplicaOpt.get() + " inactivity timeout; "
                    + TimeUnit.NANOSECONDS.toSeconds(replicaInactivityTimeoutNanos)
                    + " seconds passed with no progress");
        }
    }

    /**
     * Throws once a newer revision has been recorded. With no awaited masters and no replicas, it
     * returns true at once.
     */
    public synchronized boolean allSynced(long topologyRev) throws Exception {
        if (topologyRev < latestTopologyRev) {
            throw new Exception("topology revision changed; was " + topologyRev + " now " + latestTopologyRev);
        }
        return mastersPendingAck.isEmpty()
                && replicasId2Status.values().stream().noneMatch(s -> s.getStatus() != IN_SYNC);
    }

    private synchronized void resetPendingReplicas(PartitionsTopology topology) {
        replicasId2Status.clear();
        for (PartitionState partition : topology.getPartitions()) {
            if (!partition.getReplicas().isEmpty()) {
                for (ReplicaIdentifier replica : partition.getReplicas()) {
                    // Each replica starts DISCONNECTED with progress -1.0, so any first reported
                    // progress of 0 or more counts as a rise and refreshes lastUpdate.
                    replicasId2Status.put(replica.getId(), new TimedReplicaStatus(replica.getId(), DISCONNECTED, -1.0));
                }
            }
        }
    }

    private void broadcastTopology(PartitionsTopology topology) throws Exception {
        Set<String> masters = topology.getMasters();
        // Dropping null keeps the send loop from targeting a null node id.
        masters.remove(null);
        CCMessageBroker messageBroker = (CCMessageBroker) appCtx.getServiceContext().getMessageBroker();
        String topologyJson = topology.toString();
        final TopologyMessage topologyMessage = new TopologyMessage(topologyJson);
        LOGGER.debug("broadcasting topology to masters {}; will wait for acks from masters {}", masters,
                mastersPendingAck);
        for (String nc : masters) {
            // Sent to every non-null master, including ones that are not participants and whose
            // ack is not awaited.
            messageBroker.sendRealTimeApplicationMessageToNC(topologyMessage, nc);
        }
    }

    public synchronized void replicasReportReceived(ReplicasReport report) {
        // Reports for any other revision are dropped. The check holds the lock, so coordinate
        // cannot raise the revision and reset the pending acks between it and the removal.
        if (report.getRev() == latestTopologyRev) {
            // Removing an id that is not pending has no effect, but the report is still queued for
            // processing.
            mastersPendingAck.remove(report.getNodeId());
            reports.add(report);
        }
    }

    public synchronized JsonNode getTopologyStatus(PartitionsTopology topology) {
        // Serialises the live replica table under the lock so a report cannot change it
        // mid-render.
        return topology.asJson(replicasId2Status);
    }

    private class TopologyReportsProcessor implements Runnable {
        @Override
        public void run() {
            Thread.currentThread().setName(TopologyReportsProcessor.class.getSimpleName());
            // An interrupt sets the flag again so the loop ends; any other failure is logged and
            // the loop keeps taking reports.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    ReplicasReport report = reports.take();
                    processReport(report);
                } catch (InterruptedException e) {
                    LOGGER.info("{} interrupted; exiting", TopologyReportsProcessor.class.getSimpleName());
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    LOGGER.info("ignoring failure processing report", e);
                }
            }
        }

        private void processReport(ReplicasReport report) throws HyracksDataException {
            for (ReplicasReport.PartitionReplicas partition : report.getPartitions()) {
                // The reporting node is made master of each partition it reports, before that
                // partition's replica statuses are applied.
                ensureMaster(report.getNodeId(), partition.getPartitionId());
                for (ReplicaStatus reportReplicaStatus : partition.getReplicaStatuses()) {
                    String id = reportReplicaStatus.getId();
                    // The lock is taken for each replica status; ids absent from the table, such
                    // as replicas outside the current topology, are ignored.
                    synchronized (TopologyCoordinator.this) {
                        if (replicasId2Status.containsKey(id)) {
                            TimedReplicaStatus replicaStatus = replicasId2Status.get(id);
                            // Status is set before progress, so the failure check in setStatus
                            // uses lastUpdate from earlier reports, before this report's progress
                            // can refresh it.
                            replicaStatus.setStatus(reportReplicaStatus.getStatus());
                            replicaStatus.setSyncProgress(reportReplicaStatus.getSyncProgress());

                            ensureReplicaActive(replicaStatus);
                        }
                    }
                }
            }
        }

        private void ensureReplicaActive(TimedReplicaStatus replicaStatus) {
            // A recorded failure is never cleared, so if the cluster is inactive now, a later
            // report can still trigger recovery, because the flag stays false.
            if (replicaStatus.getFailure() != null && !replicaRecoveryRunning.get()) {
                if (!csm.isClusterActive()) {
                    LOGGER.debug("ignoring replica {} failure since cluster is not active", replicaStatus.getId());
                } else {
                    // The get and set are not atomic. This method is reached only from the single
                    // processor thread, while it holds the coordinator lock.
                    replicaRecoveryRunning.set(true);
                    executorService.submit(new ReplicasRecoveryAttempt(appCtx, TopologyCoordinator.this,
                            latestTopologyRev, replicaRecoveryRunning));
                }
            }
        }

        private void ensureMaster(String nodeId, int partitionId) throws HyracksDataException {
            ClusterPartition clusterPartition = csm.getClusterPartitions().get(partitionId);
            // A missing partition entry is skipped; otherwise the master changes whenever the
            // active node is null or differs from the reporter.
            if (clusterPartition != null && (clusterPartition.getActiveNodeId() == null
                    || !clusterPartition.getActiveNodeId().equals(nodeId))) {
                LOGGER.warn("changing master of partition {} to node {}", partitionId, nodeId);
                csm.updateClusterPartition(partitionId, nodeId, true);
                csm.refreshState();
            }
        }
    }

    /**
     * Adds a failure marker and a monotonic last-progress time to ReplicaStatus; its accessors
     * synchronize on the status object itself.
     */
    private class TimedReplicaStatus extends ReplicaStatus {
        private Exception failure = null;
        private long lastUpdate;

        public TimedReplicaStatus(String id, PartitionReplicaStatus status, double syncProgress) {
            super(id, status, syncProgress);
            lastUpdate = System.nanoTime();
        }

        @Override
        public synchronized void setSyncProgress(double newSyncProgress) {
            // Only a strict rise refreshes lastUpdate: 0.4 to 0.5 does, but 0.4 to 0.4 does not.
            if (newSyncProgress > syncProgress) {
                lastUpdate = System.nanoTime();
            }
            super.setSyncProgress(newSyncProgress);
        }

        public synchronized void setStatus(PartitionReplicaStatus newStatus) {
            if (status != newStatus) {
                LOGGER.info("CC noticed replica {} status changed: {} -> {}", id, status, newStatus);
            }
            // A repeated non-DISCONNECTED status is a no-op, but a repeated DISCONNECTED goes on
            // to the failure check so that timeout case (a) can fire.
            if (status == newStatus && status != DISCONNECTED) {
                return;
            }
            if (replicaFailed(newStatus)) {
                failure = new Exception("replica " + id + " failed");
                LOGGER.info("CC noticed replica failed {}; status: {} -> {}", id, status, newStatus);
            }
            status = newStatus;
        }

        private boolean replicaFailed(PartitionReplicaStatus newStatus) {
            // detect replica failures in 2 conditions:
            // (a) it stayed disconnected with no progress for longer than the catching-up timeout
            // (b) it was previously in-sync or catching up but now it is disconnected
            if (status == DISCONNECTED && newStatus == DISCONNECTED
                    && System.nanoTime() - lastUpdate > replicaCatchingUpTimeoutNanos) {
                return true;
            }
            return (status == IN_SYNC || status == CATCHING_UP) && newStatus == DISCONNECTED;
        }

        public synchronized long getLastUpdate() {
            return lastUpdate;
        }

        public synchronized Exception getFailure() {
            return failure;
        }

        @Override
        public String toString() {
            // lastUpdate is a System.nanoTime reading, so it is useful only for comparing against
            // other readings, not as a clock time.
            ObjectNode jsonNode = super.asJson();
            jsonNode.put("lastUpdate", getLastUpdate());
            return jsonNode.toString();
        }
    }
}
