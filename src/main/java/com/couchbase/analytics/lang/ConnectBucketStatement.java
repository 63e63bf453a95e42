/*
 * Connects an analytics bucket by starting one long-running ingestion job that feeds every shadow
 * dataset of that bucket. doHandle resolves the dataverse and calls connect. connect takes the
 * metadata locks, then checks the bucket, permissions and shadow datasets inside a metadata
 * transaction, reuses or creates the bucket's events listener, and starts it under the DML lock
 * after a capacity check. doConnect compiles one upsert per shadow dataset that reads from the
 * bucket's change source. combine then merges those jobs into one job that reads the source once
 * and replicates its stream into each shadow's pipeline. Locks taken here go into the metadata
 * provider's lock list, which connect releases in its finally block.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.CBConstants;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.lang.parser.CBParserFactory;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.BucketEventsListener;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.ShadowDataset;
import com.couchbase.analytics.runtime.BucketOperatorDescriptor;
import com.couchbase.analytics.runtime.ProgressConnectorDescriptor;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.analytics.util.NsServerUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.asterix.active.ActivityState;
import org.apache.asterix.active.EntityId;
import org.apache.asterix.active.InfiniteRetryPolicyFactory;
import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.dataflow.LSMTreeInsertDeleteOperatorDescriptor;
import org.apache.asterix.common.exceptions.AsterixException;
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.transactions.TxnId;
import org.apache.asterix.dataflow.data.nontagged.serde.ARecordSerializerDeserializer;
import org.apache.asterix.external.adapter.factory.GenericAdapterFactory;
import org.apache.asterix.external.feed.management.FeedConnectionId;
import org.apache.asterix.external.feed.watch.WaitForStateSubscriber;
import org.apache.asterix.external.operators.FeedMetaOperatorDescriptor;
import org.apache.asterix.external.util.FeedUtils;
import org.apache.asterix.lang.common.base.Expression;
import org.apache.asterix.lang.common.base.IParser;
import org.apache.asterix.lang.common.base.Statement;
import org.apache.asterix.lang.common.clause.WhereClause;
import org.apache.asterix.lang.common.expression.CallExpr;
import org.apache.asterix.lang.common.expression.LiteralExpr;
import org.apache.asterix.lang.common.expression.RecordConstructor;
import org.apache.asterix.lang.common.expression.VariableExpr;
import org.apache.asterix.lang.common.literal.IntegerLiteral;
import org.apache.asterix.lang.common.literal.StringLiteral;
import org.apache.asterix.lang.common.statement.Query;
import org.apache.asterix.lang.common.statement.UpsertStatement;
import org.apache.asterix.lang.common.struct.Identifier;
import org.apache.asterix.lang.common.struct.VarIdentifier;
import org.apache.asterix.lang.common.util.LangRecordParseUtil;
import org.apache.asterix.lang.common.visitor.base.ILangVisitor;
import org.apache.asterix.lang.sqlpp.clause.FromClause;
import org.apache.asterix.lang.sqlpp.clause.FromTerm;
import org.apache.asterix.lang.sqlpp.clause.SelectBlock;
import org.apache.asterix.lang.sqlpp.clause.SelectClause;
import org.apache.asterix.lang.sqlpp.clause.SelectElement;
import org.apache.asterix.lang.sqlpp.clause.SelectSetOperation;
import org.apache.asterix.lang.sqlpp.expression.SelectExpression;
import org.apache.asterix.lang.sqlpp.struct.SetOperationInput;
import org.apache.asterix.lang.sqlpp.util.SqlppVariableUtil;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.api.IActiveEntityController;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.metadata.feeds.LocationConstraint;
import org.apache.asterix.om.base.ARecord;
import org.apache.asterix.runtime.job.listener.JobEventListenerFactory;
import org.apache.asterix.runtime.job.listener.MultiTransactionJobletEventListenerFactory;
import org.apache.asterix.translator.CompiledStatements;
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
import org.apache.hyracks.api.job.JobSpecification;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.std.connectors.MToNPartitioningConnectorDescriptor;
import org.apache.hyracks.dataflow.std.connectors.OneToOneConnectorDescriptor;
import org.apache.hyracks.dataflow.std.misc.ReplicateOperatorDescriptor;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The instance holds only the statement's target and options. All connect logic lives in public
 * static helpers that take their inputs as arguments, so they need no statement instance.
 */
public class ConnectBucketStatement extends FailDuringRebalanceStatement {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Option names that validate accepts alongside its fixed names. They are matched after the
     * field name is lower-cased.
     */
    public static final String KEY_DCP_COLLECTION_TIMEOUT = "dcp-collection-timeout";
    public static final String KEY_USERNAME = "username";
    /**
     * Not final, because doHandle replaces it with the dataverse name resolved by the statement
     * executor before connecting.
     */
    private String bucketDataverseName;
    private final String bucketName;
    /**
     * Optional WITH record. A null value means no connection options, and doConnect turns it into
     * an empty open record.
     */
    private final RecordConstructor withProperties;
    /**
     * When true, connecting a bucket whose listener is already active returns quietly instead of
     * throwing.
     */
    private final boolean ifNotConnected;

    public ConnectBucketStatement(String buckeDataverseName, String bucketName, RecordConstructor withProperties,
            boolean ifNotConnected) {
        this.bucketDataverseName = buckeDataverseName;
        this.bucketName = bucketName;
        this.withProperties = withProperties;
        this.ifNotConnected = ifNotConnected;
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
     * Rejects any WITH field outside a fixed set, checking field names case-insensitively, so
     * "Timeout" passes as "timeout". The fields bucket and name fail with their own message
     * because they identify the target and cannot be overridden here. The first bad field stops
     * the check.
     */
    private static void validate(ARecord connRecord) throws HyracksDataException {
        for (String fName : connRecord.getType().getFieldNames()) {
            switch (fName.toLowerCase()) {
                case "bucket":
                case "name":
                    throw new HyracksDataException(fName + " can't be set at connection time");
                case "nodes":
                case "timeout":
                case "config-port":
                case "password":
                case KEY_DCP_COLLECTION_TIMEOUT:
                case KEY_USERNAME:
                    break;
                default:
                    throw new HyracksDataException(fName + " is not a recognized bucket connect field");
            }
        }
    }

    /**
     * Merges the per-shadow jobs into one job. Operator 0 of each shadow job is its bucket source;
     * all of them are replaced by a single shared source whose output is replicated, with output i
     * feeding shadow i. Every other operator, connector, constraint and root is copied over under
     * a new id. shadowJobs and shadows must be parallel lists of equal, non-zero length, since
     * index i of one describes index i of the other.
     */
    private static JobSpecification combine(BucketEventsListener listener, MetadataProvider mdProvider,
            List<JobSpecification> shadowJobs, List<Dataset> shadows) throws HyracksDataException, AlgebricksException {
        // The frame size and, later, the scheduling policies come from the first job only; connect
        // guarantees at least one shadow.
        JobSpecification firstJob = shadowJobs.get(0);
        JobSpecification jobSpec = new JobSpecification(firstJob.getFrameSize());

        // Relies on each compiled shadow job placing its bucket source at operator id 0. The cast
        // fails if that ever changes.
        BucketOperatorDescriptor firstBucketOp = (BucketOperatorDescriptor) firstJob.getOperatorMap()
                .get(new OperatorDescriptorId(0));
        GenericAdapterFactory connectorFactory = firstBucketOp.getAdaptorFactory();
        BucketOperatorDescriptor bucketOp =
                new BucketOperatorDescriptor(jobSpec, firstBucketOp.getOutputRecordDescriptors()[0],
                        firstBucketOp.getEntityId(), firstBucketOp.getAdaptorFactory(),
                        firstBucketOp.getAdaptorConfiguration());
        // The starting point is computed once across all shadows, because the single source now
        // serves every one of them.
        bucketOp.calculateStartingPoint(mdProvider, shadows);
        // Has one output per shadow job, so output port i is the stream consumed by shadow i.
        ReplicateOperatorDescriptor replicateOp = new ReplicateOperatorDescriptor(jobSpec,
                bucketOp.getOutputRecordDescriptors()[0], shadowJobs.size());

        // The source and the replicator are pinned to the same absolute locations as the source's
        // partition constraint. This lets the one-to-one connector pair partitions. The listener
        // is told the same locations.
        jobSpec.connect(new OneToOneConnectorDescriptor(jobSpec), bucketOp, 0, replicateOp, 0);
        PartitionConstraintHelper.addAbsoluteLocationConstraint(jobSpec, bucketOp,
                connectorFactory.getPartitionConstraint().getLocations());
        PartitionConstraintHelper.addAbsoluteLocationConstraint(jobSpec, replicateOp,
                connectorFactory.getPartitionConstraint().getLocations());
        listener.setLocations(new AlgebricksAbsolutePartitionConstraint(
                connectorFactory.getPartitionConstraint().getLocations()));

        // Per-job scratch maps are reused across iterations and cleared for each shadow job,
        // because every shadow job numbers its operators and connectors from 0, so old ids collide
        // between jobs.
        Map<OperatorDescriptorId, OperatorDescriptorId> old2NewOperatorIds = new HashMap<>();
        Map<ConnectorDescriptorId, ConnectorDescriptorId> connectorMapping = new HashMap<>();
        Map<OperatorDescriptorId, List<LocationConstraint>> operatorLocations = new HashMap<>();
        Map<OperatorDescriptorId, Integer> operatorCounts = new HashMap<>();
        Map<Integer, TxnId> txnIdMap = new HashMap<>();
        for (int i = 0; i < shadowJobs.size(); i++) {
            JobSpecification shadowJob = shadowJobs.get(i);
            // Copy all operators
            old2NewOperatorIds.clear();
            // Operator ids are changed on the descriptor objects themselves. Later lookups through
            // getOperatorId() on the shadow job's objects therefore resolve in the combined spec.
            Map<OperatorDescriptorId, IOperatorDescriptor> operatorMap = shadowJob.getOperatorMap();
            for (Map.Entry<OperatorDescriptorId, IOperatorDescriptor> entry : operatorMap.entrySet()) {
                IOperatorDescriptor opDesc = entry.getValue();
                // Skip the first operator -- it's the same one
                if (opDesc.getOperatorId().getId() == 0) {
                    continue;
                }
                OperatorDescriptorId oldId = opDesc.getOperatorId();
                OperatorDescriptorId opId;
                // Primary-index insert/delete operators are wrapped in a feed store operator tied
                // to this bucket's entity and the shadow's dataset name. The wrapped operator is
                // given the wrapper's id, so connectors and constraints aimed at it attach to the
                // wrapper.
                if (opDesc instanceof LSMTreeInsertDeleteOperatorDescriptor
                        && ((LSMTreeInsertDeleteOperatorDescriptor) opDesc).isPrimary()) {
                    FeedMetaOperatorDescriptor metaOp = new FeedMetaOperatorDescriptor(jobSpec,
                            new FeedConnectionId(bucketOp.getEntityId(), shadows.get(i).getDatasetName()), opDesc,
                            Collections.emptyMap(), FeedUtils.FeedRuntimeType.STORE);
                    opId = metaOp.getOperatorId();
                    opDesc.setOperatorId(opId);
                } else {
                    // Selection runtimes inside copied Algebricks pipelines are reconfigured
                    // through retainMissing before registration.
                    if (opDesc instanceof AlgebricksMetaOperatorDescriptor) {
                        AlgebricksMetaOperatorDescriptor algOp = (AlgebricksMetaOperatorDescriptor) opDesc;
                        for (IPushRuntimeFactory runtimeFactory : algOp.getPipeline().getRuntimeFactories()) {
                            if (runtimeFactory instanceof StreamSelectRuntimeFactory) {
                                ((StreamSelectRuntimeFactory) runtimeFactory).retainMissing(true, 0);
                            }
                        }
                    }
                    // Registers the operator in the combined spec, which assigns it the next id
                    // there.
                    opId = jobSpec.createOperatorDescriptorId(opDesc);
                }
                // Kept because constraints and roots still refer to the old ids, which need
                // translating below.
                old2NewOperatorIds.put(oldId, opId);
            }

            // Copy all the connectors and remap operators
            connectorMapping.clear();
            // Partitioning connectors are swapped for progress connectors that reuse the partition
            // computer and know the bucket's partition count. Other connectors are registered
            // unchanged under a new id.
            shadowJob.getConnectorMap().forEach((key, connDesc) -> {
                final ConnectorDescriptorId newConnId;
                if (connDesc instanceof MToNPartitioningConnectorDescriptor) {
                    MToNPartitioningConnectorDescriptor m2nConn = (MToNPartitioningConnectorDescriptor) connDesc;
                    connDesc = new ProgressConnectorDescriptor(jobSpec, m2nConn.getTuplePartitionComputerFactory(),
                            bucketOp.getNumOfBucketPartitions());
                    newConnId = connDesc.getConnectorId();
                } else {
                    newConnId = jobSpec.createConnectorDescriptor(connDesc);
                }
                connectorMapping.put(key, newConnId);
            });

            // Rewires each copied connector between the remapped operators, keeping the original
            // port numbers.
            for (Map.Entry<ConnectorDescriptorId, Pair<Pair<IOperatorDescriptor, Integer>, Pair<IOperatorDescriptor, Integer>>> entry : shadowJob
                    .getConnectorOperatorMap().entrySet()) {
                ConnectorDescriptorId newId = connectorMapping.get(entry.getKey());
                IConnectorDescriptor connDesc = jobSpec.getConnectorMap().get(newId);
                Pair<IOperatorDescriptor, Integer> leftOp = entry.getValue().getLeft();
                Pair<IOperatorDescriptor, Integer> rightOp = entry.getValue().getRight();
                // A connector that left the discarded per-job source now leaves replicator port i
                // instead. Shadow i therefore receives the shared stream on the same downstream
                // operator and port.
                if (leftOp.getLeft().getOperatorId().getId() == 0) {
                    IOperatorDescriptor rightOpDesc =
                            jobSpec.getOperatorMap().get(rightOp.getLeft().getOperatorId());
                    jobSpec.connect(connDesc, replicateOp, i, rightOpDesc, rightOp.getRight());
                } else {
                    IOperatorDescriptor leftOpDesc = jobSpec.getOperatorMap().get(leftOp.getLeft().getOperatorId());
                    IOperatorDescriptor rightOpDesc =
                            jobSpec.getOperatorMap().get(rightOp.getLeft().getOperatorId());
                    jobSpec.connect(connDesc, leftOpDesc, leftOp.getRight(), rightOpDesc, rightOp.getRight());
                }
            }

            // Copy all constraints
            operatorLocations.clear();
            operatorCounts.clear();
            // Only partition count and partition location constraints are carried over; any other
            // kind is ignored.
            for (Constraint constraint : shadowJob.getUserConstraints()) {
                LValueConstraintExpression lexpr = constraint.getLValue();
                ConstraintExpression cexpr = constraint.getRValue();
                switch (lexpr.getTag()) {
                    case PARTITION_COUNT:
                        OperatorDescriptorId opId =
                                ((PartitionCountExpression) lexpr).getOperatorDescriptorId();
                        // Constraints on the discarded source are dropped, since the shared source
                        // was constrained above. This continue skips to the next constraint, not
                        // out of the switch.
                        if (opId.getId() == 0) {
                            continue;
                        }
                        // Counts are stored under the new id and applied after locations are
                        // known.
                        operatorCounts.put(old2NewOperatorIds.get(opId),
                                (Integer) ((ConstantExpression) cexpr).getValue());
                        break;
                    case PARTITION_LOCATION:
                        opId = ((PartitionLocationExpression) lexpr).getOperatorDescriptorId();
                        if (opId.getId() == 0) {
                            continue;
                        }
                        IOperatorDescriptor opDesc = jobSpec.getOperatorMap().get(old2NewOperatorIds.get(opId));
                        // Location constraints arrive one per partition, so they are grouped per
                        // operator before being applied as a single absolute constraint.
                        List<LocationConstraint> locations =
                                operatorLocations.get(opDesc.getOperatorId());
                        if (locations == null) {
                            locations = new ArrayList<>();
                            operatorLocations.put(opDesc.getOperatorId(), locations);
                        }
                        String location = (String) ((ConstantExpression) cexpr).getValue();
                        LocationConstraint lc =
                                new LocationConstraint(location, ((PartitionLocationExpression) lexpr).getPartition());
                        locations.add(lc);
                        break;
                    default:
                        break;
                }
            }

            // Sorting by partition makes the array index equal the partition number. For example,
            // entries (partition 1, node B) and (partition 0, node A) become [A, B].
            operatorLocations.forEach((key, value) -> {
                IOperatorDescriptor opDesc = jobSpec.getOperatorMap().get(key);
                Collections.sort(value, Comparator.comparingInt(o1 -> o1.partition));
                String[] locationArray = new String[value.size()];
                for (int j = 0; j < locationArray.length; j++) {
                    locationArray[j] = value.get(j).location;
                }
                PartitionConstraintHelper.addAbsoluteLocationConstraint(jobSpec, opDesc, locationArray);
            });

            operatorCounts.forEach((key, value) -> {
                IOperatorDescriptor opDesc = jobSpec.getOperatorMap().get(key);
                // A count is added only for operators without location constraints, because an
                // absolute location array already fixes the partition count.
                if (!operatorLocations.keySet().contains(key)) {
                    PartitionConstraintHelper.addPartitionCountConstraint(jobSpec, opDesc, value);
                }
            });

            // Add roots
            for (OperatorDescriptorId root : shadowJob.getRoots()) {
                // Roots are translated through the id map, because the shadow job lists them by
                // old id.
                jobSpec.addRoot(jobSpec.getOperatorMap().get(old2NewOperatorIds.get(root)));
            }
            // Each shadow's upsert job carries its own transaction id for its dataset. All of them
            // are gathered so the merged job runs every dataset's transaction in one
            // multi-transaction listener.
            int datasetId = shadows.get(i).getDatasetId();
            TxnId txnId =
                    ((JobEventListenerFactory) shadowJob.getJobletEventListenerFactory()).getTxnId(datasetId);
            txnIdMap.put(datasetId, txnId);
        }
        jobSpec.setJobletEventListenerFactory(new MultiTransactionJobletEventListenerFactory(txnIdMap, true));
        jobSpec.setUseConnectorPolicyForScheduling(shadowJobs.get(0).isUseConnectorPolicyForScheduling());
        jobSpec.setConnectorPolicyAssignmentPolicy(shadowJobs.get(0).getConnectorPolicyAssignmentPolicy());
        return jobSpec;
    }

    @Override
    public void doHandle(IHyracksClientConnection hcc, IStatementExecutor statementExecutor,
            IRequestParameters requestParameters, MetadataProvider metadataProvider, int resultSetId)
            throws HyracksDataException, AlgebricksException {
        // The name is resolved by the statement executor and stored back so the connect call and
        // later uses see the same value.
        bucketDataverseName = statementExecutor.getActiveDataverseName(bucketDataverseName);
        connect(requestParameters, metadataProvider, bucketDataverseName, bucketName, ifNotConnected, statementExecutor,
                hcc, withProperties);
        NsServerUtil.logInfo(metadataProvider, "Connected bucket \"" + bucketName + "\".");
    }

    /**
     * Connect sequence: lock first, then validate and choose the listener in a metadata
     * transaction, then start the listener under the DML lock. Every exception is logged and
     * rethrown as HyracksDataException. The locks are released on every path, including the quiet
     * return for an already connected bucket.
     */
    public static void connect(IRequestParameters requestParameters, MetadataProvider metadataProvider,
            String bucketDataverseName, String bucketName, boolean ifNotConnected, IStatementExecutor statementExecutor,
            IHyracksClientConnection hcc, RecordConstructor withProperties)
            throws HyracksDataException, AlgebricksException {
        // Both are set inside the transaction block and used after it, so they are declared out
        // here.
        List<Dataset> shadows = null;
        BucketEventsListener listener = null;
        ICcApplicationContext appCtx = metadataProvider.getApplicationContext();
        ActiveNotificationHandler notificationHandler =
                (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
        // Taken before the metadata transaction begins, so bucket state cannot change between the
        // checks and the listener start.
        lock(appCtx.getMetadataLockManager(), metadataProvider, bucketDataverseName, bucketName);
        IAnalyticsApplicationContext analyticsAppCtx =
                (IAnalyticsApplicationContext) metadataProvider.getApplicationContext();
        try {
            // Committed in the finally block on success, error or early return alike. The
            // transaction only reads.
            MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
            try {
                metadataProvider.setMetadataTxnContext(mdTxnCtx);
                metadataProvider.setWriteTransaction(true);
                Bucket bucket =
                        CBMetadataUtil.getBucketOrThrow(mdTxnCtx, bucketDataverseName, bucketName);
                INsServerHelper nsServerHelper = analyticsAppCtx.getNsServerHelper();
                // Fails fast if the underlying key-value bucket is absent, before any job is
                // built.
                NsServerUtil.ensureKVBucketExists(nsServerHelper, bucket.getCbBucketName(), bucket.isExternal());
                // Permission checks run only when request parameters are given; calls with null
                // skip them.
                if (requestParameters != null) {
                    AuthUtil.validateManagerPermissions(appCtx, requestParameters, bucket.getCbBucketName(),
                            bucket.isExternal());
                }
                // A bucket without shadow datasets has nothing to feed, and combine needs at least
                // one job.
                shadows = getShadows(bucket, mdTxnCtx);
                if (shadows.isEmpty()) {
                    throw new AsterixException("The bucket " + bucketName + " doesn't have any shadow datasets.");
                }
                // One listener per bucket entity is kept by the notification handler. Its presence
                // and activity decide between skipping, failing, reusing and creating.
                EntityId entityId = bucket.getActiveEntityId();
                listener = (BucketEventsListener) notificationHandler.getListener(entityId);
                if (listener != null) {
                    if (listener.isActive()) {
                        if (ifNotConnected) {
                            // it's already connected
                            return;
                        } else {
                            throw new AsterixException("The bucket " + bucketName + " is already connected.");
                        }

                    } else {
                        // An inactive existing listener is reused, with the new WITH options
                        // replacing the earlier ones before it is started.
                        listener.setWithProperties(withProperties);
                    }
                } else {
                    // Without a listener one is built with the current shadows and options. Its
                    // start happens only after the transaction commits.
                    listener = createListener(statementExecutor, metadataProvider.getApplicationContext(), hcc, bucket,
                            shadows, withProperties);
                }
            } finally {
                MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            }

            // Now we synchronize on the dmlLock as we start connecting all shadow datasets
            // Also we ensure that we have enough memory to _all_ shadow datasets

            synchronized (analyticsAppCtx.getDmlLock()) {
                // The capacity check and the start share the DML lock, so two concurrent connects
                // cannot both pass the check against the same budget.
                ensureShadowsMemory(appCtx, shadows.size());
                listener.start(metadataProvider);
            }
        } catch (Exception e) {
            // Wraps any failure, including AsterixException from the checks above, so callers see
            // one exception type.
            LOGGER.log(Level.WARN, "Failed connecting a bucket", e);
            throw HyracksDataException.create(e);
        } finally {
            // Releases every lock gathered in the provider's lock list, including any added while
            // the listener was starting.
            metadataProvider.getLocks().unlock();
        }
    }

    /**
     * Returns the datasets in the bucket's dataverse that are shadow datasets of this exact
     * bucket. The list returned by the metadata manager is filtered in place through its iterator.
     * An empty result means no shadows.
     */
    public static List<Dataset> getShadows(Bucket bucket, MetadataTransactionContext mdTxnCtx)
            throws AlgebricksException {
        // find the shadow datasets
        List<Dataset> shadows = MetadataManager.INSTANCE.getDataverseDatasets(mdTxnCtx, bucket.getDataverseName());
        Iterator<Dataset> iterator = shadows.iterator();
        while (iterator.hasNext()) {
            Dataset next = iterator.next();
            if (!(next instanceof ShadowDataset)) {
                iterator.remove();
                continue;
            }
            ShadowDataset shadow = (ShadowDataset) next;
            // Both the bucket name and the bucket's dataverse must match. A shadow of a same-named
            // bucket in another dataverse is dropped.
            if (!bucket.getBucketName().equals(shadow.getBucketName())
                    || !bucket.getDataverseName().equals(shadow.getBucketDataverseName())) {
                iterator.remove();
            }
        }
        return shadows;
    }

    /**
     * Compiles and starts the merged ingestion job for the given shadows, then waits for the
     * listener to reach a running or failed state. It returns true once running. It throws when
     * the listener reports a failure, and returns false only when combine yields no job spec.
     */
    public static boolean doConnect(IStatementExecutor statementExecutor, IHyracksClientConnection hcc,
            MetadataProvider metadataProvider, Bucket bucket, RecordConstructor withProperties, List<Dataset> shadows,
            BucketEventsListener listener) throws HyracksDataException {
        // Disables blocking operators in the compiled plans.
        metadataProvider.disableBlockingOperator();
        IMetadataLockManager lockManager = metadataProvider.getApplicationContext().getMetadataLockManager();
        try {
            String bucketDataverseName = bucket.getDataverseName();
            String bucketName = bucket.getBucketName();
            // Locks every shadow before compiling any plan: a read lock on its dataverse and an
            // exclusive modification lock on "dataverse.dataset". The locks go into the provider's
            // lock list and are not released in this method.
            for (int i = 0; i < shadows.size(); i++) {
                ShadowDataset shadow = (ShadowDataset) shadows.get(i);
                lockManager.acquireDataverseReadLock(metadataProvider.getLocks(), shadow.getDataverseName());
                lockManager.acquireDatasetExclusiveModificationLock(metadataProvider.getLocks(),
                        shadow.getDataverseName() + '.' + shadow.getDatasetName());
            }
            List<JobSpecification> shadowConnectJobs = new ArrayList<>();
            // Allows the compiled query to reference private functions, which the source call
            // built below is compiled through.
            metadataProvider.getConfig().put("import-private-functions", Boolean.TRUE.toString());
            CBParserFactory parserFactory = new CBParserFactory();
            for (int i = 0; i < shadows.size(); i++) {
                ShadowDataset shadow = (ShadowDataset) shadows.get(i);
                WhereClause whereClause = null;
                // Add a filter condition if exists
                if (shadow.getWhereClause() != null) {
                    // The stored filter text is parsed as a standalone query by appending a
                    // terminator. Its body becomes the WHERE condition, so the filter must be a
                    // single expression.
                    String filterExpression = shadow.getWhereClause() + ';';
                    IParser parser = parserFactory.createParser(filterExpression);
                    List<Statement> stmts = parser.parse();
                    // More than one statement would mean the filter text held extra statements
                    // rather than one condition.
                    if (stmts.size() != 1) {
                        throw new AsterixException("Conditional filter must translate to exactly 1 statement");
                    }
                    Query whereClauseQuery = (Query) stmts.get(0);
                    whereClause = new WhereClause(whereClauseQuery.getBody());
                }
                //Construct upsert statement
                VarIdentifier bucketSrcVar = SqlppVariableUtil.toInternalVariableIdentifier(bucketName);
                // The same internal variable is used in SELECT VALUE and in the FROM binding, so
                // each record produced by the source is upserted as is.
                VariableExpr bucketSrcVarExpression = new VariableExpr(bucketSrcVar);
                bucketSrcVarExpression.setIsNewVar(false);
                SelectElement selectElement = new SelectElement(bucketSrcVarExpression);
                SelectClause selectClause = new SelectClause(selectElement, null, false);
                VarIdentifier fromVarId = SqlppVariableUtil.toInternalVariableIdentifier(bucketName);
                VariableExpr fromTermLeftExpr = new VariableExpr(fromVarId);
                ARecord withPropertiesRecord;
                // A null WITH record becomes an empty open record, so the source call below gets
                // zero option pairs.
                if (withProperties == null) {
                    withPropertiesRecord = ARecord.EMPTY_OPEN_RECORD;
                } else {
                    ArrayBackedValueStorage serialized = new ArrayBackedValueStorage();
                    LangRecordParseUtil.parseRecord(withProperties, serialized, false, Collections.emptyList());
                    withPropertiesRecord = ARecordSerializerDeserializer.SCHEMALESS_INSTANCE
                            .deserialize(new DataInputStream(new ByteArrayInputStream(serialized.getByteArray(), 0,
                                    serialized.getLength())));
                    // The WITH record is serialized, read back as an ARecord and validated once
                    // per shadow. Every shadow therefore sees the same options.
                    validate(withPropertiesRecord);
                }
                Map<String, String> properties = new HashMap<>();
                // Flattens the options into string pairs. Their order in the argument list follows
                // the map's iteration order.
                LangRecordParseUtil.recordToMap(properties, withPropertiesRecord);
                List<Expression> argList = new ArrayList<>();
                // Builds the source call's arguments as dataverse, bucket, pair count, then the
                // key and value of each pair. For example, one option gives ("dv", "b", 1, key,
                // value), five arguments in all.
                argList.add(new LiteralExpr(new StringLiteral(bucketDataverseName)));
                argList.add(new LiteralExpr(new StringLiteral(bucketName)));
                argList.add(new LiteralExpr(new IntegerLiteral(properties.size())));
                properties.forEach((key, value) -> {
                    argList.add(new LiteralExpr(new StringLiteral(key)));
                    argList.add(new LiteralExpr(new StringLiteral(value)));
                });
                // The query assembled here is UPSERT INTO the shadow dataset SELECT VALUE of the
                // bucket variable, FROM the source call bound to that variable, with the optional
                // filter as the WHERE clause.
                CallExpr datasourcecallfunction = new CallExpr(CBConstants.DCP_SOURCE_FID, argList);
                FromTerm fromTerm = new FromTerm(datasourcecallfunction, fromTermLeftExpr, null, null);
                FromClause fromClause = new FromClause(Arrays.asList(fromTerm));
                SelectBlock selectBlock = new SelectBlock(selectClause, fromClause, null, whereClause, null, null, null);
                SelectSetOperation selectSetOperation = new SelectSetOperation(new SetOperationInput(selectBlock, null),
                        null);
                SelectExpression body = new SelectExpression(null, selectSetOperation, null, null, true);
                Query query = new Query(false, true, body, 0);
                UpsertStatement stmtUpsert = new UpsertStatement(new Identifier(shadow.getDataverseName()),
                        new Identifier(shadow.getDatasetName()), query, -1, null, null);
                CompiledStatements.CompiledUpsertStatement clfrqs =
                        new CompiledStatements.CompiledUpsertStatement(stmtUpsert.getDataverseName().getValue(),
                                stmtUpsert.getDatasetName().getValue(), query, stmtUpsert.getVarCounter(), null, null);
                // Each upsert is rewritten and compiled into its own job spec. The list order
                // matches shadows, which combine relies on.
                shadowConnectJobs.add(statementExecutor.rewriteCompileQuery(hcc, metadataProvider, query, clfrqs));
            }
            // The merged spec replaces the per-shadow jobs, which are never started on their own.
            JobSpecification specs = combine(listener, metadataProvider, shadowConnectJobs, shadows);
            if (specs == null) {
                return false;
            }
            // Tags the job with the bucket's entity id so its job events can be attributed to this
            // bucket's listener.
            specs.setProperty("ActiveJob", bucket.getActiveEntityId());
            // Subscribes before the job starts, so a quick state change is not missed between
            // startJob and sync.
            WaitForStateSubscriber stateSubscriber = new WaitForStateSubscriber(listener,
                    EnumSet.of(ActivityState.RUNNING, ActivityState.TEMPORARILY_FAILED, ActivityState.PERMANENTLY_FAILED));
            hcc.startJob(specs);

            // Blocks until the listener reaches one of the three states. A failure recorded by the
            // subscriber is rethrown, and the catch below wraps it.
            stateSubscriber.sync();
            if (stateSubscriber.getFailure() != null) {
                throw stateSubscriber.getFailure();
            }
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARN, "Failed to connect bucket " + bucket, e);
            throw HyracksDataException.create(e);
        }
    }

    /**
     * Lock order for a connect is a dataverse read lock, then a write lock on the active entity
     * named "dataverse.bucket". Both are added to the provider's lock list, which the caller must
     * unlock.
     */
    public static void lock(IMetadataLockManager lockManager, MetadataProvider metadataProvider,
            String bucketDataverseName, String bucketName) throws AlgebricksException {
        lockManager.acquireDataverseReadLock(metadataProvider.getLocks(), bucketDataverseName);
        lockManager.acquireActiveEntityWriteLock(metadataProvider.getLocks(),
                bucketDataverseName + '.' + bucketName);
    }

    /**
     * The listener gets an infinite retry policy and the node locations from the cluster state
     * manager at creation time.
     */
    public static BucketEventsListener createListener(IStatementExecutor statementExecutor,
            ICcApplicationContext appCtx, IHyracksClientConnection hcc, Bucket bucket, List<Dataset> shadows,
            RecordConstructor withProperties) throws HyracksDataException {
        return new BucketEventsListener(bucket, shadows, statementExecutor, appCtx, hcc, withProperties,
                BucketDatasource.getLocations(appCtx.getClusterStateManager()), new InfiniteRetryPolicyFactory());
    }

    /**
     * Checks that enough writable-dataset slots remain for the required number of new shadows.
     * Each active bucket listener consumes one slot per dataset it serves.
     */
    private static void ensureShadowsMemory(ICcApplicationContext appCtx, int required) throws RemoteException,
            AlgebricksException, AnalyticsHyracksException {
        int maxActiveWritableDatasets = appCtx.getStorageProperties().getMaxActiveWritableDatasets();
        // Rejects a request larger than the whole budget without reading metadata.
        if (required > maxActiveWritableDatasets) {
            throw new AnalyticsHyracksException(17, new Serializable[] { maxActiveWritableDatasets });
        }
        // The budget is reduced by the dataset count of every currently active bucket. Buckets
        // with no listener or an inactive one cost nothing.
        int remainingBudget = maxActiveWritableDatasets;
        MetadataTransactionContext readOnlyTxn = MetadataManager.INSTANCE.beginTransaction();
        try {
            List<Bucket> buckets = CBMetadataUtil.getBuckets(readOnlyTxn);
            ActiveNotificationHandler notificationHandler =
                    (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
            for (Bucket bucket : buckets) {
                IActiveEntityController listener =
                        (IActiveEntityController) notificationHandler.getListener(bucket.getActiveEntityId());
                if (listener != null && listener.isActive()) {
                    remainingBudget -= listener.getDatasets().size();
                    // Checking after each subtraction fails as soon as the running total leaves
                    // too little. For example, with a budget of 8 and 3 required, active buckets
                    // of 4 and 2 datasets leave 4, then 2, so the check fails on the second
                    // bucket.
                    if (remainingBudget < required) {
                        throw new AnalyticsHyracksException(17, new Serializable[] { maxActiveWritableDatasets });
                    }
                }
            }
        } finally {
            // The read-only transaction is committed on every path, including the throw from
            // inside the loop.
            MetadataManager.INSTANCE.commitTransaction(readOnlyTxn);
        }
    }
}
