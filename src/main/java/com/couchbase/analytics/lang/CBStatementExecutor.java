/*
 * Executes Analytics statements by extending the AsterixDB QueryTranslator. It rejects statement
 * kinds outside a fixed set, checks permissions, and wraps DDL between beforeDdl and afterDdl.
 * beforeDdl takes the rebalance read lock and the connection write lock, and afterDdl resumes any
 * suspended bucket listener and then releases both locks. Dataverse creation adds a Local link,
 * and dataverse drop removes that dataverse's links and buckets. A shadow dataset is built over a
 * bucket, scope and collection. While the dataset, its indexes or the dataset itself are changed,
 * the bucket's active listener is suspended through the shared suspendedListener field, which
 * afterDdl resumes. A bucket left with no shadow datasets after a failed create or a drop is
 * deleted, and any failure to keep metadata consistent halts the process.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.adapter.AnalyticsAdapterFactory;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.BucketEventsListener;
import com.couchbase.analytics.metadata.CBMetadataProvider;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.CbLinkReference;
import com.couchbase.analytics.metadata.CollectionReference;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.metadata.ShadowDataset;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.analytics.util.NsServerUtil;
import com.couchbase.analytics.util.StatementValidation;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

import org.apache.asterix.active.IActiveEntityEventsListener;
import org.apache.asterix.algebra.extension.ExtensionStatement;
import org.apache.asterix.app.active.ActiveEntityEventsListener;
import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.app.translator.QueryTranslator;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.api.IResponsePrinter;
import org.apache.asterix.common.config.DatasetConfig;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.ACIDException;
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.common.utils.JobUtils;
import org.apache.asterix.common.utils.StorageConstants;
import org.apache.asterix.compiler.provider.ILangCompilationProvider;
import org.apache.asterix.lang.common.base.Statement;
import org.apache.asterix.lang.common.statement.CreateDataverseStatement;
import org.apache.asterix.lang.common.statement.CreateIndexStatement;
import org.apache.asterix.lang.common.statement.DatasetDecl;
import org.apache.asterix.lang.common.statement.DataverseDropStatement;
import org.apache.asterix.lang.common.statement.DropDatasetStatement;
import org.apache.asterix.lang.common.statement.IndexDropStatement;
import org.apache.asterix.lang.common.expression.TypeReferenceExpression;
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
import org.apache.asterix.metadata.utils.MetadataConstants;
import org.apache.asterix.om.types.ARecordType;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.IAType;
import org.apache.asterix.transaction.management.service.transaction.DatasetIdFactory;
import org.apache.asterix.translator.IRequestParameters;
import org.apache.asterix.translator.SessionOutput;
import org.apache.asterix.translator.util.ValidateUtil;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.common.utils.Pair;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.SourceLocation;
import org.apache.hyracks.api.job.JobSpecification;
import org.apache.hyracks.util.ExitUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One instance holds per-run state in suspendedListener, so its DDL handlers must not run
 * concurrently on the same object; the connection write lock taken in beforeDdl also keeps DDL
 * runs that share the context's lock from overlapping.
 */
public class CBStatementExecutor extends QueryTranslator {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Rebalance lock from the application context. DDL takes only its read lock, and only with
     * tryLock, so a rebalance holding the write lock makes DDL fail at once instead of waiting.
     */
    private final ReentrantReadWriteLock rebalanceLock;
    /**
     * Connection lock from the application context. DDL holds its write lock for the whole
     * statement, so two DDL statements using this lock never overlap.
     */
    private final ReentrantReadWriteLock connectionLock;
    /**
     * Used to look up a bucket's listener by its active entity id, to suspend and resume it, and
     * to list all listeners when a dataverse is dropped.
     */
    private final ActiveNotificationHandler activeEventHandler;
    /**
     * Scope and collection of a shadow dataset whose source names only the bucket.
     */
    private static final String DEFAULT_SCOPE_OR_COLLECTION = "_default";
    /**
     * At most one suspended listener is remembered. suspendIfConnected sets it, and afterDdl
     * resumes and clears it. A second suspension within one DDL replaces the reference, so only
     * the last one is resumed. unregisterActiveListener clears it when it unregisters a listener.
     */
    private BucketSuspendedListener suspendedListener;

    /**
     * The context must be an IAnalyticsApplicationContext, because both locks are read from it
     * through a cast. Any other context type fails here with a ClassCastException.
     */
    public CBStatementExecutor(ICcApplicationContext appCtx, List<Statement> statements, SessionOutput output,
            ILangCompilationProvider compliationProvider, ExecutorService executorService,
            IResponsePrinter printer) {
        super(appCtx, statements, output, compliationProvider, executorService, printer);
        rebalanceLock = ((IAnalyticsApplicationContext) appCtx).getRebalanceLock();
        connectionLock = ((IAnalyticsApplicationContext) appCtx).getConnectionLock();
        activeEventHandler = (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
    }

    /**
     * The supported-kind check runs before the base validation, so an unsupported statement always
     * reports UNSUPPORTED_STATEMENT rather than a base error. Extension statements get the extra
     * link check after the base checks pass.
     */
    @Override
    public void validateOperation(ICcApplicationContext appCtx, Dataverse defaultDataverse, Statement stmt)
            throws AlgebricksException {
        if (!isSupportedStatement(stmt.getKind())) {
            throw new AnalyticsAlgebricksException(ErrorCode.UNSUPPORTED_STATEMENT, stmt.getSourceLocation(),
                    stmt.getKind().toString());
        }
        super.validateOperation(appCtx, defaultDataverse, stmt);
        if (stmt instanceof ExtensionStatement) {
            validateExtensionStatement((ExtensionStatement) stmt, defaultDataverse);
        }
    }

    /**
     * As the library validates its own DDL: a link cannot be created, altered or dropped in the
     * Metadata dataverse. The link's dataverse is the statement's, else the default one (if any).
     */
    public static void validateExtensionStatement(ExtensionStatement stmt, Dataverse defaultDataverse)
            throws CompilationException {
        // Only link DDL is checked. Every other extension statement passes unchanged.
        if (stmt instanceof LinkDdlStatement) {
            DataverseName dataverseName = ((LinkDdlStatement) stmt).getDataverseName();
            // If the statement names no dataverse and there is no default dataverse either, the
            // name stays null. equals then returns false and the statement passes this check.
            if (dataverseName == null && defaultDataverse != null) {
                dataverseName = defaultDataverse.getDataverseName();
            }
            if (MetadataConstants.METADATA_DATAVERSE_NAME.equals(dataverseName)) {
                // Picks the verb for the message. A CreateLinkStatement gives "create", a
                // DropLinkStatement gives "drop", and any other link DDL gives "alter". For
                // example, a drop in the Metadata dataverse reports an invalid drop of a link in
                // that dataverse.
                String operation = stmt instanceof CreateLinkStatement ? "create"
                        : stmt instanceof DropLinkStatement ? "drop" : "alter";
                throw new CompilationException(org.apache.asterix.common.exceptions.ErrorCode.COMPILATION_ERROR,
                        stmt.getSourceLocation(), String.format(INVALID_OPERATION_MESSAGE,
                                String.format(BAD_DATAVERSE_OBJECT_DDL_MESSAGE, operation, "link", dataverseName)));
            }
        }
    }

    /**
     * Whitelist of statement kinds. The listed kinds are accepted, the four UDF kinds depend on a
     * property, and any kind not named falls to default and is refused.
     */
    private boolean isSupportedStatement(Statement.Kind kind) {
        switch (kind) {
            case SET:
            case DATAVERSE_DECL:
            case DATASET_DECL:
            case QUERY:
            case DATAVERSE_DROP:
            case DATASET_DROP:
            case INDEX_DROP:
            case CREATE_INDEX:
            case TYPE_DECL:
            case TYPE_DROP:
            case EXTENSION:
            case CREATE_DATAVERSE:
            case LOAD:
            case CREATE_SYNONYM:
                return true;
            // The developer-preview property is read again on each call, so a change to it takes
            // effect for the next statement validated.
            case CREATE_LIBRARY:
            case LIBRARY_DROP:
            case CREATE_FUNCTION:
            case FUNCTION_DROP:
                // UDF libraries are a developer preview feature
                return ((IAnalyticsApplicationContext) appCtx).getCommonProperties().isDeveloperPreview();
            default:
                return false;
        }
    }

    /**
     * The permission check runs before the base handler, so a denied request fails before any lock
     * or metadata change the base handler would make.
     */
    @Override
    protected void handleCreateDataverseStatement(MetadataProvider metadataProvider, Statement stmt,
            IRequestParameters requestParameters) throws Exception {
        AuthUtil.validateDataverseDdlPermission(metadataProvider.getApplicationContext(), requestParameters);
        super.handleCreateDataverseStatement(metadataProvider, stmt, requestParameters);
    }

    /**
     * As for create: permission first, so a denied drop touches nothing.
     */
    @Override
    protected void handleDataverseDropStatement(MetadataProvider metadataProvider, Statement stmt,
            IHyracksClientConnection hcc, IRequestParameters requestParameters) throws Exception {
        AuthUtil.validateDataverseDdlPermission(metadataProvider.getApplicationContext(), requestParameters);
        super.handleDataverseDropStatement(metadataProvider, stmt, hcc, requestParameters);
    }

    /**
     * beforeDdl sits outside the try. If it throws, no lock was taken and afterDdl must not run,
     * since it would unlock locks this thread does not hold.
     */
    @Override
    protected boolean doCreateDataverseStatement(MetadataProvider metadataProvider,
            CreateDataverseStatement stmtCreateDataverse, IRequestParameters requestParameters) throws Exception {
        beforeDdl();
        try {
            // created is false when the base handler did not create a new dataverse. The Local
            // link is added only when it is true.
            boolean created = super.doCreateDataverseStatement(metadataProvider, stmtCreateDataverse, requestParameters);
            final DataverseName dataverseName = stmtCreateDataverse.getDataverseName();
            // This message is logged whether or not a new dataverse was made.
            NsServerUtil.logInfo(metadataProvider, LOGGER, "Created dataverse \"" + dataverseName + "\".");
            if (created) {
                // Everything that's below has to be idempotent.
                try {
                    // A separate metadata transaction is used, because the dataverse is already
                    // committed by the base handler. If adding the Local link fails, the process
                    // halts, since a dataverse without its Local link is treated as inconsistent
                    // metadata.
                    MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
                    MetadataManager.INSTANCE.addEntity(mdTxnCtx, Link.createLocal(dataverseName));
                    MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
                } catch (Throwable th) { //NOSONAR
                    LOGGER.fatal("Successfully created a dataverse but not a local link", th);
                    ExitUtil.halt(ExitUtil.EC_INCONSISTENT_METADATA);
                }
            }
            return created;
        } finally {
            afterDdl();
        }
    }

    /**
     * Refuses the drop while any active bucket listener still holds a bucket of this dataverse.
     * The error names the dataverse and the link of the first such bucket found.
     */
    @Override
    protected boolean doDropDataverse(DataverseDropStatement stmtDelete, MetadataProvider metadataProvider,
            IHyracksClientConnection hcc, IRequestParameters requestParameters) throws Exception {
        beforeDdl();
        try {
            // Listeners that are not BucketEventsListener, and bucket listeners that are not
            // active, are skipped.
            IActiveEntityEventsListener[] activeListeners = activeEventHandler.getEventListeners();
            DataverseName dataverseName = stmtDelete.getDataverseName();
            for (IActiveEntityEventsListener listener : activeListeners) {
                if (listener instanceof BucketEventsListener) {
                    BucketEventsListener bucketListener = (BucketEventsListener) listener;
                    if (bucketListener.isActive()) {
                        for (Bucket bucket : bucketListener.getBuckets()) {
                            if (bucket.getDataverseName().equals(dataverseName)) {
                                throw new AnalyticsHyracksException(
                                        ErrorCode.CANNOT_DROP_DATAVERSE_WITH_CONNECTED_LINKS, dataverseName,
                                        bucket.getLinkName());
                            }
                        }
                    }
                }
            }
            // Links and buckets are removed only after the base drop succeeded and reported a
            // drop. Both are removed in one transaction, and any failure halts the process.
            boolean dropped = super.doDropDataverse(stmtDelete, metadataProvider, hcc, requestParameters);
            NsServerUtil.logInfo(metadataProvider, LOGGER, "Dropped dataverse \"" + dataverseName + "\".");
            if (dropped) {
                // Everything that's below has to be idempotent.
                try {
                    MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
                    List<Link> links = CBMetadataUtil.getLinks(mdTxnCtx, dataverseName);
                    for (Link link : links) {
                        MetadataManager.INSTANCE.deleteEntity(mdTxnCtx, link);
                    }
                    List<Bucket> buckets = CBMetadataUtil.getBuckets(mdTxnCtx, dataverseName);
                    for (Bucket b : buckets) {
                        // The listener lets go of the bucket before the bucket record is deleted;
                        // see unregisterActiveListener for how a listener shared by several
                        // dataverses is handled.
                        unregisterActiveListener(metadataProvider, b);
                        MetadataManager.INSTANCE.deleteEntity(mdTxnCtx, b);
                    }
                    MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
                } catch (Throwable th) {//NOSONAR
                    LOGGER.fatal("Successfully dropped a dataverse but not its buckets and links", th);
                    ExitUtil.halt(ExitUtil.EC_INCONSISTENT_METADATA);
                }
            }
            return dropped;
        } finally {
            afterDdl();
        }
    }

    /**
     * Shadow dataset declarations take this dialect's path. All other dataset kinds go to the base
     * handler. Both paths run between beforeDdl and afterDdl. beforeDdl is outside the try, so its
     * failure skips afterDdl.
     */
    @Override
    public void handleCreateDatasetStatement(MetadataProvider metadataProvider, Statement stmt,
            IHyracksClientConnection hcc, IRequestParameters requestParameters) throws Exception {
        beforeDdl();
        try {
            if (stmt instanceof ShadowDatasetDecl) {
                ShadowDatasetDecl sdd = (ShadowDatasetDecl) stmt;
                SourceLocation sourceLoc = sdd.getSourceLocation();
                // The bucket is looked up in the link's dataverse, which defaults to the dataset's
                // own dataverse when the link names none. A missing node group name is passed
                // as null.
                DataverseName dataverseName = getActiveDataverseName(sdd.getDataverse());
                ShadowDetailsDecl details = (ShadowDetailsDecl) sdd.getDatasetDetailsDecl();
                // first is the dataverse of the bucket's link and second is the link name. Both
                // are used to find or create the bucket and to clean it up on failure.
                Pair<DataverseName, String> linkName = CBMetadataUtil.getShadowDatasetLinkName(details, dataverseName);
                String compressionScheme = metadataProvider.getCompressionManager()
                        .getDdlOrDefaultCompressionScheme(sdd.getDatasetCompressionScheme());
                // The item and meta item types are assumed to be type references. Another
                // expression type fails this cast.
                Pair<DataverseName, Identifier> itemType = ((TypeReferenceExpression) sdd.getItemType()).getIdent();
                Pair<DataverseName, Identifier> metaItemType =
                        ((TypeReferenceExpression) sdd.getMetaItemType()).getIdent();
                // A null scope or collection becomes "_default". For example, a source naming only
                // bucket b is bound to b._default._default.
                handleCreateShadowDataset(metadataProvider, hcc, requestParameters, dataverseName,
                        sdd.getName().getValue(), itemType.first, itemType.second.getValue(), metaItemType.first,
                        metaItemType.second.getValue(), sdd.getNodegroupName(), sdd.getCompactionPolicy(),
                        sdd.getCompactionPolicyProperties(), sdd.getIfNotExists(), linkName.first, linkName.second,
                        details.getBucketName(),
                        details.getScopeName() == null ? DEFAULT_SCOPE_OR_COLLECTION : details.getScopeName(),
                        details.getCollectionName() == null ? DEFAULT_SCOPE_OR_COLLECTION
                                : details.getCollectionName(),
                        details, sdd.getHints(),
                        details.getPartitioningExprs(),
                        details.getKeySourceIndicators(),
                        details.isAutogenerated(),
                        details.getFilterField(),
                        details.getWhereClauseExpressionBody(),
                        compressionScheme, sourceLoc);
            } else {
                super.handleCreateDatasetStatement(metadataProvider, stmt, hcc, requestParameters);
            }

        } finally {
            afterDdl();
        }
    }

    /**
     * An external dataset in this dialect's form reads its link in the dataset's dataverse when the
     * link's name has none, and its properties are checked against its format and item type.
     */
    @Override
    protected Map<String, String> createExternalDatasetProperties(DataverseName dataverseName, DatasetDecl dd,
            Datatype itemType, MetadataProvider metadataProvider, MetadataTransactionContext mdTxnCtx)
            throws AlgebricksException {
        // putIfAbsent keeps a link dataverse given in the properties and fills in the dataset's
        // own dataverse only when none is given. Validation runs after that fill-in, so it sees
        // the final properties.
        Map<String, String> properties =
                super.createExternalDatasetProperties(dataverseName, dd, itemType, metadataProvider, mdTxnCtx);
        if (dd instanceof ExternalDatasetDecl) {
            properties.putIfAbsent(AnalyticsAdapterFactory.EXTERNAL_PROPERTY_LINK_DATAVERSE_NAME,
                    dataverseName.getCanonicalForm());
            StatementValidation.validateExternalDatasetProperties(properties, itemType, dd.getSourceLocation());
        }
        return properties;
    }

    /**
     * ALTER COLLECTION bucket.scope.collection ENABLE ANALYTICS creates the dataverse bucket/scope
     * when it is missing and a shadow dataset named after the collection on the Local link; DISABLE
     * ANALYTICS drops that dataset and then the dataverse once no dataset is left in it. Each step
     * runs through the handler of its statement, with its locks, permission checks and logging.
     */
    public void handleAlterKVCollectionStatement(MetadataProvider metadataProvider,
            AlterKVCollectionStatement stmt, IHyracksClientConnection hcc, IRequestParameters requestParameters)
            throws Exception {
        // The dataverse has two parts, the bucket and the scope. For example, ALTER COLLECTION
        // b.s.c targets dataverse b/s and dataset c.
        DataverseName dataverseName = DataverseName.create(Arrays.asList(stmt.getBucketName(), stmt.getScopeName()));
        Identifier datasetName = new Identifier(stmt.getCollectionName());
        if (stmt.isEnableAnalytics()) {
            // Goes through handleCreateDataverseStatement, so the dataverse permission check and
            // the Local link creation both apply.
            CreateDataverseStatement createDataverse = new CreateDataverseStatement(dataverseName, null, true);
            createDataverse.setSourceLocation(stmt.getSourceLocation());
            handleCreateDataverseStatement(metadataProvider, createDataverse, requestParameters);
            // each step releases its locks when it ends; the next one takes its own
            metadataProvider.getLocks().reset();
            // The details carry only bucket, scope and collection. A null scope or collection
            // would become "_default" in handleCreateDatasetStatement, but here all three come
            // from the statement.
            ShadowDatasetDecl createDataset = new ShadowDatasetDecl(dataverseName, datasetName.getValue(),
                    new ShadowDetailsDecl(null, null, stmt.getBucketName(), stmt.getScopeName(),
                            stmt.getCollectionName(), null, null),
                    stmt.getWithRecord(), true);
            createDataset.setSourceLocation(stmt.getSourceLocation());
            handleCreateDatasetStatement(metadataProvider, createDataset, hcc, requestParameters);
        } else {
            // Goes through handleDatasetDropStatement, so the bucket is also removed when this was
            // its last shadow.
            DropDatasetStatement dropDataset = new DropDatasetStatement(dataverseName, datasetName, true);
            dropDataset.setSourceLocation(stmt.getSourceLocation());
            handleDatasetDropStatement(metadataProvider, dropDataset, hcc, requestParameters);
            // The emptiness check runs in its own short transaction, which is committed in finally
            // even if a lookup throws.
            MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
            boolean keepDataverse;
            try {
                // The dataverse is kept if it no longer exists, since there is nothing to drop, or
                // if other datasets remain in it. Otherwise it is dropped below.
                keepDataverse = MetadataManager.INSTANCE.getDataverse(mdTxnCtx, dataverseName) == null
                        || isDataverseNotEmpty(dataverseName, mdTxnCtx);
            } finally {
                MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            }
            if (!keepDataverse) {
                // Clears the locks left by the dataset drop before the dataverse drop takes its
                // own.
                metadataProvider.getLocks().reset();
                DataverseDropStatement dropDataverse = new DataverseDropStatement(dataverseName, true);
                dropDataverse.setSourceLocation(stmt.getSourceLocation());
                handleDataverseDropStatement(metadataProvider, dropDataverse, hcc, requestParameters);
            }
        }
    }

    /**
     * Locks are always taken in this order: rebalance read lock, then connection write lock.
     * afterDdl releases them in reverse. If tryLock fails, nothing is held when the exception
     * leaves.
     */
    private void beforeDdl() throws AnalyticsHyracksException {
        // if the tryLock() fails, that means the lock is held in X mode by the rebalancer
        // in exclusive mode, we can check if the rebalance is active and return a user-friendly
        // error message that rebalance is active and DDL can't be run.
        if (!rebalanceLock.readLock().tryLock()) {
            throw new AnalyticsHyracksException(ErrorCode.OPERATION_CANNOT_BE_PERFORMED_DURING_REBALANCE);
        }
        // Unlike the rebalance lock, this lock blocks until any other DDL holding it finishes.
        connectionLock.writeLock().lock();
    }

    /**
     * Resume runs while both locks are still held, so a suspended listener is restarted before
     * another DDL or a rebalance can start. Every caller must have completed beforeDdl on this
     * thread.
     */
    private void afterDdl() {
        // makes sure that the listener is resumed, if it was suspended
        resumeIfSuspended();
        // release the acquired locks
        connectionLock.writeLock().unlock();
        rebalanceLock.readLock().unlock();
    }

    /**
     * Takes the create-dataset metadata locks, creates the dataset, and on any failure tries to
     * delete the bucket if it has no shadow left. The metadata locks are released in every case.
     */
    private void handleCreateShadowDataset(MetadataProvider metadataProvider, IHyracksClientConnection hcc,
            IRequestParameters requestParameters, DataverseName dataverseName, String datasetName,
            DataverseName itemTypeDataverseName, String itemTypeName, DataverseName metaItemTypeDataverseName,
            String metaItemTypeName, String nodegroupName, String compactionPolicy,
            Map<String, String> compactionPolicyProperties, boolean ifNotExists, DataverseName bucketDataverseName,
            String bucketLinkName, String bucketName, String scopeName, String collectionName,
            ShadowDetailsDecl details, Map<String, String> hints, List<List<String>> partitioningExprs,
            List<Integer> keySourceIndicators, boolean autogenerated, List<String> filterField, String whereClause,
            String compressionScheme, SourceLocation sourceLoc) throws Exception {

        IMetadataLockManager lockManager = metadataProvider.getApplicationContext().getMetadataLockManager();
        // First, acquire locks to ensure that bucket isn't dropped in between
        lockUtil.createDatasetBegin(lockManager, metadataProvider.getLocks(), dataverseName, datasetName,
                itemTypeDataverseName, itemTypeName, false, metaItemTypeDataverseName, metaItemTypeName, false,
                nodegroupName, compactionPolicy, compactionPolicy == null, DatasetConfig.DatasetType.INTERNAL,
                details);
        try {
            // Create the dataset. If that fails, the bucket is dropped below
            // if there are no shadows left on it
            doCreateShadowDataset(metadataProvider, hcc, requestParameters, dataverseName, datasetName,
                    itemTypeDataverseName, itemTypeName, metaItemTypeDataverseName, metaItemTypeName, nodegroupName,
                    compactionPolicy, compactionPolicyProperties, ifNotExists, bucketDataverseName, bucketLinkName,
                    bucketName, scopeName, collectionName, hints, partitioningExprs, keySourceIndicators, autogenerated,
                    filterField, whereClause, compressionScheme, sourceLoc);
            NsServerUtil.logInfo(metadataProvider, LOGGER,
                    "Created dataset \"" + datasetName + "\" on bucket \"" + bucketName + "\".");
        } catch (Throwable th) {
            LOGGER.warn("Failed to create a dataset", th);
            dropBucketIfItHasNoShadow(lockManager, metadataProvider, bucketDataverseName, bucketLinkName, bucketName);
            throw th;
        } finally {
            // Runs after cleanup, because dropBucketIfItHasNoShadow adds its bucket/link lock to
            // this same lock list.
            metadataProvider.getLocks().unlock();
        }
    }

    /**
     * Drops the bucket only if it still exists and no dataset in its dataverse shadows it. Its
     * listener lets go of it first (see unregisterActiveListener), as when a dataverse is dropped:
     * removeBucket persists the bucket, so it must come before the delete. Any failure here halts
     * the process, because a failed create followed by a failed cleanup leaves metadata inconsistent.
     */
    private void dropBucketIfItHasNoShadow(IMetadataLockManager lockMgr, MetadataProvider metadataProvider,
            DataverseName bucketDataverseName,
            String bucketLinkName, String bucketName) {
        try {
            // acquire the bucket/link lock again (which is an upgrade from the locks that were already acquired)
            ConnectLinkStatement.lock(lockMgr, metadataProvider, bucketDataverseName, bucketLinkName, bucketName);
            // The bucket lookup, the shadow check and the delete share one transaction. Checking
            // and deleting in one step avoids dropping a bucket that a concurrent create just
            // used.
            MetadataTransactionContext txnCtx = MetadataManager.INSTANCE.beginTransaction();
            Bucket bucket = CBMetadataUtil.getBucket(txnCtx, bucketDataverseName, bucketLinkName, bucketName);
            // A missing bucket, or one still shadowed by any dataset, is left alone, and the
            // transaction is still committed.
            if (bucket != null && ConnectLinkStatement.getShadows(bucket, txnCtx).isEmpty()) {
                unregisterActiveListener(metadataProvider, bucket);
                MetadataManager.INSTANCE.deleteEntity(txnCtx, bucket);
            }
            MetadataManager.INSTANCE.commitTransaction(txnCtx);
        } catch (Throwable th) { //NOSONAR
            LOGGER.fatal("Inconsistent state... Failed to create a dataset and then failed to remove the bucket", th);
            ExitUtil.halt(ExitUtil.EC_INCONSISTENT_METADATA);
        }
    }

    /**
     * Creates the dataset in two phases. First a metadata record is added and committed, then the
     * storage creation job runs. After that, the record is dropped and re-added with pending op 0
     * as final. progress records whether the first phase was committed, so the catch block knows
     * whether storage and the record must be undone.
     */
    private void doCreateShadowDataset(MetadataProvider metadataProvider, IHyracksClientConnection hcc,
            IRequestParameters requestParameters, DataverseName dataverseName, String datasetName,
            DataverseName itemTypeDataverseName, String itemTypeName, DataverseName metaItemTypeDataverseName,
            String metaItemTypeName, String nodegroupName, String compactionPolicy,
            Map<String, String> compactionPolicyProperties, boolean ifNotExists, DataverseName bucketDataverseName,
            String bucketLinkName, String bucketName, String scopeName, String collectionName,
            Map<String, String> hints, List<List<String>> partitioningExprs, List<Integer> keySourceIndicators,
            boolean autogenerated, List<String> filterField, String whereClause, String compressionScheme,
            SourceLocation sourceLoc) throws Exception {

        MutableObject<JobUtils.ProgressState> progress = new MutableObject<>(JobUtils.ProgressState.NO_PROGRESS);

        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        // True while mdTxnCtx is open and not yet committed. Only then does the catch block abort
        // it.
        boolean bActiveTxn = true;
        metadataProvider.setMetadataTxnContext(mdTxnCtx);
        Dataset dataset = null;
        ICcApplicationContext appCtx = metadataProvider.getApplicationContext();
        ActiveNotificationHandler notificationHandler = (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
        Bucket bucket = null;
        try {
            IDatasetDetails datasetDetails = null;
            // With IF NOT EXISTS, an existing dataset ends the call after committing, with no
            // bucket created and nothing suspended. Without it, DATASET_EXISTS is thrown.
            Dataset ds = metadataProvider.findDataset(dataverseName, datasetName);
            if (ds != null) {
                if (ifNotExists) {
                    MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
                    return;
                } else {
                    throw new CompilationException(org.apache.asterix.common.exceptions.ErrorCode.DATASET_EXISTS,
                            sourceLoc, datasetName, dataverseName);
                }
            }

            Datatype dt = MetadataManager.INSTANCE.getDatatype(metadataProvider.getMetadataTxnContext(),
                    itemTypeDataverseName, itemTypeName);
            if (dt == null) {
                throw new AnalyticsAlgebricksException(ErrorCode.TYPE_COULD_NOT_BE_FOUND, sourceLoc, itemTypeName);
            }

            // The link must resolve to a Couchbase link reference. A null result, whether the link
            // is missing or of another kind, gives LINK_DOES_NOT_EXIST.
            CbLinkReference linkRef = CBMetadataUtil.asCbLinkReference(CBMetadataUtil.getLinkReference(mdTxnCtx,
                    bucketDataverseName, bucketLinkName, (IAnalyticsApplicationContext) appCtx));
            if (linkRef == null) {
                throw new AnalyticsAlgebricksException(ErrorCode.LINK_DOES_NOT_EXIST, sourceLoc,
                        Link.getFullyQualifiedDisplayName(bucketDataverseName, bucketLinkName));
            }
            // Returns the existing bucket or one created in this same transaction. If a later step
            // fails before commit, the abort also undoes a newly created bucket.
            bucket = CBMetadataUtil.getBucketOrCreate(requestParameters, metadataProvider, mdTxnCtx,
                    bucketDataverseName, bucketName, linkRef).second;
            // the collection must exist in the bucket; its id is what ingestion streams
            CollectionReference collection = ((CBMetadataProvider) metadataProvider).lookupCollection(linkRef,
                    bucket.getFullyQualifiedName(), scopeName, collectionName);

            // validate read permissions on bucket
            if (requestParameters != null) {
                // Skipped when requestParameters is null, as for a call without a request.
                AuthUtil.validateManagerPermissions(appCtx, requestParameters, bucket.getBucketName(),
                        bucket.isExternal());
            }
            // ensure the bucket is suspended if it is connected
            suspendIfConnected(metadataProvider, bucket, ds);
            // An explicit node group is used as given. Otherwise one is configured from the hints.
            String ngName = nodegroupName != null ? nodegroupName
                    : configureNodegroupForDataset(appCtx, hints, dataverseName, datasetName, metadataProvider,
                            sourceLoc);

            // Without a policy, "concurrent" with the default properties is used, and no
            // validation runs. A given policy is validated against its properties in this
            // transaction.
            if (compactionPolicy == null) {
                compactionPolicy = "concurrent";
                compactionPolicyProperties = StorageConstants.DEFAULT_COMPACTION_POLICY_PROPERTIES;
            } else {
                validateCompactionPolicy(compactionPolicy, compactionPolicyProperties, mdTxnCtx, false, sourceLoc);
            }

            // The item type must be an object type
            IAType itemType = dt.getDatatype();
            if (itemType.getTypeTag() != ATypeTag.OBJECT) {
                throw new AnalyticsAlgebricksException(ErrorCode.DATASET_TYPE_NOT_RECORD_TYPE, sourceLoc, itemTypeName);
            }

            IAType metaItemType = null;
            // The meta type is looked up only when both its dataverse and name are given. If the
            // lookup returns null, the dataset has no meta type.
            if (metaItemTypeDataverseName != null && metaItemTypeName != null) {
                metaItemType = metadataProvider.findType(metaItemTypeDataverseName, metaItemTypeName);
            }
            if (metaItemType != null && metaItemType.getTypeTag() != ATypeTag.OBJECT) {
                throw new AnalyticsAlgebricksException(ErrorCode.DATASET_META_TYPE_NOT_RECORD_TYPE, sourceLoc,
                        metaItemTypeName);
            }

            // Both casts are safe after the tag checks above. A null meta type casts to a null
            // record type.
            ARecordType metaRecType = (ARecordType) metaItemType;
            ARecordType aRecordType = (ARecordType) itemType;
            // Checks the key expressions against the record and meta types. It returns the key
            // field types stored in the details.
            List<IAType> partitioningTypes = ValidateUtil.validatePartitioningExpressions(aRecordType, metaRecType,
                    partitioningExprs, keySourceIndicators, autogenerated, sourceLoc);
            if (filterField != null) {
                ValidateUtil.validateFilterField(aRecordType, metaRecType, null, filterField, sourceLoc);
            }

            // The same partitioning expressions serve as both the partitioning key and the primary
            // key, in a BTREE file hash-partitioned on that key.
            datasetDetails = new InternalDatasetDetails(InternalDatasetDetails.FileStructure.BTREE,
                    InternalDatasetDetails.PartitioningStrategy.HASH, partitioningExprs, partitioningExprs,
                    keySourceIndicators, partitioningTypes, autogenerated, null, filterField);

            // The id factory starts from the most recent dataset id in metadata the first time it
            // is used. Every later create draws the next id from it.
            if (!DatasetIdFactory.isInitialized()) {
                DatasetIdFactory.initialize(MetadataManager.INSTANCE.getMostRecentDatasetId());
            }
            dataset = new ShadowDataset(dataverseName, datasetName, itemTypeDataverseName, itemTypeName,
                    metaItemTypeDataverseName, metaItemTypeName, ngName, compactionPolicy, compactionPolicyProperties,
                    datasetDetails, hints, DatasetIdFactory.generateDatasetId(), 1,
                    bucket.getDataverseName(), bucket.getLinkName(), bucket.getBucketName(), scopeName, collectionName,
                    collection.getCollectionId(), whereClause, compressionScheme);
            MetadataManager.INSTANCE.addDataset(metadataProvider.getMetadataTxnContext(), dataset);

            /*
             * A separate metadata transaction is begun below. We need to commit the current transaction
             * so that changes can be seen by the new metadata transaction
             * that will be started
             */
            JobSpecification jobSpec = DatasetUtil.createDatasetJobSpec(dataset, metadataProvider);
            // #. commit the existing transaction before calling runJob.
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            bActiveTxn = false;
            // Set before the job runs, so a failed job, or any failure after this point, makes the
            // catch block remove storage and the pending record.
            progress.setValue(JobUtils.ProgressState.ADDED_PENDINGOP_RECORD_TO_METADATA);
            JobUtils.runJob(hcc, jobSpec, true);
            // Opens a new transaction to replace the pending record with the final one. The drop,
            // setPendingOp(0) and re-add commit together.
            mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
            bActiveTxn = true;
            metadataProvider.setMetadataTxnContext(mdTxnCtx);
            MetadataManager.INSTANCE.dropDataset(metadataProvider.getMetadataTxnContext(), dataverseName, datasetName,
                    true);
            dataset.setPendingOp(0);
            MetadataManager.INSTANCE.addDataset(metadataProvider.getMetadataTxnContext(), dataset);
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            bActiveTxn = false;
            ActiveEntityEventsListener listener =
                    (ActiveEntityEventsListener) notificationHandler.getListener(bucket.getActiveEntityId());
            if (listener != null) {
                // the bucket may have no registered listener; Local-link buckets of every dataverse share it
                BucketEventsListener bucketListener = (BucketEventsListener) listener;
                // Compares by fully qualified name, so a bucket already held by the listener is
                // not added twice. The dataset is added to the listener in either case.
                if (bucketListener.getBuckets().stream().map(Bucket::getFullyQualifiedName)
                        .noneMatch(bucket.getFullyQualifiedName()::equals)) {
                    bucketListener.addBucket(metadataProvider, bucket, linkRef);
                }
                listener.add(dataset);
            }
        } catch (Exception e) {
            // An open transaction is aborted first. Once the first commit has passed, bActiveTxn
            // is false unless a later transaction was open.
            if (bActiveTxn) {
                abort(e, e, mdTxnCtx);
            }
            // Compensation runs only after the pending record was committed. Earlier failures
            // leave nothing committed, and the abort alone undoes them.
            if (progress.getValue() == JobUtils.ProgressState.ADDED_PENDINGOP_RECORD_TO_METADATA) {
                // #. execute compensation operations
                // remove the index in NC
                mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
                bActiveTxn = true;
                metadataProvider.setMetadataTxnContext(mdTxnCtx);
                try {
                    // The drop job spec is built inside a transaction and run after that
                    // transaction is committed, mirroring the create path. A failure here is
                    // attached to e as suppressed and does not stop the record removal.
                    JobSpecification jobSpec = DatasetUtil.dropDatasetJobSpec(dataset, metadataProvider);
                    MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
                    bActiveTxn = false;
                    JobUtils.runJob(hcc, jobSpec, true);
                } catch (Exception e2) {
                    e.addSuppressed(e2);
                    if (bActiveTxn) {
                        abort(e, e2, mdTxnCtx);
                    }
                }

                // remove the record from the metadata.
                mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
                // If the pending record cannot be removed, an IllegalStateException wraps e and
                // replaces it, because the metadata then still holds a pending dataset.
                metadataProvider.setMetadataTxnContext(mdTxnCtx);
                try {
                    MetadataManager.INSTANCE.dropDataset(metadataProvider.getMetadataTxnContext(), dataverseName,
                            datasetName, true);
                    MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
                } catch (Exception e2) {
                    e.addSuppressed(e2);
                    abort(e, e2, mdTxnCtx);
                    throw new IllegalStateException("System is inconsistent state: pending dataset(" + dataverseName
                            + "." + datasetName + ") couldn't be removed from the metadata", e);
                }
            }

            // Rethrows the original exception, carrying any cleanup failures as suppressed
            // exceptions.
            throw e;
        }
    }

    /**
     * beforeDdl runs before the try, so if it fails neither metadata locks nor afterDdl are
     * touched.
     */
    @Override
    public void handleDatasetDropStatement(MetadataProvider metadataProvider, Statement stmt,
            IHyracksClientConnection hcc, IRequestParameters requestParameters) throws Exception {
        // to ensure that neither create dataset nor drop bucket happens in between, acquire global lock
        beforeDdl();
        // If resolving the dataverse or acquiring the locks below throws, the finally block still
        // releases the metadata locks and runs afterDdl.
        DropDatasetStatement stmtDelete = (DropDatasetStatement) stmt;
        String datasetName = stmtDelete.getDatasetName().getValue();
        Bucket bucket = null;
        try {
            // Order matters. Locks come first, then the permission check, then the bucket lookup,
            // all before the base drop removes the dataset record that names the bucket.
            DataverseName dataverseName = getActiveDataverseName(stmtDelete.getDataverseName());
            // First, we acquire the necessary lock to proceed with the drop statement
            lockUtil.dropDatasetBegin(lockManager, metadataProvider.getLocks(), dataverseName, datasetName);
            // validate read permissions on bucket
            validatePermissionsOnDdl(metadataProvider, requestParameters, dataverseName, datasetName);
            // get the bucket that this set is on before dropping (which removes the bucket)
            bucket = getBucket(dataverseName, datasetName);
            // drop the dataset
            try {
                // The bucket was read before this call, because after the drop the dataset no
                // longer records which bucket it used.
                super.handleDatasetDropStatement(metadataProvider, stmt, hcc, requestParameters);
            } finally {
                // We want to drop the bucket no matter what happens (e.g., for example failure to disconnect)
                if (bucket != null) {
                    // reset the locks
                    metadataProvider.getLocks().reset();
                    // Runs even if the base drop threw. For example, with two shadow datasets on
                    // bucket b, dropping one leaves b shadowed, so b stays. Dropping the second
                    // one deletes b.
                    dropBucketIfItHasNoShadow(lockManager, metadataProvider, bucket.getDataverseName(),
                            bucket.getLinkName(), bucket.getBucketName());
                }
            }
        } finally {
            // Releases the metadata locks before afterDdl, which resumes any listener suspended
            // during the drop and then releases the global locks.
            metadataProvider.getLocks().unlock();
            // unsuspend (if suspended)
            afterDdl();
        }
        // Logged only when the drop did not throw. An exception skips this line.
        NsServerUtil.logInfo(metadataProvider, LOGGER, "Dropped dataset \"" + datasetName + "\".");
    }

    /**
     * Returns null when the dataset does not exist or is not a ShadowDataset. The bucket is looked
     * up in the bucket dataverse recorded on the dataset and the transaction is always ended.
     */
    private Bucket getBucket(DataverseName dataverseName, String datasetName) throws ACIDException, RemoteException,
            AlgebricksException {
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
        } catch (Throwable th) {
            MetadataManager.INSTANCE.abortTransaction(txnCtx);
            throw th;
        }
        return bucket;
    }

    @Override
    public void handleCreateIndexStatement(MetadataProvider metadataProvider, Statement stmt,
            IHyracksClientConnection hcc, IRequestParameters requestParameters) throws Exception {
        // The index type is checked before beforeDdl, so a non-BTREE index is refused without
        // taking any lock.
        CreateIndexStatement stmtCreateIndex = (CreateIndexStatement) stmt;
        if (stmtCreateIndex.getIndexType() != DatasetConfig.IndexType.BTREE) {
            throw new AnalyticsAlgebricksException(ErrorCode.BAD_INDEX_TYPE, stmt.getSourceLocation(),
                    String.valueOf(stmtCreateIndex.getIndexType()));
        }
        // The dataverse is resolved before the locks, so a resolution failure also takes no lock.
        DataverseName dataverseName = getActiveDataverseName(stmtCreateIndex.getDataverseName());
        String datasetName = stmtCreateIndex.getDatasetName().getValue();

        beforeDdl();
        try {
            // lock dataset and dataverse locks
            lockUtil.createIndexBegin(lockManager, metadataProvider.getLocks(), dataverseName, datasetName, null);
            // validate read permissions on bucket
            validatePermissionsOnDdl(metadataProvider, requestParameters, dataverseName, datasetName);
            // creates an index
            super.handleCreateIndexStatement(metadataProvider, stmt, hcc, requestParameters);
        } finally {
            // Metadata locks are released before afterDdl, which resumes any listener the base
            // handler suspended and then frees the global locks.
            metadataProvider.getLocks().unlock();
            // unsuspend (if suspended)
            afterDdl();
        }
        // Logged only on success, after all locks are released.
        NsServerUtil.logInfo(metadataProvider, LOGGER,
                "Created index \"" + stmtCreateIndex.getIndexName() + "\" on shadow dataset \"" + datasetName + "\".");
    }

    @Override
    protected void handleIndexDropStatement(MetadataProvider metadataProvider, Statement stmt,
            IHyracksClientConnection hcc, IRequestParameters requestParameters) throws Exception {
        // The dataset and dataverse are resolved before beforeDdl, so a failure there takes no
        // lock.
        IndexDropStatement stmtIndexDrop = (IndexDropStatement) stmt;
        String datasetName = stmtIndexDrop.getDatasetName().getValue();
        DataverseName dataverseName = getActiveDataverseName(stmtIndexDrop.getDataverseName());

        beforeDdl();
        try {
            // lock dataset and dataverse locks
            lockUtil.dropIndexBegin(lockManager, metadataProvider.getLocks(), dataverseName, datasetName);
            // validate read permissions on bucket
            validatePermissionsOnDdl(metadataProvider, requestParameters, dataverseName, datasetName);
            // drop the index
            super.handleIndexDropStatement(metadataProvider, stmt, hcc, requestParameters);
            // Logged inside the try, so it is written before the locks are released and only when
            // the drop did not throw.
            NsServerUtil.logInfo(metadataProvider, LOGGER, "Dropped index \"" + stmtIndexDrop.getIndexName()
                    + "\" from shadow dataset \"" + datasetName + "\".");
        } finally {
            // unsuspend (if suspended)
            metadataProvider.getLocks().unlock();
            afterDdl();
        }
    }

    /**
     * Runs the base checks first, then allows only BIGINT, DOUBLE and STRING keys. Error 6 reports
     * the field path and the type name of the field that fails.
     */
    @Override
    protected void validateIndexFieldType(DatasetConfig.IndexType indexType, IAType fieldType,
            List<String> displayFieldName, SourceLocation sourceLoc) throws AlgebricksException {
        super.validateIndexFieldType(indexType, fieldType, displayFieldName, sourceLoc);
        // Disallow indexing of any other type except numerics and strings
        switch (fieldType.getTypeTag()) {
            // Only these three tags pass. Any other tag, numeric or not, reaches the default
            // branch and is refused.
            case BIGINT:
            case DOUBLE:
            case STRING:
                break;
            default:
                // If a type other than the above (i.e. NULL type), it fails as we only support numerics and strings
                throw new AnalyticsAlgebricksException(ErrorCode.BAD_INDEX_FIELD_TYPE, sourceLoc,
                        String.valueOf(displayFieldName), fieldType.getTypeName());
        }
    }

    /**
     * Instead of the base checks, a shadow dataset's connected bucket is suspended for the DDL and
     * resumed by afterDdl. Datasets with no bucket pass with no action.
     */
    @Override
    protected void validateDatasetState(MetadataProvider metadataProvider, Dataset dataset, SourceLocation sourceLoc)
            throws Exception {
        Bucket bucket = getBucket(dataset.getDataverseName(), dataset.getDatasetName());
        if (bucket != null) {
            suspendIfConnected(metadataProvider, bucket, dataset);
        }
    }

    /**
     * Only shadow datasets are checked, against the bucket recorded on them. The transaction is
     * committed in finally, whether the check passes or throws.
     */
    private void validatePermissionsOnDdl(MetadataProvider metadataProvider, IRequestParameters requestParameters,
            DataverseName dataverseName, String datasetName) throws Exception {
        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        metadataProvider.setMetadataTxnContext(mdTxnCtx);
        try {
            Dataset ds = metadataProvider.findDataset(dataverseName, datasetName);
            if (ds instanceof ShadowDataset) {
                ShadowDataset shadow = (ShadowDataset) ds;
                DataverseName bucketDataverseName = shadow.getBucketDataverseName();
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
     * Suspends only a registered, active listener, and remembers it in suspendedListener so
     * afterDdl can resume it. An inactive or missing listener is left alone.
     */
    private void suspendIfConnected(MetadataProvider metadataProvider, Bucket bucket, Dataset dataset)
            throws AlgebricksException, RemoteException, AnalyticsHyracksException {
        ActiveEntityEventsListener bucketListener =
                (ActiveEntityEventsListener) activeEventHandler.getListener(bucket.getActiveEntityId());
        if (bucketListener != null && bucketListener.isActive()) {
            suspendedListener = new BucketSuspendedListener(bucketListener, dataset);
            suspendedListener.suspend(metadataProvider);
        }
    }

    /**
     * Clears the field after resume, so one suspension is resumed at most once even if afterDdl is
     * reached again.
     */
    private void resumeIfSuspended() {
        if (suspendedListener != null) {
            suspendedListener.resume();
            suspendedListener = null;
        }
    }

    /**
     * A listener that also holds buckets of other dataverses (the Local link's is shared by all)
     * only lets go of this bucket and stays as it is, so afterDdl still resumes it if suspended.
     * Otherwise it is unregistered and suspendedListener is cleared even if it belongs to another
     * bucket; after this, afterDdl resumes nothing.
     */
    private void unregisterActiveListener(MetadataProvider metadataProvider, Bucket bucket)
            throws HyracksDataException {
        BucketEventsListener bucketListener =
                (BucketEventsListener) activeEventHandler.getListener(bucket.getActiveEntityId());
        if (bucketListener != null) {
            // Buckets are matched by fully qualified name, so the same bucket name in two
            // dataverses is not confused.
            Predicate<Bucket> isThisBucket = b -> b.getFullyQualifiedName().equals(bucket.getFullyQualifiedName());
            // allMatch is true for an empty bucket list too, so a listener holding nothing is
            // unregistered. For example, a listener holding b1 of dv1 and b2 of dv2 only drops b1
            // and stays registered.
            if (!bucketListener.getBuckets().stream().allMatch(isThisBucket)) {
                bucketListener.getBuckets().stream().filter(isThisBucket).findAny()
                        .ifPresent(b -> bucketListener.removeBucket(metadataProvider, b));
                return;
            }
            bucketListener.unregister();
        }
        suspendedListener = null;
    }

    /**
     * Pairs a suspended listener with the dataset it was suspended for, so afterDdl can resume it
     * later.
     */
    private class BucketSuspendedListener {
        private final IActiveEntityEventsListener listener;
        private final Dataset dataset;

        BucketSuspendedListener(IActiveEntityEventsListener listener, Dataset dataset) {
            this.listener = listener;
            this.dataset = dataset;
        }

        private void suspend(MetadataProvider metadataProvider) {
            // Suspends through the shared handler with the DDL's metadata provider and dataset.
            activeEventHandler.suspendForDdlOrHalt(listener, metadataProvider, dataset);
        }

        private void resume() {
            // Resume uses a fresh provider on the active dataverse. The locks it takes are
            // released in finally even if resume throws.
            MetadataProvider metadataProvider = MetadataProvider.create(appCtx, activeDataverse);
            try {
                activeEventHandler.resumeOrHalt(listener, metadataProvider);
            } finally {
                // resume keeps the locks. we must release them since at this point we are done with them.
                metadataProvider.getLocks().unlock();
            }
        }
    }
}
