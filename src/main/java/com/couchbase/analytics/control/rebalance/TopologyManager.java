/*
 * Keeps the cluster's partitions topology, meaning which node masters each data partition, its
 * origin node and its replicas, in the coordination service, and changes it on failover, rebalance
 * and node removal. Every change ends in commitPartitionsTopology, which sets the balanced flag,
 * bumps the revision, stores the JSON, swaps currentTopology and logs an event, and is then
 * followed by ensureTopology. ensureTopology either rebuilds the topology when it needs an update
 * or hands it to TopologyCoordinator. Moving partitions back to their origin is a handshake:
 * recoverPartitions sends sync requests to the current masters, msgReceived updates the shared
 * pending set or failure under this object's monitor, and waitForPartitionsSync polls that state
 * before switchMasters commits the switch.
 */
package com.couchbase.analytics.control.rebalance;

import com.couchbase.analytics.bootstrap.AnalyticsCCApplication;
import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.eventlog.PartitionsTopologyUpdatedEvent;
import com.couchbase.analytics.messaging.ReplicasReportMessage;
import com.couchbase.analytics.messaging.SyncPartitionsRequest;
import com.couchbase.analytics.messaging.SyncPartitionsResponse;
import com.couchbase.analytics.topology.ITopologyManager;
import com.couchbase.analytics.topology.PartitionState;
import com.couchbase.analytics.topology.PartitionsTopology;
import com.couchbase.analytics.topology.ReplicasReport;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.asterix.common.cluster.ClusterPartition;
import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.asterix.common.storage.ReplicaIdentifier;
import org.apache.asterix.messaging.CCMessageBroker;
import org.apache.hyracks.api.application.ICCServiceContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.messages.IMessage;
import org.apache.hyracks.control.cc.ClusterControllerService;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * updateTopology is synchronized, so concurrent rebuilds run one at a time; the sync-round fields
 * are only touched inside synchronized blocks on this instance, which msgReceived and
 * waitForPartitionsSync share.
 */
public class TopologyManager implements ITopologyManager {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Shared mapper used only to turn the topology JSON into bytes for the coordination service.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final AnalyticsCcApplicationContext appCtx;
    private final IClusterStateManager csm;
    private final TopologyCoordinator topologyCoordinator;

    /**
     * Partition ids still waiting for a successful sync response in the current round; recreated
     * by each recoverPartitions call, and null until the first recovery.
     */
    private HashSet<Integer> pendingSyncPartitions;
    /**
     * Volatile so readers such as getNodeActivePartitions and getCurrentTopologyStatus see the
     * last committed topology without taking the lock; only the constructor and
     * commitPartitionsTopology assign it.
     */
    private volatile PartitionsTopology currentTopology;
    /**
     * Request id of the current sync round, -1 before any round; responses and progress reports
     * carrying a different id are ignored by msgReceived.
     */
    private volatile long pendingSyncRequest = -1;
    /**
     * Failure reported by a master in the current round; reset to null at the start of each round,
     * and a later failure overwrites an earlier one.
     */
    private Throwable syncFailure;
    /**
     * System.nanoTime of the last sign of sync progress; the inactivity timeout in
     * waitForPartitionsSync is measured from it.
     */
    private long lastSyncActivity = -1;

    /**
     * Reads the stored topology at construction; a read failure becomes an IllegalStateException,
     * so an instance never exists without a topology.
     */
    public TopologyManager(AnalyticsCcApplicationContext appCtx) {
        this.appCtx = appCtx;
        this.csm = appCtx.getClusterStateManager();
        topologyCoordinator = new TopologyCoordinator(appCtx);
        try {
            currentTopology = fetchTopologyFromMetakv();
            LOGGER.info("initialized topology manager with {}", currentTopology);
        } catch (IOException e) {
            LOGGER.error("failed to load topology", e);
            throw new IllegalStateException("failed to load topology", e);
        }
    }

    /**
     * Builds a new topology that starts from the current revision with an empty partition list,
     * lets ReplicaPlacementUtil fill it from the kept nodes, the forced master changes (partition
     * id to node) and the backup count, then commits it, so revision 7 becomes 8. The follow-up
     * ensureTopology may call back into this method, which works because the monitor is reentrant.
     */
    public synchronized void updateTopology(Set<String> keepNodes, Map<Integer, String> changingMasters, int backups,
            boolean balanced) throws IOException, InterruptedException {
        PartitionsTopology newTopology = new PartitionsTopology(currentTopology.getRevision(), new ArrayList<>(),
                getCurrentCcNodeId(), csm.getMetadataPartition().getPartitionId(), backups, balanced);
        try {
            ReplicaPlacementUtil.buildPartitionsState(appCtx, newTopology, changingMasters, backups, keepNodes);
            commitPartitionsTopology(newTopology, balanced);
            ensureTopology();
        } catch (Exception e) {
            // Logs and rethrows the same exception, so callers still see the original type.
            LOGGER.error(e);
            throw e;
        }
    }

    @Override
    public void ensureTopology() throws IOException, InterruptedException {
        // When the topology no longer matches the cluster state, it is rebuilt over all
        // participant nodes with no forced master changes, keeping the current replica count and
        // balanced flag; otherwise the unchanged topology is passed to the coordinator.
        if (currentTopology.needsUpdate(csm, getCurrentCcNodeId())) {
            Set<String> keepNodes = csm.getParticipantNodes(true);
            updateTopology(keepNodes, Collections.emptyMap(), currentTopology.getNumReplicas(),
                    currentTopology.isBalanced());
        } else {
            try {
                topologyCoordinator.coordinate(currentTopology);
            } catch (Exception e) {
                // Any failure from the coordinator is rethrown as a HyracksDataException, which is
                // an IOException, to fit the method's signature.
                throw HyracksDataException.create(e);
            }
        }
    }

    @Override
    public Set<Integer> getNodeActivePartitions(String nodeId, Set<Integer> nodePartitions) {
        return currentTopology.getNodeActivePartitions(nodeId, nodePartitions);
    }

    /**
     * Holds the global recovery mutex for the whole failover and releases it in finally even when
     * the update throws. A non-empty plan rebuilds the topology with the new masters and marks it
     * unbalanced. An empty plan, meaning either no failed master or some partition with no
     * surviving candidate, only prunes failed nodes via cleanupTopology.
     */
    public void failover(Rebalance rebalance) throws Exception {
        LOGGER.debug("acquiring global recovery mutex");
        appCtx.getGlobalRecoveryMutex().acquire();
        LOGGER.debug("acquired global recovery mutex");
        try {
            Set<String> failedOverNodes = rebalance.getFailedOverNodes();
            Map<Integer, String> failoverPlan = constructFailoverPlan(currentTopology, failedOverNodes);
            if (!failoverPlan.isEmpty()) {
                updateTopology(rebalance.getKeepNodes(), failoverPlan, currentTopology.getNumReplicas(), false);
            } else {
                cleanupTopology(failedOverNodes);
            }
        } finally {
            appCtx.getGlobalRecoveryMutex().release();
            LOGGER.debug("released global recovery mutex");
        }
    }

    /**
     * Returns true when a topology partition has no master, when any master is among the failed
     * nodes, or when a cluster partition already missing from the topology has a failed origin and
     * a null or failed active node. For example, partition 5 dropped earlier by removedNodes with
     * failed origin n2 and null active node gives true. An empty failed set returns false without
     * checking anything.
     */
    public boolean lostDataPartition(Set<String> failedOverNodes) {
        if (failedOverNodes.isEmpty()) {
            return false;
        }
        Set<String> masters = currentTopology.getMasters();
        if (masters.contains(null)) {
            return true;
        }
        if (masters.stream().anyMatch(failedOverNodes::contains)) {
            return true;
        }
        Collection<ClusterPartition> clusterPartitions = csm.getClusterPartitions().values();
        Set<Integer> topologyPartitions =
                currentTopology.getPartitions().stream().map(PartitionState::getId).collect(Collectors.toSet());
        for (ClusterPartition clusterPartition : clusterPartitions) {
            String origin = clusterPartition.getNodeId();
            String activeNodeId = clusterPartition.getActiveNodeId();
            if (!topologyPartitions.contains(clusterPartition.getPartitionId()) && failedOverNodes.contains(origin)
                    && (activeNodeId == null || failedOverNodes.contains(activeNodeId))) {
                // there is a lost partition due to a removedNodes without a rebalance
                // so we need to re-establish the replica count
                return true;
            }
        }
        return false;
    }

    /**
     * True if a kept origin no longer masters its partition, because it has to be switched back
     * first, or if masters, origins or metadata replicas are unbalanced, or if the replica count
     * differs from the target.
     */
    public boolean requiresRebalance(Rebalance rebalance) {
        Set<String> keepNodes = rebalance.getKeepNodes();
        for (PartitionState partition : currentTopology.getPartitions()) {
            if (!partition.isOriginCurrentMaster() && keepNodes.contains(partition.getOrigin())) {
                // needs smart recovery
                return true;
            }
        }
        return !isBalanced(rebalance.getKeepNodes(), rebalance.getChangeRequest().getExisitingNodeNames())
                || !isReplicasBalanced(rebalance.getChangeRequest().getTargetNumReplicas());
    }

    /**
     * Collects partitions that have a master, are not on their origin, and whose origin stays in
     * the cluster, keyed by id, and moves each back to its origin before the rebalance runs.
     */
    public void beforeRebalance(Rebalance rebalance) throws Exception {
        Set<String> keepNodes = rebalance.getKeepNodes();
        Map<Integer, PartitionState> recoveryPlan = new HashMap<>();
        for (PartitionState partition : currentTopology.getPartitions()) {
            if (partition.getMaster() != null && !partition.isOriginCurrentMaster()
                    && keepNodes.contains(partition.getOrigin())) {
                LOGGER.info("need to switch partition {} back to {}", partition.getId(), partition.getOrigin());
                recoveryPlan.put(partition.getId(), partition);
            }
        }
        recoverPartitions(recoveryPlan);
    }

    /**
     * After a rebalance the topology is rebuilt with the requested replica count and marked
     * balanced.
     */
    public void rebalanceCompleted(Rebalance rebalance) throws IOException, InterruptedException {
        int targetNumReplicas = rebalance.getChangeRequest().getTargetNumReplicas();
        updateTopology(rebalance.getKeepNodes(), Collections.emptyMap(), targetNumReplicas, true);
    }

    @Override
    public void msgReceived(IMessage msg) {
        if (msg instanceof SyncPartitionsResponse) {
            SyncPartitionsResponse response = (SyncPartitionsResponse) msg;
            // Only responses from the current round count; a successful response removes its
            // partitions from the pending set, and a failed one is stored for the waiting thread
            // to throw.
            if (response.getReqId() == pendingSyncRequest) {
                synchronized (this) {
                    if (response.getFailure() == null) {
                        LOGGER.info("partitions {} are ready to be switched back to origin", response.getPartitions());
                        pendingSyncPartitions.removeAll(response.getPartitions());
                    } else {
                        syncFailure = response.getFailure();
                    }
                }
            }
        } else if (msg instanceof ReplicasReportMessage) {
            ReplicasReportMessage replicasReportMessage = (ReplicasReportMessage) msg;
            ReplicasReport report = ReplicasReport.fromJson(replicasReportMessage.getReplicaReportJson());
            // Topology reports go to the coordinator. Any other report counts as recovery progress
            // only if its revision equals the current request id, and it refreshes
            // lastSyncActivity so the inactivity timeout starts again.
            if (report.getType() == ReplicasReport.ReportType.TOPOLOGY) {
                LOGGER.trace("received replica report {}", report);
                topologyCoordinator.replicasReportReceived(report);
            } else if (report.getRev() == pendingSyncRequest) {
                LOGGER.debug("received recovery progress report {}", report);
                synchronized (this) {
                    lastSyncActivity = System.nanoTime();
                }
            }
        }
    }

    @Override
    public JsonNode getCurrentTopologyStatus() {
        return topologyCoordinator.getTopologyStatus(currentTopology);
    }

    /**
     * Unbalanced if any kept node masters nothing, any master is not kept, or any origin has left
     * the existing nodes. For example, keep {a,b} with masters {a} gives false. Then only the
     * first metadata partition found is checked for replicas on nodes outside the keep set, and
     * the break stops the loop there.
     */
    public boolean isBalanced(Set<String> keepNodes, Set<String> existingNodes) {
        Set<String> masters = currentTopology.getMasters();
        boolean missingMasters = keepNodes.stream().anyMatch(n -> !masters.contains(n));
        if (missingMasters) {
            LOGGER.info("found missing masters in partitions topology");
            return false;
        }
        boolean masterRebalancedOut = masters.stream().anyMatch(n -> !keepNodes.contains(n));
        if (masterRebalancedOut) {
            LOGGER.info("found a rebalanced out master in partitions topology");
            return false;
        }
        Set<String> origins = currentTopology.getOrigins();
        boolean originRebalancedOut = origins.stream().anyMatch(n -> !existingNodes.contains(n));
        if (originRebalancedOut) {
            LOGGER.info("found a rebalanced out origin in partitions topology");
            return false;
        }
        List<PartitionState> partitions = currentTopology.getPartitions();
        for (PartitionState partition : partitions) {
            if (!currentTopology.isMetadataPartition(partition.getId())) {
                continue;
            }
            Set<ReplicaIdentifier> replicas = partition.getReplicas();
            boolean missingMetadataReplica =
                    replicas.stream().map(ReplicaIdentifier::getNodeId).anyMatch(n -> !keepNodes.contains(n));
            if (missingMetadataReplica) {
                LOGGER.info("found a missing metadata replica partitions topology");
                return false;
            }
            break;
        }
        return true;
    }

    /**
     * Balanced here only means the topology's replica count equals the target; where the replicas
     * sit is not checked.
     */
    public boolean isReplicasBalanced(int targetNumReplicas) {
        boolean balanced = currentTopology.getNumReplicas() == targetNumReplicas;
        if (!balanced) {
            LOGGER.info("replicas not balanced; current {}, target {}", currentTopology.getNumReplicas(),
                    targetNumReplicas);
        }
        return balanced;
    }

    /**
     * Finds non-metadata partitions lost with the failed nodes, removes them from the list
     * returned by getPartitions, commits currentTopology as unbalanced, then runs ensureTopology.
     */
    public void removedNodes(Set<String> failedOverNodes) throws IOException, InterruptedException {
        Set<PartitionState> lostPartitions = getLostPartitions(failedOverNodes);
        List<PartitionState> partitions = currentTopology.getPartitions();
        partitions.removeIf(lostPartitions::contains);
        commitPartitionsTopology(currentTopology, false);
        ensureTopology();
    }

    private void recoverPartitions(Map<Integer, PartitionState> recoveryPlan) throws Exception {
        // An empty plan returns before the sync state is reset or any request is sent.
        if (recoveryPlan.isEmpty()) {
            return;
        }
        // The sync state is reset before requests go out, so responses that arrive right away are
        // counted against the new pending set.
        synchronized (this) {
            syncFailure = null;
            pendingSyncPartitions = new HashSet<>(recoveryPlan.keySet());
            lastSyncActivity = System.nanoTime();
        }
        Set<String> involvedNodes = new HashSet<>();
        Map<String, Map<String, Set<Integer>>> master2Partitions = new HashMap<>();
        // Groups partitions by current master and then by origin; for example, partitions 3 and 4
        // on master n1 with origin n2 give {n1: {n2: {3, 4}}}, which becomes one request to n1.
        // Both masters and origins are involved nodes, so a failure of either aborts the wait.
        recoveryPlan.forEach((pId, p) -> {
            String master = p.getMaster();
            String origin = p.getOrigin();
            involvedNodes.add(master);
            involvedNodes.add(origin);
            Map<String, Set<Integer>> ownerPartitions = master2Partitions.computeIfAbsent(master, key -> new HashMap<>());
            Set<Integer> partitions = ownerPartitions.computeIfAbsent(origin, key -> new HashSet<>());
            partitions.add(pId);
        });
        // Sending, waiting and switching must run in this order, because masters are only switched
        // after every pending partition has been acknowledged.
        sendPartitionsSyncRequests(master2Partitions);
        waitForPartitionsSync(involvedNodes);
        switchMasters(recoveryPlan);
    }

    /**
     * Polls once a second and checks, in order: all partitions acknowledged, an involved node
     * failed, a reported sync failure, then inactivity. With a 30 second timeout, the wait fails
     * if no matching progress report has arrived for over 30 seconds, even while partitions are
     * still pending. The sleep is outside the lock so msgReceived can update the state in between.
     */
    private void waitForPartitionsSync(Set<String> involvedNodes) throws Exception {
        int replicaInactivityTimeoutSeconds = appCtx.getCommonProperties().getReplicaInactivityTimeoutSeconds();
        long replicaInactivityTimeoutNanos = TimeUnit.SECONDS.toNanos(replicaInactivityTimeoutSeconds);
        while (true) {
            synchronized (this) {
                if (pendingSyncPartitions.isEmpty()) {
                    return;
                }
                if (csm.nodesFailed(involvedNodes)) {
                    throw new Exception("unexpected node failure during node recovery");
                }
                if (syncFailure != null) {
                    throw new Exception(syncFailure);
                }
                if (System.nanoTime() - lastSyncActivity > replicaInactivityTimeoutNanos) {
                    throw new TimeoutException("node recovery inactivity timeout; " + replicaInactivityTimeoutSeconds
                            + " seconds passed with no activity");
                }
            }
            TimeUnit.SECONDS.sleep(1);
        }
    }

    private void sendPartitionsSyncRequests(Map<String, Map<String, Set<Integer>>> master2Partitions) throws Exception {
        CCMessageBroker messageBroker =
                (CCMessageBroker) appCtx.getServiceContext().getMessageBroker();
        // A new request id is taken before any request is sent, so every reply from this round
        // carries it and replies from older rounds are dropped.
        pendingSyncRequest = messageBroker.newRequestId();
        for (Map.Entry<String, Map<String, Set<Integer>>> currentMaster : master2Partitions.entrySet()) {
            String currentMasterId = currentMaster.getKey();
            Map<String, Set<Integer>> ownerPartitions = currentMaster.getValue();
            // One SyncPartitionsRequest per master and origin pair is sent to the master; it
            // carries the origin's id and the host and port parsed from the origin's replication
            // location.
            for (Map.Entry<String, Set<Integer>> ownerEntry : ownerPartitions.entrySet()) {
                String owner = ownerEntry.getKey();
                Set<Integer> partitions = ownerPartitions.get(owner);
                String replicationLocation = ReplicationUtil.getReplicationLocation(csm, owner);
                InetSocketAddress ownerAddress = NetworkUtil.parseInetSocketAddress(replicationLocation);
                SyncPartitionsRequest syncPartitionsRequest = new SyncPartitionsRequest(pendingSyncRequest, partitions,
                        owner, ownerAddress.getHostString(), ownerAddress.getPort());
                messageBroker.sendApplicationMessageToNC(syncPartitionsRequest, currentMasterId);
            }
        }
    }

    /**
     * Holds the compilation write lock while partitions change masters, and keeps it through the
     * commit and ensureTopology; it is released in finally.
     */
    private void switchMasters(Map<Integer, PartitionState> recoveryPlan) throws IOException, InterruptedException {
        LOGGER.warn("waiting for compilation lock to switch partitions masters");
        appCtx.getCompilationLock().writeLock().lock();
        try {
            LOGGER.warn("acquired compilation lock to switch partitions masters");
            Map<Integer, String> switchMastersPlan = new HashMap<>();
            recoveryPlan.forEach((pId, state) -> switchMastersPlan.put(pId, state.getOrigin()));
            List<PartitionState> partitions = currentTopology.getPartitions();
            // For each planned partition the active node becomes the origin, and the previous
            // master is added as a replica at its replication address, so it stays in the
            // partition's replica set.
            for (PartitionState partition : partitions) {
                if (switchMastersPlan.containsKey(partition.getId())) {
                    String master = partition.getMaster();
                    partition.getPartition().setActiveNodeId(partition.getOrigin());
                    String replicationLocation = ReplicationUtil.getReplicationLocation(csm, master);
                    partition.getReplicas().add(ReplicaIdentifier.of(partition.getId(), master,
                            NetworkUtil.parseInetSocketAddress(replicationLocation)));
                }
            }
            commitPartitionsTopology(currentTopology, false);
            ensureTopology();
        } finally {
            appCtx.getCompilationLock().writeLock().unlock();
        }
    }

    /**
     * Skips the metadata partition. For every partition whose active node has failed, it picks a
     * replica outside the failed set. For example, failed {n1} with partition 2 active on n1 and a
     * replica on n3 gives 2 -> n3. If any such partition has no candidate, the whole plan is
     * dropped and an empty map is returned.
     */
    private Map<Integer, String> constructFailoverPlan(PartitionsTopology partitionsTopology,
            Set<String> failedOverNodes) {
        Map<Integer, String> failoverPlan = new HashMap<>();
        List<PartitionState> partitions = partitionsTopology.getPartitions();
        for (PartitionState partition : partitions) {
            int lostPartitionId = partition.getPartition().getPartitionId();
            if (partitionsTopology.isMetadataPartition(lostPartitionId)) {
                // we do not need to failover metadata partition since it has a replica on every node
                continue;
            }
            String currentMaster = partition.getPartition().getActiveNodeId();
            if (currentMaster != null && failedOverNodes.contains(currentMaster)) {
                LOGGER.info("losing master of partition {}", lostPartitionId);
                // find a replica not in failedOverNodes
                String masterCandidate = partition.getMasterCandidate(failedOverNodes);
                if (masterCandidate == null) {
                    LOGGER.warn(
                            "couldn't find a replica for partition {}; cluster will not be usable until nodes are recovered",
                            lostPartitionId);
                    return Collections.emptyMap();
                }
                failoverPlan.put(lostPartitionId, masterCandidate);
            }
        }
        StringBuilder failoverPlanStr = new StringBuilder();
        // The log line joins the entries as "id -> node|", for example "2 -> n3|".
        failoverPlan.forEach((p, n) -> failoverPlanStr.append(p).append(" -> ").append(n).append("|"));
        LOGGER.warn("failover plan: {}", failoverPlanStr);
        return failoverPlan;
    }

    /**
     * A missing key yields an initial topology for this CC's node id with the configured replica
     * count; otherwise the stored JSON bytes are parsed. The key is the same one
     * commitPartitionsTopology writes.
     */
    private PartitionsTopology fetchTopologyFromMetakv() throws IOException {
        Optional<byte[]> optionalValue = appCtx.getCoordinationService().get("cluster/state/partitions/topology");
        if (optionalValue.isEmpty()) {
            int numReplicas = appCtx.getCcProperties().getNumReplicas();
            return PartitionsTopology.createInitialTopology(getCurrentCcNodeId(), numReplicas);
        } else {
            return PartitionsTopology.fromJson(optionalValue.get());
        }
    }

    /**
     * The flag and revision are set before serializing, so the stored JSON carries the new
     * revision. If serialization or the put throws, currentTopology is not reassigned and no event
     * is offered.
     */
    private void commitPartitionsTopology(PartitionsTopology topology, boolean balanced)
            throws JsonProcessingException, HyracksDataException {
        topology.setBalanced(balanced);
        topology.nextRev();
        JsonNode topologyJson = topology.asJson();
        LOGGER.info("Updating partitions topology to {}", topologyJson);
        byte[] bytes = OBJECT_MAPPER.writeValueAsBytes(topologyJson);
        appCtx.getCoordinationService().put("cluster/state/partitions/topology", bytes);
        currentTopology = topology;
        appCtx.getNsServerHelper().getEventLogger().offer(PartitionsTopologyUpdatedEvent.getInstance(topology));
    }

    /**
     * Casts to ClusterControllerService and AnalyticsCCApplication; any other controller or
     * application type raises a ClassCastException.
     */
    private String getCurrentCcNodeId() {
        ICCServiceContext serviceContext = appCtx.getServiceContext();
        ClusterControllerService controllerService = (ClusterControllerService) serviceContext.getControllerService();
        return ((AnalyticsCCApplication) controllerService.getApplication()).getNodeId();
    }

    /**
     * Lost partitions lose their active node. A partition whose master is still set and not failed
     * keeps its replicas minus the failed nodes, and any other partition has all its replicas
     * cleared. Unlike getLostPartitions, this also covers the metadata partition; the result is
     * committed as unbalanced.
     */
    private void cleanupTopology(Set<String> failedOverNodes) throws IOException, InterruptedException {
        List<PartitionState> partitions = currentTopology.getPartitions();
        for (PartitionState partition : partitions) {
            Set<ReplicaIdentifier> replicas = partition.getReplicas();
            if (partition.isLostPartition(failedOverNodes)) {
                // clear the active node of a lost partition
                partition.getPartition().setActiveNodeId(null);
            }
            if (partition.getMaster() != null && !failedOverNodes.contains(partition.getMaster())) {
                // partition is still in a valid state, just remove failed replicas
                replicas.removeIf(r -> failedOverNodes.contains(r.getNodeId()));
            } else {
                // lost partition, no replicas to support recovery
                replicas.clear();
            }
        }
        commitPartitionsTopology(currentTopology, false);
        ensureTopology();
    }

    /**
     * The metadata partition is never collected, so removedNodes leaves it in the topology.
     */
    private Set<PartitionState> getLostPartitions(Set<String> failedOverNodes) {
        Set<PartitionState> partitionsToBeRemoved = new HashSet<>();
        for (PartitionState partition : currentTopology.getPartitions()) {
            if (currentTopology.isMetadataPartition(partition.getId())) {
                continue;
            }
            if (partition.isLostPartition(failedOverNodes)) {
                LOGGER.info("removing partition {}", partition.getId());
                partitionsToBeRemoved.add(partition);
            }
        }
        return partitionsToBeRemoved;
    }
}
