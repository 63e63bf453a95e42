/*
 * Keeps the replicas of the metadata partition in step with cluster membership, storing them as
 * JSON in the coordination service under "cluster/state/metadata/replica".
 * rebalanceMetadataReplicas reads that state and, if asked, drops replicas outside keepNodes as
 * well as the metadata node itself. It then adds nodes from keepNodes until the replication factor
 * is reached. Whatever happens, it writes the state back with a new revision and then waits up to
 * five minutes for each replica to report IN_SYNC to the embedded NC's replica manager. A
 * replica's location is a host:port string built from that NC's replication public address and
 * port.
 */
package com.couchbase.analytics.control.rebalance;

import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.control.rebalance.model.ReplicasState;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.replication.IPartitionReplica;
import org.apache.asterix.common.storage.IReplicaManager;
import org.apache.asterix.common.storage.ReplicaIdentifier;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.control.common.controllers.NCConfig;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.hyracks.util.Span;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReplicationUtil {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * TimeUnit.SECONDS.toSeconds(1) is 1, and it is passed to SECONDS.sleep, so sync status is
     * polled once a second.
     */
    private static final long REPLICA_STATUS_POLL_TIME = TimeUnit.SECONDS.toSeconds(1);

    private ReplicationUtil() {
    }

    public static void rebalanceMetadataReplicas(ICcApplicationContext appCtx, Set<String> keepNodes,
            boolean processRemovals) throws IOException, InterruptedException {
        // The read sits outside the try, so if it fails nothing is written back. After it
        // succeeds, the finally block writes and syncs the state even on the early returns below
        // or on an exception.
        ReplicasState currentState = getReplicas(appCtx);
        try {
            Map<String, String> currentReplicas = currentState.getNodes();
            LOGGER.info("Current replicas {}", currentReplicas.keySet());
            String metadataNode = appCtx.getClusterStateManager().getCurrentMetadataNodeId();
            if (processRemovals) {
                // find current replicas not in next
                Set<String> pendingEjectReplicas =
                        currentReplicas.keySet().stream().filter(r -> !keepNodes.contains(r)).collect(Collectors.toSet());
                if (!pendingEjectReplicas.isEmpty()) {
                    LOGGER.info("We are losing metadata replicas at {}", pendingEjectReplicas);
                    // Removing through keySet() deletes those entries from the currentReplicas map
                    // itself.
                    currentReplicas.keySet().removeAll(pendingEjectReplicas);
                }
                // the metadata node itself must not be one of its replicas
                if (currentReplicas.remove(metadataNode) != null) {
                    LOGGER.info("We are removing metadataNode as a replica: {}", metadataNode);
                }
            }
            int replicationFactor = appCtx.getReplicationProperties().getReplicationFactor();
            // Returning here still runs the finally block, so an unchanged state is rewritten with
            // a bumped revision.
            if (currentReplicas.size() == replicationFactor) {
                return;
            }
            // find a next n-x where x is currently in use replicas
            List<String> candidates = keepNodes.stream()
                    .filter(n -> !currentReplicas.keySet().contains(n) && !metadataNode.equals(n))
                    .collect(Collectors.toList());
            if (candidates.isEmpty()) {
                LOGGER.warn("Couldn't find additional candidate nodes for metadata replicas");
                return;
            }
            IClusterStateManager csm = appCtx.getClusterStateManager();
            // Example: replication factor 2, replicas {A} and candidates [B, D]. B is added, the
            // size reaches 2 and the loop stops, so D is left out.
            for (String candidate : candidates) {
                String replicationLocation = getReplicationLocation(csm, candidate);
                currentReplicas.put(candidate, replicationLocation);
                if (currentReplicas.size() == replicationFactor) {
                    break;
                }
            }
        } finally {
            LOGGER.info("Refreshing state of replicas {}", currentState.getNodes().keySet());
            updateReplicas(appCtx, currentState);
            ensureSyncedReplicas(appCtx, currentState);
        }
    }

    private static ReplicasState getReplicas(ICcApplicationContext appCtx) throws IOException {
        Optional<byte[]> optionalValue =
                appCtx.getCoordinationService().get("cluster/state/metadata/replica");
        if (!optionalValue.isPresent()) {
            // When nothing is stored yet, an empty state with revision 0 is used, so the first
            // write comes after one nextRev.
            return new ReplicasState(0L, new HashMap<>());
        }
        return ReplicasState.fromJson(optionalValue.get());
    }

    private static void updateReplicas(ICcApplicationContext appCtx, ReplicasState state)
            throws JsonProcessingException, HyracksDataException {
        LOGGER.info("Updating metadata replicas to: " + state.getNodes().keySet());
        // The revision is advanced on every write, before the state is serialised.
        state.nextRev();
        byte[] bytes = OBJECT_MAPPER.writeValueAsBytes(state.asJson());
        appCtx.getCoordinationService().put("cluster/state/metadata/replica", bytes);
    }

    public static String getReplicationLocation(IClusterStateManager csm, String nodeId) {
        // get the replication parts of a single new replica from the Current Configuration
        Map<IOption, Object> backupNode = csm.getActiveNcConfiguration().get(nodeId);
        // String.valueOf turns a missing option into the text "null" rather than throwing.
        String destIP = String.valueOf(backupNode.get(NCConfig.Option.REPLICATION_PUBLIC_ADDRESS));
        String destPort = String.valueOf(backupNode.get(NCConfig.Option.REPLICATION_PUBLIC_PORT));
        return NetworkUtil.toHostPort(destIP, destPort);
    }

    /**
     * Turns each stored node and location into an identifier for the given partition, parsing the
     * host:port string back into a socket address so it can be compared with the replica manager's
     * identifiers.
     */
    private static Set<ReplicaIdentifier> getReplicas(ReplicasState currentState, int partition) {
        Set<ReplicaIdentifier> replicas = new HashSet<>();
        currentState.getNodes().forEach((node, location) -> {
            InetSocketAddress replicaAddress = NetworkUtil.parseInetSocketAddress(location);
            replicas.add(ReplicaIdentifier.of(partition, node, replicaAddress));
        });
        return replicas;
    }

    private static void ensureSyncedReplicas(ICcApplicationContext appCtx, ReplicasState currentState)
            throws InterruptedException {
        AnalyticsCcApplicationContext analyticsAppCtx = (AnalyticsCcApplicationContext) appCtx;
        // Without an embedded NC there is no replica manager to ask, and with no replicas there is
        // nothing to wait for.
        if (analyticsAppCtx.getEmbeddedNcAppCtx() == null || currentState.getNodes().isEmpty()) {
            return;
        }
        IReplicaManager replicaManager = analyticsAppCtx.getEmbeddedNcAppCtx().getReplicaManager();
        int metadataPartition = appCtx.getClusterStateManager().getMetadataPartition().getPartitionId();
        Set<ReplicaIdentifier> replicasIds = getReplicas(currentState, metadataPartition);
        Span replicaSyncTimeout = Span.start(5, TimeUnit.MINUTES);
        // Each pass drops the replicas that are now in sync and sleeps before the next pass. When
        // five minutes have passed, it logs the replicas still pending and returns without an
        // error, so the rebalance goes on.
        while (!replicasIds.isEmpty()) {
            if (replicaSyncTimeout.elapsed()) {
                LOGGER.warn("Timeout waiting replicas {} to sync. Continuing anyway", replicasIds);
                return;
            }
            replicasIds.removeIf(r -> isSynced(r, replicaManager));
            if (!replicasIds.isEmpty()) {
                TimeUnit.SECONDS.sleep(REPLICA_STATUS_POLL_TIME);
            } else {
                return;
            }
        }
    }

    private static boolean isSynced(ReplicaIdentifier replicaIdentifier, IReplicaManager replicaManager) {
        // A replica counts as synced only if the manager lists, for its partition, a replica with
        // an equal identifier (partition, node and address) whose status is IN_SYNC.
        return replicaManager.getReplicas(replicaIdentifier.getPartition()).stream()
                .anyMatch(r -> r.getIdentifier().equals(replicaIdentifier)
                        && r.getStatus() == IPartitionReplica.PartitionReplicaStatus.IN_SYNC);
    }
}
