/*
 * Extends the query translator so that only a fixed set of statement kinds is accepted, and so
 * that dataverse, dataset and index DDL is tied to the bucket and link metadata kept beside
 * datasets. Each bucket-related DDL handler wraps its work in lock() and unlock(). lock() takes
 * the shared rebalance read lock without waiting and then the connection read lock. Creating a
 * dataverse also adds a "Local" link. Dropping a dataverse is refused while a bucket listener in
 * it is active, and otherwise removes its links and buckets. A shadow dataset is created under
 * metadata locks in two committed steps around a storage job. Failures clean up the bucket if no
 * shadow dataset still uses it, and any follow-up metadata step that fails halts the process.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.BucketEventsListener;
import com.couchbase.analytics.metadata.CBMetadataExtension;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.metadata.ShadowDataset;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.analytics.util.NsServerUtil;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.asterix.active.IActiveEntityEventsListener;
import org.apache.asterix.app.active.ActiveEntityEventsListener;
import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.app.translator.QueryTranslator;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.config.DatasetConfig;
import org.apache.asterix.common.config.GlobalConfig;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.ACIDException;
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.metadata.LockList;
import org.apache.asterix.common.utils.JobUtils;
import org.apache.asterix.compiler.provider.ILangCompilationProvider;
import org.apache.asterix.lang.common.base.Statement;
import org.apache.asterix.lang.common.statement.CreateDataverseStatement;
import org.apache.asterix.lang.common.statement.CreateIndexStatement;
import org.apache.asterix.lang.common.statement.DataverseDropStatement;
import org.apache.asterix.lang.common.statement.DropDatasetStatement;
import org.apache.asterix.lang.common.statement.IndexDropStatement;
import org.apache.asterix.lang.common.struct.Identifier;
import org.apache.asterix.metadata.IDatasetDetails;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.metadata.entities.Datatype;
import org.apache.asterix.metadata.entities.Dataverse;
import org.apache.asterix.metadata.entities.InternalDatasetDetails;
import org.apache.asterix.metadata.utils.DatasetUtil;
import org.apache.asterix.metadata.utils.MetadataLockUtil;
import org.apache.asterix.object.base.AdmObjectNode;
import org.apache.asterix.om.types.ARecordType;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.IAType;
import org.apache.asterix.om.utils.RecordUtil;
import org.apache.asterix.transaction.management.service.transaction.DatasetIdFactory;
import org.apache.asterix.translator.IRequestParameters;
import org.apache.asterix.translator.SessionOutput;
import org.apache.asterix.translator.util.ValidateUtil;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.SourceLocation;
import org.apache.hyracks.api.job.JobSpecification;
import org.apache.hyracks.util.ExitUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Unsupported statements are rejected in validateOperation before any handler runs. The overridden
 * handlers add permission checks and the two process-wide read locks around the base translator's
 * work.
 */
public class CBStatementExecutor extends QueryTranslator {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Comes from the application context. Statements only ever take its read side, and only with
     * tryLock, so a DDL statement fails at once instead of waiting while another thread holds the
     * write side.
     */
    private final ReentrantReadWriteLock rebalanceLock;
    /**
     * Read side taken after the rebalance lock and with a blocking lock() call; unlock() releases
     * it first, which is the reverse of the order lock() took them in.
     */
    private final ReentrantReadWriteLock connectionLock;
    /**
     * Cached at construction and used only by unregisterActiveListener; doDropDataverse fetches
     * the same handler again from appCtx.
     */
    private final ActiveNotificationHandler activeEventHandler;

    /**
     * Both casts assume the context is an IAnalyticsApplicationContext with an
     * ActiveNotificationHandler; any other context type makes construction fail with
     * ClassCastException.
     */
    public CBStatementExecutor(ICcApplicationContext appCtx, List<Statement> statements, SessionOutput output,
            ILangCompilationProvider compliationProvider, ExecutorService executorService) {
        super(appCtx, statements, output, compliationProvider, executorService);
        this.rebalanceLock = ((IAnalyticsApplicationContext) appCtx).getRebalanceLock();
        this.connectionLock = ((IAnalyticsApplicationContext) appCtx).getConnectionLock();
        this.activeEventHandler = (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
    }

    /**
     * Runs the allowlist check before the base validation, so an unsupported kind fails with
     * analytics error 18, carrying the kind's name, without reaching any base check.
     */
    @Override
    public void validateOperation(ICcApplicationContext appCtx, Dataverse defaultDataverse, Statement stmt)
            throws AlgebricksException {
        if (!isSupportedStatement(stmt.getKind())) {
            throw new AnalyticsAlgebricksException(18, stmt.getSourceLocation(),
                    stmt.getKind().toString());
        }
        super.validateOperation(appCtx, defaultDataverse, stmt);
    }

    /**
     * Returns true for exactly the thirteen listed kinds and false for any other kind, including
     * kinds added to the enum later.
     */
    private boolean isSupportedStatement(Statement.Kind kind) {
        switch (kind) {
            case DATASET_DECL:
            case DATAVERSE_DECL:
            case DATAVERSE_DROP:
            case DATASET_DROP:
            case QUERY:
            case SET:
            case CREATE_INDEX:
            case CREATE_DATAVERSE:
            case INDEX_DROP:
            case EXTENSION:
            case TYPE_DECL:
            case TYPE_DROP:
            case LOAD:
                return true;
            default:
                return false;
        }
    }

    /**
     * The cluster-admin check runs before the base handler, so a caller without that permission is
     * rejected before any metadata is read or locked.
     */
    @Override
    protected void handleCreateDataverseStatement(MetadataProvider metadataProvider, Statement stmt,
            IRequestParameters requestParameters) throws Exception {
        AuthUtil.validateClusterAdminPermission(metadataProvider.getApplicationContext(), requestParameters);
        super.handleCreateDataverseStatement(metadataProvider, stmt, requestParameters);
    }

    /**
     * Same ordering as dataverse creation: the permission check comes first, then the base drop
     * with its own locking.
     */
    @Override
    protected void handleDataverseDropStatement(MetadataProvider metadataProvider, Statement stmt,
            IHyracksClientConnection hcc, IRequestParameters requestParameters) throws Exception {
        AuthUtil.validateClusterAdminPermission(metadataProvider.getApplicationContext(), requestParameters);
        super.handleDataverseDropStatement(metadataProvider, stmt, hcc, requestParameters);
    }

    /**
     * Runs entirely under lock(). The mdTxnCtx parameter is reassigned to a fresh transaction, so
     * the link is committed separately from whatever the base call did with the original one.
     */
    @Override
    protected boolean doCreateDataverseStatement(MetadataTransactionContext mdTxnCtx, MetadataProvider metadataProvider,
            CreateDataverseStatement stmtCreateDataverse) throws Exception {
        lock();
        try {
            boolean created = super.doCreateDataverseStatement(mdTxnCtx, metadataProvider, stmtCreateDataverse);
            String dataverseName = stmtCreateDataverse.getDataverseName().getValue();
            NsServerUtil.logInfo(metadataProvider, "Created dataverse \"" + dataverseName + "\".");
            // When the base call returns false, no link is added, but the log line above has still
            // been written.
            if (created) {
                try {
                    mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
                    MetadataManager.INSTANCE.addEntity(mdTxnCtx, new Link(dataverseName, "Local",
                            AdmObjectNode.EMPTY));
                    MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
                } catch (Throwable th) {
                    LOGGER.fatal("Successfully created a dataverse but not a local link", th);
                    ExitUtil.halt(8);
                }
            }
            return created;
        } finally {
            unlock();
        }
    }

    /**
     * Refuses the drop while any bucket in the dataverse is connected. After a successful base
     * drop, it removes the dataverse's links and buckets in one extra metadata transaction.
     */
    @Override
    protected boolean doDropDataverse(DataverseDropStatement stmtDelete, SourceLocation sourceLoc,
            MetadataProvider metadataProvider, IHyracksClientConnection hcc) throws Exception {
        lock();
        try {
            ActiveNotificationHandler activeEventHandler =
                    (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
            IActiveEntityEventsListener[] activeListeners = activeEventHandler.getEventListeners();
            String dataverseName = stmtDelete.getDataverseName().getValue();
            // Only BucketEventsListener instances are inspected. One that is active and whose
            // bucket is in this dataverse throws error 32 with the dataverse and link names,
            // before anything is dropped. Inactive listeners and listeners of other dataverses are
            // skipped.
            for (IActiveEntityEventsListener listener : activeListeners) {
                if (listener instanceof BucketEventsListener) {
                    BucketEventsListener bucketListener = (BucketEventsListener) listener;
                    if (bucketListener.isActive()
                            && bucketListener.getBucket().getDataverseName().equals(dataverseName)) {
                        throw new AnalyticsHyracksException(32, dataverseName,
                                bucketListener.getBucket().getLinkName());
                    }
                }
            }
            boolean dropped = super.doDropDataverse(stmtDelete, sourceLoc, metadataProvider, hcc);
            NsServerUtil.logInfo(metadataProvider, "Dropped dataverse \"" + dataverseName + "\".");
            // Links are deleted first, then buckets. Each bucket's active listener is unregistered
            // before its metadata entity is deleted, and one commit covers all the deletions.
            if (dropped) {
                try {
                    MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
                    List<Link> links = CBMetadataUtil.getLinks(mdTxnCtx, dataverseName);
                    for (Link link : links) {
                        MetadataManager.INSTANCE.deleteEntity(mdTxnCtx, link);
                    }
                    List<Bucket> buckets = CBMetadataUtil.getBuckets(mdTxnCtx, dataverseName);
                    for (Bucket b : buckets) {
                        unregisterActiveListener(b);
                        MetadataManager.INSTANCE.deleteEntity(mdTxnCtx, b);
                    }
                    MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
                } catch (Throwable th) {
                    LOGGER.fatal("Successfully dropped a dataverse but not its buckets and links", th);
                    ExitUtil.halt(8);
                }
            }
            return dropped;
        } finally {
            unlock();
        }
    }

    /**
     * Shadow dataset declarations are routed to handleCreateShadowDataset, and every other dataset
     * declaration goes to the base handler. Both paths run between lock() and unlock().
     */
    @Override
    public void handleCreateDatasetStatement(MetadataProvider metadataProvider, Statement stmt,
            IHyracksClientConnection hcc, IRequestParameters requestParameters) throws Exception {
        lock();
        try {
            // The resolved active dataverse is passed both as the dataset's dataverse and as the
            // bucket's dataverse, so the bucket is looked up in the same dataverse as the new
            // dataset. A missing nodegroup identifier becomes null, which makes
            // doCreateShadowDataset configure one.
            if (stmt instanceof ShadowDatasetDecl) {
                ShadowDatasetDecl sdd = (ShadowDatasetDecl) stmt;
                SourceLocation sourceLoc = sdd.getSourceLocation();
                String dataverseName = getActiveDataverse(sdd.getDataverse());
                Identifier nodeGroupId = sdd.getNodegroupName();
                handleCreateShadowDataset(metadataProvider, hcc, requestParameters, dataverseName,
                        sdd.getName().getValue(), sdd.getItemTypeDataverse().getValue(),
                        sdd.getItemTypeName().getValue(), sdd.getMetaItemTypeDataverse().getValue(),
                        sdd.getMetaItemTypeName().getValue(), nodeGroupId == null ? null : nodeGroupId.getValue(),
                        sdd.getCompactionPolicy(), sdd.getCompactionPolicyProperties(), sdd.getIfNotExists(),
                        dataverseName, ((ShadowDetailsDecl) sdd.getDatasetDetailsDecl()).getLinkName(),
                        ((ShadowDetailsDecl) sdd.getDatasetDetailsDecl()).getBucketName(), sdd.getHints(),
                        ((ShadowDetailsDecl) sdd.getDatasetDetailsDecl()).getPartitioningExprs(),
                        ((ShadowDetailsDecl) sdd.getDatasetDetailsDecl()).getKeySourceIndicators(),
                        ((ShadowDetailsDecl) sdd.getDatasetDetailsDecl()).isAutogenerated(),
                        ((ShadowDetailsDecl) sdd.getDatasetDetailsDecl()).getFilterField(),
                        ((ShadowDetailsDecl) sdd.getDatasetDetailsDecl()).getWhereClauseExpressionBody(), sourceLoc);
            } else {
                super.handleCreateDatasetStatement(metadataProvider, stmt, hcc, requestParameters);
            }
        } finally {
            unlock();
        }
    }

    /**
     * tryLock on the read side returns false when another thread holds the write lock, and that
     * case throws error 20 immediately. The connection read lock is taken only after the rebalance
     * lock succeeds, and it may block.
     */
    private void lock() throws AnalyticsHyracksException {
        if (!rebalanceLock.readLock().tryLock()) {
            throw new AnalyticsHyracksException(20);
        }
        connectionLock.readLock().lock();
    }

    /**
     * Must be paired with a successful lock(). Releasing a read lock the thread does not hold
     * makes ReentrantReadWriteLock throw IllegalMonitorStateException.
     */
    private void unlock() {
        connectionLock.readLock().unlock();
        rebalanceLock.readLock().unlock();
    }

    /**
     * Acquires all metadata locks into the provider's LockList and then creates the dataset. On
     * any failure it logs, removes the bucket if no shadow dataset references it, and rethrows the
     * original error. The finally block releases every lock in the list whether or not creation
     * succeeded.
     */
    private static void handleCreateShadowDataset(MetadataProvider metadataProvider, IHyracksClientConnection hcc,
            IRequestParameters requestParameters, String dataverseName, String datasetName,
            String itemTypeDataverseName, String itemTypeName, String metaItemTypeDataverseName,
            String metaItemTypeName, String nodegroupName, String compactionPolicy,
            Map<String, String> compactionPolicyProperties, boolean ifNotExists, String bucketDataverseName,
            String bucketLinkName, String bucketName, Map<String, String> hints,
            List<List<String>> partitioningExprs, List<Integer> keySourceIndicators, boolean autogenerated,
            List<String> filterField, String whereClause, SourceLocation sourceLoc) throws Exception {
        IMetadataLockManager lockManager = metadataProvider.getApplicationContext().getMetadataLockManager();
        // Qualified names are built as dataverse, dot, name; for example item type "T" in
        // dataverse "Default" gives "Default.T". The isDefaultCompactionPolicy flag is true
        // exactly when no compaction policy was given, so no merge-policy lock is taken in that
        // case.
        createDatasetBegin(lockManager, metadataProvider.getLocks(), dataverseName, itemTypeDataverseName,
                itemTypeDataverseName + '.' + itemTypeName, metaItemTypeDataverseName,
                metaItemTypeDataverseName + '.' + metaItemTypeName, nodegroupName, compactionPolicy,
                dataverseName + '.' + datasetName, compactionPolicy == null, bucketDataverseName, bucketLinkName,
                bucketName);
        try {
            doCreateShadowDataset(metadataProvider, hcc, requestParameters, dataverseName, datasetName,
                    itemTypeDataverseName, itemTypeName, metaItemTypeDataverseName, metaItemTypeName, nodegroupName,
                    compactionPolicy, compactionPolicyProperties, ifNotExists, bucketDataverseName, bucketLinkName,
                    bucketName, hints, partitioningExprs, keySourceIndicators, autogenerated, filterField,
                    whereClause, sourceLoc);
            NsServerUtil.logInfo(metadataProvider, "Created dataset \"" + datasetName + "\" on bucket \""
                    + bucketName + "\".");
        } catch (Throwable th) {
            LOGGER.warn("Failed to create a dataset", th);
            // Runs while the dataset-creation locks are still in the same LockList;
            // ConnectLinkStatement.lock adds the bucket-level locks to that list.
            dropBucketIfItHasNoShadow(lockManager, metadataProvider.getLocks(), bucketDataverseName, bucketLinkName,
                    bucketName);
            throw th;
        } finally {
            metadataProvider.getLocks().unlock();
        }
    }

    /**
     * Takes link-connection locks into the caller's LockList and leaves releasing them to the
     * caller. If the bucket exists, all datasets of the bucket's dataverse are passed to
     * CBMetadataExtension.dropIfNoShadows. A missing bucket just commits an empty transaction. Any
     * failure halts the process because the bucket state can no longer be trusted to match the
     * datasets.
     */
    public static void dropBucketIfItHasNoShadow(IMetadataLockManager lockMgr, LockList locks,
            String bucketDataverseName, String bucketLinkName, String bucketName) {
        try {
            ConnectLinkStatement.lock(lockMgr, locks, bucketDataverseName, bucketLinkName, bucketName);
            MetadataTransactionContext txnCtx = MetadataManager.INSTANCE.beginTransaction();
            Bucket bucket = CBMetadataUtil.getBucket(txnCtx, bucketDataverseName, bucketLinkName, bucketName);
            if (bucket != null) {
                List<Dataset> datasets = MetadataManager.INSTANCE.getDataverseDatasets(txnCtx, bucketDataverseName);
                CBMetadataExtension.dropIfNoShadows(txnCtx, bucket, datasets);
            }
            MetadataManager.INSTANCE.commitTransaction(txnCtx);
        } catch (Throwable th) {
            LOGGER.fatal("Inconsistent state... Failed to create a dataset and then failed to remove the bucket", th);
            ExitUtil.halt(8);
        }
    }

    /**
     * Read-locks each distinct dataverse and data type involved, plus the nodegroup and merge
     * policy when they are given. The equality checks skip names already locked. For example, a
     * dataset and its item type in "A" with a meta type in "B" read-lock "A" once and "B" once.
     */
    private static void createDatasetBegin(IMetadataLockManager lockMgr, LockList locks, String dataverseName,
            String itemTypeDataverseName, String itemTypeFullyQualifiedName, String metaItemTypeDataverseName,
            String metaItemTypeFullyQualifiedName, String nodeGroupName, String compactionPolicyName,
            String datasetFullyQualifiedName, boolean isDefaultCompactionPolicy, String bucketDataverseName,
            String bucketLinkName, String bucketName) throws AlgebricksException {
        lockMgr.acquireDataverseReadLock(locks, dataverseName);
        if (!dataverseName.equals(itemTypeDataverseName)) {
            lockMgr.acquireDataverseReadLock(locks, itemTypeDataverseName);
        }
        if (metaItemTypeDataverseName != null && !metaItemTypeDataverseName.equals(dataverseName)
                && !metaItemTypeDataverseName.equals(itemTypeDataverseName)) {
            lockMgr.acquireDataverseReadLock(locks, metaItemTypeDataverseName);
        }
        lockMgr.acquireDataTypeReadLock(locks, itemTypeFullyQualifiedName);
        if (metaItemTypeFullyQualifiedName != null
                && !metaItemTypeFullyQualifiedName.equals(itemTypeFullyQualifiedName)) {
            lockMgr.acquireDataTypeReadLock(locks, metaItemTypeFullyQualifiedName);
        }
        if (nodeGroupName != null) {
            lockMgr.acquireNodeGroupReadLock(locks, nodeGroupName);
        }
        if (!isDefaultCompactionPolicy) {
            lockMgr.acquireMergePolicyReadLock(locks, compactionPolicyName);
        }
        // The link is only read-locked under the extension's name, while the bucket's active
        // entity and the dataset itself are write-locked, because creation may create the bucket
        // and always adds the dataset.
        lockMgr.acquireExtensionReadLock(locks, "CouchbaseMetadataExtension",
                Link.getFullyQualifiedName(bucketDataverseName, bucketLinkName));
        lockMgr.acquireActiveEntityWriteLock(locks,
                Bucket.getFullyQualifiedName(bucketDataverseName, bucketLinkName, bucketName));
        lockMgr.acquireDatasetWriteLock(locks, datasetFullyQualifiedName);
    }

    /**
     * Writes the dataset record with pending-op value 1 and commits it, then runs the storage
     * creation job. In a new transaction it replaces the record with one whose pending op is 0. If
     * a failure happens after the first commit, a drop job runs and the record is removed.
     */
    private static void doCreateShadowDataset(MetadataProvider metadataProvider, IHyracksClientConnection hcc,
            IRequestParameters requestParameters, String dataverseName, String datasetName,
            String itemTypeDataverseName, String itemTypeName, String metaItemTypeDataverseName,
            String metaItemTypeName, String nodegroupName, String compactionPolicy,
            Map<String, String> compactionPolicyProperties, boolean ifNotExists, String bucketDataverseName,
            String bucketLinkName, String bucketName, Map<String, String> hints,
            List<List<String>> partitioningExprs, List<Integer> keySourceIndicators, boolean autogenerated,
            List<String> filterField, String whereClause, SourceLocation sourceLoc) throws Exception {
        // Moves to ADDED_PENDINGOP_RECORD_TO_METADATA only after the pending record is committed.
        // The catch block compensates only in that state; earlier failures just abort the open
        // transaction.
        MutableObject<JobUtils.ProgressState> progress = new MutableObject<>(JobUtils.ProgressState.NO_PROGRESS);
        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        // True exactly while mdTxnCtx is begun and not yet committed, so the catch block aborts
        // only a transaction that is still open.
        boolean bActiveTxn = true;
        metadataProvider.setMetadataTxnContext(mdTxnCtx);
        Dataset dataset = null;
        ICcApplicationContext appCtx = metadataProvider.getApplicationContext();
        ActiveNotificationHandler notificationHandler =
                (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
        Bucket bucket = null;
        try {
            IDatasetDetails datasetDetails = null;
            Dataset ds = metadataProvider.findDataset(dataverseName, datasetName);
            // An existing dataset ends the call quietly when ifNotExists is set, committing the
            // read-only transaction. Otherwise it throws CompilationException 1072 with the
            // dataset and dataverse names.
            if (ds != null) {
                if (ifNotExists) {
                    MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
                    return;
                } else {
                    throw new CompilationException(1072, sourceLoc, datasetName, dataverseName);
                }
            }
            Datatype dt = MetadataManager.INSTANCE.getDatatype(metadataProvider.getMetadataTxnContext(),
                    itemTypeDataverseName, itemTypeName);
            if (dt == null) {
                throw new AnalyticsAlgebricksException(35, sourceLoc, itemTypeName);
            }
            // The bucket returned here supplies the name and external flag for the
            // manager-permission check, and the active entity id used to find its listener.
            bucket = CBMetadataUtil.getBucketOrCreate(requestParameters, metadataProvider, mdTxnCtx,
                    ((IAnalyticsApplicationContext) appCtx).getNsServerHelper(), bucketDataverseName, bucketLinkName,
                    bucketName);
            // When requestParameters is null, the manager-permission check is skipped entirely.
            if (requestParameters != null) {
                AuthUtil.validateManagerPermissions(appCtx, requestParameters, bucket.getBucketName(),
                        bucket.isExternal());
            }
            ActiveEntityEventsListener listener =
                    (ActiveEntityEventsListener) notificationHandler.getListener(bucket.getActiveEntityId());
            // A dataset cannot be attached while the bucket's listener is active, which fails with
            // error 34. A non-null inactive listener is kept so the finished dataset can be
            // registered with it at the end.
            if (listener != null && listener.isActive()) {
                throw new AnalyticsAlgebricksException(34, sourceLoc, bucketName,
                        bucket.getLinkName());
            }
            // An explicit nodegroup name is used as given; otherwise configureNodegroupForDataset
            // picks one from the hints and names.
            String ngName = nodegroupName != null ? nodegroupName
                    : configureNodegroupForDataset(appCtx, hints, dataverseName, datasetName, metadataProvider,
                            sourceLoc);
            // With no policy, "prefix" and the global default properties are used unvalidated; a
            // named policy is validated with its properties in the current transaction.
            if (compactionPolicy == null) {
                compactionPolicy = "prefix";
                compactionPolicyProperties = GlobalConfig.DEFAULT_COMPACTION_POLICY_PROPERTIES;
            } else {
                validateCompactionPolicy(compactionPolicy, compactionPolicyProperties, mdTxnCtx, false, sourceLoc);
            }
            IAType itemType = dt.getDatatype();
            // The item type must be an OBJECT, or error 36 is thrown. A meta type is looked up
            // only when both its names are non-null, and if present it must also be an OBJECT, or
            // error 37. These checks make the two ARecordType casts below succeed, and metaRecType
            // stays null when there is no meta type.
            if (itemType.getTypeTag() != ATypeTag.OBJECT) {
                throw new AnalyticsAlgebricksException(36, sourceLoc);
            }
            IAType metaItemType = null;
            if (metaItemTypeDataverseName != null && metaItemTypeName != null) {
                metaItemType = metadataProvider.findType(metaItemTypeDataverseName, metaItemTypeName);
            }
            if (metaItemType != null && metaItemType.getTypeTag() != ATypeTag.OBJECT) {
                throw new AnalyticsAlgebricksException(37, sourceLoc);
            }
            ARecordType metaRecType = (ARecordType) metaItemType;
            ARecordType aRecordType = (ARecordType) itemType;
            // Returns one type per partitioning expression; these become the primary-key types,
            // and a field that fails validation throws with sourceLoc.
            List<IAType> partitioningTypes = ValidateUtil.validatePartitioningExpressions(aRecordType, metaRecType,
                    partitioningExprs, keySourceIndicators, autogenerated, sourceLoc);
            if (filterField != null) {
                ValidateUtil.validateFilterField(aRecordType, filterField, sourceLoc);
            }
            // The same partitioningExprs list is passed both as the partitioning keys and as the
            // primary keys, with a B-tree file structure and hash partitioning.
            datasetDetails = new InternalDatasetDetails(InternalDatasetDetails.FileStructure.BTREE,
                    InternalDatasetDetails.PartitioningStrategy.HASH, partitioningExprs, partitioningExprs,
                    keySourceIndicators, partitioningTypes, autogenerated, filterField);
            // Lazily seeds the id factory from the most recent dataset id in metadata before
            // generating one, so a new id continues from existing ones.
            if (!DatasetIdFactory.isInitialized()) {
                DatasetIdFactory.initialize(MetadataManager.INSTANCE.getMostRecentDatasetId());
            }
            // The pending-op argument 1 marks the record as unfinished; it is replaced by a copy
            // with pending op 0 after the creation job succeeds.
            dataset = new ShadowDataset(dataverseName, datasetName, itemTypeDataverseName, itemTypeName,
                    metaItemTypeDataverseName, metaItemTypeName, ngName, compactionPolicy, compactionPolicyProperties,
                    datasetDetails, hints, DatasetIdFactory.generateDatasetId(),
                    1, bucket.getDataverseName(), bucket.getLinkName(),
                    bucket.getBucketName(), whereClause);
            MetadataManager.INSTANCE.addDataset(metadataProvider.getMetadataTxnContext(), dataset);
            JobSpecification jobSpec = DatasetUtil.createDatasetJobSpec(dataset, metadataProvider);
            // #. commit the existing transaction before calling runJob.
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            // From here a failure must not abort mdTxnCtx, because that transaction is already
            // committed.
            bActiveTxn = false;
            // Set only after the commit, so the compensation path below runs only when a pending
            // record is actually stored.
            progress.setValue(JobUtils.ProgressState.ADDED_PENDINGOP_RECORD_TO_METADATA);
            JobUtils.runJob(hcc, jobSpec, true);
            // #. begin a new transaction
            mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
            bActiveTxn = true;
            metadataProvider.setMetadataTxnContext(mdTxnCtx);
            // #. finish the update
            // 1. delete the record from the metadata which has a pending
            // op
            // 2. add a new record to the metadata which doesn't have a
            // pending op
            MetadataManager.INSTANCE.dropDataset(metadataProvider.getMetadataTxnContext(), dataverseName, datasetName);
            // The same Dataset object is reused with its pending op cleared; dropping and
            // re-adding it replaces the pending record with the finished one.
            dataset.setPendingOp(0);
            MetadataManager.INSTANCE.addDataset(metadataProvider.getMetadataTxnContext(), dataset);
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            // Registers the dataset only after the final commit, so a listener never sees a
            // dataset whose record is still pending.
            if (listener != null) {
                listener.add(dataset);
            }
        } catch (Exception e) {
            // Aborts only a still-open transaction; after commitTransaction has succeeded,
            // bActiveTxn is false and the abort is skipped.
            if (bActiveTxn) {
                abort(e, e, mdTxnCtx);
            }
            // Compensation runs the drop job for whatever storage the creation job made, then
            // removes the pending record. A failure in the drop job is attached to e as
            // suppressed, and the record removal is still attempted.
            if (progress.getValue() == JobUtils.ProgressState.ADDED_PENDINGOP_RECORD_TO_METADATA) {
                // #. execute compensation operations remove the dataset from
                // NC
                // remove the record from the metadata.
                mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
                bActiveTxn = true;
                metadataProvider.setMetadataTxnContext(mdTxnCtx);
                try {
                    // If building the drop job or committing fails, the transaction is still open
                    // and gets aborted; if runJob itself fails, bActiveTxn is already false and no
                    // abort is done.
                    JobSpecification jobSpec = DatasetUtil.dropDatasetJobSpec(dataset, metadataProvider);
                    // #. commit the existing transaction before calling
                    // runJob.
                    MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
                    bActiveTxn = false;
                    JobUtils.runJob(hcc, jobSpec, true);
                } catch (Exception e2) {
                    e.addSuppressed(e2);
                    if (bActiveTxn) {
                        abort(e, e2, mdTxnCtx);
                    }
                }

                // #. begin a new transaction
                mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
                metadataProvider.setMetadataTxnContext(mdTxnCtx);
                try {
                    // #. finish the drop operation
                    MetadataManager.INSTANCE.dropDataset(metadataProvider.getMetadataTxnContext(), dataverseName,
                            datasetName);
                    MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
                } catch (Exception e2) {
                    // If even the record removal fails, the metadata keeps a pending dataset, so
                    // an IllegalStateException wrapping the original error replaces it.
                    e.addSuppressed(e2);
                    abort(e, e2, mdTxnCtx);
                    throw new IllegalStateException("System is inconsistent state: pending dataset("
                            + dataverseName + "." + datasetName + ") couldn't be removed from the metadata", e);
                }
            }
            // Rethrows the original failure after compensation, so callers see the first cause
            // rather than a cleanup error.
            throw e;
        }
    }

    /**
     * Takes lock() and the drop-dataset metadata locks, checks permissions, and finds the
     * dataset's bucket before the base drop. Bucket cleanup sits in an inner finally so it runs
     * even when the base drop fails. The success log is written only after all locks are released
     * and no exception occurred.
     */
    @Override
    public void handleDatasetDropStatement(MetadataProvider metadataProvider, Statement stmt,
            IHyracksClientConnection hcc, IRequestParameters requestParameters) throws Exception {
        lock();
        DropDatasetStatement stmtDelete = (DropDatasetStatement) stmt;
        String datasetName = stmtDelete.getDatasetName().getValue();
        Bucket bucket = null;
        try {
            String dataverseName = getActiveDataverse(stmtDelete.getDataverseName());
            MetadataLockUtil.dropDatasetBegin(lockManager, metadataProvider.getLocks(), dataverseName,
                    dataverseName + "." + datasetName);
            validatePermissionsOnDdl(metadataProvider, requestParameters, dataverseName, datasetName);
            // Must happen before the drop, because afterwards the ShadowDataset record that names
            // the bucket no longer exists. A non-shadow or missing dataset gives null and skips
            // bucket cleanup.
            bucket = getBucket(dataverseName, datasetName);
            try {
                super.handleDatasetDropStatement(metadataProvider, stmt, hcc, requestParameters);
            } finally {
                if (bucket != null) {
                    // drop bucket locks if any
                    metadataProvider.getLocks().reset();
                    dropBucketIfItHasNoShadow(lockManager, metadataProvider.getLocks(), bucket.getDataverseName(),
                            bucket.getLinkName(), bucket.getBucketName());
                }
            }
        } finally {
            metadataProvider.getLocks().unlock();
            unlock();
        }
        NsServerUtil.logInfo(metadataProvider, "Dropped dataset \"" + datasetName + "\".");
    }

    /**
     * Uses its own metadata transaction, committed on success and aborted on any throwable before
     * rethrowing. It returns null unless the dataset exists and is a ShadowDataset whose bucket
     * record is found.
     */
    private Bucket getBucket(String dataverseName, String datasetName) throws ACIDException, RemoteException, AlgebricksException {
        Bucket bucket = null;
        MetadataTransactionContext txnCtx = MetadataManager.INSTANCE.beginTransaction();
        try {
            Dataset ds = MetadataManager.INSTANCE.getDataset(txnCtx, dataverseName, datasetName);
            if (ds instanceof ShadowDataset) {
                ShadowDataset sds = (ShadowDataset) ds;
                bucket = CBMetadataUtil.getBucket(txnCtx, sds.getBucketDataverseName(), sds.getBucketLinkName(),
                        sds.getBucketName());
            }
            MetadataManager.INSTANCE.commitTransaction(txnCtx);
            return bucket;
        } catch (Throwable th) {
            MetadataManager.INSTANCE.abortTransaction(txnCtx);
            throw th;
        }
    }

    /**
     * Only B-tree indexes are allowed; any other index type fails with error 13 before lock() or
     * any metadata lock is taken. The base handler runs under the index-creation locks after the
     * bucket permission check, and all locks are released before the success log.
     */
    @Override
    public void handleCreateIndexStatement(MetadataProvider metadataProvider, Statement stmt,
            IHyracksClientConnection hcc, IRequestParameters requestParameters) throws Exception {
        CreateIndexStatement stmtCreateIndex = (CreateIndexStatement) stmt;
        if (stmtCreateIndex.getIndexType() != DatasetConfig.IndexType.BTREE) {
            throw new AnalyticsAlgebricksException(13, stmt.getSourceLocation());
        }
        String dataverseName = getActiveDataverse(stmtCreateIndex.getDataverseName());
        String datasetName = stmtCreateIndex.getDatasetName().getValue();
        lock();
        try {
            MetadataLockUtil.createIndexBegin(lockManager, metadataProvider.getLocks(), dataverseName,
                    RecordUtil.toFullyQualifiedName(dataverseName, datasetName));
            validatePermissionsOnDdl(metadataProvider, requestParameters, dataverseName, datasetName);
            super.handleCreateIndexStatement(metadataProvider, stmt, hcc, requestParameters);
        } finally {
            metadataProvider.getLocks().unlock();
            unlock();
        }
        NsServerUtil.logInfo(metadataProvider, "Created index \"" + stmtCreateIndex.getIndexName()
                + "\" on shadow dataset \"" + datasetName + "\".");
    }


    /**
     * Same locking and permission sequence as index creation, but the success log is written
     * inside the try, while the locks are still held.
     */
    @Override
    protected void handleIndexDropStatement(MetadataProvider metadataProvider, Statement stmt,
            IHyracksClientConnection hcc, IRequestParameters requestParameters) throws Exception {
        IndexDropStatement stmtIndexDrop = (IndexDropStatement) stmt;
        String datasetName = stmtIndexDrop.getDatasetName().getValue();
        String dataverseName = getActiveDataverse(stmtIndexDrop.getDataverseName());
        lock();
        try {
            MetadataLockUtil.dropIndexBegin(lockManager, metadataProvider.getLocks(), dataverseName,
                    RecordUtil.toFullyQualifiedName(dataverseName, datasetName));
            validatePermissionsOnDdl(metadataProvider, requestParameters, dataverseName, datasetName);
            super.handleIndexDropStatement(metadataProvider, stmt, hcc, requestParameters);
            NsServerUtil.logInfo(metadataProvider, "Dropped index \"" + stmtIndexDrop.getIndexName()
                    + "\" from shadow dataset \"" + datasetName + "\".");
        } finally {
            metadataProvider.getLocks().unlock();
            unlock();
        }
    }

    /**
     * After the base checks pass, each index key type must be BIGINT, DOUBLE or STRING. For
     * example, a key of type INTEGER at position i throws error 6 with that field's path and the
     * type name.
     */
    @Override
    protected void validateIndexKeyFields(CreateIndexStatement stmtCreateIndex,
            List<Integer> keySourceIndicators, ARecordType aRecordType, ARecordType metaRecordType,
            List<List<String>> indexFields, List<IAType> indexFieldTypes) throws AlgebricksException {
        super.validateIndexKeyFields(stmtCreateIndex, keySourceIndicators, aRecordType, metaRecordType,
                indexFields, indexFieldTypes);
        for (int i = 0, n = indexFieldTypes.size(); i < n; i++) {
            IAType fieldType = indexFieldTypes.get(i);
            switch (fieldType.getTypeTag()) {
                case BIGINT:
                case DOUBLE:
                case STRING:
                    break;
                default:
                    throw new AnalyticsAlgebricksException(6, stmtCreateIndex.getSourceLocation(),
                            String.valueOf(indexFields.get(i)), fieldType.getTypeName());
            }
        }
    }

    /**
     * Installs a new metadata transaction on the provider and looks up the dataset. Only a shadow
     * dataset requires manager permission on its bucket; any other dataset passes unchecked. The
     * transaction is committed in finally, so it is closed even when the permission check throws.
     */
    private void validatePermissionsOnDdl(MetadataProvider metadataProvider, IRequestParameters requestParameters,
            String dataverseName, String datasetName) throws Exception {
        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        metadataProvider.setMetadataTxnContext(mdTxnCtx);
        try {
            Dataset ds = metadataProvider.findDataset(dataverseName, datasetName);
            if (ds instanceof ShadowDataset) {
                ShadowDataset shadow = (ShadowDataset) ds;
                String bucketDataverseName = shadow.getBucketDataverseName();
                String linkName = shadow.getBucketLinkName();
                String bucketName = shadow.getBucketName();
                Bucket bucket = CBMetadataUtil.getBucket(mdTxnCtx, bucketDataverseName, linkName, bucketName);
                AuthUtil.validateManagerPermissions(appCtx, requestParameters, bucket.getBucketName(),
                        bucket.isExternal());
            }
        } finally {
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
        }
    }

    /**
     * Does nothing when no listener is registered for the bucket's active entity id; otherwise the
     * listener is unregistered from the shared handler.
     */
    private void unregisterActiveListener(Bucket bucket) throws HyracksDataException {
        ActiveEntityEventsListener bucketListener =
                (ActiveEntityEventsListener) activeEventHandler.getListener(bucket.getActiveEntityId());
        if (bucketListener != null) {
            bucketListener.unregister();
        }
    }
}
