/*
 * Moves the embedded node's metadata storage from a source partition to partition -1 while holding
 * the connection and compilation write locks. migrate() closes the source partition's resources
 * and drops its replicas. It then empties the partition -1 root and promotes -1. If the migration
 * flag is set, it copies the metadata dataverse directory and rewrites each copied metadata
 * resource descriptor to point at partition -1. afterStorageMigration() then rebuilds and syncs
 * replicas for -1 on participant nodes, bootstraps metadata on -1, persists -1 in the topology,
 * switches the runtime metadata partition id and runs local storage cleanup. Every helper works on
 * srcPartition through the shared localResourceRepository.
 */
package com.couchbase.analytics.control.rebalance;

import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.bootstrap.IAnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.IAnalyticsNcApplicationContext;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Migrates the metadata scope from the source partition to the metadata partition (-1).
 */
public class MigrateMetadataScopeTask {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Embedded node context taken from the CC context. All replica, topology-monitor, IO-manager
     * and resource-registry calls in this task go through it.
     */
    private final IAnalyticsNcApplicationContext metadataNodeAppCtx;
    private final AnalyticsCcApplicationContext analyticsAppCtx;
    private final int srcPartition;
    /**
     * Repository of the embedded node, cast so that partition roots and per-partition resources
     * can be read. The constructor fails with ClassCastException if it is another implementation.
     */
    private final PersistentLocalResourceRepository localResourceRepository;

    /**
     * appCtx must be an AnalyticsCcApplicationContext, or the cast throws before any field is set.
     */
    public MigrateMetadataScopeTask(IAnalyticsCcApplicationContext appCtx, int srcPartition) {
        this.analyticsAppCtx = (AnalyticsCcApplicationContext) appCtx;
        this.srcPartition = srcPartition;
        this.metadataNodeAppCtx = analyticsAppCtx.getEmbeddedNcAppCtx();
        this.localResourceRepository =
                (PersistentLocalResourceRepository) metadataNodeAppCtx.getLocalResourceRepository();
    }

    public void migrate() throws Exception {
        ReentrantReadWriteLock connectionLock = analyticsAppCtx.getConnectionLock();
        // The connection lock is taken before the compilation lock, and the finally block releases
        // them in reverse order. Both are taken before the try block, so a failure while locking
        // skips that finally.
        connectionLock.writeLock().lock();
        // here, the metadata partition id is updated in the cluster state; compilation must be blocked
        ReentrantReadWriteLock compilationLock = analyticsAppCtx.getCompilationLock();
        compilationLock.writeLock().lock();
        try {
            ReplicaManager replicaManager = (ReplicaManager) metadataNodeAppCtx.getReplicaManager();
            // Closes the source partition's open resources before any of its files are copied
            // below.
            replicaManager.closePartitionResources(srcPartition);
            // The source partition's replicas are removed before -1 is promoted, so replication of
            // the old partition ends before the new one starts.
            unregisterMetadataReplicas();
            // Deletes any existing partition -1 root, so the copy below starts from an empty
            // directory.
            Path targetPartitionPath = getTargetPartitionPath();
            replicaManager.promote(-1);
            // When the flag is false, no files are copied and no descriptors are rewritten, but
            // afterStorageMigration() still bootstraps metadata on -1.
            boolean migrateMetadataScope = analyticsAppCtx.getCommonProperties().isMigrateMetadataScope();
            if (migrateMetadataScope) {
                Path targetMetadataScopePath = targetPartitionPath
                        .resolve(MetadataConstants.METADATA_DATAVERSE_NAME.getCanonicalForm());
                // Also recreates the partition root itself, because getTargetPartitionPath()
                // deleted it.
                Files.createDirectories(targetMetadataScopePath);
                Path srcMetadataScopePath = getSrcMetadataScopePath();
                LOGGER.info("copying metadata scope from {} to {}", srcMetadataScopePath, targetMetadataScopePath);
                // Copies recursively. The source directory stays in place.
                FileUtils.copyDirectory(srcMetadataScopePath.toFile(), targetMetadataScopePath.toFile());
                // Runs after the copy, so each rewritten descriptor overwrites its copied
                // counterpart under partition -1.
                updatePartitionResourcesMetadata();
                LOGGER.info("completed metadata scope migration");
            } else {
                LOGGER.warn("skipping Metadata scope storage files migration");
            }

            // Runs in both branches. Any exception from the copy or rewrite skips it and reaches
            // the caller once the locks are released.
            afterStorageMigration();
        } finally {
            compilationLock.writeLock().unlock();
            connectionLock.writeLock().unlock();
        }
    }

    /**
     * The topology monitor drops its metadata replicas first. Then every replica registered for
     * srcPartition is removed by identifier. If none are registered, only the log line is written.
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
     * The steps run in order. The replicas for -1 must be synced first, because a TimeoutException
     * there prevents the bootstrap, the topology persist, the runtime id switch and the cleanup.
     */
    private void afterStorageMigration() throws Exception {
        ensureMetadataPartitionReplicas();
        MetadataBootstrapTask metadataBootstrapTask = new MetadataBootstrapTask(-1);
        IControllerService ncControllerService =
                analyticsAppCtx.getEmbeddedNcAppCtx().getServiceContext().getControllerService();
        // Bootstraps metadata on partition -1 of the embedded node, using that node's controller
        // service.
        metadataBootstrapTask.perform(null, ncControllerService);
        analyticsAppCtx.getNsServerHelper()
                .persistMetadataPartitionInTopology(-1);
        updateRuntimeMetadataPartitionId();
        // Cleanup of local storage is the final step, once -1 is the metadata partition
        // everywhere.
        LocalStorageCleanupTask task = new LocalStorageCleanupTask(-1);
        task.perform(null, ncControllerService);
    }

    /**
     * Each resource of srcPartition that belongs to a metadata dataset gets its path and partition
     * changed to -1. It is then re-serialized as JSON through the persisted resource registry and
     * written over its descriptor file under the new path. Non-metadata datasets are skipped.
     */
    private void updatePartitionResourcesMetadata() throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        Map<Long, LocalResource> partitionResources = localResourceRepository.getPartitionResources(srcPartition);
        for (LocalResource originalRes : partitionResources.values()) {
            // Every resource of the source partition must wrap a DatasetLocalResource, otherwise
            // this cast throws.
            DatasetLocalResource updateDatasetRes = (DatasetLocalResource) originalRes.getResource();
            if (!MetadataIndexImmutableProperties.isMetadataDataset(updateDatasetRes.getDatasetId())) {
                continue;
            }
            updateDatasetRes
                    .setPath(updateDatasetRes.getPath().replace("partition_" + srcPartition, "partition_-1"));
            updateDatasetRes.setPartition(-1);
            // Resolves the descriptor file for the rewritten path, which now lies inside the tree
            // copied under partition -1.
            FileReference localResourceFileByName = PersistentLocalResourceRepository
                    .getLocalResourceFileByName(metadataNodeAppCtx.getIoManager(), updateDatasetRes.getPath());
            // The id, version and durability are kept, and only the wrapped dataset resource
            // changes.
            LocalResource updateResource = new LocalResource(originalRes.getId(), originalRes.getVersion(),
                    originalRes.isDurable(), updateDatasetRes);
            byte[] bytes = mapper
                    .writeValueAsBytes(updateResource.toJson(metadataNodeAppCtx.getPersistedResourceRegistry()));

            LOGGER.warn("Updating metadata file of metadata resource {}", localResourceFileByName.getAbsolutePath());
            Path targetResourcePath = Paths.get(localResourceFileByName.getAbsolutePath());
            // CREATE with TRUNCATE_EXISTING replaces the copied descriptor completely, or creates
            // it if it is missing.
            try (OutputStream out = Files.newOutputStream(targetResourcePath, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                out.write(bytes);
                out.flush();
            }
            LOGGER.warn("Updated metadata file of metadata resource {}", localResourceFileByName.getAbsolutePath());
        }
    }

    private Path getTargetPartitionPath() throws Exception {
        // Returns the root for partition -1 only after ensureCleanPartition() has removed anything
        // already there.
        Path metadataPartitionRoot = localResourceRepository.getPartitionRoot(-1);
        ensureCleanPartition(metadataPartitionRoot);
        return metadataPartitionRoot;
    }

    /**
     * Deletes the whole directory tree. Nothing happens if the root does not exist.
     */
    private void ensureCleanPartition(Path metadataPartitionRoot) throws IOException {
        if (Files.exists(metadataPartitionRoot)) {
            LOGGER.debug("target metadata partition root exists; deleting");
            FileUtils.deleteDirectory(metadataPartitionRoot.toFile());
        }
    }

    private Path getSrcMetadataScopePath() throws HyracksDataException {
        Path partitionPath = localResourceRepository.getPartitionRoot(srcPartition);
        Path srcMetadataScopePath = partitionPath.resolve(MetadataConstants.METADATA_DATAVERSE_NAME.getCanonicalForm());
        // This check runs after partition -1 was emptied and promoted. A missing source scope
        // aborts migrate() at that point, with the locks released by its finally block.
        if (!Files.exists(srcMetadataScopePath)) {
            throw new IllegalStateException("couldn't find metadata scope directory in " + srcMetadataScopePath);
        }
        return srcMetadataScopePath;
    }

    /**
     * Candidates are all known nodes except the metadata node. Only those among the participant
     * nodes are added as replicas of -1. Example: with nodes A, B and C, metadata on A and C not
     * participating, only B is added. If the added replicas do not report synced, a
     * TimeoutException is thrown.
     */
    private void ensureMetadataPartitionReplicas() throws InterruptedException, TimeoutException, HyracksDataException {
        Set<String> keepNodes = analyticsAppCtx.getClusterStateManager().getParticipantNodes(true);
        AnalyticsNcApplicationContext metadataNcAppCtx = analyticsAppCtx.getEmbeddedNcAppCtx();
        // assuming metadata node was in sync with its replicas; attempting to restore replication to surviving nodes
        String metadataNodeId = metadataNcAppCtx.getServiceContext().getNodeId();
        // Built from the cluster partitions' node order, so it can include nodes that are no
        // longer participants; the keepNodes check below filters them.
        Set<String> metadataReplicas = ReplicaPlacementUtil.getMetadataReplicas(analyticsAppCtx, metadataNodeId);
        Set<ReplicaIdentifier> metadataReplicaIdentifiers = new HashSet<>();
        IReplicaManager replicaManager = metadataNcAppCtx.getReplicaManager();
        replicaManager.promote(-1);
        for (String candidateReplica : metadataReplicas) {
            if (keepNodes.contains(candidateReplica)) {
                String replicationLocation = ReplicationUtil
                        .getReplicationLocation(analyticsAppCtx.getServiceContext().getAppConfig(), candidateReplica);
                ReplicaIdentifier replicaIdentifier = ReplicaIdentifier.of(-1,
                        candidateReplica, NetworkUtil.parseInetSocketAddress(replicationLocation));
                LOGGER.info("adding metadata replica at {}", replicaIdentifier);
                metadataReplicaIdentifiers.add(replicaIdentifier);
                replicaManager.addReplica(replicaIdentifier);
            }
        }
        if (!ReplicationUtil.replicasSynced(replicaManager, metadataReplicaIdentifiers)) {
            LOGGER.error("failed to sync metadata partition to replicas {}", metadataReplicaIdentifiers);
            throw new TimeoutException("failed to sync metadata partition replicas");
        }
        LOGGER.info("all metadata partition replicas are synced");
    }

    /**
     * Builds a new ClusterPartition with id -1 because the constructor only takes id, node and IO
     * device. The active, pending-activation and active-node values are then copied from the
     * current metadata partition before it is replaced.
     */
    private void updateRuntimeMetadataPartitionId() {
        ClusterPartition metadataPartition = analyticsAppCtx.getClusterStateManager().getMetadataPartition();
        ClusterPartition updatedMetadataPartition =
                new ClusterPartition(-1, metadataPartition.getNodeId(),
                        metadataPartition.getIODeviceNum());
        updatedMetadataPartition.setActive(metadataPartition.isActive());
        updatedMetadataPartition.setPendingActivation(metadataPartition.isPendingActivation());
        updatedMetadataPartition.setActiveNodeId(metadataPartition.getActiveNodeId());
        analyticsAppCtx.getClusterStateManager().setMetadataPartitionId(updatedMetadataPartition);
    }

}
