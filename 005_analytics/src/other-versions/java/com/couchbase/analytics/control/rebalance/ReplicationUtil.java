/*
 * Reads a node's replication endpoint from its effective configuration, and polls a replica
 * manager until a set of partition replicas all report IN_SYNC. getReplicationLocation joins the
 * configured public address and port into one host:port string, while replicasSynced calls
 * isSynced on each pending id once per pass.
 */
package com.couchbase.analytics.control.rebalance;

import static org.apache.asterix.common.replication.IPartitionReplica.PartitionReplicaStatus.IN_SYNC;
import static org.apache.hyracks.control.common.controllers.NCConfig.Option.REPLICATION_PUBLIC_ADDRESS;
import static org.apache.hyracks.control.common.controllers.NCConfig.Option.REPLICATION_PUBLIC_PORT;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.asterix.common.storage.IReplicaManager;
import org.apache.asterix.common.storage.ReplicaIdentifier;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.hyracks.util.Span;

public class ReplicationUtil {
    private static final long REPLICA_STATUS_POLL_TIME = TimeUnit.SECONDS.toSeconds(1);

    private ReplicationUtil() {
    }

    public static String getReplicationLocation(IApplicationConfig appConfig, String nodeId) {
        IApplicationConfig nodeConfig = appConfig.getNCEffectiveConfig(nodeId);
        String destIP = nodeConfig.getString(REPLICATION_PUBLIC_ADDRESS);
        int destPort = nodeConfig.getInt(REPLICATION_PUBLIC_PORT);
        return NetworkUtil.toHostPort(destIP, destPort);
    }

    /**
     * True only when the manager lists a replica for that replica's partition whose identifier is
     * equal and whose status is IN_SYNC.
     */
    private static boolean isSynced(ReplicaIdentifier replicaIdentifier, IReplicaManager replicaManager) {
        return replicaManager.getReplicas(replicaIdentifier.getPartition()).stream()
                .anyMatch(replica -> replica.getIdentifier().equals(replicaIdentifier)
                        && replica.getStatus() == IN_SYNC);
    }

    /**
     * Mutates the given set by removing ids as they sync. On a false return, after the five-minute
     * budget, the set holds only the replicas still out of sync. An empty set returns true at
     * once.
     */
    public static boolean replicasSynced(IReplicaManager replicaManager, Set<ReplicaIdentifier> replicasIds)
            throws InterruptedException {
        Span replicaSyncTimeout = Span.start(5, TimeUnit.MINUTES);
        while (!replicasIds.isEmpty()) {
            if (replicaSyncTimeout.elapsed()) {
                return false;
            }
            replicasIds.removeIf(replicaIdentifier -> isSynced(replicaIdentifier, replicaManager));
            // Checked again here so a set that has just become fully synced returns without the
            // one-second sleep.
            if (replicasIds.isEmpty()) {
                break;
            }
            TimeUnit.SECONDS.sleep(REPLICA_STATUS_POLL_TIME);
        }
        return true;
    }
}
