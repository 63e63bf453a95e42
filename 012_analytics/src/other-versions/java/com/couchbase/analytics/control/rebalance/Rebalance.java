/*
 * Runs one topology change on the cluster controller as a task submitted to an executor. A
 * failover deauthorizes and fails the listed nodes; a rebalance moves every non-Metadata dataset
 * whose node group differs from the kept nodes onto those nodes, then removes the ejected nodes. A
 * rebalance first rebuilds datasets that had files on failed-over nodes. It then waits for kept
 * nodes to be active, marks ejects as pending removal and suspends active event handling while
 * datasets move, and cleanups restore cluster state. Two semaphores coordinate with cancel():
 * rebalanceLock is held while the change runs, and preemptiveLock is free only while datasets
 * move, the one window in which cancel interrupts the worker thread.
 */
package com.couchbase.analytics.control.rebalance;

import com.couchbase.analytics.bootstrap.AnalyticsCCApplication;
import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.control.rebalance.model.NodeInfo;
import com.couchbase.analytics.control.rebalance.model.RebalanceRequest;
import com.couchbase.analytics.control.rebalance.model.Topology;
import com.couchbase.analytics.control.rebalance.model.TopologyChange;
import com.couchbase.analytics.runtime.WriteLockCallable;
import com.couchbase.analytics.util.NsServerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.api.IClusterManagementWork;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.cluster.ClusterPartition;
import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.RuntimeDataException;
import org.apache.asterix.common.utils.JobUtils;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.metadata.entities.Dataverse;
import org.apache.asterix.metadata.entities.Index;
import org.apache.asterix.metadata.entities.NodeGroup;
import org.apache.asterix.metadata.utils.DatasetUtil;
import org.apache.asterix.metadata.utils.IndexUtil;
import org.apache.asterix.utils.RebalanceUtil;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.HyracksException;
import org.apache.hyracks.api.job.JobId;
import org.apache.hyracks.api.job.JobSpecification;
import org.apache.hyracks.api.util.ErrorMessageUtil;
import org.apache.hyracks.api.util.InvokeUtil;
import org.apache.hyracks.control.cc.ClusterControllerService;
import org.apache.hyracks.control.cc.cluster.NodeManager;
import org.apache.hyracks.control.common.work.SynchronizableWork;
import org.apache.hyracks.storage.am.common.dataflow.IndexDropOperatorDescriptor;
import org.apache.hyracks.util.Span;
import org.apache.hyracks.util.ThreadDumpUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Rebalance extends WriteLockCallable<Boolean> {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Eject retries start at INITIAL_EJECT_LOOP_SLEEP_MILLIS and grow by 1.5x up to this cap: 100,
     * 150, 225, 337, 505, 757, 1135, 1702, then 2000 ms for every later retry.
     */
    private static final int MAX_EJECT_LOOP_SLEEP_MILLIS = 2000;
    private static final int INITIAL_EJECT_LOOP_SLEEP_MILLIS = 100;
    /**
     * Total time cancel() spends trying to preempt the worker and then observe the end of the
     * change before giving up and returning false.
     */
    private static final long REBALANCE_CANCELLATION_TIMEOUT_SECONDS = 30;
    /**
     * Upper bound for each of the two waits for kept nodes: one for joining with an active
     * cluster, one for having all partitions active.
     */
    public static final int WAIT_FOR_KEEP_NODES_SECONDS = 120;
    /**
     * Shared context map; the Hyracks connection and the executor service are read from it by key.
     */
    private final ConcurrentMap<String, Object> ctx;
    private final ICcApplicationContext appCtx;
    private final IClusterStateManager csm;
    private final NodeManager nodeManager;
    private final TopologyChange topologyChange;
    private final ClusterControllerService ccs;
    private final AnalyticsCCApplication app;
    /**
     * Node id of the NC embedded in this controller, or null if there is none; removeNodeSafely
     * never deauthorizes or removes this node.
     */
    private final String ourNodeId;
    /**
     * Written by cancel() on the caller's thread and polled by checkCancelled() on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Assigned by start(); isDone() and join() depend on it being set first.
     */
    private Future<Boolean> future;
    /**
     * Fair single-permit semaphore held by doCall while the change executes; cancel() managing to
     * acquire it means the worker has left the change.
     */
    private final Semaphore rebalanceLock;
    /**
     * Ids of nodes to retain, in request order; unmodifiable.
     */
    private final Set<String> keepNodes;
    /**
     * Ids of nodes to remove after data has moved; unmodifiable.
     */
    private final Set<String> pendingEjects;
    /**
     * Nodes that existed before the request but are neither kept nor ejected; for example existing
     * {a,b,c,d}, keep {a,b}, eject {c} leaves {d}.
     */
    private final Set<String> failedOverNodes;
    /**
     * Single-permit semaphore the worker holds from the start of doCall except during
     * rebalanceDatasets, so cancel() can only take it, and interrupt the worker, in that window.
     */
    private final Semaphore preemptiveLock;
    private final RebalanceProgress rebalanceProgress;

    public Rebalance(ConcurrentMap<String, Object> ctx, ICcApplicationContext appCtx, RebalanceRequest changeRequest) {
        super(((AnalyticsCcApplicationContext) appCtx).getRebalanceLock());
        this.ctx = ctx;
        this.appCtx = appCtx;
        this.csm = appCtx.getClusterStateManager();
        this.ccs = (ClusterControllerService) appCtx.getServiceContext().getControllerService();
        this.topologyChange = changeRequest.getTopologyChange();
        this.rebalanceProgress = new RebalanceProgress();
        this.rebalanceLock = new Semaphore(1, true);
        Set<String> keep = new LinkedHashSet<>();
        Set<String> eject = new LinkedHashSet<>();
        // Keep entries expose the node id through getNodeInfo(), eject entries expose it directly.
        topologyChange.getKeepNodes().forEach(k -> keep.add(k.getNodeInfo().getNodeId()));
        topologyChange.getEjectNodes().forEach(n -> eject.add(n.getNodeId()));
        this.keepNodes = Collections.unmodifiableSet(keep);
        this.pendingEjects = Collections.unmodifiableSet(eject);
        // The existing-node set is modified in place to strip kept and ejected nodes; whatever
        // remains is treated as failed over.
        Set<String> failed = changeRequest.getExisitingNodeNames();
        keepNodes.forEach(failed::remove);
        pendingEjects.forEach(failed::remove);
        this.failedOverNodes = Collections.unmodifiableSet(failed);
        this.preemptiveLock = new Semaphore(1);
        app = (AnalyticsCCApplication) ccs.getApplication();
        // Kept nodes are authorized at construction time, before start() submits the task, so this
        // happens even if the task never runs.
        app.authorizeAll(this.keepNodes);
        this.nodeManager = (NodeManager) ccs.getNodeManager();
        AnalyticsNcApplicationContext ncAppCtx = (AnalyticsNcApplicationContext) app.getApplicationContext()
                .getEmbeddedNcAppCtx();
        // Null when there is no embedded NC, in which case no ejected node matches it in
        // removeNodeSafely.
        ourNodeId = ncAppCtx == null ? null : ncAppCtx.getServiceContext().getNodeId();
    }

    public String getRebalanceId() {
        return topologyChange.getId();
    }

    @Override
    public Boolean doCall() throws Exception {
        // Taken before anything else and released within this class only inside rebalanceDatasets,
        // so cancel() cannot interrupt metadata or cluster-state steps.
        preemptiveLock.acquireUninterruptibly();
        MetadataManager.INSTANCE.init();
        LOGGER.info("%%%%%%%%%%%%% enter {}: {}", this, topologyChange);
        // cancel() polls this same semaphore, so it stays unavailable to cancel until the finally
        // block below releases it.
        rebalanceLock.acquire();
        try {
            switch (topologyChange.getType()) {
                case REBALANCE:
                    return doRebalance();
                case FAILOVER:
                    return doFailover();
                default:
                    throw new IllegalArgumentException("unknown topology change type: " + topologyChange.getType());
            }
        } catch (Throwable th) {
            INsServerHelper nsServerHelper = ((AnalyticsCcApplicationContext) appCtx).getNsServerHelper();
            nsServerHelper.log(NsServerUtil.NsServerLogLevel.WARN, "Analytics unable to successfully rebalance "
                    + getRebalanceId() + " due to '" + ErrorMessageUtil.getCauseMessage(th)
                    + "'; see analytics_info.log for details");
            LOGGER.error("rebalance failed", th);
            throw th;
        } finally {
            rebalanceLock.release();
            LOGGER.info("%%%%%%%%%%%%% exit {}", this);
        }
    }

    private boolean doRebalance() throws Exception {
        // With no nodes to keep there is nowhere to move data, so the change is reported complete
        // without touching metadata or ejecting anything.
        if (keepNodes.isEmpty()) {
            LOGGER.log(Level.INFO, "Removing all analytics nodes. Declaring rebalance complete");
            rebalanceProgress.complete();
            return true;
        }
        IHyracksClientConnection hcc = (IHyracksClientConnection) ctx.get("org.apache.asterix.HYRACKS_CONNECTION");
        ActiveNotificationHandler activeHandler =
                (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
        MetadataProvider mdProvider = new MetadataProvider(appCtx, null);
        boolean failOverRemovals = !failedOverNodes.isEmpty();
        // Failed-over nodes are handled first, in their own metadata transaction, so their
        // datasets already sit on kept nodes before the unbalanced datasets are gathered below.
        if (failOverRemovals) {
            try {
                processFailedOverRemovals(hcc, mdProvider, activeHandler);
            } catch (Throwable th) {
                // Locks taken while gathering datasets are held in mdProvider's lock list; they
                // are released here because the finally block further down is never reached on
                // this path.
                mdProvider.getLocks().unlock();
                throw th;
            }
        }
        MetadataTransactionContext metadataTxn = MetadataManager.INSTANCE.beginTransaction();
        mdProvider.setMetadataTxnContext(metadataTxn);
        MutableBoolean didRebalanceMetadataReplicas = new MutableBoolean();
        try {
            adjustClusterBeforeRebalance();
            List<Dataset> toRebalance;
            // Every non-Metadata dataset whose node set differs from keepNodes; with keep {a,b}, a
            // dataset on {a,b,c} or on {a} is included.
            toRebalance = gatherUnbalancedDatasets(appCtx, mdProvider, metadataTxn, keepNodes);
            // Computed once, before ejection, and used both to mark the cluster as shutting down
            // and to skip resuming active handling.
            boolean isEjectingSelf = ejectingSelf();
            // Active handling is only suspended when there are datasets to move, so it should only
            // be resumed in that case.
            MutableBoolean shouldResumeActive = new MutableBoolean(!toRebalance.isEmpty());
            InvokeUtil.tryWithCleanups(() -> {
                if (!toRebalance.isEmpty()) {
                    rebalanceProgress.startingDataRebalance(toRebalance.size());
                    // Suspension and resumption are wrapped in runUninterruptible while the
                    // dataset moves are not; only the moves are meant to be cut short by cancel().
                    InvokeUtil.runUninterruptible(() -> suspendActive(activeHandler, mdProvider, "rebalance"));
                    rebalanceDatasets(hcc, mdProvider, keepNodes, toRebalance);
                }
                // Last cancellation check; once metadata replicas move and nodes are ejected, the
                // change runs to completion.
                checkCancelled();
                // Metadata replicas move onto the kept nodes; the flag set next stops the cleanup
                // from calling this again with false.
                ReplicationUtil.rebalanceMetadataReplicas(appCtx, keepNodes, true);
                didRebalanceMetadataReplicas.setTrue();
                if (isEjectingSelf) {
                    LOGGER.info("oh no! CC is being ejected; set our state as shutting down");
                    // The controller's own node is on the eject list, so the cluster is marked
                    // shutting down before nodes are removed.
                    csm.setState(IClusterManagementWork.ClusterState.SHUTTING_DOWN);
                }
                ejectNodesFromCluster();
                if (isEjectingSelf) {
                    // When the controller ejects itself, active handling is not resumed after
                    // ejection.
                    shouldResumeActive.setValue(false);
                }
            }, this::adjustClusterAfterRebalance, () -> {
                if (!didRebalanceMetadataReplicas.booleanValue()) {
                    ReplicationUtil.rebalanceMetadataReplicas(appCtx, keepNodes, false);
                }
            }, () -> {
                if (shouldResumeActive.getValue()) {
                    InvokeUtil.runUninterruptible(() -> resumeActive(activeHandler, mdProvider));
                }
            });
        } catch (RebalanceCancelledException e) {
            return false;
        } finally {
            // Commits even on failure or cancellation, then releases every metadata lock gathered
            // into mdProvider during this method.
            MetadataManager.INSTANCE.commitTransaction(metadataTxn);
            mdProvider.getLocks().unlock();
        }
        // Reached only when dataset moves, replica moves and ejections all succeeded.
        rebalanceProgress.complete();
        return true;
    }

    private void suspendActive(ActiveNotificationHandler activeHandler, MetadataProvider mdProvider, String reason)
            throws AlgebricksException, HyracksDataException, InterruptedException {
        LOGGER.info("suspending active events handler due to {}", reason);
        try {
            activeHandler.suspend(mdProvider);
        } catch (RuntimeDataException e) {
            // only this specific error code is tolerated
            if (e.getErrorCode() != 3107) {
                throw e;
            }
            LOGGER.warn("Ignoring {}", e::toString);
        }
        LOGGER.info("active events handler suspended");
    }

    private void resumeActive(ActiveNotificationHandler activeHandler, MetadataProvider mdProvider)
            throws HyracksDataException, InterruptedException {
        LOGGER.info("resuming active events handler");
        activeHandler.resume(mdProvider);
        LOGGER.info("active events handler resumed");
    }

    /**
     * True when the embedded NC's node id is among the nodes to eject; ensureEmbeddedNcAppCtx is
     * the source of the declared InterruptedException.
     */
    private boolean ejectingSelf() throws InterruptedException {
        return pendingEjects
                .contains(((AnalyticsCcApplicationContext) appCtx).ensureEmbeddedNcAppCtx().getServiceContext().getNodeId());
    }

    private void rebalanceDatasets(IHyracksClientConnection hcc, MetadataProvider mdProvider, Set<String> keepNodes,
            List<Dataset> toRebalance) throws Exception {
        // Opens the window in which cancel() can take preemptiveLock and interrupt this thread
        // through future.cancel(true).
        preemptiveLock.release();
        int i = 0;
        try {
            for (; i < toRebalance.size(); i++) {
                Dataset dataset = toRebalance.get(i);
                // Checked before each dataset, so a cancellation flagged mid-dataset takes effect
                // at the next one unless the interrupt stops the current move first.
                checkCancelled();
                rebalanceDataset(dataset, keepNodes, mdProvider, hcc);
                rebalanceProgress.datasetRebalanced(dataset);
            }
        } finally {
            // even if we throw, ensure that we acquire the preemptive lock
            preemptiveLock.acquireUninterruptibly();
        }
    }

    /**
     * Static check independent of any Rebalance instance: the topology is balanced only when its
     * node ids equal the cluster's known nodes as sets and no non-Metadata dataset lives on
     * another node set. A node mismatch returns false before any metadata transaction opens;
     * otherwise the read-only transaction is committed and its dataverse read locks released
     * whatever the result.
     */
    public static boolean checkBalanced(ICcApplicationContext appCtx, Topology topology) throws Exception {
        Set<String> topologyNodes = topology.getNodes().stream().map(NodeInfo::getNodeId).collect(Collectors.toSet());
        Set<String> allNodes = new HashSet<>(appCtx.getClusterStateManager().getNodes());
        if (!CollectionUtils.isEqualCollection(topologyNodes, allNodes)) {
            LOGGER.info("Topology {} is unbalanced due to node mismatch: ours: {}, theirs: {}", topology::getId,
                    allNodes::toString, topologyNodes::toString);
            return false;
        }
        MetadataProvider mdProvider = new MetadataProvider(appCtx, null);
        MetadataTransactionContext metadataTxn = MetadataManager.INSTANCE.beginTransaction();
        mdProvider.setMetadataTxnContext(metadataTxn);
        try {
            List<Dataset> unbalancedDatasets =
                    gatherUnbalancedDatasets(appCtx, mdProvider, metadataTxn, topologyNodes);
            return unbalancedDatasets.isEmpty();
        } finally {
            MetadataManager.INSTANCE.commitTransaction(metadataTxn);
            mdProvider.getLocks().unlock();
        }
    }

    /**
     * Equality is on sets, so node order in keepNodes does not matter; datasets in the Metadata
     * dataverse are never selected.
     */
    private static List<Dataset> gatherUnbalancedDatasets(ICcApplicationContext appCtx, MetadataProvider mdProvider,
            MetadataTransactionContext metadataTxn, Set<String> keepNodes) throws Exception {
        return gatherDatasets(new ArrayList<>(),
                dataset -> !"Metadata".equals(dataset.getDataverseName())
                        && !currentNodes(mdProvider, dataset).equals(keepNodes),
                appCtx, mdProvider, metadataTxn);
    }

    /**
     * Picks non-Metadata datasets with at least one node in failedNodes; for dataset nodes {a,d}
     * and failed {d}, the intersection {d} is non-empty, so the dataset is picked.
     */
    private static List<Dataset> gatherFailedDatasets(ICcApplicationContext appCtx, MetadataProvider mdProvider,
            MetadataTransactionContext metadataTxn, Set<String> failedNodes) throws Exception {
        return gatherDatasets(new ArrayList<>(),
                dataset -> !"Metadata".equals(dataset.getDataverseName())
                        && !CollectionUtils
                                .intersection(currentNodes(mdProvider, dataset), failedNodes)
                        .isEmpty(),
                appCtx, mdProvider, metadataTxn);
    }

    /**
     * Wraps the checked AlgebricksException in a RuntimeException because this runs inside a
     * Predicate, which cannot throw checked exceptions.
     */
    private static Set<String> currentNodes(MetadataProvider mdProvider, Dataset dataset) {
        try {
            return new HashSet<>(mdProvider.findNodes(dataset.getNodeGroupName()));
        } catch (AlgebricksException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Two phases: partitions of every ejected node are deregistered and state refreshed under the
     * csm monitor, then nodes are removed as their jobs drain, retrying with backoff until all are
     * gone; the number of attempts has no limit.
     */
    private void ejectNodesFromCluster() throws Exception {
        if (pendingEjects.isEmpty()) {
            return;
        }
        synchronized (csm) {
            for (String nodeId : pendingEjects) {
                csm.deregisterNodePartitions(nodeId);
            }
            csm.refreshState();
        }
        final Set<String> ejectsRemaining = new LinkedHashSet<>(pendingEjects);
        long delayMs = INITIAL_EJECT_LOOP_SLEEP_MILLIS;
        while (!ejectsRemaining.isEmpty()) {
            // Removal attempts run as work on the controller's work queue; the loop waits for each
            // pass before checking what remains.
            ccs.getWorkQueue().scheduleAndSync(new SynchronizableWork() {
                @Override
                protected void doRun() throws Exception {
                    for (Iterator<String> iter = ejectsRemaining.iterator(); iter.hasNext();) {
                        String ejectNode = iter.next();
                        if (removeNodeSafely(ejectNode)) {
                            iter.remove();
                        }
                    }
                }
            });
            if (!ejectsRemaining.isEmpty()) {
                // still some to go...
                LOGGER.info("sleeping for " + delayMs + "ms before trying to remove ejected nodes again...");
                Thread.sleep(delayMs);
                // The long cast truncates, so 337.5 becomes 337; the delay never exceeds
                // MAX_EJECT_LOOP_SLEEP_MILLIS.
                delayMs = Math.min((long) (delayMs * 1.5), MAX_EJECT_LOOP_SLEEP_MILLIS);
            }
        }
    }

    /**
     * The main try in doRebalance turns this exception into a false result; raised while removing
     * failed-over nodes, it propagates out of doCall instead.
     */
    private void checkCancelled() throws RebalanceCancelledException {
        if (cancelled) {
            LOGGER.info("rebalance cancelled; aborting");
            throw new RebalanceCancelledException();
        }
    }

    private static class RebalanceCancelledException extends Exception {
        private static final long serialVersionUID = -534929484039938323L;
    }

    /**
     * Submits this task to the executor held in the shared context; isDone() and join() use the
     * resulting future.
     */
    public Rebalance start() {
        final ExecutorService executor =
                (ExecutorService) ctx.get("org.apache.asterix.EXECUTOR_SERVICE");
        future = executor.submit(this);
        return this;
    }

    /**
     * Flags cancellation, then for up to 30 s alternates two one-second attempts: taking
     * preemptiveLock once, which succeeds only while datasets move and leads to interrupting the
     * worker, and taking rebalanceLock, which succeeds once doCall has left the change. Returns
     * true in the latter case, even if the rebalance had already completed normally, and false on
     * timeout.
     */
    public synchronized boolean cancel() throws InterruptedException {
        LOGGER.warn("Rebalance ({}) cancellation requested", this::getRebalanceId);
        cancelled = true; // signal
        Span span = Span.start(REBALANCE_CANCELLATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        boolean preempted = false;
        while (!span.elapsed()) {
            if (!preempted && preemptiveLock.tryAcquire(1, TimeUnit.SECONDS)) {
                LOGGER.info("Acquired preemptive cancellation lock; interrupting rebalance ({})", this::getRebalanceId);
                // Interrupts the worker thread; the preempted flag keeps this from repeating in
                // later rounds.
                future.cancel(true);
                // Released straight away so the finally block in rebalanceDatasets can reacquire
                // it.
                preemptiveLock.release();
                preempted = true;
            }
            if (rebalanceLock.tryAcquire(1, TimeUnit.SECONDS)) {
                try {
                    if (rebalanceProgress.rebalanceCompleted()) {
                        LOGGER.warn("Rebalance ({}) completed normally before cancel was processed",
                                this::getRebalanceId);
                    } else {
                        LOGGER.warn("Rebalance ({}) cancelled successfully", this::getRebalanceId);
                    }
                    return true;
                } finally {
                    rebalanceLock.release();
                }
            }
        }
        // The thread dump is only taken when info logging is enabled, because log4j evaluates the
        // supplier lazily.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Rebalance ({}) cancellation not completed before {}s timeout; thread dump: {}",
                    this::getRebalanceId, () -> REBALANCE_CANCELLATION_TIMEOUT_SECONDS, ThreadDumpUtil::takeDumpString);
        } else {
            LOGGER.warn("Rebalance ({}) cancellation not completed before before {}s timeout", this::getRebalanceId,
                    () -> REBALANCE_CANCELLATION_TIMEOUT_SECONDS);
        }
        return false;
    }

    /**
     * Attempts to remove the given node safely.
     * @return true if the node was removed, false otherwise
     */
    private boolean removeNodeSafely(String eject) throws HyracksException {
        Set<JobId> pendingJobs = this.appCtx.getNodeJobTracker().getPendingJobs(eject);
        // A node with pending jobs is left in place and retried by the eject loop on its next
        // pass.
        if (pendingJobs.isEmpty()) {
            LOGGER.info("Removing node {} as there are no active jobs", eject);
            // Deauthorization and removal happen under the application's gatekeeper lock, so they
            // are not interleaved with other holders of that lock.
            synchronized (app.getGatekeeperLock()) {
                // The co-located NC is counted as removed without being deauthorized or removed,
                // so the eject loop does not keep retrying it.
                if (eject.equals(ourNodeId)) {
                    LOGGER.debug("*not* deauthorizing/removing the co-located nc {} (cc rebalance out)", eject);
                } else {
                    app.deauthorize(eject);
                    nodeManager.removeNode(eject);
                }
            }
            return true;
        }
        LOGGER.info("Cannot remove node {} yet due to pending jobs: {}", eject, pendingJobs);
        return false;
    }

    /**
     * Takes a dataverse read lock into mdProvider's lock list before listing its datasets; that
     * lock stays held until the caller unlocks the list. Matches are appended to the list passed
     * in, which is also returned.
     */
    private static List<Dataset> gatherDatasets(List<Dataset> matchingDatasets, Dataverse dataverse,
            Predicate<Dataset> predicate, ICcApplicationContext appCtx, MetadataProvider mdProvider,
            MetadataTransactionContext metadataTxn) throws Exception {
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        lockManager.acquireDataverseReadLock(mdProvider.getLocks(), dataverse.getDataverseName());
        for (Dataset dataset : MetadataManager.INSTANCE.getDataverseDatasets(metadataTxn, dataverse.getDataverseName())) {
            if (predicate.test(dataset)) {
                matchingDatasets.add(dataset);
            }
        }
        return matchingDatasets;
    }

    /**
     * Walks every dataverse visible in the transaction, so read locks accumulate on all of them.
     */
    private static List<Dataset> gatherDatasets(List<Dataset> matchingDatasets, Predicate<Dataset> predicate,
            ICcApplicationContext appCtx, MetadataProvider mdProvider,
            MetadataTransactionContext metadataTxn) throws Exception {
        for (Dataverse dataverse : MetadataManager.INSTANCE.getDataverses(metadataTxn)) {
            gatherDatasets(matchingDatasets, dataverse, predicate, appCtx, mdProvider, metadataTxn);
        }
        return matchingDatasets;
    }

    /**
     * Holds an exclusive modification lock on the dataset for the move; the lock joins
     * mdProvider's list and is released with it in doRebalance's finally, not here.
     */
    private void rebalanceDataset(Dataset dataset, Set<String> keepNodes, MetadataProvider mdProvider,
            IHyracksClientConnection hcc) throws Exception {
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        lockManager.acquireDatasetExclusiveModificationLock(mdProvider.getLocks(),
                DatasetUtil.getFullyQualifiedName(dataset));
        try {
            RebalanceUtil.rebalance(dataset.getDataverseName(), dataset.getDatasetName(), keepNodes, mdProvider, hcc,
                    new ShadowStateWriteCallback());
        } finally {
            // Cleared after every dataset, whether or not the move succeeded, since the same
            // mdProvider is used for every dataset in the loop.
            mdProvider.removeProperty("_internal.ShadowState");
        }
    }

    /**
     * Waits up to WAIT_FOR_KEEP_NODES_SECONDS in total for an active cluster in which every kept
     * node has all partitions active, throwing IllegalStateException with the missing nodes on
     * timeout; each round waits for ACTIVE for the remaining time, checks cancellation and sleeps
     * one second.
     */
    private void ensureNodesClusterActive()
            throws InterruptedException, RebalanceCancelledException, HyracksDataException {
        LOGGER.info("waiting for current & new nodes ({}) to join & cluster active", keepNodes);
        Span span = Span.start(WAIT_FOR_KEEP_NODES_SECONDS, TimeUnit.SECONDS);
        while (!nodesClusterActive()) {
            if (span.elapsed()) {
                throw new IllegalStateException("timed out waiting for all nodes to join & cluster active (missing nodes: " + missingKeepNodes() + ")");
            }
            csm.waitForState(IClusterManagementWork.ClusterState.ACTIVE, span.remaining(TimeUnit.SECONDS),
                    TimeUnit.SECONDS);
            checkCancelled();
            TimeUnit.SECONDS.sleep(1);
        }
    }

    private boolean nodesClusterActive() {
        return csm.isClusterActive() && missingKeepNodes().isEmpty();
    }

    /**
     * Same time bound as ensureNodesClusterActive, but only requires kept nodes' partitions to be
     * active, not the whole cluster; used before failed-over nodes are removed.
     */
    private void ensureKeepNodesActive() throws InterruptedException, RebalanceCancelledException {
        LOGGER.info("waiting for keep nodes ({}) to join & have partitions fully active", keepNodes);
        synchronized (csm) {
            Span span = Span.start(WAIT_FOR_KEEP_NODES_SECONDS, TimeUnit.SECONDS);
            while (!missingKeepNodes().isEmpty()) {
                if (span.elapsed()) {
                    throw new IllegalStateException("timed out waiting for keep nodes to join & have partitions fully active (missing nodes: " + missingKeepNodes() + ")");
                }
                // Waiting on csm needs its monitor, which is why the loop sits inside synchronized
                // (csm).
                span.wait(csm);
                checkCancelled();
                TimeUnit.SECONDS.sleep(1);
            }
        }
    }

    /**
     * A kept node counts as missing if it has no partitions registered or any of them is inactive;
     * a node with partitions [active, inactive] is missing.
     */
    private Set<String> missingKeepNodes() {
        Set<String> missingKeepNodes = new HashSet<>();
        Map<String, ClusterPartition[]> nodePartitions =
                this.appCtx.getMetadataProperties().getNodePartitions();
        for (String node : keepNodes) {
            ClusterPartition[] partitions = nodePartitions.getOrDefault(node, new ClusterPartition[0]);
            if (partitions.length == 0 || Arrays.stream(partitions).anyMatch(partition -> !partition.isActive())) {
                missingKeepNodes.add(node);
            }
        }
        return missingKeepNodes;
    }

    public synchronized double getProgress() {
        return rebalanceProgress.get();
    }

    /**
     * Throws if start() was never called, rather than reporting false.
     */
    public boolean isDone() {
        if (future == null) {
            throw new IllegalStateException("rebalance never started!");
        }
        return future.isDone();
    }

    /**
     * Blocks until the task ends and rethrows the task's own exception instead of the
     * ExecutionException wrapper.
     */
    public boolean join() throws Throwable {
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }

    @Override
    public String toString() {
        return "Rebalance " + getRebalanceId();
    }

    /**
     * Deauthorizes each failed-over node before failing it in the node manager; errors are logged
     * per node and never stop the loop, so the change always reports success.
     */
    private boolean doFailover() {
        LOGGER.log(Level.INFO, "Failing over the following nodes: {}", failedOverNodes);
        for (String failingOverNode : failedOverNodes) {
            try {
                app.deauthorize(failingOverNode);
                nodeManager.failNode(failingOverNode);
            } catch (Exception e) {
                // best effort: keep failing over the remaining nodes
                LOGGER.warn("Ignoring exception failing over node {}", failingOverNode, e);
            }
        }
        rebalanceProgress.complete();
        return true;
    }

    /**
     * Uses its own metadata transaction: if kept nodes never become active or suspension fails, it
     * is aborted and the error rethrown. Otherwise failed-over nodes are marked pending removal,
     * each dataset with files on them is moved to a node group of exactly the kept nodes and
     * rebuilt, and their partitions are deregistered. Cleanups resume active handling, cancel the
     * pending removals and commit, then cluster state is refreshed.
     */
    private void processFailedOverRemovals(IHyracksClientConnection hcc, MetadataProvider mdProvider,
            ActiveNotificationHandler activeHandler) throws Exception {
        MetadataTransactionContext metadataTxn = MetadataManager.INSTANCE.beginTransaction();
        mdProvider.setMetadataTxnContext(metadataTxn);
        try {
            ensureKeepNodesActive();
            suspendActive(activeHandler, mdProvider, "removing failed-over nodes");
        } catch (Throwable th) {
            MetadataManager.INSTANCE.abortTransaction(metadataTxn);
            throw th;
        }
        InvokeUtil.tryWithCleanups(() -> {
            // remove any failed over nodes
            LOGGER.info("removing failed-over nodes: {}", failedOverNodes);
            failedOverNodes.forEach(csm::removePending);
            // need to recreate any dataset that has files that are located on any failed-over node
            List<Dataset> toFail = gatherFailedDatasets(appCtx, mdProvider, metadataTxn, failedOverNodes);
            for (Dataset dataset : toFail) {
                // first set the nodegroup to a node group containing only remaining nodes
                NodeGroup origNodeGroup =
                        MetadataManager.INSTANCE.getNodegroup(metadataTxn, dataset.getNodeGroupName());
                // The new node group keeps the old name, so the upsert replaces the group's node
                // list in place with the kept nodes.
                NodeGroup newNodeGroup =
                        new NodeGroup(dataset.getNodeGroupName(), new ArrayList<>(keepNodes));
                appCtx.getMetadataLockManager()
                        .acquireNodeGroupWriteLock(mdProvider.getLocks(), origNodeGroup.getNodeGroupName());
                MetadataManager.INSTANCE.upsertNodegroup(metadataTxn, newNodeGroup);
                recreateDatasetFiles(hcc, mdProvider, dataset);
            }
            // finally, deregister the failed over partitions
            for (String failedOverNode : failedOverNodes) {
                csm.deregisterNodePartitions(failedOverNode);
            }
        }, () -> resumeActive(activeHandler, mdProvider), () -> failedOverNodes.forEach(csm::cancelRemovePending),
                () -> MetadataManager.INSTANCE.commitTransaction(metadataTxn));
        csm.refreshState();
    }

    /**
     * Builds a drop job for every index of the dataset, tolerating missing indexes and waiting on
     * ones in use, appends the dataset creation job, and runs the jobs one at a time in list order
     * before recreating secondary indexes.
     */
    private void recreateDatasetFiles(IHyracksClientConnection hcc, MetadataProvider mdProvider, Dataset dataset)
            throws Exception {
        List<JobSpecification> jobs = new ArrayList<>();
        List<Index> indexes = mdProvider.getDatasetIndexes(dataset.getDataverseName(), dataset.getDatasetName());
        for (Index index : indexes) {
            jobs.add(IndexUtil.buildDropIndexJobSpec(index, mdProvider, dataset,
                    EnumSet.of(IndexDropOperatorDescriptor.DropOption.IF_EXISTS,
                            IndexDropOperatorDescriptor.DropOption.WAIT_ON_IN_USE),
                    null));
        }
        jobs.add(
                DatasetUtil.createDatasetJobSpec(dataset, mdProvider));
        for (JobSpecification jobSpec : jobs) {
            JobUtils.runJob(hcc, jobSpec, true);
        }
        // The index list read before the drops is reused to recreate each non-primary index.
        createDatasetSecondaryIndexes(hcc, mdProvider, dataset, indexes);
    }

    /**
     * Waits for kept nodes and an active cluster first, then marks ejected nodes as pending
     * removal and refreshes state under the csm monitor.
     */
    private void adjustClusterBeforeRebalance() throws HyracksDataException, RebalanceCancelledException, InterruptedException {
        ensureNodesClusterActive();
        synchronized (csm) {
            pendingEjects.forEach(csm::removePending);
            csm.refreshState();
        }
    }

    /**
     * Undoes the pending-removal marks; it runs as a cleanup whether or not the rebalance
     * succeeded, after ejected nodes may already have been removed.
     */
    private void adjustClusterAfterRebalance() throws HyracksDataException {
        synchronized (csm) {
            pendingEjects.forEach(csm::cancelRemovePending);
            csm.refreshState();
        }
    }

    /**
     * Primary indexes are skipped; each secondary index gets its own creation job, run in list
     * order.
     */
    private void createDatasetSecondaryIndexes(IHyracksClientConnection hcc, MetadataProvider mdProvider, Dataset dataset,
            List<Index> indexes) throws Exception {
        for (Index index : indexes) {
            if (index.isPrimaryIndex()) {
                continue;
            }
            JobSpecification indexCreationJobSpec = IndexUtil.buildSecondaryIndexCreationJobSpec(dataset, index,
                    mdProvider, null);
            JobUtils.runJob(hcc, indexCreationJobSpec, true);
        }
    }
}
