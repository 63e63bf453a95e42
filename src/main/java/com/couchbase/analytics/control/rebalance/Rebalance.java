/*
 * Runs one cluster topology change, either a rebalance or a failover, as a task submitted to an
 * executor. doCall picks the path by change type. A rebalance first moves datasets off failed-over
 * nodes in their own metadata transaction. It then waits for the cluster to be ready, marks eject
 * nodes as pending removal and suspends active handling. Next it moves each unbalanced dataset
 * onto the keep nodes, rebalances metadata replicas and ejects nodes, and cleanup steps restore
 * the pending marks and resume. A volatile flag and two one-permit semaphores let cancel() stop
 * the run between steps or interrupt it during dataset moves. The static checkBalanced reuses the
 * same dataset scan to test a topology against the current cluster.
 */
package com.couchbase.analytics.control.rebalance;

import static org.apache.asterix.common.api.IClusterManagementWork.ClusterState.ACTIVE;
import static org.apache.asterix.common.api.IClusterManagementWork.ClusterState.REBALANCE_REQUIRED;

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
import org.apache.asterix.common.api.IClusterManagementWork.ClusterState;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.cluster.ClusterPartition;
import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.asterix.common.config.DatasetConfig;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.ErrorCode;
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
import org.apache.asterix.metadata.utils.MetadataConstants;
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

/**
 * The superclass is given the context's shared rebalance lock, which is separate from the
 * per-instance rebalanceLock semaphore below. An instance is single-use: start() submits it, and
 * isDone, join and cancel work through the resulting future.
 */
public class Rebalance extends WriteLockCallable<Boolean> {

    private static final Logger LOGGER = LogManager.getLogger(Rebalance.class);
    /**
     * With the initial delay, the eject retry sleeps run 100, 150, 225, 337, 505, 757, 1135, 1702
     * ms and then stay at this cap.
     */
    private static final int MAX_EJECT_LOOP_SLEEP_MILLIS = 2000;
    private static final int INITIAL_EJECT_LOOP_SLEEP_MILLIS = 100;
    /**
     * Upper bound on how long cancel() keeps trying before it gives up and returns false.
     */
    private static final long REBALANCE_CANCELLATION_TIMEOUT_SECONDS = 30L;
    /**
     * Shared time limit for both keep-node wait loops.
     */
    public static final int WAIT_FOR_KEEP_NODES_SECONDS = 120;
    // cluster states in which a rebalance may proceed
    public static final Predicate<ClusterState> REBALANCE_STATES =
            EnumSet.of(ACTIVE, REBALANCE_REQUIRED)::contains;
    /**
     * Shared task context; the Hyracks client connection and the executor service are read from it
     * by string key.
     */
    private final ConcurrentMap<String, Object> ctx;
    private final ICcApplicationContext appCtx;
    private final IClusterStateManager csm;
    private final NodeManager nodeManager;
    private final TopologyChange topologyChange;
    private final ClusterControllerService ccs;
    private final AnalyticsCCApplication app;
    /**
     * Node id of the NC embedded in this CC process, or null when there is none; an eject node
     * equal to it is neither deauthorized nor removed from the node manager.
     */
    private final String ourNodeId;
    /**
     * Volatile so that a flag set by cancel() on another thread is seen by checkCancelled on the
     * rebalance thread.
     */
    private volatile boolean cancelled;
    /**
     * Assigned only by start(); isDone throws while it is still null.
     */
    private Future<Boolean> future;
    /**
     * Held by doCall for the whole run; when cancel() manages to acquire it, the run is no longer
     * in progress.
     */
    private final Semaphore rebalanceLock;
    private final Set<String> keepNodes;
    private final Set<String> pendingEjects;
    /**
     * Nodes that existed before the change but are neither kept nor ejected.
     */
    private final Set<String> failedOverNodes;
    /**
     * Held by the running task except while datasets are being moved, so cancel() can interrupt
     * the thread only during that window.
     */
    private final Semaphore preemptiveLock;
    private final RebalanceProgress rebalanceProgress;
    private final RebalanceRequest changeRequest;

    /**
     * Builds the node sets from the request. Failed-over nodes are the existing node names minus
     * keep and eject nodes; for example, existing {a,b,c,d}, keep {a,b} and eject {c} leave {d}.
     */
    public Rebalance(ConcurrentMap<String, Object> ctx, ICcApplicationContext appCtx, RebalanceRequest changeRequest) {
        super(((AnalyticsCcApplicationContext) appCtx).getRebalanceLock());
        this.ctx = ctx;
        this.appCtx = appCtx;
        this.csm = appCtx.getClusterStateManager();
        this.ccs = (ClusterControllerService) appCtx.getServiceContext().getControllerService();
        this.changeRequest = changeRequest;
        this.topologyChange = changeRequest.getTopologyChange();
        this.rebalanceProgress = new RebalanceProgress(appCtx);
        // Fair, so waiting acquirers get the permit in arrival order.
        this.rebalanceLock = new Semaphore(1, true);
        // it's useful to create keep nodes and eject nodes in the deterministic order
        Set<String> keep = new LinkedHashSet<>();
        Set<String> eject = new LinkedHashSet<>();
        topologyChange.getKeepNodes().forEach(k -> keep.add(k.getNodeInfo().getNodeId()));
        topologyChange.getEjectNodes().forEach(n -> eject.add(n.getNodeId()));
        keepNodes = Collections.unmodifiableSet(keep);
        pendingEjects = Collections.unmodifiableSet(eject);
        // Keep and eject ids are removed from the set returned here, which then becomes the
        // failed-over set.
        Set<String> failed = changeRequest.getExisitingNodeNames();
        keepNodes.forEach(failed::remove);
        pendingEjects.forEach(failed::remove);
        failedOverNodes = Collections.unmodifiableSet(failed);
        preemptiveLock = new Semaphore(1);
        app = (AnalyticsCCApplication) ccs.getApplication();
        nodeManager = (NodeManager) ccs.getNodeManager();
        AnalyticsNcApplicationContext ncAppCtx = app.getApplicationContext().getEmbeddedNcAppCtx();
        // Stays null when no NC is embedded, so no eject node ever matches it.
        ourNodeId = ncAppCtx == null ? null : ncAppCtx.getServiceContext().getNodeId();
    }

    public String getRebalanceId() {
        return topologyChange.getId();
    }

    public RebalanceRequest getChangeRequest() {
        return changeRequest;
    }

    public Set<String> getKeepNodes() {
        return keepNodes;
    }

    public Set<String> getFailedOverNodes() {
        return failedOverNodes;
    }

    /**
     * The preemptive permit is taken first and is not given back on return. After the task ends,
     * cancel() can therefore only see completion through rebalanceLock.
     */
    @Override
    public Boolean doCall() throws Exception {
        preemptiveLock.acquireUninterruptibly();
        MetadataManager.INSTANCE.init();
        LOGGER.warn("enter {}: {}", this, topologyChange);
        // Taking this permit before the try means the finally releases only a permit this call
        // actually holds.
        rebalanceLock.acquire();
        rebalanceProgress.beforeRebalance();
        try {
            // Keep nodes are authorized before either path runs, so a failover also authorizes
            // them.
            app.authorizeAll(keepNodes);
            switch (topologyChange.getType()) {
                case REBALANCE:
                    return doRebalance();
                case FAILOVER:
                    return doFailover();
                default:
                    throw new IllegalArgumentException("unknown topology change type: " + topologyChange.getType());

            }
        } catch (Throwable th) { // NOSONAR
            INsServerHelper nsServerHelper = ((AnalyticsCcApplicationContext) appCtx).getNsServerHelper();
            nsServerHelper.log(NsServerUtil.NsServerLogLevel.WARN,
                    "Analytics Service unable to successfully rebalance " + topologyChange.getId() + " due to '"
                            + ErrorMessageUtil.getCauseMessage(th) + "'; see analytics_info.log for details");
            LOGGER.error("{} failed", this, th);
            throw th;
        } finally {
            // Releasing here on every path lets a waiting cancel() acquire the permit and return.
            rebalanceLock.release();
            rebalanceProgress.afterRebalance();
            LOGGER.warn("exit {}", this);
        }
    }

    /**
     * Returns true when the change completes and false when it is cancelled. If there are no keep
     * nodes, the run completes at once: no datasets are moved and no node is ejected.
     */
    private boolean doRebalance() throws Exception {
        if (keepNodes.isEmpty()) {
            LOGGER.log(Level.INFO, "Removing all analytics nodes. Declaring rebalance complete");
            rebalanceProgress.complete();
            return true;
        }

        // Connection used to run every dataset rebalance and recreate job.
        IHyracksClientConnection hcc =
                (IHyracksClientConnection) ctx.get("org.apache.asterix.HYRACKS_CONNECTION");
        ActiveNotificationHandler activeHandler =
                (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
        MetadataProvider mdProvider = MetadataProvider.create(appCtx, null);

        // Failed-over nodes are handled first. If that step throws, the metadata locks it took are
        // released here, because the finally further down is never reached.
        boolean failOverRemovals = !failedOverNodes.isEmpty();
        if (failOverRemovals) {
            try {
                processFailedOverRemovals(hcc, mdProvider, activeHandler);
            } catch (Throwable th) { // NOSONAR
                mdProvider.getLocks().unlock();
                throw th;
            }
        }

        // Second transaction, committed in the finally below on success, cancellation and failure
        // alike.
        MetadataTransactionContext metadataTxn = MetadataManager.INSTANCE.beginTransaction();
        mdProvider.setMetadataTxnContext(metadataTxn);
        final MutableBoolean didRebalanceMetadataReplicas = new MutableBoolean();
        try {
            // Waits for the cluster to be ready and marks eject nodes pending before datasets are
            // gathered, so the scan sees the settled node state.
            adjustClusterBeforeRebalance();
            List<Dataset> toRebalance = gatherUnbalancedDatasets(app, appCtx, mdProvider, metadataTxn, keepNodes);
            boolean isEjectingSelf = ejectingSelf();
            // Active handling is suspended only when there is work to do. For example, with every
            // dataset balanced and nothing to eject, only the metadata replica step and the
            // topology notice run.
            final MutableBoolean shouldSuspendResumeActive = new MutableBoolean(!toRebalance.isEmpty()
                    || !pendingEjects.isEmpty());
            // The cleanup lambdas after the action run whether or not the action throws, in the
            // order given.
            InvokeUtil.tryWithCleanups(
                    /* action */() -> {
                        if (shouldSuspendResumeActive.booleanValue()) {
                            InvokeUtil.runUninterruptible(() -> suspendActive(activeHandler, mdProvider, "rebalance"));
                        }
                        if (!toRebalance.isEmpty()) {
                            rebalanceProgress.startingDataRebalance(new ArrayList<>(toRebalance));
                            rebalanceDatasets(hcc, mdProvider, keepNodes, toRebalance);
                        }
                        // Last cancellation point; once past it, replica rebalancing and ejection
                        // are no longer checked for cancel.
                        checkCancelled();
                        // The flag is set only after this call returns, so the failure cleanup
                        // repeats the step with false when it did not finish.
                        ReplicationUtil.rebalanceMetadataReplicas(appCtx, keepNodes, true);
                        didRebalanceMetadataReplicas.setTrue();
                        // if the CC is being ejected, set ourselves as shutting down prior to ejecting any nodes
                        if (isEjectingSelf) {
                            LOGGER.info("oh no! CC is being ejected; set our state as shutting down");
                            csm.setState(ClusterState.SHUTTING_DOWN);
                        }
                        ejectNodesFromCluster();
                        // The topology manager is told of completion only when replication is
                        // enabled.
                        if (appCtx.getReplicationProperties().isReplicationEnabled()) {
                            ((TopologyManager) ((AnalyticsCcApplicationContext) appCtx).getTopologyManager())
                                    .rebalanceCompleted(this);
                        }
                        if (isEjectingSelf) {
                            // we are being ejected, so there is no need to resume since we are shutting down
                            shouldSuspendResumeActive.setValue(false);
                        }
                        /* end action */
                    },
                    /* finally actions */
                    this::adjustClusterAfterRebalance,
                        // if rebalanced metadata replicas fail, reassign in the failure path
                        () -> {
                            if (!didRebalanceMetadataReplicas.booleanValue()) {
                                ReplicationUtil.rebalanceMetadataReplicas(appCtx, keepNodes, false);
                            }
                        },
                        () -> {
                            if (shouldSuspendResumeActive.booleanValue()) {
                                InvokeUtil.runUninterruptible(() -> resumeActive(activeHandler, mdProvider));
                            }
                        });
        } catch (RebalanceCancelledException e) {
            return false;
        } finally {
            // Commit and unlock run on every exit, including the locks taken while gathering
            // datasets and processing failed-over nodes.
            MetadataManager.INSTANCE.commitTransaction(metadataTxn);
            mdProvider.getLocks().unlock();
        }
        rebalanceProgress.complete();
        return true;
    }

    /**
     * A handler that is already suspended counts as success; any other HyracksDataException is
     * rethrown.
     */
    private void suspendActive(ActiveNotificationHandler activeHandler, MetadataProvider mdProvider, String reason)
            throws AlgebricksException, HyracksDataException, InterruptedException {
        LOGGER.info("suspending active events handler due to {}", reason);
        try {
            activeHandler.suspend(mdProvider);
        } catch (HyracksDataException hde) {
            if (!hde.matches(ErrorCode.ACTIVE_EVENT_HANDLER_ALREADY_SUSPENDED)) {
                throw hde;
            } else {
                LOGGER.warn("Ignoring {}", hde.toString());
            }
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
     * True when this CC's embedded NC is one of the nodes being ejected.
     */
    private boolean ejectingSelf() throws InterruptedException {
        return pendingEjects
                .contains(((AnalyticsCcApplicationContext) appCtx).ensureEmbeddedNcAppCtx().getServiceContext().getNodeId());
    }

    /**
     * Moves the datasets in list order and records progress after each one. A cancel is checked
     * before each dataset, so a cancel stops the loop before the next dataset starts.
     */
    private void rebalanceDatasets(IHyracksClientConnection hcc, MetadataProvider mdProvider, Set<String> keepNodes,
            List<Dataset> toRebalance) throws Exception {
        // release the preemptive lock while rebalancing datasets so that cancel() may interrupt us
        preemptiveLock.release();
        try {
            for (Dataset dataset : toRebalance) {
                checkCancelled();
                rebalanceDataset(dataset, keepNodes, mdProvider, hcc);
                rebalanceProgress.datasetRebalanced(dataset);
            }
        } finally {
            // Reacquired uninterruptibly, so the steps after dataset moves cannot be preempted by
            // cancel().
            preemptiveLock.acquireUninterruptibly();
        }
    }

    /**
     * A topology is balanced only when its node set equals the registered cluster nodes regardless
     * of order, and no user dataset needs moving. For example, topology {a,b} against cluster
     * {a,b,c} returns false without opening a metadata transaction.
     */
    public static boolean checkBalanced(ICcApplicationContext appCtx, Topology topology) throws Exception {
        AnalyticsCCApplication app = (AnalyticsCCApplication) ((ClusterControllerService) appCtx
                .getServiceContext().getControllerService()).getApplication();
        Set<String> topologyNodes =
                topology.getNodes().stream().map(NodeInfo::getNodeId).collect(Collectors.toSet());
        Set<String> allNodes = new HashSet<>(appCtx.getClusterStateManager().getNodes());
        if (!CollectionUtils.isEqualCollection(topologyNodes, allNodes)) {
            LOGGER.info("Topology {} is unbalanced due to node mismatch: ours: {}, theirs: {}", topology::getId,
                    allNodes::toString, topologyNodes::toString);
            return false;
        }
        MetadataManager.INSTANCE.init();
        MetadataProvider mdProvider = MetadataProvider.create(appCtx, null);
        MetadataTransactionContext metadataTxn = MetadataManager.INSTANCE.beginTransaction();
        mdProvider.setMetadataTxnContext(metadataTxn);
        try {
            // The dataverse read locks taken during the scan are released by the unlock in the
            // finally.
            return gatherUnbalancedDatasets(app, appCtx, mdProvider, metadataTxn, topologyNodes).isEmpty();
        } finally {
            MetadataManager.INSTANCE.commitTransaction(metadataTxn);
            mdProvider.getLocks().unlock();
        }
    }

    /**
     * Picks every dataset outside the metadata dataverse whose node group set differs from the
     * keep set or that the application has flagged. For example, a dataset on {a,b} with keep
     * {a,b,c} is picked; one on {b,a} with keep {a,b} is picked only if flagged.
     */
    private static List<Dataset> gatherUnbalancedDatasets(AnalyticsCCApplication app, ICcApplicationContext appCtx,
            MetadataProvider mdProvider, MetadataTransactionContext metadataTxn, Set<String> keepNodes)
            throws Exception {
        return gatherDatasets(new ArrayList<>(),
                dataset -> !MetadataConstants.METADATA_DATAVERSE_NAME.equals(dataset.getDataverseName())
                        && (!currentNodes(mdProvider, dataset).equals(keepNodes)
                                || app.getDatasetsRequiringRebalance().contains(dataset.getDatasetId())),
                appCtx, mdProvider, metadataTxn);
    }

    /**
     * Picks every non-metadata dataset whose node group shares at least one node with the failed
     * set; for example, node group {a,d} with failed {d} is picked.
     */
    private static List<Dataset> gatherFailedDatasets(ICcApplicationContext appCtx, MetadataProvider mdProvider,
            MetadataTransactionContext metadataTxn, Set<String> failedNodes) throws Exception {
        return gatherDatasets(new ArrayList<>(),
                dataset -> !MetadataConstants.METADATA_DATAVERSE_NAME.equals(dataset.getDataverseName())
                        && !CollectionUtils.intersection(currentNodes(mdProvider, dataset), failedNodes).isEmpty(),
                appCtx, mdProvider, metadataTxn);
    }

    /**
     * Wraps the checked AlgebricksException so the lookup can be used inside the Predicate
     * lambdas.
     */
    private static Set<String> currentNodes(MetadataProvider mdProvider, Dataset dataset) {
        try {
            return new HashSet<>(mdProvider.findNodes(dataset.getNodeGroupName()));
        } catch (AlgebricksException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Ejection has two phases. First, under the csm monitor, each node is deauthorized and its
     * partitions are deregistered. Then a loop on the CC work queue removes each node once it has
     * no pending jobs.
     */
    private void ejectNodesFromCluster() throws Exception {
        // deauthorize and deregister the ejected nodes, then remove them once they have no pending jobs
        if (pendingEjects.isEmpty()) {
            return;
        }
        synchronized (csm) {
            for (String nodeId : pendingEjects) {
                // The co-located NC keeps its authorization but still has its partitions
                // deregistered below.
                if (nodeId.equals(ourNodeId)) {
                    LOGGER.debug("*not* deauthorizing the co-located nc {} (cc rebalance out)", nodeId);
                } else if (!app.deauthorize(nodeId)) {
                    LOGGER.warn("unable to deauthorize currently unauthorized node: {}", nodeId);
                }
                csm.deregisterNodePartitions(nodeId);
            }
            csm.refreshState();
        }
        long delayMs = INITIAL_EJECT_LOOP_SLEEP_MILLIS;
        // A copy that the work-queue job shrinks while this thread loops; the loop ends only when
        // every node is removed.
        Set<String> ejectsRemaining = new LinkedHashSet<>(pendingEjects);
        while (!ejectsRemaining.isEmpty()) {
            // scheduleAndSync runs the job on the CC work queue and blocks this thread until it
            // finishes.
            ccs.getWorkQueue().scheduleAndSync(new SynchronizableWork() {
                @Override
                protected void doRun() throws Exception {
                    Iterator<String> iter = ejectsRemaining.iterator();
                    while (iter.hasNext()) {
                        String ejectNode = iter.next();
                        if (removeNodeSafely(ejectNode)) {
                            iter.remove();
                        }
                    }
                }
            });
            if (!ejectsRemaining.isEmpty()) {
                LOGGER.info("sleeping for " + delayMs + "ms before trying to remove ejected nodes again...");
                Thread.sleep(delayMs);
                // increase by 50% every time up to a maximum of 2 seconds
                delayMs = Math.min((long) (delayMs * 1.5), MAX_EJECT_LOOP_SLEEP_MILLIS);
            }
        }
    }

    /**
     * Turns the cancel flag into an exception that unwinds the run to the catch in doRebalance.
     */
    private void checkCancelled() throws RebalanceCancelledException {
        if (cancelled) {
            LOGGER.info("rebalance cancelled; aborting");
            throw new RebalanceCancelledException();
        }
    }

    /**
     * Must be called before isDone, join or cancel, since they rely on the future. Returns this so
     * calls can be chained.
     */
    public Rebalance start() {
        ExecutorService executor = (ExecutorService) ctx
                .get("org.apache.asterix.EXECUTOR_SERVICE");
        future = executor.submit(this);
        return this;
    }

    /**
     * Sets the flag first so that later checkCancelled calls stop the run, then polls both locks
     * until the 30-second span ends. Returns true once the run is seen to have ended, whether it
     * completed or was cancelled, and false on timeout. Being synchronized serializes concurrent
     * cancels with each other and with getProgress.
     */
    public synchronized boolean cancel() throws InterruptedException {
        LOGGER.warn("Rebalance ({}) cancellation requested", this::getRebalanceId);
        cancelled = true;
        Span span = Span.start(REBALANCE_CANCELLATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        boolean preempted = false;
        while (!span.elapsed()) {
            // Each tryAcquire waits up to one second, so one loop pass takes roughly one to two
            // seconds.
            if (!preempted && preemptiveLock.tryAcquire(1, TimeUnit.SECONDS)) {
                LOGGER.info("Acquired preemptive cancellation lock; interrupting rebalance ({})", this::getRebalanceId);
                // Only reachable while rebalanceDatasets has released the permit; the thread is
                // interrupted and the permit goes straight back so that finally can reacquire it.
                future.cancel(true);
                preemptiveLock.release();
                preempted = true;
                // fallthru to rebalance lock
            }
            // Released right away in the finally below, so doCall's own release is not starved.
            if (rebalanceLock.tryAcquire(1, TimeUnit.SECONDS)) {
                // holding the rebalance lock means the rebalance is no longer running
                try {
                    if (rebalanceProgress.rebalanceCompleted()) {
                        LOGGER.warn("Rebalance ({}) completed normally before cancel was processed", this::getRebalanceId);
                    } else {
                        LOGGER.warn("Rebalance ({}) cancelled successfully", this::getRebalanceId);
                    }
                    return true;
                } finally {
                    rebalanceLock.release();
                }
            }
        }
        // A thread dump is taken only at info level, since it is costly.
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
     * Runs on the CC work queue. Returns true for the co-located NC without removing it, so the
     * eject loop can still finish.
     */
    private boolean removeNodeSafely(String nodeId) throws HyracksException {
        // only remove the node once it has no pending jobs; otherwise the caller retries later
        Set<JobId> pendingJobs = appCtx.getNodeJobTracker().getPendingJobs(nodeId);
        if (pendingJobs.isEmpty()) {
            LOGGER.info("Removing node {} as there are no active jobs", nodeId);
            if (nodeId.equals(ourNodeId)) {
                LOGGER.debug("*not* removing the co-located nc {} (cc rebalance out)", nodeId);
            } else {
                nodeManager.removeNode(nodeId);
            }
            return true;
        } else {
            LOGGER.info("Cannot remove node {} yet due to pending jobs: {}", nodeId, pendingJobs);
            return false;
        }
    }

    /**
     * Takes a dataverse read lock into mdProvider's lock list, where it stays until the caller
     * unlocks. Matches are appended to the shared list passed in, and that same list is returned.
     */
    private static List<Dataset> gatherDatasets(List<Dataset> matchingDatasets, Dataverse dataverse,
            Predicate<Dataset> predicate, ICcApplicationContext appCtx, MetadataProvider mdProvider,
            MetadataTransactionContext metadataTxn) throws Exception {
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        lockManager.acquireDataverseReadLock(mdProvider.getLocks(), dataverse.getDataverseName());
        for (Dataset dataset : MetadataManager.INSTANCE.getDataverseDatasets(metadataTxn,
                dataverse.getDataverseName())) {
            if (predicate.test(dataset)) {
                matchingDatasets.add(dataset);
            }
        }
        return matchingDatasets;
    }

    /**
     * Scans every dataverse in the order the metadata manager lists them, collecting into one
     * list.
     */
    private static List<Dataset> gatherDatasets(List<Dataset> matchingDatasets, Predicate<Dataset> predicate,
            ICcApplicationContext appCtx, MetadataProvider mdProvider, MetadataTransactionContext metadataTxn)
            throws Exception {
        for (Dataverse dataverse : MetadataManager.INSTANCE.getDataverses(metadataTxn)) {
            gatherDatasets(matchingDatasets, dataverse, predicate, appCtx, mdProvider, metadataTxn);
        }
        return matchingDatasets;
    }

    /**
     * Holds the dataset's exclusive modification lock for the move. The flagged state is passed to
     * RebalanceUtil, and the flag is cleared only after the move succeeds.
     */
    private void rebalanceDataset(Dataset dataset, Set<String> keepNodes, MetadataProvider mdProvider,
            IHyracksClientConnection hcc) throws Exception {
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        lockManager.acquireDatasetExclusiveModificationLock(mdProvider.getLocks(), dataset.getDataverseName(),
                dataset.getDatasetName());
        try {
            RebalanceUtil.rebalance(dataset.getDataverseName(), dataset.getDatasetName(), keepNodes, mdProvider, hcc,
                    new ShadowStateWriteCallback(),
                    app.getDatasetsRequiringRebalance().contains(dataset.getDatasetId()));
            app.deregisterDatasetsRequiringRebalance(Collections.singleton(dataset.getDatasetId()));
        } finally {
            // clear the shadow state property from the metadata provider
            mdProvider.removeProperty("_internal.ShadowState");
        }
    }

    /*
     * waits until the cluster is in a rebalance state and all keep nodes have their partitions active
     */

    private void ensureNodesClusterActive() throws InterruptedException, RebalanceCancelledException {
        // Waits on both conditions: the cluster state must allow a rebalance and no keep node may
        // be missing.
        LOGGER.info("waiting for current & new nodes ({}) to join & cluster active", keepNodes);
        Span span = Span.start(WAIT_FOR_KEEP_NODES_SECONDS, TimeUnit.SECONDS);
        while (!REBALANCE_STATES.test(csm.getState()) || !missingKeepNodes().isEmpty()) {
            if (span.elapsed()) {
                throw new IllegalStateException(
                        "timed out waiting for all nodes to join & cluster active (missing nodes: "
                                + missingKeepNodes() + ", state: " + csm.getState() + ")");
            }
            waitForStateLoopDelay();
        }
    }

    /**
     * Checks for cancellation on every pass, then waits on the csm monitor for at most one second,
     * waking early if csm is notified.
     */
    private void waitForStateLoopDelay() throws RebalanceCancelledException, InterruptedException {
        checkCancelled();
        synchronized (csm) {
            // in case the clusterstate changes out from under us
            TimeUnit.SECONDS.timedWait(csm, 1);
        }
    }

    /**
     * Unlike ensureNodesClusterActive, this ignores the cluster state and waits only for keep-node
     * partitions.
     */
    private void ensureKeepNodesActive() throws InterruptedException, RebalanceCancelledException {
        LOGGER.info("waiting for keep nodes ({}) to join & have partitions fully active", keepNodes);
        Span span = Span.start(WAIT_FOR_KEEP_NODES_SECONDS, TimeUnit.SECONDS);
        while (!missingKeepNodes().isEmpty()) {
            if (span.elapsed()) {
                throw new IllegalStateException(
                        "timed out waiting for keep nodes to join & have partitions fully active (missing nodes: "
                                + missingKeepNodes() + ")");
            }
            waitForStateLoopDelay();
        }
    }

    /**
     * A keep node counts as missing when it has no partitions or any inactive one. For example, a
     * node with partitions [active, inactive] is missing, and so is a node absent from the map.
     */
    private Set<String> missingKeepNodes() {
        Set<String> missingKeepNodes = new HashSet<>();
        Map<String, ClusterPartition[]> nodePartitions =
                appCtx.getMetadataProperties().getNodePartitions();
        for (String node : keepNodes) {
            ClusterPartition[] partitions = nodePartitions.getOrDefault(node, new ClusterPartition[0]);
            if (partitions.length == 0 || Arrays.stream(partitions).anyMatch(partition -> !partition.isActive())) {
                missingKeepNodes.add(node);
            }
        }
        return missingKeepNodes;
    }

    /**
     * Shares the instance monitor with cancel(), so a progress read waits while a cancel is in
     * progress.
     */
    public synchronized double getProgress() {
        return rebalanceProgress.get();
    }

    public boolean isDone() {
        if (future == null) {
            throw new IllegalStateException("rebalance never started!");
        }
        return future.isDone();
    }

    /**
     * Blocks until the task ends and rethrows the task's own exception instead of the
     * ExecutionException wrapper; a future cancelled by cancel() makes get throw
     * CancellationException.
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
     * Used only to unwind a cancelled run; doRebalance turns it into a false result.
     */
    private static class RebalanceCancelledException extends Exception {

        private static final long serialVersionUID = -534929484039938323L;
    }

    /**
     * Each failed-over node is deauthorized and failed in turn. An exception is logged and does
     * not stop the remaining nodes, so this path always completes progress and returns true.
     */
    private boolean doFailover() {
        LOGGER.log(Level.INFO, "Failing over the following nodes: {}", failedOverNodes);
        for (String failingOverNode : failedOverNodes) {
            try {
                app.deauthorize(failingOverNode);
                nodeManager.failNode(failingOverNode);
            } catch (Exception e) { // NOSONAR -- handled, but we have to keep going
                LOGGER.warn("Ignoring exception failing over node {}", failingOverNode, e);
            }
        }
        rebalanceProgress.complete();
        return true;
    }

    /**
     * Uses its own metadata transaction, which is aborted if waiting for keep nodes or suspending
     * fails and is otherwise committed in the last cleanup. Metadata locks taken here stay held
     * until doRebalance unlocks them.
     */
    private void processFailedOverRemovals(IHyracksClientConnection hcc, MetadataProvider mdProvider,
            ActiveNotificationHandler activeHandler) throws Exception {
        MetadataTransactionContext metadataTxn = MetadataManager.INSTANCE.beginTransaction();
        mdProvider.setMetadataTxnContext(metadataTxn);

        try {
            ensureKeepNodesActive();
            suspendActive(activeHandler, mdProvider, "removing failed-over nodes");
        } catch (Throwable th) { // NOSONAR
            MetadataManager.INSTANCE.abortTransaction(metadataTxn);
            throw th;
        }
        InvokeUtil.tryWithCleanups(() -> {
            LOGGER.info("removing failed-over nodes: {}", failedOverNodes);
            // The pending-removal mark added here is undone by the cleanup below whether or not
            // the moves succeed.
            failedOverNodes.forEach(csm::removePending);
            List<Dataset> toFail = gatherFailedDatasets(appCtx, mdProvider, metadataTxn, failedOverNodes);
            // move each affected dataset to a node group made of the keep nodes
            for (Dataset dataset : toFail) {
                NodeGroup origNodeGroup =
                        MetadataManager.INSTANCE.getNodegroup(metadataTxn, dataset.getNodeGroupName());
                // Same node group name, now made of the keep nodes in their ordered set order.
                NodeGroup newNodeGroup =
                        NodeGroup.createOrdered(dataset.getNodeGroupName(), new ArrayList<>(keepNodes));
                // hold the node group write lock while upserting the node group
                appCtx.getMetadataLockManager().acquireNodeGroupWriteLock(mdProvider.getLocks(),
                        origNodeGroup.getNodeGroupName());
                MetadataManager.INSTANCE.upsertNodegroup(metadataTxn, newNodeGroup);
                recreateDatasetFiles(hcc, mdProvider, dataset);
            }
            // Partitions of failed-over nodes are deregistered only after every affected dataset
            // has been moved.
            for (String failedOverNode : failedOverNodes) {
                csm.deregisterNodePartitions(failedOverNode);
            }
        }, /* finally actions */ () -> resumeActive(activeHandler, mdProvider),
                () -> failedOverNodes.forEach(csm::cancelRemovePending),
                () -> MetadataManager.INSTANCE.commitTransaction(metadataTxn));
        // Runs only when the action and all cleanups succeed.
        csm.refreshState();
    }

    /**
     * External datasets are skipped. Otherwise each index is dropped, tolerating missing files and
     * waiting for in-use ones, then the dataset is recreated and its secondary indexes rebuilt.
     * Jobs run one at a time, so drops finish before creation.
     */
    private void recreateDatasetFiles(IHyracksClientConnection hcc, MetadataProvider mdProvider, Dataset dataset)
            throws Exception {
        if (dataset.getDatasetType() == DatasetConfig.DatasetType.EXTERNAL) {
            // nothing to recreate for external datasets
            return;
        }
        // drop the dataset's index files and recreate them on the new node group
        List<JobSpecification> jobs = new ArrayList<>();
        List<Index> indexes = mdProvider.getDatasetIndexes(dataset.getDataverseName(), dataset.getDatasetName());
        for (Index index : indexes) {
            jobs.add(IndexUtil.buildDropIndexJobSpec(index, mdProvider, dataset,
                    EnumSet.of(IndexDropOperatorDescriptor.DropOption.IF_EXISTS,
                            IndexDropOperatorDescriptor.DropOption.WAIT_ON_IN_USE),
                    null));
        }
        jobs.add(DatasetUtil.createDatasetJobSpec(dataset, mdProvider));
        for (JobSpecification jobSpec : jobs) {
            JobUtils.runJob(hcc, jobSpec, true);
        }
        createDatasetSecondaryIndexes(hcc, mdProvider, dataset, indexes);
    }

    /**
     * Throws if the cluster is not ready within the wait limit or the run is cancelled while
     * waiting; otherwise eject nodes are marked pending removal.
     */
    private void adjustClusterBeforeRebalance() throws HyracksDataException, RebalanceCancelledException, InterruptedException {
        // first, make sure the cluster is ready for a rebalance
        ensureNodesClusterActive();
        synchronized (csm) {
            // mark all eject nodes as pending removal
            pendingEjects.forEach(csm::removePending);
            csm.refreshState();
        }
    }

    /**
     * Undoes the pending-removal marks set before the rebalance and recomputes the cluster state.
     */
    private void adjustClusterAfterRebalance() throws HyracksDataException {
        synchronized (csm) {
            pendingEjects.forEach(csm::cancelRemovePending);
            csm.refreshState();
        }
    }

    /**
     * Primary indexes are skipped because the dataset creation job already built them; each
     * secondary index job runs to completion before the next starts.
     */
    private void createDatasetSecondaryIndexes(IHyracksClientConnection hcc, MetadataProvider mdProvider, Dataset dataset,
            List<Index> indexes) throws Exception {
        for (Index index : indexes) {
            if (index.isPrimaryIndex()) {
                continue;
            }
            JobSpecification indexCreationJobSpec =
                    IndexUtil.buildSecondaryIndexCreationJobSpec(dataset, index, mdProvider, null);
            JobUtils.runJob(hcc, indexCreationJobSpec, true);
        }
    }

}
