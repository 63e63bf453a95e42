/*
 * Helpers for ingestion from a bucket's change stream. Short-lived client connections read the
 * partition count, collection support, failover logs and current sequence numbers, each retried
 * within a bounded window. Cluster-side code maps datasets to the nodes and partitions that store
 * them. That map feeds both a full rollback job run on those nodes and a synchronous request that
 * collects each node's shadow state against the bucket's failover log. The remaining helpers turn
 * fetched session state into per-partition start sequence numbers and format per-dataset
 * statistics grouped by dataverse.
 */
package com.couchbase.analytics.util;

import com.couchbase.analytics.adapter.CompleteBucketFailoverLog;
import com.couchbase.analytics.adapter.DatasetPartitions;
import com.couchbase.analytics.adapter.ShadowStatesRequest;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.runtime.AggregatedShadowState;
import com.couchbase.analytics.runtime.DcpBucketState;
import com.couchbase.analytics.runtime.FullRollbackOperatorDescriptor;
import com.couchbase.client.core.error.CouchbaseException;
import com.couchbase.client.dcp.Client;
import com.couchbase.client.dcp.ClientDataEventHandler;
import com.couchbase.client.dcp.ControlEventHandler;
import com.couchbase.client.dcp.error.BucketNotFoundException;
import com.couchbase.client.dcp.state.SessionState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import org.apache.asterix.active.ActiveRuntimeId;
import org.apache.asterix.common.utils.JobUtils;
import org.apache.asterix.messaging.CCMessageBroker;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.metadata.entities.Index;
import org.apache.hyracks.algebricks.common.constraints.AlgebricksAbsolutePartitionConstraint;
import org.apache.hyracks.algebricks.common.constraints.AlgebricksPartitionConstraint;
import org.apache.hyracks.algebricks.common.constraints.AlgebricksPartitionConstraintHelper;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.common.utils.Pair;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.dataflow.IOperatorDescriptor;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.job.JobSpecification;
import org.apache.hyracks.api.util.ExceptionUtils;
import org.apache.hyracks.api.util.InvokeUtil;
import org.apache.hyracks.dataflow.std.file.IFileSplitProvider;
import org.apache.hyracks.storage.am.common.dataflow.IIndexDataflowHelperFactory;
import org.apache.hyracks.storage.am.common.dataflow.IndexDataflowHelperFactory;
import org.apache.hyracks.storage.common.IStorageManager;
import org.apache.hyracks.util.ComputingAction;
import org.apache.hyracks.util.Span;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DcpUtil {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Warns with only the failure's text; the full throwable, stack trace included, goes to the
     * custom DCPDEBUG level as the trailing argument.
     */
    private static final InvokeUtil.IFailedAttemptCallback terseLogger = (action, attempt, isFinal, span, failure) -> {
        LOGGER.warn("failure executing action {} (attempt: {}{}) due to {}", action, attempt,
                isFinal ? "" : ", will retry", String.valueOf(failure));
        LOGGER.log(LoggingUtil.CustomLevel.DCPDEBUG, "failure executing action {} (attempt: {}{})", action, attempt,
                isFinal ? "" : ", will retry", failure);
    };
    /**
     * Orders pairs by dataverse name, then by dataset name; appendDatasetStats relies on this so
     * that datasets of one dataverse sit next to each other.
     */
    private static final Comparator<Pair<Dataset, ?>> DATASET_COMPARATOR = (f, s) -> {
        Dataset ds1 = f.getFirst();
        Dataset ds2 = s.getFirst();
        int c = ds1.getDataverseName().compareTo(ds2.getDataverseName());
        return (c != 0) ? c : ds1.getDatasetName().compareTo(ds2.getDatasetName());
    };

    private DcpUtil() {
    }

    /**
     * Connects only long enough to read the bucket config, so the client is disconnected again on
     * return.
     */
    public static int fetchNumOfPartitions(Client dcpClient) throws HyracksDataException {
        return fetchConnected(dcpClient, "number of partitions", () -> dcpClient.config().numberOfPartitions());
    }

    /**
     * Like fetchNumOfPartitions, and also tells whether the bucket streams collections.
     */
    public static BucketInfo fetchBucketInfo(Client dcpClient) throws HyracksDataException {
        return fetchConnected(dcpClient, "bucket info",
                () -> new BucketInfo(dcpClient.config().numberOfPartitions(), dcpClient.isCollectionCapable()));
    }

    /**
     * Connects the client, reads what is asked and disconnects, retried as fetchNumOfPartitions
     * says.
     */
    private static <T> T fetchConnected(Client dcpClient, String what, Callable<T> read)
            throws HyracksDataException {
        // Each attempt connects, reads and always disconnects in the finally block, so a failed
        // read does not leave the client connected. Attempts repeat, one second apart, until one
        // succeeds, shouldRetry rejects the failure, or the one-minute span runs out.
        return InvokeUtil.retryUntilSuccessOrExhausted(
                Span.start(CouchbaseConnectionUtils.FETCH_BUCKET_STATE_TIMEOUT, TimeUnit.MILLISECONDS),
                new ComputingAction<T>() {
                    @Override
                    public T compute() throws Throwable {
                        dcpClient.connect();
                        try {
                            return read.call();
                        } finally {
                            dcpClient.disconnect();
                        }
                    }

                    @Override
                    public String toString() {
                        // The description names the bucket in the retry warnings that terseLogger
                        // writes.
                        return "Fetching " + what + " for bucket " + dcpClient.getEnvironment().bucket();
                    }
                }, DcpUtil::shouldRetry, CouchbaseConnectionUtils.FETCH_BUCKET_STATE_DELAY, terseLogger);
    }

    /**
     * Immutable result of fetchBucketInfo, read from a single connection.
     */
    public static class BucketInfo {
        private final int numPartitions;
        private final boolean collectionsCapable;

        public BucketInfo(int numPartitions, boolean collectionsCapable) {
            this.numPartitions = numPartitions;
            this.collectionsCapable = collectionsCapable;
        }

        public int getNumPartitions() {
            return numPartitions;
        }

        public boolean isCollectionsCapable() {
            return collectionsCapable;
        }
    }

    /**
     * Decides on the root cause: a missing bucket or a Couchbase error whose message contains
     * "Unauthorized" stops retrying at once, since another attempt cannot help; any other failure
     * is retried.
     */
    public static boolean shouldRetry(Throwable th) {
        Throwable root = ExceptionUtils.getRootCause(th);
        return !(root instanceof BucketNotFoundException) // bucket not found, fail
                && !(root instanceof CouchbaseException && root.getMessage().contains("Unauthorized")); // bad creds
    }

    /**
     * Connects, opens the stream channel and reads the bucket's state: the failover logs when
     * includeFailoverLogs, the vbuckets' current seqnos when includeMasterSeqNos.
     */
    public static SessionState fetchCurrentState(Client dcpClient, ClientDataEventHandler dataEventHandler,
            ControlEventHandler controlEventHandler, boolean includeMasterSeqNos, boolean includeFailoverLogs)
            throws HyracksDataException {
        // The handlers are set once, before the retry loop, so every attempt streams through the
        // same handlers.
        dcpClient.dataEventHandler(dataEventHandler);
        dcpClient.controlEventHandler(controlEventHandler);
        return InvokeUtil.retryUntilSuccessOrExhausted(
                Span.start(CouchbaseConnectionUtils.FETCH_BUCKET_STATE_TIMEOUT, TimeUnit.MILLISECONDS),
                new ComputingAction<SessionState>() {
                    @Override
                    public SessionState compute() throws Throwable {
                        dcpClient.connect();
                        try {
                            // The stream channels must be open before failover logs or sequence
                            // numbers can be requested on them.
                            dcpClient.establishDcpConnections();
                            if (includeFailoverLogs) {
                                dcpClient.getFailoverLogs();
                            }
                            if (includeMasterSeqNos) {
                                dcpClient.getSequenceNumbers();
                            }
                        } finally {
                            dcpClient.disconnect();
                        }
                        // The state is read after disconnecting; it is the client's own record of
                        // what the requests above filled in.
                        return dcpClient.sessionState();
                    }

                    @Override
                    public String toString() {
                        return "Fetching complete failover log for bucket " + dcpClient.getEnvironment().bucket();
                    }
                }, DcpUtil::shouldRetry, CouchbaseConnectionUtils.FETCH_BUCKET_STATE_DELAY, terseLogger);
    }

    /**
     * Shadow states of the datasets of one collection; the collection id keeps the requests for
     * different collections of the bucket apart on the nodes.
     */
    public static AggregatedShadowState aggregateDcpState(Bucket bucket, MetadataProvider metadataProvider,
            List<? extends Dataset> datasets, SessionState currentState, long timeout, int cid) throws Exception {
        // Uses the caller's timeout in milliseconds, unlike retrieveDcpState, which reads it from
        // configuration.
        return requestShadowStates(bucket, metadataProvider, datasets, currentState, timeout, cid);
    }

    /**
     * The set is copied into a list for fullRollback; the configured timeout is read in seconds
     * and converted to milliseconds, though fullRollback does not pass it on to the job.
     */
    public static void truncateDatasets(MetadataProvider metadataProvider, Set<Dataset> datasets) throws Exception {
        fullRollback(metadataProvider, new ArrayList<>(datasets), TimeUnit.SECONDS.toMillis(metadataProvider
                .getApplicationContext().getServiceContext().getAppConfig()
                .getInt(AnalyticsCommonProperties.Option.COLLECT_DCP_STATE_FROM_NODES_TIMEOUT)));
    }

    public static void fullRollback(MetadataProvider metadataProvider, List<Dataset> datasets, long timeout)
            throws Exception {
        // The job runs on exactly the nodes that hold partitions of the given datasets, one
        // location per node.
        Map<String, List<DatasetPartitions>> nc2Resources = getNode2Resources(metadataProvider, datasets);
        AlgebricksAbsolutePartitionConstraint nodeSet =
                new AlgebricksAbsolutePartitionConstraint(nc2Resources.keySet().stream().toArray(String[]::new));
        JobSpecification job = new JobSpecification();
        // The operator receives the whole node map, so each node instance can pick out its own
        // datasets and partitions.
        IOperatorDescriptor fullRollbackOp = new FullRollbackOperatorDescriptor(job, nc2Resources);
        AlgebricksPartitionConstraintHelper.setPartitionConstraintInJobSpec(job, fullRollbackOp, nodeSet);
        IHyracksClientConnection hcc = metadataProvider.getApplicationContext().getHcc();
        // Runs the job and waits for it to finish, so the rollback is complete when this returns.
        JobUtils.runJob(hcc, job, true);
    }

    /**
     * Like aggregateDcpState, but the timeout comes from configuration; for example, a setting of
     * 30 becomes 30000 milliseconds.
     */
    public static AggregatedShadowState retrieveDcpState(Bucket bucket, MetadataProvider metadataProvider,
            List<? extends Dataset> datasets, SessionState currentState, int cid) throws Exception {
        // timeout in seconds
        long timeoutMillis = TimeUnit.SECONDS
                .toMillis(metadataProvider.getApplicationContext().getServiceContext()
                        .getAppConfig().getInt(AnalyticsCommonProperties.Option.COLLECT_DCP_STATE_FROM_NODES_TIMEOUT));
        return requestShadowStates(bucket, metadataProvider, datasets, currentState, timeoutMillis, cid);
    }

    private static AggregatedShadowState requestShadowStates(Bucket bucket, MetadataProvider metadataProvider,
            List<? extends Dataset> datasets, SessionState currentState, long timeout, int cid) throws Exception {
        Map<String, List<DatasetPartitions>> nc2Resources = getNode2Resources(metadataProvider, datasets);
        List<String> ncs = new ArrayList<>(nc2Resources.keySet());

        // Every node gets the same failover log, built from the session state fetched from the
        // bucket.
        CompleteBucketFailoverLog completeFailoverLog = new CompleteBucketFailoverLog(currentState);
        CCMessageBroker messageBroker =
                (CCMessageBroker) metadataProvider.getApplicationContext().getServiceContext().getMessageBroker();
        // One request id is shared by all node requests, so the broker can collect their replies
        // as one synchronous exchange.
        long reqId = messageBroker.newRequestId();
        List<ShadowStatesRequest> requests = new ArrayList<>();
        for (String nc : ncs) {
            // The runtime id joins the bucket's active entity, the fixed "StateRequest" name and
            // the collection id, so requests for different collections of one bucket stay apart.
            requests.add(new ShadowStatesRequest(reqId,
                    new ActiveRuntimeId(bucket.getActiveEntityId(), "StateRequest", cid), completeFailoverLog,
                    nc2Resources.get(nc)));
        }

        // Blocks until every listed node replies or the timeout passes; the broker's combined
        // reply is cast to the aggregated shadow state.
        return (AggregatedShadowState) messageBroker.sendSyncRequestToNCs(reqId, ncs, requests, timeout, false);
    }

    /**
     * Builds, per node name, the datasets stored on that node with the partition numbers they hold
     * there, plus the factories to reach their primary and secondary indexes.
     */
    private static Map<String, List<DatasetPartitions>> getNode2Resources(MetadataProvider metadataProvider,
            List<? extends Dataset> datasets) throws AlgebricksException {
        Map<String, List<DatasetPartitions>> nc2Resources = new HashMap<>();
        IStorageManager storageManager = metadataProvider.getStorageComponentProvider().getStorageManager();
        for (Dataset dataset : datasets) {
            List<Index> secondaryIndexes =
                    metadataProvider.getDatasetIndexes(dataset.getDataverseName(), dataset.getDatasetName()).stream()
                            .filter(Index::isSecondaryIndex).collect(Collectors.toList());
            Pair<IFileSplitProvider, AlgebricksPartitionConstraint> spPc =
                    metadataProvider.getSplitProviderAndConstraints(dataset);
            // One primary factory is made per dataset and reused for all its partitions;
            // getPartitionsAndDataflowHelperFactory matches on this exact object.
            IndexDataflowHelperFactory factory =
                    new IndexDataflowHelperFactory(storageManager, spPc.first);
            List<IIndexDataflowHelperFactory> secondaries =
                    secondaryIndexes.isEmpty() ? Collections.emptyList() : new ArrayList<>();
            for (int i = 0; i < secondaryIndexes.size(); i++) {
                Index index = secondaryIndexes.get(i);
                Pair<IFileSplitProvider, AlgebricksPartitionConstraint> indexSpPc =
                        metadataProvider.getSplitProviderAndConstraints(dataset, index.getIndexName());
                secondaries.add(
                        new IndexDataflowHelperFactory(storageManager, indexSpPc.first));
            }
            // The cast assumes the dataset's constraint lists explicit node locations, one per
            // partition.
            AlgebricksAbsolutePartitionConstraint locations =
                    (AlgebricksAbsolutePartitionConstraint) spPc.second;
            // The array index is the partition number. With locations [nc1, nc2, nc1], nc1 gets
            // partitions [0, 2] and nc2 gets [1] for this dataset.
            for (int j = 0; j < locations.getLocations().length; j++) {
                String loc = locations.getLocations()[j];
                DatasetPartitions partitionsAndDataflowHelperFactories = getPartitionsAndDataflowHelperFactory(dataset,
                        nc2Resources.computeIfAbsent(loc, key -> new ArrayList<>()), factory, secondaries);
                partitionsAndDataflowHelperFactories.getPartitions().add(j);
            }
        }
        return nc2Resources;
    }

    /**
     * Partition i's slot holds the master sequence number the session recorded for that vbucket
     * when the connection started.
     */
    public static long[] getSeqsWhenConnectionStarted(SessionState currentState) throws HyracksDataException {
        int numOfBucketPartitions = currentState.getNumOfPartitions();
        long[] seqsWhenConnectionStarted = new long[numOfBucketPartitions];
        for (short i = 0; i < numOfBucketPartitions; i++) {
            seqsWhenConnectionStarted[i] = currentState.get(i).getCurrentVBucketSeqnoInMaster();
            // A value of -1 means no current sequence number was fetched for that partition; the
            // error names the partition, such as "3".
            if (seqsWhenConnectionStarted[i] == -1) {
                throw new AnalyticsHyracksException(ErrorCode.CURRENT_SEQUENCE_IS_INVALID, Integer.toString(i));
            }
        }
        return seqsWhenConnectionStarted;
    }

    /**
     * Returns the node's entry for this primary factory, appending a new one when the list is
     * empty or its last entry belongs to another dataset.
     */
    public static DatasetPartitions getPartitionsAndDataflowHelperFactory(Dataset dataset,
            List<DatasetPartitions> ncResources, IIndexDataflowHelperFactory primary,
            List<IIndexDataflowHelperFactory> secondaries) {
        DatasetPartitions partitionsAndDataflowHelperFactory;
        if (ncResources.isEmpty()) {
            partitionsAndDataflowHelperFactory = new DatasetPartitions(dataset, new ArrayList<>(), primary, secondaries);
            ncResources.add(partitionsAndDataflowHelperFactory);
        } else {
            DatasetPartitions last = ncResources.get(ncResources.size() - 1);
            // Only the last entry is checked, by identity. This is enough because
            // getNode2Resources handles one dataset at a time, so a dataset's partitions on a node
            // are always added in a row.
            if (last.getPrimaryIndexDataflowHelperFactory() == primary) {
                partitionsAndDataflowHelperFactory = last;
            } else {
                partitionsAndDataflowHelperFactory =
                        new DatasetPartitions(dataset, new ArrayList<>(), primary, secondaries);
                ncResources.add(partitionsAndDataflowHelperFactory);
            }
        }
        return partitionsAndDataflowHelperFactory;
    }

    /**
     * Turns the map into pairs sorted by dataverse and dataset name; a list index then identifies
     * a dataset for appendDatasetStats.
     */
    public static List<Pair<Dataset, DcpBucketState>> convertDatasetMapToOrderedList(Map<Dataset, DcpBucketState> map) {
        return map.entrySet().stream().map(e -> new Pair<>(e.getKey(), e.getValue())).sorted(DATASET_COMPARATOR)
                .collect(Collectors.toList());
    }

    /**
     * Writes the fields of a JSON object without the outer braces, one object per dataverse with a
     * field per dataset. For example, sorted pairs (dv1, a), (dv1, b), (dv2, c) give
     * "dv1":{"a":v0,"b":v1},"dv2":{"c":v2}, where vi is valueFunction applied to list index i. An
     * empty list writes nothing.
     */
    public static void appendDatasetStats(StringBuilder out, List<Pair<Dataset, DcpBucketState>> orderedDatasetList,
            IntFunction<String> valueFunction) {
        String prevDataverseName = null;
        for (int i = 0, ln = orderedDatasetList.size(); i < ln; i++) {
            Dataset dataset = orderedDatasetList.get(i).getFirst();
            String dataverseName = dataset.getDataverseName().getCanonicalForm();
            // Grouping compares canonical dataverse names only with the previous entry, so the
            // input must be sorted, as convertDatasetMapToOrderedList does; otherwise a dataverse
            // key would repeat.
            if (prevDataverseName != null && prevDataverseName.equals(dataverseName)) {
                out.append(',');
            } else {
                if (prevDataverseName != null) {
                    out.append("},");
                }
                out.append("\"").append(dataverseName).append("\":{");
                prevDataverseName = dataverseName;
            }
            out.append('"').append(dataset.getDatasetName()).append("\":").append(valueFunction.apply(i));
        }
        // Closes the last dataverse object; it is skipped when nothing was written.
        if (prevDataverseName != null) {
            out.append('}');
        }
    }

}
