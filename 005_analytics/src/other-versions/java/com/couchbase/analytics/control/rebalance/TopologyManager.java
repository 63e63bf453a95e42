/*
 * Maintains the cluster controller's partitions topology: which node masters each data partition,
 * its origin node, and where its replicas live, stored as JSON under one coordination-service key.
 * The constructor loads that topology or creates an initial one. Changes are written by
 * commitPartitionsTopology, which bumps the revision, stores the JSON, swaps currentTopology and
 * emits an event; ensureTopology then runs, either rebuilding when the topology needs an update or
 * passing it to the coordinator. Failover promotes replica candidates or strips failed nodes from
 * the topology. Before a rebalance, partitions are synced back to their origins and switched to
 * them, with responses arriving through msgReceived into monitor-guarded fields that the waiting
 * thread polls.
 */
package com.couchbase.analytics.control.rebalance;

import com.couchbase.analytics.bootstrap.AnalyticsCCApplication;
import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.control.rebalance.model.RebalanceRequest;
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

public class TopologyManager implements ITopologyManager {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private final AnalyticsCcApplicationContext appCtx;
    private final IClusterStateManager csm;
    private final TopologyCoordinator topologyCoordinator;
    /**
     * Ids of partitions whose sync to origin is still outstanding; replaced at the start of each
     * recovery and shrunk by successful SyncPartitionsResponse messages, so an empty set means
     * every origin is ready.
     */
    private HashSet<Integer> pendingSyncPartitions;
    /**
     * Replaced wholesale on each commit and read without locking by most methods, hence volatile.
     */
    private volatile PartitionsTopology currentTopology;
    /**
     * Request id shared by every sync request of the latest recovery; responses and progress
     * reports carrying any other id are ignored. It stays -1 until the first recovery.
     */
    private volatile long pendingSyncRequest = -1L;
    /**
     * Failure from the latest sync response; cleared when a recovery starts and turned into an
     * exception by the wait loop.
     */
    private Throwable syncFailure;
    /**
     * System.nanoTime() of the last sync progress; the inactivity timeout is measured from this,
     * not from the start of the recovery.
     */
    private long lastSyncActivity = -1L;

    public TopologyManager(AnalyticsCcApplicationContext appCtx) {
        this.appCtx = appCtx;
        this.csm = appCtx.getClusterStateManager();
        topologyCoordinator = new TopologyCoordinator(appCtx);
        // A load failure is rethrown as IllegalStateException, so no manager instance exists
        // without a topology.
        try {
            currentTopology = fetchTopologyFromMetakv();
            LOGGER.info("initialized topology manager with {}", currentTopology);
        } catch (IOException e) {
            LOGGER.error("failed to load topology", e);
            throw new IllegalStateException("failed to load topology", e);
        }
    }

    /**
     * Rebuilds the topology from scratch for the given nodes, with changingMasters pinning chosen
     * partitions to new masters, then commits and re-checks it. The method is synchronized and the
     * monitor is reentrant, so the nested call it can reach through ensureTopology on the same
     * thread does not block.
     */
    public synchronized void updateTopology(Set<String> keepNodes, Map<Integer, String> changingMasters, int backups,
            boolean balanced, Map<String, String> nodesServerGroups)
            throws IOException, InterruptedException {
        PartitionsTopology newTopology =
                buildNewTopology(keepNodes, backups, changingMasters, balanced, nodesServerGroups);
        try {
            commitPartitionsTopology(newTopology, balanced);
            // Re-checking after the commit lets a topology that still needs an update be rebuilt
            // again from the current participants.
            ensureTopology();
        } catch (Exception e) {
            LOGGER.error(e);
            throw e;
        }
    }

    /**
     * When the topology is stale it is rebuilt with the participant nodes, keeping the current
     * replica count and balanced flag; otherwise the coordinator acts on it. Coordinator
     * exceptions are wrapped as HyracksDataException.
     */
    @Override
    public void ensureTopology() throws IOException, InterruptedException {
        if (currentTopology.needsUpdate(csm, getCurrentCcNodeId())) {
            Set<String> keepNodes = csm.getParticipantNodes(true);
            updateTopology(keepNodes, Collections.emptyMap(), currentTopology.getNumReplicas(),
                    currentTopology.isBalanced(), appCtx.getNsServerHelper().getTopologyServerGroups());
            return;
        }
        try {
            topologyCoordinator.coordinate(currentTopology);
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public Set<Integer> getNodeActivePartitions(String nodeId, Set<Integer> nodePartitions) {
        return currentTopology.getNodeActivePartitions(nodeId, nodePartitions);
    }

    /**
     * Holds the global recovery mutex from planning until the topology is committed; the finally
     * block releases it on every path. A non-empty plan rebuilds the topology as unbalanced with
     * the promoted masters. An empty plan means either no data partition lost its master or some
     * lost master has no candidate; both lead to cleanupTopology.
     */
    public void failover(Rebalance rebalance) throws Exception {
        LOGGER.debug("acquiring global recovery mutex");
        appCtx.getGlobalRecoveryMutex().acquire();
        LOGGER.debug("acquired global recovery mutex");
        try {
            // find missing nodes
            Set<String> failedOverNodes = rebalance.getFailedOverNodes();
            // construct failover plan
            Map<Integer, String> failoverPlan = constructFailoverPlan(currentTopology, failedOverNodes);
            if (!failoverPlan.isEmpty()) {
                updateTopology(rebalance.getKeepNodes(), failoverPlan, currentTopology.getNumReplicas(), false,
                        rebalance.getChangeRequest().getNodesServerGroups());
            } else {
                cleanupTopology(failedOverNodes);
            }
        } finally {
            appCtx.getGlobalRecoveryMutex().release();
            LOGGER.debug("released global recovery mutex");
        }
    }

    /**
     * Returns true on the first of three signs of lost data: a partition with no master, a failed
     * node that is a current master, or a cluster partition absent from the topology whose origin
     * failed and whose active node is null or failed. No failed nodes always means false.
     */
    public boolean lostDataPartition(Set<String> failedOverNodes) {
        if (failedOverNodes.isEmpty()) {
            return false;
        }
        Set<String> masters = currentTopology.getMasters();
        // some partition doesn't have a master, data will be lost
        if (masters.contains(null)) {
            return true;
        }
        // failed node was a master in the current topology <- master will need to be switched
        if (masters.stream().anyMatch(failedOverNodes::contains)) {
            return true;
        }
        Collection<ClusterPartition> clusterPartitions = csm.getClusterPartitions().values();
        // ids of the partitions in the current topology
        Set<Integer> topologyPartitions = currentTopology.getPartitions().stream().map(PartitionState::getId).collect(Collectors.toSet());
        // Example: partition 7 is not in the topology, its origin n1 failed and its active node is
        // null, so the method returns true.
        for (ClusterPartition clusterPartition : clusterPartitions) {
            String origin = clusterPartition.getNodeId();
            String activeNodeId = clusterPartition.getActiveNodeId();
            // partition with origin missing, partition removed from the current topology, and partition has no active
            // node<-> data is lost
            if (!topologyPartitions.contains(clusterPartition.getPartitionId())
                    && failedOverNodes.contains(origin) && (activeNodeId == null || failedOverNodes.contains(
                    activeNodeId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A rebalance is needed if any partition whose origin is being kept is mastered elsewhere, or
     * if masters, origins, metadata replicas or replica placement differ from what the request
     * implies.
     */
    public boolean requiresRebalance(Rebalance rebalance) {
        Set<String> keepNodes = rebalance.getKeepNodes();
        for (PartitionState partition : currentTopology.getPartitions()) {
            if (!partition.isOriginCurrentMaster() && keepNodes.contains(partition.getOrigin())) {
                return true;
            }
        }
        return !isBalanced(rebalance.getKeepNodes(), rebalance.getChangeRequest().getExisitingNodeNames())
                || !isReplicasBalanced(rebalance);
    }

    /**
     * Collects partitions whose origin is kept but is not their current master and switches them
     * back to it. Partitions without a master are skipped because there is no node to sync them
     * from.
     */
    public void beforeRebalance(Rebalance rebalance) throws Exception {
        Set<String> keepNodes = rebalance.getKeepNodes();

        Map<Integer, PartitionState> recoveryPlan = new HashMap<>();
        for (PartitionState partition : currentTopology.getPartitions()) {
            if (partition.getMaster() == null) {
                continue;
            }
            if (!partition.isOriginCurrentMaster() && keepNodes.contains(partition.getOrigin())) {
                LOGGER.info("need to switch partition {} back to {}", partition.getId(), partition.getOrigin());
                recoveryPlan.put(partition.getId(), partition);
            }
        }

        recoverPartitions(recoveryPlan);
    }

    /**
     * Commits a balanced topology with the requested replica count and no pinned masters.
     */
    public void rebalanceCompleted(Rebalance rebalance) throws IOException, InterruptedException {
        // current topology now matches the requested topology
        RebalanceRequest changeRequest = rebalance.getChangeRequest();
        int targetNumReplicas = changeRequest.getTargetNumReplicas();
        updateTopology(rebalance.getKeepNodes(), Collections.emptyMap(), targetNumReplicas, true,
                changeRequest.getNodesServerGroups());
    }

    @Override
    public void msgReceived(IMessage msg) {
        // The request id is compared outside the lock; only the mutation of shared sync state is
        // synchronized with the wait loop.
        if (msg instanceof SyncPartitionsResponse response) {
            if (response.getReqId() == pendingSyncRequest) {
                synchronized (this) {
                    if (response.getFailure() == null) {
                        LOGGER.info("partitions {} are ready to be switched back to origin", response.getPartitions());
                        // Partitions are removed only on success; a failure is recorded instead,
                        // and the waiting thread throws on its next poll.
                        pendingSyncPartitions.removeAll(response.getPartitions());
                    } else {
                        syncFailure = response.getFailure();
                    }
                }
            }
        } else if (msg instanceof ReplicasReportMessage replicasReportMessage) {
            ReplicasReport report = ReplicasReport.fromJson(replicasReportMessage.getReplicaReportJson());
            // Topology reports go to the coordinator. Other reports count only when their revision
            // equals the pending sync request id, and they just refresh the activity time so a
            // slow but progressing sync does not time out.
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
     * Checks, in order, that every keep node masters something, that every master is a keep node,
     * and that every origin still exists. It then checks that all replicas of a metadata partition
     * sit on keep nodes; the break after the first metadata partition found means only that one is
     * checked.
     */
    public boolean isBalanced(Set<String> keepNodes, Set<String> existingNodes) {
        Set<String> masters = currentTopology.getMasters();
        // all keep nodes are in current masters
        boolean missingMasters = keepNodes.stream().anyMatch(n -> !masters.contains(n));
        if (missingMasters) {
            LOGGER.info("found missing masters in partitions topology");
            return false;
        }
        // current masters in keep nodes
        boolean masterRebalancedOut = masters.stream().anyMatch(n -> !keepNodes.contains(n));
        if (masterRebalancedOut) {
            LOGGER.info("found a rebalanced out master in partitions topology");
            return false;
        }
        Set<String> origins = currentTopology.getOrigins();
        // current origins in existing nodes
        boolean originRebalancedOut = origins.stream().anyMatch(n -> !existingNodes.contains(n));
        if (originRebalancedOut) {
            LOGGER.info("found a rebalanced out origin in partitions topology");
            return false;
        }

        for (PartitionState partition : currentTopology.getPartitions()) {
            if (!currentTopology.isMetadataPartition(partition.getId())) {
                continue;
            }
            Set<ReplicaIdentifier> replicas = partition.getReplicas();
            boolean missingMetadataReplica = replicas.stream().map(ReplicaIdentifier::getNodeId)
                    .anyMatch(n -> !keepNodes.contains(n));
            if (missingMetadataReplica) {
                LOGGER.info("found a missing metadata replica partitions topology");
                return false;
            }
            break;
        }
        return true;
    }

    /**
     * Compares the replica count first, then builds the topology the request would produce and
     * compares replica node sets partition by partition. Partitions missing from the proposed
     * topology are skipped rather than treated as unbalanced.
     */
    public boolean isReplicasBalanced(Rebalance rebalance) {
        RebalanceRequest changeRequest = rebalance.getChangeRequest();
        int targetNumReplicas = changeRequest.getTargetNumReplicas();
        if (currentTopology.getNumReplicas() != targetNumReplicas) {
            LOGGER.info("target replicas is not balanced; current {}, target {}", currentTopology.getNumReplicas(),
                    targetNumReplicas);
            return false;
        }
        // we want to know the target topology with the new changes
        PartitionsTopology proposedTopology = buildNewTopology(rebalance.getKeepNodes(), targetNumReplicas,
                Collections.emptyMap(), currentTopology.isBalanced(), changeRequest.getNodesServerGroups());
        List<PartitionState> partitions = currentTopology.getPartitions();
        for (PartitionState currentPartitionState : partitions) {
            Optional<PartitionState> proposedPartitionStateOpt =
                    proposedTopology.getPartitionById(currentPartitionState.getId());
            if (proposedPartitionStateOpt.isPresent()) {
                PartitionState proposedPartitionState = proposedPartitionStateOpt.get();
                Set<String> proposedReplicaLocations = proposedPartitionState.getReplicas().stream()
                        .map(ReplicaIdentifier::getNodeId).collect(Collectors.toSet());
                Set<String> currentReplicaLocations = currentPartitionState.getReplicas().stream()
                        .map(ReplicaIdentifier::getNodeId).collect(Collectors.toSet());
                if (!currentReplicaLocations.equals(proposedReplicaLocations)) {
                    LOGGER.info("replicas for partition {} are not balanced; current {}, target {}",
                            currentPartitionState.getId(), currentReplicaLocations, proposedReplicaLocations);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * removes the data partitions lost with the failed over nodes from the topology
     */
    public void removedNodes(Set<String> failedOverNodes) throws IOException, InterruptedException {
        // Metadata partitions are never included, so only data partitions can be dropped here.
        Set<PartitionState> lostPartitions = getLostPartitions(failedOverNodes);
        // remove these partitions from the new topology
        List<PartitionState> partitions = currentTopology.getPartitions();
        // The current topology object itself is committed next, so the removal reaches the
        // topology only through the list this call returns.
        partitions.removeIf(lostPartitions::contains);

        commitPartitionsTopology(currentTopology, false);
        ensureTopology();
    }

    /**
     * Tracking state is reset before any request is sent, so responses arriving right after
     * sending find the new partition set. The order sync, wait, switch ensures origins are up to
     * date before they become masters.
     */
    private void recoverPartitions(Map<Integer, PartitionState> recoveryPlan) throws Exception {
        if (recoveryPlan.isEmpty()) {
            return;
        }

        // set up sync tracking
        synchronized (this) {
            syncFailure = null;
            pendingSyncPartitions = new HashSet<>(recoveryPlan.keySet());
            lastSyncActivity = System.nanoTime();
        }

        Set<String> involvedNodes = new HashSet<>();
        Map<String, Map<String, Set<Integer>>> master2Partitions = new HashMap<>();
        // Groups partitions by current master and then by origin. Example: partitions 3 and 5
        // mastered by n2 with origin n1 end up as n2 -> {n1 -> {3, 5}}, which yields one request
        // to n2.
        recoveryPlan.forEach((pId, p) -> {
            String master = p.getMaster();
            String origin = p.getOrigin();
            involvedNodes.add(master);
            involvedNodes.add(origin);

            Map<String, Set<Integer>> ownerPartitions =
                    master2Partitions.computeIfAbsent(master, key -> new HashMap<>());
            Set<Integer> partitions = ownerPartitions.computeIfAbsent(origin, key -> new HashSet<>());
            partitions.add(pId);
        });
        sendPartitionsSyncRequests(master2Partitions);

        // Wait for origins to be synced
        waitForPartitionsSync(involvedNodes);

        // switch master partitions to origin
        switchMasters(recoveryPlan);
    }

    /**
     * Polls once per second under the monitor. It returns only when no partition is pending, and
     * throws if an involved node failed, a sync failure was reported, or no activity was seen
     * within the timeout.
     */
    private void waitForPartitionsSync(Set<String> involvedNodes) throws Exception {
        int replicaInactivityTimeoutSeconds = appCtx.getCommonProperties().getReplicaInactivityTimeoutSeconds();
        // Example: a 60-second setting gives 60,000,000,000 ns, compared against the time since
        // the last progress report or response.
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
            // Sleeping outside the synchronized block lets msgReceived update the shared state
            // between polls.
            TimeUnit.SECONDS.sleep(1);
        }
    }

    /**
     * Sends one request per master and origin pair, each sent to the current master with the
     * origin's replication host and port as the destination. All requests share one new request
     * id.
     */
    private void sendPartitionsSyncRequests(Map<String, Map<String, Set<Integer>>> master2Partitions)
            throws Exception {
        CCMessageBroker messageBroker = (CCMessageBroker) appCtx.getServiceContext().getMessageBroker();
        // prepare message
        pendingSyncRequest = messageBroker.newRequestId();

        // send messages
        for (Map.Entry<String, Map<String, Set<Integer>>> currentMaster : master2Partitions.entrySet()) {
            String currentMasterId = currentMaster.getKey();
            Map<String, Set<Integer>> ownerPartitions = currentMaster.getValue();
            for (Map.Entry<String, Set<Integer>> ownerEntry : ownerPartitions.entrySet()) {
                String owner = ownerEntry.getKey();
                // Reads the same set as ownerEntry.getValue().
                Set<Integer> partitions = ownerPartitions.get(owner);
                String replicationLocation =
                        ReplicationUtil.getReplicationLocation(appCtx.getServiceContext().getAppConfig(), owner);
                InetSocketAddress ownerAddress = NetworkUtil.parseInetSocketAddress(replicationLocation);
                SyncPartitionsRequest syncPartitionsRequest =
                        new SyncPartitionsRequest(pendingSyncRequest, partitions, owner, ownerAddress.getHostString(),
                                ownerAddress.getPort());
                messageBroker.sendApplicationMessageToNC(syncPartitionsRequest, currentMasterId);
            }
        }
    }

    /**
     * Holding the compilation write lock keeps compilations from running while masters change. The
     * lock is released in finally even when the commit fails.
     */
    private void switchMasters(Map<Integer, PartitionState> recoveryPlan) throws IOException, InterruptedException {
        // since we need to switch masters, request compilation lock
        LOGGER.warn("waiting for compilation lock to switch partitions masters");
        appCtx.getCompilationLock().writeLock().lock();
        try {
            LOGGER.warn("acquired compilation lock to switch partitions masters");
            Map<Integer, String> switchMastersPlan = new HashMap<>();
            recoveryPlan.forEach((pId, state) -> switchMastersPlan.put(pId, state.getOrigin()));
            // switch master now
            List<PartitionState> partitions = currentTopology.getPartitions();
            for (PartitionState partition : partitions) {
                if (switchMastersPlan.containsKey(partition.getId())) {
                    String master = partition.getMaster();
                    // now switch
                    partition.getPartition().setActiveNodeId(partition.getOrigin());
                    String replicationLocation =
                            ReplicationUtil.getReplicationLocation(appCtx.getServiceContext().getAppConfig(), master);
                    partition.getReplicas().add(ReplicaIdentifier.of(partition.getId(), master,
                            NetworkUtil.parseInetSocketAddress(replicationLocation)));
                }
            }
            // The result is committed as unbalanced; only rebalanceCompleted marks the topology
            // balanced.
            commitPartitionsTopology(currentTopology, false);
            ensureTopology();
        } finally {
            appCtx.getCompilationLock().writeLock().unlock();
        }
    }

    /**
     * finds a replacement replica for every lost partition
     *
     * @return replacement plan
     */
    private Map<Integer, String> constructFailoverPlan(PartitionsTopology partitionsTopology,
            Set<String> failedOverNodes) {
        Map<Integer, String> failoverPlan = new HashMap<>();
        List<PartitionState> partitions = partitionsTopology.getPartitions();
        for (PartitionState partition : partitions) {
            // construct failover plan for data partitions
            int lostPartitionId = partition.getPartition().getPartitionId();
            // skip metadata partitions
            if (partitionsTopology.isMetadataPartition(lostPartitionId)) {
                continue;
            }
            String currentMaster = partition.getPartition().getActiveNodeId();
            if (currentMaster != null && failedOverNodes.contains(currentMaster)) {
                LOGGER.info("losing master of partition {}", lostPartitionId);
                // if there is no suitable replacement, return empty plan to trigger partitions cleanup
                String masterCandidate = partition.getMasterCandidate(failedOverNodes);
                if (masterCandidate == null) {
                    LOGGER.warn("couldn't find a replica for partition {}; cluster will not be usable until nodes are "
                            + "recovered", lostPartitionId);
                    return Collections.emptyMap();
                }
                failoverPlan.put(lostPartitionId, masterCandidate);
            }
        }
        StringBuilder failoverPlanStr = new StringBuilder();
        // Example log text for two promotions: "3 -> n2|8 -> n4|".
        failoverPlan.forEach((p, n) -> failoverPlanStr.append(p).append(" -> ").append(n).append("|"));
        LOGGER.warn("failover plan: {}", failoverPlanStr);
        return failoverPlan;
    }

    /**
     * With no stored value, an initial topology is created for this controller node with the
     * configured replica count. Otherwise the JSON is parsed, and each node id is resolved to its
     * replication location.
     */
    private PartitionsTopology fetchTopologyFromMetakv() throws IOException {
        Optional<byte[]> optionalValue = appCtx.getCoordinationService().get("cluster/state/partitions/topology");
        if (optionalValue.isEmpty()) {
            int numReplicas = appCtx.getCcProperties().getNumReplicas();
            return PartitionsTopology.createInitialTopology(getCurrentCcNodeId(), numReplicas);
        }
        return PartitionsTopology.fromJson(optionalValue.get(), (nodeId, jsonNode) -> ReplicationUtil
                .getReplicationLocation(appCtx.getServiceContext().getAppConfig(), nodeId));
    }

    /**
     * The order matters: the flag and revision are set on the topology object, the JSON is stored,
     * and only then is currentTopology replaced and the event offered. If serialization or the put
     * throws, the reference is not swapped and no event is sent.
     */
    private void commitPartitionsTopology(PartitionsTopology topology, boolean balanced)
            throws JsonProcessingException, HyracksDataException {
        topology.setBalanced(balanced);
        topology.nextRev();
        JsonNode topologyJson = topology.asJson(false);
        LOGGER.info("Updating partitions topology to {}", topologyJson);
        byte[] bytes = OBJECT_MAPPER.writeValueAsBytes(topologyJson);
        appCtx.getCoordinationService().put("cluster/state/partitions/topology", bytes);
        currentTopology = topology;
        appCtx.getNsServerHelper().getEventLogger().offer(PartitionsTopologyUpdatedEvent.getInstance(topology));
    }

    /**
     * Assumes the controller service is a ClusterControllerService running an
     * AnalyticsCCApplication; otherwise the casts throw.
     */
    private String getCurrentCcNodeId() {
        ICCServiceContext serviceContext = appCtx.getServiceContext();
        ClusterControllerService controllerService = (ClusterControllerService) serviceContext.getControllerService();
        return ((AnalyticsCCApplication) controllerService.getApplication()).getNodeId();
    }

    /**
     * Used when failover cannot promote every lost master. Lost partitions get no active node. A
     * partition whose master is missing or failed loses all replicas; any other partition drops
     * only replicas on failed nodes. The result is committed as unbalanced.
     */
    private void cleanupTopology(Set<String> failedOverNodes) throws IOException, InterruptedException {
        List<PartitionState> partitions = currentTopology.getPartitions();
        for (PartitionState partition : partitions) {
            Set<ReplicaIdentifier> replicas = partition.getReplicas();
            // reset the active node of lost partitions
            if (partition.isLostPartition(failedOverNodes)) {
                partition.getPartition().setActiveNodeId(null);
            }
            // remove lost replicas if any
            if (partition.getMaster() == null || failedOverNodes.contains(partition.getMaster())) {
                replicas.clear();
            } else {
                replicas.removeIf(r -> failedOverNodes.contains(r.getNodeId()));
            }
        }
        commitPartitionsTopology(currentTopology, false);
        ensureTopology();
    }

    /**
     * Returns data partitions judged lost by isLostPartition for the failed nodes. Metadata
     * partitions are never returned.
     */
    private Set<PartitionState> getLostPartitions(Set<String> failedOverNodes) {
        Set<PartitionState> partitionsToBeRemoved = new HashSet<>();
        for (PartitionState partition : currentTopology.getPartitions()) {
            if (currentTopology.isMetadataPartition(partition.getId())) {
                continue;
            }
            // data partition that is no longer available on any node
            if (partition.isLostPartition(failedOverNodes)) {
                LOGGER.info("removing partition {}", partition.getId());
                partitionsToBeRemoved.add(partition);
            }
        }
        return partitionsToBeRemoved;
    }

    /**
     * Starts from the current revision with an empty partition list; placement is delegated to
     * ReplicaPlacementUtil, honouring changingMasters and server groups. A commit then raises the
     * revision by one.
     */
    private PartitionsTopology buildNewTopology(Set<String> keepNodes, int backups, Map<Integer, String> changingMasters,
            boolean balanced, Map<String, String>nodesServerGroups) {
        PartitionsTopology newTopology = new PartitionsTopology(currentTopology.getRevision(), new ArrayList<>(),
                getCurrentCcNodeId(), csm.getMetadataPartition().getPartitionId(), backups, balanced);
        ReplicaPlacementUtil.buildPartitionsState(appCtx, newTopology, changingMasters, backups, keepNodes, nodesServerGroups);
        return newTopology;
    }
}
