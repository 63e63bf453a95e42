/*
 * Runs one cluster topology change, either a rebalance or a failover, as a background task, and
 * lets other threads cancel it, poll its progress or wait for its result. The constructor splits
 * the request's nodes into keep, eject and failed-over sets, and start() submits runRebalance,
 * which dispatches on the change type. A rebalance waits for keep nodes and suspends active jobs
 * when there is work to do. It then rebalances each dataset whose node group differs from the keep
 * set and ejects nodes; a failover fails nodes and hands the change to the topology manager.
 * rebalanceLock is held for the whole run, and preemptiveLock marks the only window in which
 * cancel() may interrupt the task.
 */
package com.couchbase.analytics.control.rebalance;

import com.couchbase.analytics.bootstrap.AnalyticsCCApplication;
import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.bootstrap.IAnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.control.rebalance.model.NodeInfo;
import com.couchbase.analytics.control.rebalance.model.RebalanceRequest;
import com.couchbase.analytics.control.rebalance.model.Topology;
import com.couchbase.analytics.control.rebalance.model.TopologyChange;
import com.couchbase.analytics.util.LockedCallable;
import com.couchbase.analytics.util.NsServerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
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
import org.apache.hyracks.api.application.ICCServiceContext;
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
import org.apache.hyracks.util.ExitUtil;
import org.apache.hyracks.util.Span;
import org.apache.hyracks.util.ThreadDumpUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides Cluster-wide Balancing operations. Based on the operation, it performs failover or rebalance.
 */
public class Rebalance {

    private static final Logger LOGGER = LogManager.getLogger(Rebalance.class);
    /**
     * Upper bound, in milliseconds, on the back-off sleep between rounds of ejected-node removal;
     * see ejectNodesFromCluster for how the sleep grows.
     */
    private static final int MAX_EJECT_LOOP_SLEEP_MILLIS = 2000;
    /**
     * First back-off sleep in milliseconds, multiplied by 1.5 after each round that leaves nodes
     * unremoved.
     */
    private static final int INITIAL_EJECT_LOOP_SLEEP_MILLIS = 100;
    /**
     * Total time cancel() spends trying to preempt the run and then see it end, before it gives up
     * and returns false.
     */
    private static final long REBALANCE_CANCELLATION_TIMEOUT_SECONDS = 30;
    /**
     * Five minutes in seconds (300), the limit for each wait on keep nodes and cluster state
     * before an IllegalStateException is thrown.
     */
    public static final long WAIT_FOR_KEEP_NODES_SECONDS = TimeUnit.MINUTES.toSeconds(5);
    /**
     * True only for ACTIVE and REBALANCE_REQUIRED; ensureNodesClusterActive keeps waiting while
     * the cluster state is anything else.
     */
    public static final Predicate<ClusterState> REBALANCE_STATES =
            Arrays.asList(ClusterState.ACTIVE, ClusterState.REBALANCE_REQUIRED)::contains;
    /**
     * Metadata provider property key that is removed after each dataset rebalance, so no value set
     * for one dataset remains on the shared provider for the next.
     */
    private static final String SHADOW_STATE_PROP = "_internal.ShadowState";

    /**
     * Shared application context map; doRebalance reads the Hyracks client connection from it
     * under the HYRACKS_CONNECTION key.
     */
    private final ConcurrentMap<String, Object> ctx;
    private final IAnalyticsCcApplicationContext appCtx;
    private final IClusterStateManager csm;
    private final NodeManager nodeManager;
    private final TopologyChange topologyChange;
    private final ClusterControllerService ccs;
    private final AnalyticsCCApplication app;
    /**
     * Node id of the NC embedded with this CC, or null when there is none; ejection and removal
     * skip this node rather than deauthorizing or removing it.
     */
    private final String ourNodeId;
    /**
     * Written by cancel() on another thread and read by checkCancelled() on the rebalance thread,
     * hence volatile; nothing sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Assigned by start(); isDone() throws while it is still null, and cancel() interrupts the
     * task through it.
     */
    private Future<Boolean> future;
    // held while this rebalance runs; cancel() acquires it to wait for the rebalance to finish
    private final Semaphore rebalanceLock;
    // lock around preemptive operation to allow us to safely cancel when we hold this lock
    // preemptive operations are anything other than the final catalog mutation (where we)
    // can no longer abort without causing an unrecoverable catalog error
    private final Semaphore preemptiveLock;
    /**
     * Tracks completion and fraction done; cancel() asks it whether the run finished normally or
     * stopped early.
     */
    private final RebalanceProgress rebalanceProgress;
    private final TopologyManager topologyManager;
    private final RebalanceRequest changeRequest;
    /**
     * Set to true when any dataset's rebalance reports failure; it is never reset, so it describes
     * the whole run.
     */
    private boolean skippedDatasets;
    /**
     * Node ids that remain after the change, in request order; unmodifiable.
     */
    private final Set<String> keepNodes;
    /**
     * Node ids being removed by this change; a rebalance deauthorizes and removes them at its end.
     */
    private final Set<String> pendingEjects;
    /**
     * Existing nodes named in neither the keep nor the eject list; for example existing {a,b,c,d},
     * keep {a,b} and eject {c} give {d}.
     */
    private final Set<String> failedOverNodes;
    /**
     * Maps node id to node name for log messages only, filled from both the keep and the eject
     * node infos.
     */
    private final Map<String, String> nodeIdMap;

    /**
     * Derives all node sets from the request before anything runs, so every later call sees fixed
     * sets. The keep and eject sets keep request order through LinkedHashSet. The failed-over set
     * is made by removing keep and eject ids from the set returned by getExisitingNodeNames, and
     * that returned set is modified in place.
     */
    public Rebalance(ConcurrentMap<String, Object> ctx, IAnalyticsCcApplicationContext appCtx,
            RebalanceRequest changeRequest) {
        this.ctx = ctx;
        this.appCtx = appCtx;
        this.csm = appCtx.getClusterStateManager();
        this.ccs = (ClusterControllerService) appCtx.getServiceContext().getControllerService();
        this.changeRequest = changeRequest;
        this.topologyChange = changeRequest.getTopologyChange();
        this.rebalanceProgress = new RebalanceProgress(appCtx);
        // Fair semaphore with one permit; runRebalance holds it for the whole run, so cancel() can
        // take it only once no run holds it.
        this.rebalanceLock = new Semaphore(1, true);

        Set<String> keep = new LinkedHashSet<>();
        Set<String> eject = new LinkedHashSet<>();
        topologyChange.getKeepNodes().forEach(k -> keep.add(k.getNodeInfo().getNodeId()));
        topologyChange.getEjectNodes().forEach(n -> eject.add(n.getNodeId()));
        nodeIdMap = new HashMap<>();
        buildNodeIdMap(nodeIdMap,
                topologyChange.getKeepNodes().stream().map(TopologyChange.KeepNodes::getNodeInfo)
                        .collect(Collectors.toList()));
        buildNodeIdMap(nodeIdMap, topologyChange.getEjectNodes());
        keepNodes = Collections.unmodifiableSet(keep);
        pendingEjects = Collections.unmodifiableSet(eject);
        Set<String> failed = changeRequest.getExisitingNodeNames();
        keepNodes.forEach(failed::remove);
        pendingEjects.forEach(failed::remove);
        failedOverNodes = Collections.unmodifiableSet(failed);
        LOGGER.info("keep nodes: {}, pending ejects: {}, failedOver: {}", nodeIdsDisplayForm(keepNodes),
                nodeIdsDisplayForm(pendingEjects), nodeIdsDisplayForm(failedOverNodes));

        // Single permit taken by runRebalance on entry; within this class it is given up only
        // inside rebalanceDatasets, so that is the only window in which cancel() can acquire it
        // and interrupt the task.
        preemptiveLock = new Semaphore(1);
        app = (AnalyticsCCApplication) ccs.getApplication();
        nodeManager = (NodeManager) ccs.getNodeManager();
        AnalyticsNcApplicationContext ncAppCtx = app.getApplicationContext().getEmbeddedNcAppCtx();
        // Null when the CC runs without an embedded NC; the later equals() checks against it then
        // never match.
        ourNodeId = ncAppCtx == null ? null : ncAppCtx.getServiceContext().getNodeId();
        topologyManager = (TopologyManager) appCtx.getTopologyManager();
    }

    /**
     * Later entries overwrite earlier ones with the same node id, so an id that appears in both
     * lists shows the name from the eject entry.
     */
    private static void buildNodeIdMap(Map<String, String> nodeIdMap, List<NodeInfo> nodeInfos) {
        nodeInfos.forEach(nodeInfo -> nodeIdMap.put(nodeInfo.getNodeId(), nodeInfo.getNodeName()));
    }

    private Collection<String> nodeIdsDisplayForm(Collection<String> nodes) {
        return nodes.stream().map(this::nodeIdDisplayForm).collect(Collectors.toList());
    }

    /**
     * Formats as the name followed by the id in parentheses; for example node id n1 named host-a
     * gives "host-a (n1)", and an id missing from the map shows null as its name.
     */
    private String nodeIdDisplayForm(String nodeId) {
        return nodeIdMap.get(nodeId) + " (" + nodeId + ")";
    }

    /**
     * Static twin of the instance formatter, used by checkBalanced, which has no instance and
     * builds its own id-to-name map from the topology.
     */
    private static Collection<String> nodeIdsDisplayForm(Map<String, String> nodeIdMap, Collection<String> nodes) {
        return nodes.stream().map(nodeId -> nodeIdMap.get(nodeId) + " (" + nodeId + ")")
                .collect(Collectors.toList());
    }

    public String getRebalanceId() {
        return topologyChange.getId();
    }

    /**
     * Cannot be called with any locks held (e.g. MetadataManager datasets lock)
     */
    private void beforeLock() {
        // Renames the executor thread so logs and thread dumps identify the change, then
        // authorizes every keep node; per the Javadoc this runs before the rebalance and recovery
        // locks are taken.
        Thread.currentThread().setName("Rebalancer (" + getRebalanceId() + ")");
        app.authorizeAll(keepNodes);
    }

    /**
     * Entry point run on the executor once both outer wrappers have run. It takes preemptiveLock
     * first, so cancel() cannot interrupt it until a preemptible window opens. If cancellation has
     * already happened it returns false without touching rebalanceLock. Any later failure is
     * reported to ns-server as a warning and to the log, then rethrown so that join() surfaces it.
     */
    private boolean runRebalance() throws Exception {
        preemptiveLock.acquireUninterruptibly();
        LOGGER.warn("enter {}: {}", this, topologyChange);
        try {
            checkCancelled();
        } catch (RebalanceCancelledException e) {
            return false;
        }
        // Initializes the metadata manager before any metadata transaction is started below.
        MetadataManager.INSTANCE.init();
        // Acquired after the cancellation check; from here until the finally block, cancel()
        // cannot acquire rebalanceLock.
        rebalanceLock.acquire();
        try {
            // Paired with afterRebalance in the finally block, which runs on success, cancellation
            // and failure alike.
            rebalanceProgress.beforeRebalance();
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
            nsServerHelper.log(NsServerUtil.NsServerLogLevel.WARN, "Analytics Service unable to successfully rebalance "
                    + topologyChange.getId() + " due to '" + ErrorMessageUtil.getCauseMessage(th)
                    + "'; see analytics_info.log for details");
            LOGGER.error("{} failed", this, th);
            throw th;
        } finally {
            rebalanceLock.release();
            rebalanceProgress.afterRebalance();
            LOGGER.warn("exit {}", this);
        }
    }

    /**
     * Rebalance path. With no keep nodes, every analytics node is leaving, so it reports
     * completion without touching datasets. Otherwise it first repairs failed-over data when the
     * topology manager reports lost partitions. Then, in one metadata transaction, it waits for
     * nodes, gathers datasets to move, rebalances them, drops failed-over partitions and ejects
     * nodes. Returns false when cancelled inside the main try; the transaction is committed and
     * metadata locks released on every exit from that try.
     */
    private boolean doRebalance() throws Exception {
        if (keepNodes.isEmpty()) {
            LOGGER.log(Level.INFO, "Removing all analytics nodes. Declaring rebalance complete");
            rebalanceProgress.complete();
            return true;
        }
        IHyracksClientConnection hcc =
                (IHyracksClientConnection) ctx.get("org.apache.asterix.HYRACKS_CONNECTION");
        ActiveNotificationHandler activeHandler =
                (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
        // One provider serves both the failed-over repair and the main pass; its metadata
        // transaction is replaced through setMetadataTxnContext before each phase.
        MetadataProvider mdProvider = MetadataProvider.create(appCtx, null);
        // Only when the topology manager reports lost data are failed-over datasets repaired, and
        // this happens outside the main metadata transaction.
        if (topologyManager.lostDataPartition(failedOverNodes)) {
            processFailedOverRemovals(hcc, mdProvider, activeHandler);
        }
        MetadataTransactionContext metadataTxn = MetadataManager.INSTANCE.beginTransaction();
        mdProvider.setMetadataTxnContext(metadataTxn);
        try {
            adjustClusterBeforeRebalance();
            final List<Dataset> toRebalance =
                    gatherUnbalancedDatasets(app, appCtx, mdProvider, metadataTxn, keepNodes);
            boolean isEjectingSelf = ejectingSelf();
            boolean topologyRequiresRebalance = topologyManager.requiresRebalance(this);
            // Active jobs are suspended only when there is real work: datasets to move, nodes to
            // eject, or a topology the manager says needs rebalancing. The value is mutable so the
            // body can turn off the resume cleanup.
            MutableBoolean shouldSuspendResumeActive = new MutableBoolean(
                    !toRebalance.isEmpty() || !pendingEjects.isEmpty() || topologyRequiresRebalance);
            LOGGER.info("to rebalance: {}, pending ejects: {}, topologyRequiresRebalance: {}", toRebalance,
                    nodeIdsDisplayForm(pendingEjects), topologyRequiresRebalance);
            // The body runs first; adjustClusterAfterRebalance and the conditional resume are
            // passed as the cleanups that follow it, so pending removals are cancelled and active
            // jobs resumed when the body ends.
            InvokeUtil.tryWithCleanups(() -> {
                if (shouldSuspendResumeActive.booleanValue()) {
                    suspendActive(activeHandler, mdProvider, "rebalance");
                }
                topologyManager.beforeRebalance(this);
                if (!toRebalance.isEmpty()) {
                    rebalanceProgress.startingDataRebalance(new ArrayList<>(toRebalance));
                    rebalanceDatasets(hcc, mdProvider, keepNodes, toRebalance);
                }
                // Last cancellation check; after it, partition deregistration and ejection proceed
                // without further checks.
                checkCancelled();
                // Failed-over partitions are deregistered before ejection, so when there are
                // ejects, the refreshState inside ejectNodesFromCluster sees neither failed-over
                // nor ejected partitions.
                processFailedOverNodesPartitionsRemoval();
                if (isEjectingSelf) {
                    // we need to mark the system as shutting down before we jump off the edge here
                    LOGGER.info("oh no! CC is being ejected; set our state as shutting down");
                    csm.setState(ClusterState.SHUTTING_DOWN);
                }
                ejectNodesFromCluster();
                topologyManager.rebalanceCompleted(this);
                if (isEjectingSelf) {
                    // this node is leaving the cluster, so active is not resumed here
                    shouldSuspendResumeActive.setValue(false);
                }
            }, this::adjustClusterAfterRebalance, () -> {
                if (shouldSuspendResumeActive.booleanValue()) {
                    // Resume runs uninterruptibly, so an interrupt delivered by cancel() cannot
                    // leave active jobs suspended.
                    InvokeUtil.runUninterruptible(() -> resumeActive(activeHandler, mdProvider));
                }
            });
        } catch (RebalanceCancelledException e) {
            return false;
        } finally {
            MetadataManager.INSTANCE.commitTransaction(metadataTxn);
            mdProvider.getLocks().unlock();
        }
        // Reached only when the body finished without cancellation.
        rebalanceProgress.complete();
        return true;
    }

    /**
     * Deregisters the partitions of every failed-over node; an empty set makes this a no-op.
     */
    private void processFailedOverNodesPartitionsRemoval() throws Exception {
        for (String failedOverNode : failedOverNodes) {
            csm.deregisterNodePartitions(failedOverNode);
        }
    }

    /**
     * Suspends active jobs for the given reason and treats an already suspended handler as
     * success. Any other failure propagates. It then migrates the metadata partition if needed
     * while nothing active runs.
     */
    private void suspendActive(ActiveNotificationHandler activeHandler, MetadataProvider mdProvider, String reason)
            throws HyracksDataException {
        LOGGER.info("suspending active events handler due to {}", reason);
        try {
            activeHandler.suspend(mdProvider, reason);
        } catch (HyracksDataException hde) {
            if (hde.matches(ErrorCode.ACTIVE_EVENT_HANDLER_ALREADY_SUSPENDED)) {
                LOGGER.warn("Ignoring {}", hde.toString());
            } else {
                throw hde;
            }
        }
        LOGGER.info("active events handler suspended");
        // Runs after every suspension that did not throw, including the already-suspended case.
        ensureMetadataPartition();
    }

    private void resumeActive(ActiveNotificationHandler activeHandler, MetadataProvider mdProvider) {
        LOGGER.info("resuming active events handler");
        activeHandler.resume(mdProvider);
        LOGGER.info("active events handler resumed");
    }

    /**
     * Compares the application's node id, not ourNodeId, with the eject set. True means the node
     * hosting this CC is leaving, which doRebalance handles by setting SHUTTING_DOWN and skipping
     * the resume.
     */
    private boolean ejectingSelf() {
        ICCServiceContext serviceContext = appCtx.getServiceContext();
        ClusterControllerService controllerService = (ClusterControllerService) serviceContext.getControllerService();
        String nodeId = ((AnalyticsCCApplication) controllerService.getApplication()).getNodeId();
        return pendingEjects.contains(nodeId);
    }

    /**
     * Rebalances datasets one at a time and records each result in the progress tracker. Giving up
     * preemptiveLock lets cancel() interrupt the task during a dataset, while the checkCancelled
     * before each dataset stops cleanly between them. The permit is taken back uninterruptibly in
     * finally, so the caller holds it again even if a dataset throws or the thread was
     * interrupted.
     */
    private void rebalanceDatasets(IHyracksClientConnection hcc, MetadataProvider mdProvider, Set<String> keepNodes,
            final List<Dataset> toRebalance) throws Exception {
        // release the preemptive lock while the datasets are rebalanced; cancellation is checked between datasets
        preemptiveLock.release();
        try {
            for (Dataset dataset : toRebalance) {
                checkCancelled();
                boolean success = rebalanceDataset(dataset, keepNodes, mdProvider, hcc);
                rebalanceProgress.datasetRebalanced(dataset, success);
            }
        } finally {
            preemptiveLock.acquireUninterruptibly();
        }
    }

    /**
     * Static check of whether the cluster already matches a topology, with no Rebalance instance.
     * Returns false for REBALANCE_REQUIRED and throws for any other state that is not ACTIVE. It
     * also returns false on a node-set mismatch, on an unbalanced partition layout, or when any
     * user dataset still needs rebalancing against the topology's nodes.
     */
    public static boolean checkBalanced(ICcApplicationContext appCtx, Topology topology) throws Exception {
        ClusterState state = appCtx.getClusterStateManager().getState();
        if (state == ClusterState.REBALANCE_REQUIRED) {
            LOGGER.info("Topology {} is unbalanced due to cluster state {}", topology.getId(), state);
            return false;
        } else if (state != ClusterState.ACTIVE) {
            throw new IllegalStateException(
                    "cannot verify balance state due to cluster state " + state + "; try again later.");
        }
        AnalyticsCCApplication app =
                (AnalyticsCCApplication) ((ClusterControllerService) appCtx.getServiceContext().getControllerService())
                        .getApplication();
        Set<String> topologyNodes = topology.getNodes().stream().map(NodeInfo::getNodeId).collect(Collectors.toSet());
        Set<String> allNodes = new HashSet<>(appCtx.getClusterStateManager().getNodes());
        Map<String, String> nodeIdMap = new HashMap<>();
        buildNodeIdMap(nodeIdMap, topology.getNodes());
        // isEqualCollection compares element counts, so both sets must hold exactly the same ids
        // regardless of iteration order.
        if (!CollectionUtils.isEqualCollection(topologyNodes, allNodes)) {
            // Supplier arguments delay building the display strings until the message is actually
            // logged.
            LOGGER.info("Topology {} is unbalanced due to node mismatch: ours: {}, theirs: {}", topology::getId,
                    allNodes::toString, () -> nodeIdsDisplayForm(nodeIdMap, topologyNodes));
            return false;
        }
        TopologyManager topologyManager = (TopologyManager) app.getApplicationContext().getTopologyManager();
        if (!topologyManager.isBalanced(new HashSet<>(topology.getKeepNodes()), topologyNodes)) {
            LOGGER.info("Topology {} is unbalanced due to latest partitions topology is not balanced",
                    topology.getId());
            return false;
        }
        MetadataManager.INSTANCE.init();
        MetadataProvider mdProvider = MetadataProvider.create(appCtx, null);
        MetadataTransactionContext metadataTxn = MetadataManager.INSTANCE.beginTransaction();
        mdProvider.setMetadataTxnContext(metadataTxn);
        try {
            // Uses topologyNodes as the target set; a dataset counts as unbalanced if its node
            // group differs from that set or the application has flagged it.
            return gatherUnbalancedDatasets(app, appCtx, mdProvider, metadataTxn, topologyNodes).isEmpty();
        } finally {
            MetadataManager.INSTANCE.commitTransaction(metadataTxn);
            mdProvider.getLocks().unlock();
        }
    }

    /**
     * Selects datasets that are not views and lie outside the metadata dataverse, and whose node
     * group's nodes differ from keepNodes or that the application has flagged as requiring
     * rebalance. For example, with keep {a,b}, a dataset on {a,b,c} is selected, while one already
     * on {a,b} is selected only if flagged.
     */
    private static List<Dataset> gatherUnbalancedDatasets(AnalyticsCCApplication app, ICcApplicationContext appCtx,
            MetadataProvider mdProvider, MetadataTransactionContext metadataTxn, Set<String> keepNodes) throws Exception {
        return gatherDatasets(new ArrayList(),
                dataset -> DatasetUtil.isNotView(dataset)
                        && !MetadataConstants.METADATA_DATAVERSE_NAME.equals(dataset.getDataverseName())
                        && (!currentNodes(mdProvider, dataset).equals(keepNodes) || app.getDatasetsRequiringRebalance()
                                .contains(dataset.getDatasetId())),
                appCtx, mdProvider, metadataTxn);
    }

    /**
     * Selects non-view user datasets whose node group shares at least one node with failedNodes;
     * for example group {a,d} with failed {d} is selected. It uses and commits its own metadata
     * transaction, replacing the provider's current one.
     */
    private static List<Dataset> gatherFailedDatasets(ICcApplicationContext appCtx, MetadataProvider mdProvider,
            Set<String> failedNodes) throws Exception {
        MetadataTransactionContext metadataTxn = MetadataManager.INSTANCE.beginTransaction();
        mdProvider.setMetadataTxnContext(metadataTxn);
        try {
            return gatherDatasets(new ArrayList(),
                    dataset -> DatasetUtil.isNotView(dataset)
                            && !MetadataConstants.METADATA_DATAVERSE_NAME.equals(dataset.getDataverseName())
                            && !CollectionUtils.intersection(currentNodes(mdProvider, dataset), failedNodes)
                            .isEmpty(),
                    appCtx, mdProvider, metadataTxn);
        } finally {
            MetadataManager.INSTANCE.commitTransaction(metadataTxn);
        }
    }

    /**
     * Returns a new set of the node group's nodes; the checked AlgebricksException is wrapped
     * because this is called from a Predicate, which cannot throw checked exceptions.
     */
    private static Set<String> currentNodes(MetadataProvider mdProvider, Dataset dataset) {
        try {
            return new HashSet<>(mdProvider.findNodes(dataset.getNodeGroupName()));
        } catch (AlgebricksException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes ejected nodes in two phases. Under the cluster state manager's monitor it
     * deauthorizes each one except the co-located NC, deregisters its partitions and refreshes
     * state. It then schedules a work item on the CC work queue, round after round, to remove
     * nodes that have no pending jobs. It sleeps between rounds until every ejected node is gone.
     */
    private void ejectNodesFromCluster() throws Exception {
        if (pendingEjects.isEmpty()) {
            return;
        }
        // deauthorize the ejected nodes and deregister their partitions
        synchronized (csm) {
            for (String nodeId : pendingEjects) {
                if (nodeId.equals(ourNodeId)) {
                    LOGGER.debug("*not* deauthorizing the co-located nc {} (cc rebalance out)",
                            nodeIdDisplayForm(nodeId));
                } else if (!app.deauthorize(nodeId)) {
                    LOGGER.warn("unable to deauthorize currently unauthorized node: {}", nodeIdDisplayForm(nodeId));
                }
                csm.deregisterNodePartitions(nodeId);
            }
            csm.refreshState();
        }
        // The sleep grows by 1.5 each round with integer truncation: 100, 150, 225, 337, 505, 757,
        // 1135, 1702, then capped at 2000 ms.
        long delayMs = INITIAL_EJECT_LOOP_SLEEP_MILLIS;
        // Mutable copy, since pendingEjects is unmodifiable; each node is dropped from it once it
        // has been removed.
        final Set<String> ejectsRemaining = new LinkedHashSet<>(pendingEjects);
        while (!ejectsRemaining.isEmpty()) {
            // Removal runs on the CC work queue thread and this thread waits for each round, so
            // node removal is ordered with other CC work.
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
                delayMs = Math.min((long) (delayMs * 1.5), MAX_EJECT_LOOP_SLEEP_MILLIS);
            }
        }
    }

    /**
     * Throws the private cancellation exception once cancel() has set the flag. Inside
     * doRebalance's main try it becomes a false result. When raised elsewhere, for example while
     * waiting in processFailedOverRemovals or doFailover, it propagates out of runRebalance as a
     * failure.
     */
    private void checkCancelled() throws RebalanceCancelledException {
        if (cancelled) {
            LOGGER.info("rebalance cancelled; aborting");
            throw new RebalanceCancelledException();
        }
    }

    /**
     * Submits the run to the controller's executor and returns immediately. The wrappers nest so
     * that beforeLock runs first with no locks, then the rebalance write-lock wrapper, then the
     * replicas recovery mutex wrapper, and innermost runRebalance.
     */
    public Rebalance start() {
        Callable<Boolean> recoveryMutexLocked = LockedCallable.withSemaphore(this::runRebalance,
                appCtx.getReplicasRecoveryMutex(), "replicas recovery mutex", this, LOGGER, Level.INFO);
        Callable<Boolean> rebalanceLocked =
                LockedCallable.withWriteLock(recoveryMutexLocked, appCtx.getRebalanceLock(), "rebalance lock", this,
                        LOGGER, Level.INFO);
        Callable<Boolean> beforeLocked = () -> {
            beforeLock();
            return rebalanceLocked.call();
        };
        future = appCtx.getServiceContext().getControllerService().getExecutor().submit(beforeLocked);
        return this;
    }

    /**
     * Cancels this rebalance
     * @return true if the rebalance finished, cancelled or completed, before the cancellation timeout
     */
    public synchronized boolean cancel() throws InterruptedException {
        // Sets the flag first, so any later checkCancelled stops the run. Each round waits up to
        // one second for preemptiveLock, interrupting the task once if it gets the permit. It then
        // waits up to one second for rebalanceLock, whose acquisition means no run holds it, and
        // reports success. Before preemption a round can take two seconds, giving about 15 rounds
        // within 30 seconds.
        LOGGER.warn("Rebalance ({}) cancellation requested", this::getRebalanceId);
        cancelled = true;
        Span span = Span.start(REBALANCE_CANCELLATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        boolean preempted = false;
        while (!span.elapsed()) {
            if (!preempted && preemptiveLock.tryAcquire(1, TimeUnit.SECONDS)) {
                LOGGER.info("Acquired preemptive cancellation lock; interrupting rebalance ({})", this::getRebalanceId);
                // The interrupt is sent only while this thread holds preemptiveLock, so the
                // rebalance thread is inside rebalanceDatasets' preemptible window. The permit is
                // released at once so that window's finally block can take it back.
                future.cancel(true);
                preemptiveLock.release();
                preempted = true;
            }
            if (rebalanceLock.tryAcquire(1, TimeUnit.SECONDS)) {
                try {
                    // Tells a run that finished before the flag was seen apart from one that
                    // stopped early; both count as finished.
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
        // On timeout, a thread dump is attached at info level to show where the run is stuck; it
        // is built lazily through the supplier.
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
     * Runs on the work queue thread. A node is removed only when the job tracker reports no
     * pending jobs for it; the co-located NC counts as removed without calling removeNode. The
     * return value tells the caller whether to drop the node from the retry set.
     */
    private boolean removeNodeSafely(final String nodeId) throws HyracksException {
        Set<JobId> pendingJobs = appCtx.getNodeJobTracker().getPendingJobs(nodeId);
        if (pendingJobs.isEmpty()) {
            LOGGER.info("Removing node {} as there are no active jobs", nodeId);
            if (nodeId.equals(ourNodeId)) {
                LOGGER.debug("*not* removing the co-located nc {} (cc rebalance out)", nodeIdDisplayForm(nodeId));
            } else {
                nodeManager.removeNode(nodeId);
            }
            return true;
        } else {
            LOGGER.info("Cannot remove node {} yet due to pending jobs: {}", nodeIdDisplayForm(nodeId), pendingJobs);
            return false;
        }
    }

    /**
     * Gathers a list of datasets in the metadata that satisfies the predicate
     */
    private static List<Dataset> gatherDatasets(List<Dataset> matchingDatasets, Dataverse dataverse,
            Predicate<Dataset> predicate, ICcApplicationContext appCtx, MetadataProvider mdProvider,
            MetadataTransactionContext metadataTxn) throws Exception {
        // Takes a dataverse read lock into the provider's lock list before listing its datasets;
        // the lock stays held until the caller unlocks or resets that list, as doRebalance's
        // finally block does.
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

    private static List<Dataset> gatherDatasets(List<Dataset> matchingDatasets, Predicate<Dataset> predicate,
            ICcApplicationContext appCtx, MetadataProvider mdProvider, MetadataTransactionContext metadataTxn)
            throws Exception {
        // Walks every dataverse and appends matches to the one shared list, so results are grouped
        // by dataverse in the order the metadata returns them.
        for (Dataverse dataverse : MetadataManager.INSTANCE.getDataverses(metadataTxn)) {
            gatherDatasets(matchingDatasets, dataverse, predicate, appCtx, mdProvider, metadataTxn);
        }
        return matchingDatasets;
    }

    /**
     * Rebalances one dataset under its exclusive modification lock, passing whether the
     * application has flagged it as requiring rebalance. Success clears that flag. Failure is
     * returned rather than thrown, marks the run as having skipped datasets, and is reported to
     * progress by the caller.
     */
    private boolean rebalanceDataset(Dataset dataset, Set<String> keepNodes, MetadataProvider mdProvider,
            IHyracksClientConnection hcc) throws Exception {
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        lockManager.acquireDatasetExclusiveModificationLock(mdProvider.getLocks(), dataset.getDataverseName(),
                dataset.getDatasetName());
        try {
            boolean success = RebalanceUtil.rebalance(dataset.getDataverseName(), dataset.getDatasetName(), keepNodes,
                    mdProvider, hcc, new ShadowStateWriteCallback(),
                    app.getDatasetsRequiringRebalance().contains(dataset.getDatasetId()));
            if (success) {
                app.deregisterDatasetsRequiringRebalance(Collections.singleton(dataset.getDatasetId()));
            } else {
                skippedDatasets = true;
            }
            return success;
        } finally {
            // Runs even when the rebalance throws, so the shadow-state property from this dataset
            // cannot remain for the next dataset handled by the same provider.
            mdProvider.removeProperty(SHADOW_STATE_PROP);
        }
    }

    /**
     * Polls about once a second until the cluster state is ACTIVE or REBALANCE_REQUIRED and no
     * keep node is missing. It checks for cancellation each round and throws after five minutes.
     */
    private void ensureNodesClusterActive() throws InterruptedException, RebalanceCancelledException {
        LOGGER.info("waiting for current & new nodes ({}) to join & cluster active", nodeIdsDisplayForm(keepNodes));
        Span span = Span.start(WAIT_FOR_KEEP_NODES_SECONDS, TimeUnit.SECONDS);
        Set<String> missingKeepNodes = missingKeepNodes();
        while (!REBALANCE_STATES.test(csm.getState()) || !missingKeepNodes.isEmpty()) {
            if (span.elapsed()) {
                throw new IllegalStateException("timed out waiting for all nodes to join & cluster active"
                        + " (missing nodes: " + nodeIdsDisplayForm(missingKeepNodes) + ", state: " + csm.getState()
                        + ")");
            }
            waitForStateLoopDelay();
            missingKeepNodes = missingKeepNodes();
        }
    }

    /**
     * Checks cancellation, then waits on the cluster state manager's monitor for up to one second;
     * timedWait requires holding that monitor, and a notify on it ends the wait early.
     */
    private void waitForStateLoopDelay() throws RebalanceCancelledException, InterruptedException {
        checkCancelled();
        synchronized (csm) {
            TimeUnit.SECONDS.timedWait(csm, 1L);
        }
    }

    /**
     * Like ensureNodesClusterActive, but ignores cluster state and instead requires the metadata
     * node to be active along with every keep node.
     */
    private void ensureKeepNodesActive() throws InterruptedException, RebalanceCancelledException {
        LOGGER.info("waiting for metadata node {} to become active and keep nodes ({}) to join & have partitions"
                + " fully active", csm.getCurrentMetadataNodeId(), nodeIdsDisplayForm(keepNodes));
        Set<String> missingKeepNodes = missingKeepNodes();
        boolean metadataNodeActive = csm.isMetadataNodeActive();
        Span span = Span.start(WAIT_FOR_KEEP_NODES_SECONDS, TimeUnit.SECONDS);
        while (!missingKeepNodes.isEmpty() || !metadataNodeActive) {
            if (span.elapsed()) {
                throw new IllegalStateException("timed out waiting for keep nodes to join & have partitions fully active"
                        + " (missing nodes: " + nodeIdsDisplayForm(missingKeepNodes) + "), metadata node active: "
                        + metadataNodeActive);
            }
            waitForStateLoopDelay();
            missingKeepNodes = missingKeepNodes();
            metadataNodeActive = csm.isMetadataNodeActive();
        }
    }

    /**
     * Returns keep nodes that are not participants, or that have no partitions or any inactive
     * partition. For example, with keep {a,b,c}, where c has not joined and b has one inactive
     * partition, the result is {b,c}.
     */
    private Set<String> missingKeepNodes() {
        Set<String> missingKeepNodes = new HashSet<>();
        // a keep node counts as missing until it participates and has partitions that are all active
        Map<String, ClusterPartition[]> nodePartitions = appCtx.getMetadataProperties().getNodePartitions();
        Set<String> ncs = csm.getParticipantNodes(true);
        for (String node : keepNodes) {
            if (!ncs.contains(node)) {
                missingKeepNodes.add(node);
                continue;
            }
            // A participant with no entry in the map gets an empty array and is still reported
            // missing.
            ClusterPartition[] partitions = nodePartitions.getOrDefault(node, new ClusterPartition[0]);
            if (partitions.length == 0 || Arrays.stream(partitions).anyMatch(partition -> !partition.isActive())) {
                missingKeepNodes.add(node);
            }
        }
        return missingKeepNodes;
    }

    /**
     * Shares the instance monitor with cancel(), so a progress call waits while a cancellation is
     * in progress, for up to that call's 30-second timeout.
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
     * Blocks until the task ends and unwraps ExecutionException, so callers see the original
     * failure.
     */
    public boolean join() throws Throwable {
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }

    /**
     * Only datasets whose rebalance returned false set this; thrown failures do not.
     */
    public boolean hadSkippedDatasets() {
        return skippedDatasets;
    }

    public Set<String> getKeepNodes() {
        return keepNodes;
    }

    public Set<String> getFailedOverNodes() {
        return failedOverNodes;
    }

    @Override
    public String toString() {
        return "Rebalance " + getRebalanceId();
    }

    public RebalanceRequest getChangeRequest() {
        return changeRequest;
    }

    /**
     * Failover path: deauthorizes and fails each failed-over node, logging and ignoring per-node
     * errors so one bad node does not block the rest. It then waits for the metadata node and keep
     * nodes before letting the topology manager apply the failover. It neither suspends active
     * jobs nor changes dataset metadata.
     */
    private boolean doFailover() throws Exception {
        LOGGER.log(Level.INFO, "Failing over the following nodes: {}", nodeIdsDisplayForm(failedOverNodes));
        for (String failingOverNode : failedOverNodes) {
            try {
                app.deauthorize(failingOverNode);
                nodeManager.failNode(failingOverNode);
            } catch (Exception e) {
                LOGGER.warn("Ignoring exception failing over node {}", nodeIdDisplayForm(failingOverNode), e);
            }
        }
        ensureKeepNodesActive();
        topologyManager.failover(this);
        rebalanceProgress.complete();
        return true;
    }

    /**
     * Repairs datasets that had data on failed-over nodes before the main rebalance. Active jobs
     * are suspended and the failed nodes marked pending removal. Each affected dataset's node
     * group is then replaced by one ordered over the keep nodes and its storage recreated, in a
     * per-dataset metadata transaction that is aborted on failure. Cleanups resume active jobs,
     * cancel the pending removals and reset the provider's locks.
     */
    private void processFailedOverRemovals(IHyracksClientConnection hcc, MetadataProvider mdProvider,
            ActiveNotificationHandler activeHandler) throws Exception {
        // wait for the keep nodes and the metadata node to be active
        ensureKeepNodesActive();
        suspendActive(activeHandler, mdProvider, "removing failed-over nodes");
        InvokeUtil.tryWithCleanups(() -> {
            LOGGER.info("removing failed-over nodes: {}", nodeIdsDisplayForm(failedOverNodes));
            failedOverNodes.forEach(csm::removePending);
            List<Dataset> toFail = gatherFailedDatasets(appCtx, mdProvider, failedOverNodes);
            for (Dataset dataset : toFail) {
                MetadataTransactionContext updateMetadataTxn = MetadataManager.INSTANCE.beginTransaction();
                try {
                    mdProvider.setMetadataTxnContext(updateMetadataTxn);
                    NodeGroup origNodeGroup = MetadataManager.INSTANCE.getNodegroup(updateMetadataTxn,
                            dataset.getNodeGroupName());
                    // The replacement group keeps the original name, so the dataset still points
                    // at it while its node set becomes the keep nodes.
                    NodeGroup newNodeGroup = NodeGroup.createOrdered(dataset.getNodeGroupName(), keepNodes);
                    appCtx.getMetadataLockManager().acquireNodeGroupWriteLock(mdProvider.getLocks(),
                            origNodeGroup.getNodeGroupName());
                    MetadataManager.INSTANCE.upsertNodegroup(updateMetadataTxn, newNodeGroup);
                    recreateDatasetFiles(hcc, mdProvider, dataset);
                    MetadataManager.INSTANCE.commitTransaction(updateMetadataTxn);
                } catch (Exception e) {
                    MetadataManager.INSTANCE.abortTransaction(updateMetadataTxn);
                    throw e;
                }
            }
            for (String failedOverNode : failedOverNodes) {
                csm.deregisterNodePartitions(failedOverNode);
            }
            topologyManager.removedNodes(failedOverNodes);
        }, () -> resumeActive(activeHandler, mdProvider), () -> failedOverNodes.forEach(csm::cancelRemovePending),
                mdProvider.getLocks()::reset);
        csm.refreshState();
    }

    /**
     * Recreates empty storage for a dataset whose node group changed. It drops every index,
     * tolerating missing files and waiting while they are in use, recreates the dataset, then
     * rebuilds secondary indexes. External datasets are skipped, and each job is waited on before
     * the next starts.
     */
    private void recreateDatasetFiles(IHyracksClientConnection hcc, MetadataProvider mdProvider, Dataset dataset)
            throws Exception {
        if (dataset.getDatasetType() == DatasetConfig.DatasetType.EXTERNAL) {
            return;
        }
        List<JobSpecification> jobs = new ArrayList<>();
        List<Index> indexes = mdProvider.getDatasetIndexes(dataset.getDataverseName(), dataset.getDatasetName());
        for (Index index : indexes) {
            jobs.add(IndexUtil.buildDropIndexJobSpec(index, mdProvider, dataset,
                    EnumSet.of(IndexDropOperatorDescriptor.DropOption.IF_EXISTS,
                            IndexDropOperatorDescriptor.DropOption.WAIT_ON_IN_USE), null));
        }
        jobs.add(DatasetUtil.createDatasetJobSpec(dataset, mdProvider));
        for (JobSpecification jobSpec : jobs) {
            JobUtils.runJob(hcc, jobSpec, true);
        }
        createDatasetSecondaryIndexes(hcc, mdProvider, dataset, indexes);
    }

    /**
     * Waits for keep nodes and an eligible cluster state. Then, under the manager's monitor, it
     * marks ejecting and failed-over nodes as pending removal and refreshes state as one step.
     */
    private void adjustClusterBeforeRebalance()
            throws HyracksDataException, RebalanceCancelledException, InterruptedException {
        ensureNodesClusterActive();
        synchronized (csm) {
            pendingEjects.forEach(csm::removePending);
            failedOverNodes.forEach(csm::removePending);
            csm.refreshState();
        }
    }

    /**
     * Reverses adjustClusterBeforeRebalance under the same monitor; doRebalance runs it as a
     * cleanup after the body.
     */
    private void adjustClusterAfterRebalance() throws HyracksDataException {
        synchronized (csm) {
            pendingEjects.forEach(csm::cancelRemovePending);
            failedOverNodes.forEach(csm::cancelRemovePending);
            csm.refreshState();
        }
    }

    /**
     * Rebuilds secondary indexes only; primary indexes are skipped because the dataset creation
     * job in recreateDatasetFiles has already run.
     */
    private void createDatasetSecondaryIndexes(IHyracksClientConnection hcc, MetadataProvider mdProvider,
            Dataset dataset, List<Index> indexes) throws Exception {
        for (Index index : indexes) {
            if (index.isPrimaryIndex()) {
                continue;
            }
            JobSpecification indexCreationJobSpec = IndexUtil.buildSecondaryIndexCreationJobSpec(dataset, index,
                    mdProvider, null);
            JobUtils.runJob(hcc, indexCreationJobSpec, true);
        }
    }

    /**
     * Migrates the metadata partition whenever its id is not -1. Any Throwable from the migration
     * is logged and the process is halted at once, so no rebalance step runs after a failed
     * migration.
     */
    private void ensureMetadataPartition() {
        if (!needToMigrateMetadataPartition()) {
            return;
        }
        final int currentMetadataPartitionId = csm.getMetadataPartition().getPartitionId();
        try {
            AnalyticsCcApplicationContext cbasAppCtx = (AnalyticsCcApplicationContext) appCtx;
            MigrateMetadataScopeTask migrationTask =
                    new MigrateMetadataScopeTask(cbasAppCtx, currentMetadataPartitionId);
            migrationTask.migrate();
        } catch (Throwable t) {
            LOGGER.error("failed to migrate metadata partition {}; halting...", currentMetadataPartitionId, t);
            ExitUtil.halt(111);
        }
    }

    private boolean needToMigrateMetadataPartition() {
        return csm.getMetadataPartition().getPartitionId() != -1;
    }

    /**
     * Checked marker thrown by checkCancelled; it carries no message or cause.
     */
    private static class RebalanceCancelledException extends Exception {
        private static final long serialVersionUID = -534929484039938323L;
    }

}
