/*
 * Moves the metadata scope storage of a source partition on the embedded metadata node into
 * partition -1, then rebuilds its replication and bootstraps metadata from the new place. migrate
 * holds the connection and compilation write locks for the whole run. It closes the source
 * partition's resources, drops its replicas, wipes the partition -1 root, and promotes -1. When
 * the migrate-metadata-scope property is set, it then copies the metadata scope directory and
 * rewrites each metadata resource descriptor to point at partition -1. afterStorageMigration then
 * adds and syncs replicas, bootstraps metadata, records -1 in the topology and runtime cluster
 * state, and cleans local storage.
 */
package com.couchbase.analytics.control.rebalance;

import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.bootstrap.IAnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.IAnalyticsNcApplicationContext;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.asterix.app.nc.ReplicaManager;
import org.apache.asterix.app.nc.task.LocalStorageCleanupTask;
import org.apache.asterix.app.nc.task.MetadataBootstrapTask;
import org.apache.asterix.common.cluster.ClusterPartition;
import org.apache.asterix.common.dataflow.DatasetLocalResource;
import org.apache.asterix.common.metadata.MetadataIndexImmutableProperties;
import org.apache.asterix.common.replication.IPartitionReplica;
import org.apache.asterix.common.storage.IReplicaManager;
import org.apache.asterix.common.storage.ReplicaIdentifier;
import org.apache.asterix.metadata.utils.MetadataConstants;
import org.apache.asterix.transaction.management.resource.PersistentLocalResourceRepository;
import org.apache.commons.io.FileUtils;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.io.FileReference;
import org.apache.hyracks.api.service.IControllerService;
import org.apache.hyracks.storage.common.LocalResource;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.hyracks.util.file.FileUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MigrateMetadataScopeTask {
    private static final Logger LOGGER = LogManager.getLogger();
    private final IAnalyticsNcApplicationContext metadataNodeAppCtx;
    private final AnalyticsCcApplicationContext analyticsAppCtx;
    private final int srcPartition;
    private final PersistentLocalResourceRepository localResourceRepository;

    public MigrateMetadataScopeTask(IAnalyticsCcApplicationContext appCtx, int srcPartition) {
        // The cast to the concrete context is required for getEmbeddedNcAppCtx, the locks and
        // getNsServerHelper; any other implementation fails here with ClassCastException.
        analyticsAppCtx = (AnalyticsCcApplicationContext) appCtx;
        this.srcPartition = srcPartition;
        metadataNodeAppCtx = analyticsAppCtx.getEmbeddedNcAppCtx();
        // The concrete repository type is needed for getPartitionRoot and getPartitionResources.
        localResourceRepository = (PersistentLocalResourceRepository) metadataNodeAppCtx.getLocalResourceRepository();
    }

    public void migrate() throws Exception {
        ReentrantReadWriteLock connectionLock = analyticsAppCtx.getConnectionLock();
        // Connection lock first, compilation lock second; the finally block releases them in
        // reverse, so no reader of either lock runs during the migration.
        connectionLock.writeLock().lock();
        ReentrantReadWriteLock compilationLock = analyticsAppCtx.getCompilationLock();
        compilationLock.writeLock().lock();
        try {
            ReplicaManager replicaManager = (ReplicaManager) metadataNodeAppCtx.getReplicaManager();
            // The source partition's resources are closed before its files are copied below.
            replicaManager.closePartitionResources(srcPartition);
            unregisterMetadataReplicas();
            // Deletes any existing partition -1 root; this must happen before the copy so stale
            // files are not merged into the new scope.
            Path targetPartitionPath = getTargetPartitionPath();
            replicaManager.promote(-1);
            // When false, no files are copied and no descriptors are rewritten, yet
            // afterStorageMigration still runs with partition -1.
            boolean migrateMetadataScope = analyticsAppCtx.getCommonProperties().isMigrateMetadataScope();
            if (migrateMetadataScope) {
                Path targetMetadataScopePath = targetPartitionPath
                        .resolve(MetadataConstants.METADATA_DATAVERSE_NAME.getCanonicalForm());
                Files.createDirectories(targetMetadataScopePath);
                Path srcMetadataScopePath = getSrcMetadataScopePath();
                LOGGER.info("copying metadata scope from {} to {}", srcMetadataScopePath, targetMetadataScopePath);
                // Recursive copy of the whole scope directory; the target was just created on the
                // freshly wiped root.
                FileUtils.copyDirectory(srcMetadataScopePath.toFile(), targetMetadataScopePath.toFile());
                // Must follow the copy: it writes each updated descriptor at its partition -1
                // path, overwriting the copied one.
                updatePartitionResourcesMetadata();
                LOGGER.info("completed metadata scope migration");
            } else {
                LOGGER.warn("skipping Metadata scope storage files migration");
            }
            // Any exception here, such as a replica sync timeout, propagates out of migrate after
            // the finally block releases both locks.
            afterStorageMigration();
        } finally {
            compilationLock.writeLock().unlock();
            connectionLock.writeLock().unlock();
        }
    }

    /**
     * Clears the topology monitor's metadata replicas, then removes every replica currently
     * registered for the source partition from the replica manager.
     */
    private void unregisterMetadataReplicas() {
        metadataNodeAppCtx.getTopologyMonitor().removeMetadataReplicas();
        IReplicaManager replicaManager = metadataNodeAppCtx.getReplicaManager();
        List<IPartitionReplica> replicas = replicaManager.getReplicas(srcPartition);
        for (IPartitionReplica replica : replicas) {
            LOGGER.info("removing current metadata partition replica {}", replica.getIdentifier());
            replicaManager.removeReplica(replica.getIdentifier());
        }
        LOGGER.info("removed current metadata partition replicas");
    }

    /**
     * Replicas must be synced before bootstrap and before -1 is persisted in the topology; a sync
     * failure throws and skips every later step.
     */
    private void afterStorageMigration() throws Exception {
        ensureMetadataPartitionReplicas();
        MetadataBootstrapTask metadataBootstrapTask = new MetadataBootstrapTask(-1);
        IControllerService ncControllerService =
                analyticsAppCtx.getEmbeddedNcAppCtx().getServiceContext().getControllerService();
        metadataBootstrapTask.perform(null, ncControllerService);
        analyticsAppCtx.getNsServerHelper().persistMetadataPartitionInTopology(-1);
        // update runtime metadata partition
        updateRuntimeMetadataPartitionId();
        LocalStorageCleanupTask task = new LocalStorageCleanupTask(-1);
        task.perform(null, ncControllerService);
    }

    /**
     * For each resource of the source partition whose dataset id is a metadata dataset, rewrites
     * its descriptor to partition -1; other datasets are skipped. For example, with srcPartition 3
     * a path containing partition_3 becomes partition_-1, and the partition field becomes -1. Id,
     * version and durability are kept, and writeAndForce flushes the JSON bytes to disk.
     */
    private void updatePartitionResourcesMetadata() throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        Map<Long, LocalResource> partitionResources = localResourceRepository.getPartitionResources(srcPartition);
        for (LocalResource originalRes : partitionResources.values()) {
            // Assumes every resource payload in the partition is a DatasetLocalResource; any other
            // type throws ClassCastException.
            DatasetLocalResource updateDatasetRes = (DatasetLocalResource) originalRes.getResource();
            if (!MetadataIndexImmutableProperties.isMetadataDataset(updateDatasetRes.getDatasetId())) {
                continue;
            }

            updateDatasetRes.setPath(updateDatasetRes.getPath().replace("partition_" + srcPartition, "partition_-1"));
            updateDatasetRes.setPartition(-1);
            FileReference localResourceFileByName = PersistentLocalResourceRepository
                    .getLocalResourceFileByName(metadataNodeAppCtx.getIoManager(), updateDatasetRes.getPath());
            LocalResource updateResource = new LocalResource(originalRes.getId(), originalRes.getVersion(),
                    originalRes.isDurable(), updateDatasetRes);
            byte[] bytes = mapper.writeValueAsBytes(updateResource
                    .toJson(metadataNodeAppCtx.getPersistedResourceRegistry()));
            LOGGER.debug("Updating metadata file of metadata resource {}", localResourceFileByName.getAbsolutePath());
            FileUtil.writeAndForce(Paths.get(localResourceFileByName.getAbsolutePath()), bytes);
        }
    }

    /**
     * Returns the partition -1 root after deleting it if present; the directory is recreated only
     * in the copy branch of migrate.
     */
    private Path getTargetPartitionPath() throws Exception {
        Path metadataPartitionRoot = localResourceRepository.getPartitionRoot(-1);
        ensureCleanPartition(metadataPartitionRoot);
        return metadataPartitionRoot;
    }

    private void ensureCleanPartition(Path metadataPartitionRoot) throws IOException {
        if (Files.exists(metadataPartitionRoot)) {
            LOGGER.debug("target metadata partition root exists; deleting");
            FileUtils.deleteDirectory(metadataPartitionRoot.toFile());
        }
    }

    /**
     * Fails with IllegalStateException when the source has no metadata scope directory; by then
     * the target root is already wiped and -1 promoted.
     */
    private Path getSrcMetadataScopePath() throws HyracksDataException {
        Path partitionPath = localResourceRepository.getPartitionRoot(srcPartition);
        Path srcMetadataScopePath = partitionPath.resolve(MetadataConstants.METADATA_DATAVERSE_NAME.getCanonicalForm());
        if (!Files.exists(srcMetadataScopePath)) {
            throw new IllegalStateException("couldn't find metadata scope directory in " + srcMetadataScopePath);
        }
        return srcMetadataScopePath;
    }

    /**
     * Candidates are all other nodes in stable order; only those among the active participant
     * nodes become replicas of partition -1.
     */
    private void ensureMetadataPartitionReplicas() throws InterruptedException, TimeoutException, HyracksDataException {
        Set<String> keepNodes = analyticsAppCtx.getClusterStateManager().getParticipantNodes(true);
        AnalyticsNcApplicationContext metadataNcAppCtx = analyticsAppCtx.getEmbeddedNcAppCtx();
        String metadataNodeId = metadataNcAppCtx.getServiceContext().getNodeId();
        Set<String> metadataReplicas = ReplicaPlacementUtil.getMetadataReplicas(analyticsAppCtx, metadataNodeId);
        Set<ReplicaIdentifier> metadataReplicaIdentifiers = new HashSet<>();
        IReplicaManager replicaManager = metadataNcAppCtx.getReplicaManager();
        replicaManager.promote(-1);
        for (String candidateReplica : metadataReplicas) {
            if (keepNodes.contains(candidateReplica)) {
                String replicationLocation =
                        ReplicationUtil.getReplicationLocation(analyticsAppCtx.getClusterStateManager(), candidateReplica);
                ReplicaIdentifier replicaIdentifier = ReplicaIdentifier.of(-1, candidateReplica,
                        NetworkUtil.parseInetSocketAddress(replicationLocation));
                LOGGER.info("adding metadata replica at {}", replicaIdentifier);
                metadataReplicaIdentifiers.add(replicaIdentifier);
                replicaManager.addReplica(replicaIdentifier);
            }
        }

        // replicas addition is async; need to wait for metadata replicas before we update the topology.
        if (!ReplicationUtil.replicasSynced(replicaManager, metadataReplicaIdentifiers)) {
            LOGGER.error("failed to sync metadata partition to replicas {}", metadataReplicaIdentifiers);
            throw new TimeoutException("failed to sync metadata partition replicas");
        }
        LOGGER.info("all metadata partition replicas are synced");
    }

    /**
     * Builds a copy of the current metadata partition with id -1, carrying over node id, IO
     * device, active and pending-activation flags and active node, and installs it in the cluster
     * state manager.
     */
    private void updateRuntimeMetadataPartitionId() {
        ClusterPartition metadataPartition = analyticsAppCtx.getClusterStateManager().getMetadataPartition();
        ClusterPartition updatedMetadataPartition =
                new ClusterPartition(-1, metadataPartition.getNodeId(), metadataPartition.getIODeviceNum());
        updatedMetadataPartition.setActive(metadataPartition.isActive());
        updatedMetadataPartition.setPendingActivation(metadataPartition.isPendingActivation());
        updatedMetadataPartition.setActiveNodeId(metadataPartition.getActiveNodeId());
        analyticsAppCtx.getClusterStateManager().setMetadataPartitionId(updatedMetadataPartition);
    }
}
