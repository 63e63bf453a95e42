/*
 * Handles the CONNECT LINK statement and connects a single bucket to its ingestion job. doHandle
 * reads the optional force property and, inside one metadata transaction, takes each named link
 * with its buckets and passes every bucket to connect. Per-bucket failures are collected and
 * reported together in one error at the end. connect checks the bucket and the caller's rights,
 * finds the shadow datasets bound to the bucket, and then starts, joins or leaves alone the
 * bucket's events listener. doConnect builds a listener's job: it locks the shadows, matches them
 * to the bucket's current collections, compiles one upsert job per shadow and merges them with
 * combine into one job, where a single bucket source feeds every shadow through a replicate
 * operator.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.adapter.CouchbaseConnectorFactory;
import com.couchbase.analytics.bootstrap.IAnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.IKvBucket;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.common.metadata.BucketEntityId;
import com.couchbase.analytics.external.ICbLinkReference;
import com.couchbase.analytics.lang.parser.CBParserFactory;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.BucketEventsListener;
import com.couchbase.analytics.metadata.CBMetadataProvider;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.CbMetadataConstants;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.metadata.ShadowDataset;
import com.couchbase.analytics.runtime.BucketOperatorDescriptor;
import com.couchbase.analytics.runtime.ProgressConnectorDescriptor;
import com.couchbase.analytics.runtime.ShadowStreamSelectRuntimeFactory;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.analytics.util.BucketValidationUtils;
import com.couchbase.analytics.util.NsServerUtil;
import com.couchbase.analytics.util.PanicUtils;
import com.couchbase.client.dcp.message.CollectionsManifest;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.asterix.active.EntityId;
import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.dataflow.LSMTreeInsertDeleteOperatorDescriptor;
import org.apache.asterix.common.exceptions.ACIDException;
import org.apache.asterix.common.exceptions.AsterixException;
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.exceptions.NoOpWarningCollector;
import org.apache.asterix.common.exceptions.RuntimeDataException;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.common.metadata.LockList;
import org.apache.asterix.common.transactions.TxnId;
import org.apache.asterix.external.adapter.factory.GenericAdapterFactory;
import org.apache.asterix.external.feed.management.FeedConnectionId;
import org.apache.asterix.external.operators.FeedMetaOperatorDescriptor;
import org.apache.asterix.external.util.FeedUtils;
import org.apache.asterix.lang.common.expression.RecordConstructor;
import org.apache.asterix.lang.common.util.LangRecordParseUtil;
import org.apache.asterix.lang.common.visitor.base.ILangVisitor;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.metadata.feeds.LocationConstraint;
import org.apache.asterix.metadata.utils.DatasetUtil;
import org.apache.asterix.object.base.AdmBooleanNode;
import org.apache.asterix.object.base.AdmObjectNode;
import org.apache.asterix.object.base.IAdmNode;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.job.listener.JobEventListenerFactory;
import org.apache.asterix.runtime.job.listener.MultiTransactionJobletEventListenerFactory;
import org.apache.asterix.translator.IRequestParameters;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.algebricks.common.constraints.AlgebricksAbsolutePartitionConstraint;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.runtime.base.IPushRuntimeFactory;
import org.apache.hyracks.algebricks.runtime.operators.meta.AlgebricksMetaOperatorDescriptor;
import org.apache.hyracks.algebricks.runtime.operators.std.StreamSelectRuntimeFactory;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.constraints.Constraint;
import org.apache.hyracks.api.constraints.PartitionConstraintHelper;
import org.apache.hyracks.api.constraints.expressions.ConstantExpression;
import org.apache.hyracks.api.constraints.expressions.ConstraintExpression;
import org.apache.hyracks.api.constraints.expressions.LValueConstraintExpression;
import org.apache.hyracks.api.constraints.expressions.PartitionCountExpression;
import org.apache.hyracks.api.constraints.expressions.PartitionLocationExpression;
import org.apache.hyracks.api.dataflow.ConnectorDescriptorId;
import org.apache.hyracks.api.dataflow.IConnectorDescriptor;
import org.apache.hyracks.api.dataflow.IOperatorDescriptor;
import org.apache.hyracks.api.dataflow.OperatorDescriptorId;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IFormattedException;
import org.apache.hyracks.api.job.JobId;
import org.apache.hyracks.api.job.JobSpecification;
import org.apache.hyracks.dataflow.std.connectors.MToNPartitioningConnectorDescriptor;
import org.apache.hyracks.dataflow.std.connectors.OneToOneConnectorDescriptor;
import org.apache.hyracks.dataflow.std.misc.ReplicateOperatorDescriptor;
import org.apache.hyracks.util.ExitUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectLinkStatement extends ConnectionStatement {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The only property accepted in the WITH clause. Any other field name makes doHandle fail with
     * FIELD_IS_NOT_RECOGNIZED_WITH_STATEMENT.
     */
    public static final String KEY_FORCE = "force";

    /**
     * Record given in the WITH clause. It is null when the statement has none, and doHandle then
     * keeps force false.
     */
    private final RecordConstructor withProperties;

    public ConnectLinkStatement(List<ConnectionArgument> args, RecordConstructor withProperties) {
        super(args);
        this.withProperties = withProperties;
    }

    @Override
    public String getName() {
        return CbasStatement.LINK_CONNECT.name();
    }

    @Override
    public byte getCategory() {
        return 2;
    }

    @Override
    public <R, T> R accept(ILangVisitor<R, T> visitor, T arg) throws CompilationException {
        return null;
    }

    /**
     * Merges the per-shadow upsert jobs into one job. Operator 0 of each job is its bucket source,
     * and the merged job replaces all of them with one shared bucket operator feeding a replicate
     * operator; output i of the replicate goes to job i. The rest of each job is copied in: its
     * operators, connectors, constraints, roots and transaction id. Requires at least one job,
     * with shadows.get(i) being the dataset of shadowJobs.get(i).
     */
    private static JobSpecification combine(BucketEventsListener listener, MetadataProvider mdProvider,
            List<JobSpecification> shadowJobs, List<? extends Dataset> shadows, boolean force)
            throws HyracksDataException, AlgebricksException {
        // The first job supplies the frame size, the source's record descriptor, entity id and
        // configuration, and the scheduling policies. An empty list throws here.
        JobSpecification firstJob = shadowJobs.get(0);
        JobSpecification jobSpec = new JobSpecification(firstJob.getFrameSize());

        BucketOperatorDescriptor firstBucketOp =
                (BucketOperatorDescriptor) firstJob.getOperatorMap().get(new OperatorDescriptorId(0));
        // With several shadow jobs, one connector reads a stream per job: stream i + 1 for job i.
        GenericAdapterFactory connectorFactory = shadowJobs.size() == 1 ? firstBucketOp.getAdaptorFactory()
                : CouchbaseConnectorFactory.createAdapterFactory(mdProvider,
                        CouchbaseConnectorFactory.streamsConfiguration(shadowJobs.stream()
                                .map(job -> ((BucketOperatorDescriptor) job.getOperatorMap()
                                        .get(new OperatorDescriptorId(0))).getAdaptorConfiguration())
                                .collect(Collectors.toList())),
                        NoOpWarningCollector.INSTANCE);

        // The merged source reuses the first job's output record descriptor and entity id. For
        // several jobs it reads through the multi-stream connector factory built above.
        BucketOperatorDescriptor bucketOp =
                new BucketOperatorDescriptor(jobSpec, firstBucketOp.getOutputRecordDescriptors()[0],
                        firstBucketOp.getEntityId(), connectorFactory, firstBucketOp.getAdaptorConfiguration());

        // The starting point is worked out against the listener's aggregate bucket for all the
        // shadows together, honouring force. The bucket uuid that results is then stored on the
        // listener.
        bucketOp.calculateStartingPoint(listener.getAggregateBucket(), mdProvider, new ArrayList<>(shadows), force);
        listener.setUuid(mdProvider, bucketOp.getBucketUuid());

        // One replicate output per shadow job. For example, three shadows give outputs 0, 1 and 2,
        // and output i later feeds whatever operator 0 of job i fed.
        ReplicateOperatorDescriptor replicateOp =
                new ReplicateOperatorDescriptor(jobSpec, bucketOp.getOutputRecordDescriptors()[0], shadowJobs.size());

        // Source and replicate are joined one-to-one and pinned to the same locations, so each
        // replicate partition reads the source partition on its own node. The listener is told
        // those same locations.
        jobSpec.connect(new OneToOneConnectorDescriptor(jobSpec), bucketOp, 0, replicateOp, 0);

        PartitionConstraintHelper.addAbsoluteLocationConstraint(jobSpec, bucketOp,
                connectorFactory.getPartitionConstraint().getLocations());
        PartitionConstraintHelper.addAbsoluteLocationConstraint(jobSpec, replicateOp,
                connectorFactory.getPartitionConstraint().getLocations());
        listener.setLocations(new AlgebricksAbsolutePartitionConstraint(
                connectorFactory.getPartitionConstraint().getLocations()));

        // These maps are reused across jobs and cleared per job, because operator and connector
        // ids are only unique within one shadow job. txnIdMap alone spans all jobs.
        Map<OperatorDescriptorId, OperatorDescriptorId> old2NewOperatorIds = new HashMap<>();
        Map<ConnectorDescriptorId, ConnectorDescriptorId> connectorMapping = new HashMap<>();
        Map<OperatorDescriptorId, List<LocationConstraint>> operatorLocations = new HashMap<>();
        Map<OperatorDescriptorId, Integer> operatorCounts = new HashMap<>();
        // Keyed by dataset id. Two shadows with the same dataset id would keep only the later
        // transaction id.
        Map<Integer, TxnId> txnIdMap = new HashMap<>();

        for (int i = 0; i < shadowJobs.size(); i++) {
            JobSpecification shadowJob = shadowJobs.get(i);

            // Copy operators
            old2NewOperatorIds.clear();
            Map<OperatorDescriptorId, IOperatorDescriptor> operatorMap = shadowJob.getOperatorMap();
            for (Entry<OperatorDescriptorId, IOperatorDescriptor> entry : operatorMap.entrySet()) {
                IOperatorDescriptor opDesc = entry.getValue();
                // The job's own bucket source is dropped. Its outgoing connectors are re-attached
                // to the shared replicate operator in the connector loop below.
                if (opDesc.getOperatorId().getId() == 0) {
                    continue;
                }
                OperatorDescriptorId oldId = opDesc.getOperatorId();
                OperatorDescriptorId opId;
                if (opDesc instanceof LSMTreeInsertDeleteOperatorDescriptor
                        && ((LSMTreeInsertDeleteOperatorDescriptor) opDesc).isPrimary()) {
                    // Primary-index insert/delete operators are wrapped in a store-type feed meta
                    // operator keyed by the bucket entity and this shadow's dataset name. Its id
                    // comes from the meta operator, not from createOperatorDescriptorId. Each frame
                    // ends with the DCP state message of the progress connector, which the store
                    // takes off.
                    FeedMetaOperatorDescriptor metaOp = new FeedMetaOperatorDescriptor(jobSpec,
                            new FeedConnectionId(bucketOp.getEntityId(), shadows.get(i).getDatasetName()), opDesc,
                            Collections.emptyMap(), FeedUtils.FeedRuntimeType.STORE, true);
                    opId = metaOp.getOperatorId();
                    opDesc.setOperatorId(opId);
                } else {
                    // Every stream-select stage in an Algebricks pipeline is swapped for the
                    // shadow-aware select. Other stages and other operator kinds are copied
                    // unchanged.
                    if (opDesc instanceof AlgebricksMetaOperatorDescriptor) {
                        AlgebricksMetaOperatorDescriptor algOp = (AlgebricksMetaOperatorDescriptor) opDesc;
                        IPushRuntimeFactory[] runtimeFactories = algOp.getPipeline().getRuntimeFactories();
                        for (int r = 0; r < runtimeFactories.length; r++) {
                            IPushRuntimeFactory runtimeFactory = runtimeFactories[r];
                            if (runtimeFactory instanceof StreamSelectRuntimeFactory) {
                                replaceWithShadowStreamSelect(shadows.get(i), runtimeFactories, r);
                            }
                        }
                    }
                    opId = jobSpec.createOperatorDescriptorId(opDesc);
                }
                // Maps the id in the shadow job to the id in the merged job. The constraint and
                // root loops below translate through it.
                old2NewOperatorIds.put(oldId, opId);
            }

            // Copy connectors
            connectorMapping.clear();
            // Stream ids start at 1 while job indexes start at 0, matching the stream order given
            // to the connector factory above.
            final int streamId = i + 1;
            shadowJob.getConnectorMap().forEach((key, connDesc) -> {
                ConnectorDescriptorId newConnId;
                if (connDesc instanceof MToNPartitioningConnectorDescriptor) {
                    MToNPartitioningConnectorDescriptor m2nConn = (MToNPartitioningConnectorDescriptor) connDesc;
                    // Partitioning connectors become progress connectors. They keep the job's
                    // partition computer, are sized by the bucket's partition count and carry this
                    // job's stream id. The progress connector registers itself in the merged job,
                    // so its own id is used. Other connectors are added as they are.
                    connDesc = new ProgressConnectorDescriptor(jobSpec, m2nConn.getTuplePartitionComputerFactory(),
                            bucketOp.getNumOfBucketPartitions(), streamId);
                    newConnId = connDesc.getConnectorId();
                } else {
                    newConnId = jobSpec.createConnectorDescriptor(connDesc);
                }

                connectorMapping.put(key, newConnId);
            });

            for (Entry<ConnectorDescriptorId, Pair<Pair<IOperatorDescriptor, Integer>, Pair<IOperatorDescriptor, Integer>>> entry : shadowJob
                    .getConnectorOperatorMap().entrySet()) {
                ConnectorDescriptorId newId = connectorMapping.get(entry.getKey());
                IConnectorDescriptor connDesc = jobSpec.getConnectorMap().get(newId);
                Pair<IOperatorDescriptor, Integer> leftOp = entry.getValue().getLeft();
                Pair<IOperatorDescriptor, Integer> rightOp = entry.getValue().getRight();
                // A connector that came out of the dropped source now leaves the replicate
                // operator at output i, keeping its original input port on the consumer.
                if (leftOp.getLeft().getOperatorId().getId() == 0) {
                    IOperatorDescriptor rightOpDesc = jobSpec.getOperatorMap().get(rightOp.getLeft().getOperatorId());
                    jobSpec.connect(connDesc, replicateOp, i, rightOpDesc, rightOp.getRight());
                } else {
                    IOperatorDescriptor leftOpDesc = jobSpec.getOperatorMap().get(leftOp.getLeft().getOperatorId());
                    IOperatorDescriptor rightOpDesc = jobSpec.getOperatorMap().get(rightOp.getLeft().getOperatorId());
                    jobSpec.connect(connDesc, leftOpDesc, leftOp.getRight(), rightOpDesc, rightOp.getRight());
                }
            }

            operatorLocations.clear();
            operatorCounts.clear();
            // Only constraints on copied operators are carried over; those on operator 0 are
            // skipped, since the shared source has its own locations. The continue statements move
            // on to the next constraint, not out of the switch.
            for (Constraint constraint : shadowJob.getUserConstraints()) {
                LValueConstraintExpression lexpr = constraint.getLValue();
                ConstraintExpression cexpr = constraint.getRValue();
                switch (lexpr.getTag()) {
                    case PARTITION_COUNT:
                        OperatorDescriptorId opId =
                                ((PartitionCountExpression) lexpr).getOperatorDescriptorId();
                        if (opId.getId() == 0) {
                            continue;
                        }
                        // Counts and locations are gathered first and applied after the loop. That
                        // way a location constraint can take precedence over a count for the same
                        // operator.
                        operatorCounts.put(old2NewOperatorIds.get(opId),
                                (Integer) ((ConstantExpression) cexpr).getValue());
                        break;
                    case PARTITION_LOCATION:
                        opId = ((PartitionLocationExpression) lexpr).getOperatorDescriptorId();
                        if (opId.getId() == 0) {
                            continue;
                        }
                        IOperatorDescriptor opDesc = jobSpec.getOperatorMap().get(old2NewOperatorIds.get(opId));
                        List<LocationConstraint> locations = operatorLocations.get(opDesc.getOperatorId());
                        if (locations == null) {
                            locations = new ArrayList<>();
                            operatorLocations.put(opDesc.getOperatorId(), locations);
                        }
                        // Each location constraint gives one partition's node. These are grouped
                        // per new operator id so they can become one absolute location constraint.
                        String location = (String) ((ConstantExpression) cexpr).getValue();
                        LocationConstraint lc =
                                new LocationConstraint(location, ((PartitionLocationExpression) lexpr).getPartition());
                        locations.add(lc);
                        break;
                }
            }

            operatorLocations.forEach((key, value) -> {
                IOperatorDescriptor opDesc = jobSpec.getOperatorMap().get(key);
                // Sorting by partition makes the array index the partition number. For example,
                // partition 1 on "nc2" and partition 0 on "nc1" become ["nc1", "nc2"].
                Collections.sort(value, Comparator.comparingInt(loc -> loc.partition));
                String[] locationArray = new String[value.size()];
                for (int j = 0; j < locationArray.length; j++) {
                    locationArray[j] = value.get(j).location;
                }
                PartitionConstraintHelper.addAbsoluteLocationConstraint(jobSpec, opDesc, locationArray);
            });
            operatorCounts.forEach((key, value) -> {
                IOperatorDescriptor opDesc = jobSpec.getOperatorMap().get(key);
                // A count is only added when the operator got no location list, since the location
                // array already fixes its partition count.
                if (!operatorLocations.keySet().contains(key)) {
                    PartitionConstraintHelper.addPartitionCountConstraint(jobSpec, opDesc, value);
                }
            });

            // Roots of every shadow job stay roots of the merged job, translated to their new ids.
            for (OperatorDescriptorId root : shadowJob.getRoots()) {
                jobSpec.addRoot(jobSpec.getOperatorMap().get(old2NewOperatorIds.get(root)));
            }
            int datasetId = shadows.get(i).getDatasetId();

            // Each shadow job's listener factory holds the transaction id for its dataset.
            // Collecting them lets the merged job run all datasets' transactions in one joblet
            // listener.
            TxnId txnId = ((JobEventListenerFactory) shadowJob.getJobletEventListenerFactory()).getTxnId(datasetId);
            txnIdMap.put(datasetId, txnId);
        }
        jobSpec.setJobletEventListenerFactory(new MultiTransactionJobletEventListenerFactory(txnIdMap, true));
        // Scheduling settings are taken from the first job only, and are applied to the whole
        // merged job.
        jobSpec.setUseConnectorPolicyForScheduling(shadowJobs.get(0).isUseConnectorPolicyForScheduling());
        jobSpec.setConnectorPolicyAssignmentPolicy(shadowJobs.get(0).getConnectorPolicyAssignmentPolicy());
        return jobSpec;
    }

    /**
     * Runs the statement. The force flag is read, each argument's link is connected bucket by
     * bucket, and the outcome is reported. A bucket failure does not stop the others; all are
     * reported together after the locks are released.
     */
    @Override
    public void doHandle(IHyracksClientConnection hcc, IStatementExecutor statementExecutor,
            IRequestParameters requestParameters, MetadataProvider metadataProvider, int resultSetId)
            throws HyracksDataException, AlgebricksException {
        boolean force = false;
        LOGGER.info("Connecting {}", args);
        if (withProperties != null) {
            // The record is parsed with no extra field names. An empty record leaves force false.
            AdmObjectNode obj = LangRecordParseUtil.parseRecord(withProperties, Collections.emptyList());
            Set<Entry<String, IAdmNode>> fields = obj.getFields();
            for (Entry<String, IAdmNode> field : fields) {
                if (!field.getKey().equals(KEY_FORCE)) {
                    throw new AnalyticsHyracksException(ErrorCode.FIELD_IS_NOT_RECOGNIZED_WITH_STATEMENT, field.getKey(),
                            "CONNECT");
                }
                // Reached only when the field is "force", so this reads that field's value. A
                // non-boolean value fails with FIELD_NOT_OF_TYPE.
                IAdmNode forceNode = obj.get(KEY_FORCE);
                if (forceNode.getType() != ATypeTag.BOOLEAN) {
                    throw new RuntimeDataException(org.apache.asterix.common.exceptions.ErrorCode.FIELD_NOT_OF_TYPE,
                            KEY_FORCE, ATypeTag.BOOLEAN, forceNode.getType());
                }
                force = ((AdmBooleanNode) forceNode).get();
            }
        }
        // Filled by connectLink with one entry per bucket that failed, across all links of the
        // statement.
        List<Pair<Bucket, Throwable>> failures = new ArrayList<>();
        try {
            // One metadata transaction covers fetching and connecting all links. The finally block
            // commits it even when an exception escapes.
            MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
            try {
                List<Link> links = new ArrayList<>();
                List<List<Bucket>> linkBuckets = new ArrayList<>();
                // Fills links and linkBuckets. The loop below indexes both by argument position,
                // so they must hold one entry per argument, in order.
                ensureLinkAndBucketsExist(statementExecutor, metadataProvider, mdTxnCtx, links, linkBuckets);
                for (int i = 0; i < args.size(); i++) {
                    connectLink(requestParameters, statementExecutor, metadataProvider, links.get(i),
                            linkBuckets.get(i), force, failures);
                }
            } finally {
                MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            }
        } catch (RemoteException | ACIDException e) {
            LOGGER.error("Failure connecting links", e);
            // A remote or transaction failure here stops the whole process with the link-DML exit
            // code, instead of being returned to the caller.
            ExitUtil.halt(PanicUtils.EC_LINK_DML_ACID_FAILURE);
        } finally {
            // Releases every lock the metadata provider has gathered, on success or failure,
            // before any connect error is thrown.
            metadataProvider.getLocks().unlock();
        }
        if (!failures.isEmpty()) {
            // Failures are reported only after the transaction is committed and the locks are
            // released. The message is built from every failed bucket together with its cause.
            throw new AnalyticsHyracksException(ErrorCode.CONNECT_LINK_FAILED, getErrorMessage(failures));
        }
    }

    /**
     * Each bucket is connected independently. Any Throwable is recorded in failures and counted.
     * The link is logged as connected only when no bucket failed, which includes an empty bucket
     * list. The link monitor then follows the link's buckets, connected or missing, until the link
     * is dropped.
     */
    private static void connectLink(IRequestParameters requestParameters, IStatementExecutor statementExecutor,
            MetadataProvider metadataProvider, Link link, List<Bucket> buckets, boolean force,
            List<Pair<Bucket, Throwable>> failures) throws HyracksDataException {
        ICcApplicationContext appCtx = metadataProvider.getApplicationContext();
        int failedBuckets = 0;
        for (Bucket bucket : buckets) {
            try {
                // Connect on the request path. A permission check is done because
                // requestParameters is given, and force is passed through.
                connect(requestParameters, metadataProvider, link, bucket, statementExecutor, appCtx.getHcc(), force);
                NsServerUtil.logInfo(metadataProvider, LOGGER,
                        "Connected bucket \"" + bucket.getFullyQualifiedName() + "\".");
            } catch (Throwable e) { //NOSONAR
                LOGGER.warn("Failed connecting bucket {}", bucket, e);
                failures.add(Pair.of(bucket, e));
                failedBuckets++;
            }
        }
        if (failedBuckets == 0) {
            NsServerUtil.logInfo(metadataProvider, LOGGER,
                    "Connected link \"" + link.getFullyQualifiedDisplayName() + "\".");
        }
        IAnalyticsCcApplicationContext analyticsAppCtx = (IAnalyticsCcApplicationContext) appCtx;
        ICbLinkReference linkRef =
                CBMetadataUtil.asCbLinkReference(CBMetadataUtil.getLinkReference(link, analyticsAppCtx));
        // Without a Couchbase link reference no monitor is set up. Bucket names include those that
        // failed to connect.
        if (linkRef != null) {
            analyticsAppCtx.ensureLinkMonitor(linkRef,
                    buckets.stream().map(Bucket::getBucketName).collect(Collectors.toList()));
        }
    }

    /**
     * Connects one bucket. The listener decision is made inside a metadata transaction, and the
     * listener is started or joined after that transaction commits. Every exception, including the
     * no-shadow error, reaches the caller wrapped in a HyracksDataException.
     */
    public static void connect(IRequestParameters requestParameters, MetadataProvider metadataProvider, Link link,
            Bucket bucket, IStatementExecutor statementExecutor, IHyracksClientConnection hcc, boolean force)
            throws HyracksDataException, AlgebricksException {
        List<Dataset> shadows = null;
        BucketEventsListener listener = null;
        ICbLinkReference joiningLinkRef = null;
        ICcApplicationContext appCtx = metadataProvider.getApplicationContext();
        ActiveNotificationHandler notificationHandler =
                (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
        IAnalyticsCcApplicationContext analyticsAppCtx =
                (IAnalyticsCcApplicationContext) metadataProvider.getApplicationContext();
        try {
            // Retrieve the shadows corresponding to this bucket
            MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
            try {
                // Marks the provider's work as a write transaction bound to this context. The
                // shadows and the listener choice are read under it.
                metadataProvider.setMetadataTxnContext(mdTxnCtx);
                metadataProvider.setWriteTransaction(true);

                // Ensure bucket exists
                INsServerHelper nsServerHelper = analyticsAppCtx.getNsServerHelper();
                // Fails first when the bucket is not on the link's key-value side. The reconnect
                // overload below looks for this error.
                BucketValidationUtils.ensureKVBucketExists(nsServerHelper, link, bucket.getBucketName());

                // Check if the user has privilege to access this bucket
                if (requestParameters != null) {
                    AuthUtil.validateManagerPermissions(appCtx, requestParameters, bucket.getBucketName(),
                            bucket.isExternal());
                }

                // Find shadows
                shadows = getShadows(bucket, mdTxnCtx);
                EntityId entityId = bucket.getActiveEntityId();
                // The listener is looked up by the bucket's active entity id. A null result means
                // no ingestion has been registered for this entity yet.
                listener = (BucketEventsListener) notificationHandler.getListener(entityId);
                // A registered listener brings its own shadows: the aggregated bucket that a link
                // monitor reconnects has none in its dataverse.
                if (shadows.isEmpty() && listener == null) {
                    throw new AsterixException(
                            "The bucket " + bucket.getFullyQualifiedName() + " doesn't have any shadow datasets.");
                }

                // A registered listener that does not hold this bucket (the Local link's is shared
                // by the dataverses) is joined by it below. Otherwise an already active listener
                // makes this call a no-op: it returns without an error, and the finally block still
                // commits. An inactive listener is reused with the new force flag. Otherwise a new
                // listener is created from the shadows found here.
                if (listener != null) {
                    // The bucket is compared by fully qualified name, so the same bucket name in
                    // another dataverse still counts as new to the listener.
                    if (!shadows.isEmpty() && listener.getBuckets().stream().map(Bucket::getFullyQualifiedName)
                            .noneMatch(bucket.getFullyQualifiedName()::equals)) {
                        joiningLinkRef = CBMetadataUtil.asCbLinkReference(
                                CBMetadataUtil.getLinkReference(link, analyticsAppCtx));
                    } else if (listener.isActive()) {
                        LOGGER.info("Bucket {} is active", listener);
                        return;
                    }
                } else {
                    ICbLinkReference linkRef = CBMetadataUtil.asCbLinkReference(
                            CBMetadataUtil.getLinkReference(link, analyticsAppCtx));
                    // The new listener starts with this link and bucket as its only members and
                    // with the shadows found above.
                    listener = createListener(statementExecutor, appCtx, hcc, entityId,
                            Collections.singletonList(linkRef), Collections.singletonList(bucket), shadows);
                }
            } finally {
                MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            }

            // Joining an active listener already resumed it, so it is not started again. Joining
            // an inactive one falls through to start.
            if (joiningLinkRef != null && join(metadataProvider, notificationHandler, listener, bucket,
                    joiningLinkRef, shadows)) {
                return;
            }
            // Runs after the commit, outside the metadata transaction.
            listener.start(metadataProvider);
        } catch (Exception e) {
            LOGGER.log(Level.WARN, "Failed connecting a bucket", e);
            throw HyracksDataException.create(e);
        }
    }

    /**
     * The bucket, its link reference and its shadow datasets join the listener; an active one is
     * suspended meanwhile, as for a shadow created on a connected bucket. Returns whether the
     * listener was active, so that it needs no start.
     */
    private static boolean join(MetadataProvider metadataProvider, ActiveNotificationHandler notificationHandler,
            BucketEventsListener listener, Bucket bucket, ICbLinkReference linkRef, List<Dataset> shadows)
            throws HyracksDataException {
        // Membership changes while the listener runs would race with its job. So it is suspended
        // first, and resumed in finally even when adding fails.
        boolean active = listener.isActive();
        if (active) {
            notificationHandler.suspendForDdlOrHalt(listener, metadataProvider, null);
        }
        try {
            listener.addBucket(metadataProvider, bucket, linkRef);
            for (Dataset shadow : shadows) {
                listener.add(shadow);
            }
        } finally {
            if (active) {
                notificationHandler.resumeOrHalt(listener, metadataProvider);
            }
        }
        return active;
    }

    /**
     * Connects the bucket again through the given link, as a restart or reconnect does: no request
     * (so no permission check) and no new listener when one is registered. A bucket found missing
     * is registered dangling on the link's monitor, which connects it again once it is back.
     */
    public static void connect(MetadataProvider metadataProvider, ICbLinkReference linkRef, Bucket bucket)
            throws HyracksDataException, AlgebricksException {
        ICcApplicationContext appCtx = metadataProvider.getApplicationContext();
        try {
            // No request, no statement executor and force false. When no listener is registered,
            // one is created with a null statement executor.
            connect(null, metadataProvider, linkRef.getLink(), bucket, null, appCtx.getHcc(), false);
        } catch (HyracksDataException e) {
            // Only a missing bucket is registered as dangling. In every case the error is
            // rethrown, so the caller still sees the failure.
            if (IFormattedException.matchesAny(e, ErrorCode.CB_BUCKET_DOES_NOT_EXIST)) {
                ((IAnalyticsCcApplicationContext) appCtx).getLinkMonitor(linkRef)
                        .registerDanglingBucket(bucket.getBucketName());
            }
            throw e;
        }
    }

    /**
     * The (scope, collection) pairs of the given shadow datasets that the link's credentials can
     * read in the bucket: the bucket's collections manifest, read with those credentials, lists only
     * the collections they may read (an empty manifest when they may read none).
     */
    public static Set<Pair<String, String>> getAuthorizedCollections(CBMetadataProvider metadataProvider,
            ICbLinkReference linkRef, IKvBucket kvBucket, Set<Dataset> datasets) throws HyracksDataException {
        // Every dataset is cast to ShadowDataset, so passing any other kind of dataset fails.
        // Shadows on the same collection collapse into one pair.
        CollectionsManifest manifest = metadataProvider.getCollectionsManifest(linkRef, kvBucket.getName());
        return datasets.stream().map(ShadowDataset.class::cast)
                .map(ds -> Pair.of(ds.getScopeName(), ds.getCollectionName()))
                .filter(c -> manifest.getCollection(c.getLeft(), c.getRight()) != null).collect(Collectors.toSet());
    }

    /**
     * Returns the shadows bound to this bucket. It takes every dataset of the bucket's dataverse
     * and removes, in place, the non-shadows and any shadow whose bucket name, bucket dataverse or
     * bucket link differs. The list from getDataverseDatasets must therefore allow removal.
     * Shadows in other dataverses are not searched.
     */
    public static List<Dataset> getShadows(Bucket bucket, MetadataTransactionContext mdTxnCtx)
            throws AlgebricksException {
        List<Dataset> shadows = MetadataManager.INSTANCE.getDataverseDatasets(mdTxnCtx, bucket.getDataverseName());
        Iterator<Dataset> iterator = shadows.iterator();
        while (iterator.hasNext()) {
            Dataset next = iterator.next();
            if (!(next instanceof ShadowDataset)) {
                iterator.remove();
                continue;
            }

            ShadowDataset shadow = (ShadowDataset) next;
            if (!bucket.getBucketName().equals(shadow.getBucketName())
                    || !bucket.getDataverseName().equals(shadow.getBucketDataverseName())
                    || !bucket.getLinkName().equals(shadow.getBucketLinkName())) {
                iterator.remove();
            }
        }
        return shadows;
    }

    /**
     * Builds and starts the ingestion job for a listener. It locks every shadow, keeps only those
     * whose collection exists, compiles one upsert per kept shadow, merges them and starts the
     * result. Locks go into the provider's lock list and are not released here. Any failure,
     * including NO_ACTIVE_SHADOWS, is wrapped in a HyracksDataException.
     */
    public static JobId doConnect(IStatementExecutor statementExecutor, IHyracksClientConnection hcc,
            MetadataProvider metadataProvider, Bucket bucket, List<ShadowDataset> shadows,
            BucketEventsListener listener) throws HyracksDataException {
        metadataProvider.disableBlockingOperator();
        IMetadataLockManager lockManager = metadataProvider.getApplicationContext().getMetadataLockManager();
        try {
            DataverseName bucketDataverseName = bucket.getDataverseName();
            String linkName = bucket.getLinkName();
            String bucketName = bucket.getBucketName();
            for (int i = 0; i < shadows.size(); i++) {
                ShadowDataset shadow = (ShadowDataset) shadows.get(i);
                // A dataverse read lock and an exclusive modification lock on each shadow dataset
                // keep the shadows from changing while their jobs are compiled.
                lockManager.acquireDataverseReadLock(metadataProvider.getLocks(), shadow.getDataverseName());
                lockManager.acquireDatasetExclusiveModificationLock(metadataProvider.getLocks(),
                        shadow.getDataverseName(), shadow.getDatasetName());

            }
            // From here on, only shadows with an existing collection are compiled. The rest were
            // made dangling on the listener.
            shadows = resolveCollections(metadataProvider, bucketName, shadows, listener);

            List<JobSpecification> shadowConnectJobs = new ArrayList<>();
            // These settings on the provider's shared config apply to every compile below: private
            // functions can be imported, and only pure functions are allowed.
            metadataProvider.getConfig().put("import-private-functions", Boolean.TRUE.toString());
            metadataProvider.getConfig().put("_internal.PureFunctionsOnly", Boolean.TRUE.toString());

            CBParserFactory parserFactory = new CBParserFactory();

            // One upsert job per shadow, each reading the shadow's collection as of the listener's
            // collections manifest.
            for (ShadowDataset shadow : shadows) {
                shadowConnectJobs.add(IngestionJobUtil.compileUpsert(shadow, statementExecutor, hcc, metadataProvider,
                        bucketName, linkName, bucketDataverseName, parserFactory, listener.getManifestUid()));
            }

            // Force is always false on this path. The starting point comes from what the listener
            // already holds.
            JobSpecification specs = combine(listener, metadataProvider, shadowConnectJobs, shadows, false);
            // Tags the job with the bucket's active entity id, so its events can be matched to the
            // entity.
            specs.setProperty("ActiveJob", bucket.getActiveEntityId());
            return hcc.startJob(specs);
        } catch (Exception e) {
            LOGGER.log(Level.WARN, "Failed to connect bucket " + bucket, e);
            throw HyracksDataException.create(e);
        }
    }

    /**
     * A shadow whose collection is not in the bucket's manifest is left dangling, out of the job;
     * one whose collection is there takes the collection's current id, so a collection created
     * again is streamed again. Changed ids are stored, and the listener keeps the connected shadows
     * as its datasets and the others as its dangling ones. Returns the shadows to connect.
     */
    private static List<ShadowDataset> resolveCollections(MetadataProvider metadataProvider, String bucketName,
            List<ShadowDataset> shadows, BucketEventsListener listener)
            throws AlgebricksException, HyracksDataException {
        // The manifest is read with the listener's aggregate link reference, so the collection ids
        // match what the listener streams.
        CollectionsManifest manifest = ((CBMetadataProvider) metadataProvider)
                .getCollectionsManifest(listener.getAggregateLinkReference(), bucketName);
        List<ShadowDataset> connected = new ArrayList<>();
        Set<ShadowDataset> dangling = new HashSet<>();
        for (ShadowDataset shadow : shadows) {
            CollectionsManifest.CollectionInfo collection =
                    manifest.getCollection(shadow.getScopeName(), shadow.getCollectionName());
            OptionalInt collectionId = collection == null ? OptionalInt.empty() : OptionalInt.of(collection.id());
            // Compares the stored id with the current one, and both may be empty. For example,
            // stored 8 and current 9 give a copy with 9; stored 8 with the collection gone gives a
            // copy with no id. In both cases the copy is saved in the provider's metadata
            // transaction.
            if (!collectionId.equals(shadow.getCollectionId())) {
                LOGGER.info("shadow {} on {}.{} takes collection id {} (was {})",
                        DatasetUtil.getFullyQualifiedDisplayName(shadow), shadow.getScopeName(),
                        shadow.getCollectionName(), collectionId, shadow.getCollectionId());
                shadow = new ShadowDataset(shadow, shadow.getBucketDataverseName(), shadow.getBucketLinkName(),
                        shadow.getBucketName(), shadow.getScopeName(), shadow.getCollectionName(),
                        collection == null ? null : collection.id(), shadow.getWhereClause());
                MetadataManager.INSTANCE.updateDataset(metadataProvider.getMetadataTxnContext(), shadow);
            }
            (collection == null ? dangling : connected).add(shadow);
        }
        // The listener's datasets lose every shadow passed in and gain the connected ones, so a
        // shadow whose id changed is held as its new copy.
        listener.getDatasets().removeAll(shadows);
        listener.getDatasets().addAll(connected);
        listener.setDanglingDatasets(dangling);
        // The listener is updated before this check, so with no collection present it ends up
        // holding only dangling shadows and the job is not built.
        if (connected.isEmpty()) {
            throw new AnalyticsAlgebricksException(ErrorCode.NO_ACTIVE_SHADOWS);
        }
        return connected;
    }

    /**
     * Takes the locks for connecting one bucket, in the order dataverse, link, bucket entity. They
     * go into the provider's lock list.
     */
    public static void lock(IMetadataLockManager lockManager, MetadataProvider metadataProvider,
            DataverseName bucketDataverseName, String linkName, String bucketName) throws AlgebricksException {
        lock(lockManager, metadataProvider.getLocks(), bucketDataverseName, linkName, bucketName);
    }

    /**
     * Read locks on the bucket's dataverse and on its link in the Couchbase metadata extension,
     * and a write lock on the bucket's active entity. These are named by link and bucket through
     * BucketEntityId.
     */
    public static void lock(IMetadataLockManager lockManager, LockList locks, DataverseName bucketDataverseName,
            String linkName, String bucketName) throws AlgebricksException {
        lockManager.acquireDataverseReadLock(locks, bucketDataverseName);
        lockManager.acquireExtensionEntityReadLock(locks, CbMetadataConstants.CB_METADATA_EXTENSION_NAME,
                bucketDataverseName, linkName);
        lockManager.acquireActiveEntityWriteLock(locks,
                BucketEntityId.getDataverseNameForMetadataLock(linkName, bucketDataverseName),
                BucketEntityId.getActiveEntityNameForMetadataLock(linkName, bucketName));
    }

    public static BucketEventsListener createListener(IStatementExecutor statementExecutor,
            ICcApplicationContext appCtx, IHyracksClientConnection hcc, EntityId entityId,
            List<ICbLinkReference> linkRefs, List<Bucket> buckets, List<Dataset> shadows) throws HyracksDataException {
        // The listener's locations are taken from the cluster state manager at creation time.
        return new BucketEventsListener(entityId, linkRefs, buckets, shadows, statementExecutor,
                (IAnalyticsCcApplicationContext) appCtx, hcc,
                BucketDatasource.getLocations(appCtx.getClusterStateManager()));
    }

    /**
     * Replaces the stream-select factory at runtimeIndex in place. The replacement wraps the
     * original select and is labelled with the shadow's fully qualified display name.
     */
    private static void replaceWithShadowStreamSelect(Dataset shadow, IPushRuntimeFactory[] runtimeFactories,
            int runtimeIndex) {
        final StreamSelectRuntimeFactory selectRuntimeFactory =
                (StreamSelectRuntimeFactory) runtimeFactories[runtimeIndex];
        runtimeFactories[runtimeIndex] = ShadowStreamSelectRuntimeFactory.of(DatasetUtil.getFullyQualifiedDisplayName(shadow),
                selectRuntimeFactory);
    }

}
