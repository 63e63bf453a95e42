/*
 * Handles a request on a node to sync a set of partitions to one replica address and reports the
 * result to the primary cluster controller. handle creates and starts a sync for each partition,
 * then monitorSyncProgress polls their statuses once a second and sends a progress report every
 * fifth cycle. The first timeout or disconnect stops the polling; every replica is then aborted. A
 * SyncPartitionsResponse with reqId, the partitions and the failure (null on success) is sent in
 * every case.
 */
package com.couchbase.analytics.messaging;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.topology.ReplicasReport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.messaging.api.INcAddressedMessage;
import org.apache.asterix.common.replication.IPartitionReplica;
import org.apache.asterix.common.storage.ReplicaIdentifier;
import org.apache.asterix.messaging.NCMessageBroker;
import org.apache.asterix.replication.api.PartitionReplica;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncPartitionsRequest implements INcAddressedMessage {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final long serialVersionUID = 1L;
    /**
     * Request id echoed in progress reports and in the final response, so the controller can match
     * them to this request.
     */
    private final long reqId;
    private final Set<Integer> partitions;
    private final String nodeId;
    private final String host;
    private final int port;

    public SyncPartitionsRequest(long reqId, Set<Integer> partitions, String nodeId, String host, int port) {
        this.reqId = reqId;
        this.partitions = partitions;
        this.nodeId = nodeId;
        this.host = host;
        this.port = port;
    }

    @Override
    public void handle(INcApplicationContext appCtx) throws HyracksDataException, InterruptedException {
        // Every partition targets the same replica, built from host and port.
        InetSocketAddress replicaAddress = new InetSocketAddress(host, port);
        List<PartitionReplica> pendingSyncSet = new ArrayList<>();
        IAnalyticsApplicationContext analyticsAppCtx =
                (IAnalyticsApplicationContext) appCtx.getServiceContext().getApplicationContext();
        boolean nodeDeltaRecovery = analyticsAppCtx.getCommonProperties().isNodeDeltaRecovery();
        // Syncs are started one after another, before any monitoring. Each replica is added to
        // pendingSyncSet before its sync starts, so a replica whose sync was started is also
        // aborted if a later step fails.
        for (Integer partition : partitions) {
            ReplicaIdentifier replicaIdentifier = ReplicaIdentifier.of(partition, nodeId, replicaAddress);
            PartitionReplica partitionReplica = new PartitionReplica(replicaIdentifier, appCtx);
            pendingSyncSet.add(partitionReplica);
            partitionReplica.sync(false, nodeDeltaRecovery);
        }
        // A null result means every replica reached IN_SYNC.
        Throwable failure = monitorSyncProgress(appCtx, pendingSyncSet);
        if (failure != null) {
            for (PartitionReplica replica : pendingSyncSet) {
                replica.abort();
            }
        }
        sendFinalSyncResult(appCtx, failure);
    }

    private Throwable monitorSyncProgress(INcApplicationContext appCtx, List<PartitionReplica> pendingSyncSet)
            throws InterruptedException {
        Throwable failure = null;
        IAnalyticsApplicationContext analyticsAppCtx =
                (IAnalyticsApplicationContext) appCtx.getServiceContext().getApplicationContext();
        // A replica that is catching up but has made no progress for this many seconds fails the
        // whole request.
        int replicaInactivityTimeoutSeconds = analyticsAppCtx.getCommonProperties().getReplicaInactivityTimeoutSeconds();
        long replicaInactivityTimeoutNanos = TimeUnit.SECONDS.toNanos(replicaInactivityTimeoutSeconds);
        ReplicasReport report = ReplicasReport.forRecovery(nodeId, reqId);
        // Seeds the loop condition; an empty partition set skips the loop and returns null right
        // away.
        int pendingSync = pendingSyncSet.size();
        long cycle = 0;
        while (pendingSync > 0) {
            // recount each cycle so replicas already in sync are not counted twice
            pendingSync = pendingSyncSet.size();
            // Progress is sent on cycles 0, 5, 10 and so on, about every five seconds given the
            // one-second sleep. The report is cleared only on those cycles, so each report holds
            // just the current statuses.
            boolean sendProgress = cycle % 5 == 0;
            if (sendProgress) {
                report.clear();
            }
            for (PartitionReplica replica : pendingSyncSet) {
                IPartitionReplica.PartitionReplicaStatus status = replica.getStatus();
                switch (status) {
                    case IN_SYNC:
                        LOGGER.info("replica {} is now {}", replica, status);
                        // Every replica, whatever its status, is still added to the report below
                        // when this is a send cycle.
                        pendingSync--;
                        break;
                    case CATCHING_UP:
                        // Example: with a 60 second timeout, a replica whose last progress was 61
                        // seconds ago ends the monitoring with a TimeoutException; one at 59
                        // seconds keeps waiting.
                        if (System.nanoTime() - replica.getLastProgressTime() >= replicaInactivityTimeoutNanos) {
                            LOGGER.info("replica {} inactivity timeout ({} seconds) passed", replica,
                                    replicaInactivityTimeoutSeconds);
                            failure = new TimeoutException("replica " + replica.getIdentifier()
                                    + " inactivity timeout; " + replicaInactivityTimeoutSeconds
                                    + " seconds passed with no progress");
                            return failure;
                        }
                        break;
                    case DISCONNECTED:
                        LOGGER.info("replica {} failed", replica);
                        failure = new IOException("failed to restore partition to replica " + replica.getIdentifier());
                        // Returning here skips the remaining replicas and any progress report for
                        // this cycle.
                        return failure;
                    // Any other status counts as still pending and keeps the loop going.
                    default:
                        break;
                }
                if (sendProgress) {
                    report.addPartition(replica.getIdentifier().getPartition(), Collections.singletonList(replica));
                }
            }
            if (sendProgress) {
                sendProgressReport(appCtx, report);
            }
            // The sleep also runs on the cycle where the last replica reaches IN_SYNC, so a
            // successful sync returns about one second after completion.
            TimeUnit.SECONDS.sleep(1);
            cycle++;
        }
        return failure;
    }

    /**
     * Send errors are logged and not rethrown, so handle completes even when the controller never
     * receives the result.
     */
    private void sendFinalSyncResult(INcApplicationContext appCtx, Throwable failure) {
        SyncPartitionsResponse response = new SyncPartitionsResponse(reqId, partitions, failure);
        NCMessageBroker mb = (NCMessageBroker) appCtx.getServiceContext().getMessageBroker();
        try {
            mb.sendMessageToPrimaryCC(response);
        } catch (Exception e) {
            LOGGER.error("failed to send partitions sync status to CC", e);
        }
    }

    /**
     * A failed progress send is logged only at debug level; the next send cycle builds a fresh
     * report.
     */
    private void sendProgressReport(INcApplicationContext appCtx, ReplicasReport report) {
        ReplicasReportMessage topologyReport = new ReplicasReportMessage(report.asJson());
        NCMessageBroker messageBroker = (NCMessageBroker) appCtx.getServiceContext().getMessageBroker();
        try {
            messageBroker.sendMessageToPrimaryCC(topologyReport);
        } catch (Exception e) { // NOSONAR logged at debug
            LOGGER.debug("failed to send recovery progress report to cc; will retry");
        }
    }

    @Override
    public String toString() {
        return "SyncPartitionsRequest{" + "reqId=" + reqId + ", partitions=" + partitions + ", nodeId='" + nodeId
                + '\'' + ", host='" + host + '\'' + ", port=" + port + '}';
    }
}
