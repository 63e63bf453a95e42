/*
 * Describes a dataset stored as an internal dataset but fed from a collection in a bucket that is
 * reached through a link. Alongside the base metadata it keeps the bucket's dataverse, link and
 * bucket names, the scope, the collection, an optional collection id and a where clause. Its
 * factory methods pick storage callbacks: only upserts get shadow modification callbacks,
 * primary-index I/O maintains DCP state, and frame callbacks depend on whether a DcpBucketState
 * was set on the metadata provider. Dropping runs the base drop and then detaches the dataset from
 * its bucket's events listener; rebalance builds a copy that keeps every bucket field.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.common.metadata.BucketFullyQualifiedName;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.runtime.DcpBucketState;
import com.couchbase.analytics.runtime.ShadowCommitRuntimeFactory;
import com.couchbase.analytics.runtime.ShadowModificationOperationCallbackFactory;
import com.couchbase.analytics.runtime.ShadowSecondaryModificationOperationCallbackFactory;
import com.couchbase.analytics.util.CBConstants;

import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;

import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.config.DatasetConfig;
import org.apache.asterix.common.context.IStorageComponentProvider;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.common.utils.JobUtils;
import org.apache.asterix.metadata.IDatasetDetails;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.metadata.entities.Index;
import org.apache.asterix.metadata.entities.InternalDatasetDetails;
import org.apache.asterix.transaction.management.opcallbacks.AbstractIndexModificationOperationCallback;
import org.apache.asterix.transaction.management.service.transaction.DatasetIdFactory;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.core.algebra.base.ILogicalOperator;
import org.apache.hyracks.algebricks.core.algebra.base.LogicalExpressionTag;
import org.apache.hyracks.algebricks.core.algebra.base.LogicalOperatorTag;
import org.apache.hyracks.algebricks.core.algebra.expressions.AbstractFunctionCallExpression;
import org.apache.hyracks.algebricks.core.algebra.operators.logical.UnnestOperator;
import org.apache.hyracks.algebricks.runtime.base.IPushRuntimeFactory;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.SourceLocation;
import org.apache.hyracks.api.job.JobSpecification;
import org.apache.hyracks.storage.am.common.api.IModificationOperationCallbackFactory;
import org.apache.hyracks.storage.am.common.dataflow.IndexDropOperatorDescriptor;
import org.apache.hyracks.storage.am.common.impls.NoOpOperationCallbackFactory;
import org.apache.hyracks.storage.am.common.ophelpers.IndexOperation;
import org.apache.hyracks.storage.am.lsm.common.api.IFrameOperationCallbackFactory;
import org.apache.hyracks.storage.am.lsm.common.api.ILSMIOOperationCallbackFactory;

public class ShadowDataset extends Dataset {

    private static final long serialVersionUID = 1L;
    /**
     * Property key under which getFrameOpCallbackFactory looks up a DcpBucketState on the
     * MetadataProvider; whether a value is present there decides which frame callback factory is
     * built.
     */
    public static final String STRING_KEY_SHADOW_STATE = "_internal.ShadowState";
    private final DataverseName bucketDataverseName;
    private final String bucketLinkName;
    private final String bucketName;
    private final String scopeName;
    private final String collectionName;
    /**
     * The collection's id in the bucket, or null while the collection is not known in the bucket
     * (the dataset is then dangling).
     */
    private final Integer collectionId;
    /**
     * Stored exactly as given; it is only exposed through getWhereClause and carried into
     * rebalance copies.
     */
    private final String whereClause;

    /**
     * Constructs a dataset, providing dataverse metadata as well as the state of dataset indexes
     *
     * @param dataverseName                The dataverse name.
     * @param datasetName                  The dataset name.
     * @param itemTypeDataverseName        The dataverse name for the dataset's type
     * @param itemTypeName                 The dataset's type name.
     * @param metaItemTypeDataverseName    The dataverse name for the dataset's meta type
     * @param metaItemTypeName             The dataset's meta type name.
     * @param compactionPolicyProperties   The properties of the compaction policy for the dataset
     * @param compactionPolicy             The name of the compaction policy for the dataset
     * @param nodeGroupName                The name of the nodegroup where the dataset will be created
     * @param datasetDetails               The configuration of a specific dataset
     * @param hints                        Hints for the dataset
     * @param datasetId                    Unique ID of the dataset
     * @param pendingOp                    ADD_DATASET_PENDING if the dataset is in the process of being created
     *                                     DROP_DATASET_PENDING if the dataset is in the process of being dropped
     *                                     NO_OP otherwise
     * @param bucketDataverseName          Dataverse of the bucket
     * @param bucketLinkName               Link name of the bucket
     * @param bucketName                   Bucket name
     * @param scopeName                    Scope of the collection in the bucket
     * @param collectionName               Collection in the bucket
     * @param collectionId                 Id of the collection, or null when not known
     * @param whereClause                  Where clause of the dataset
     * @param compressionScheme            Compression scheme of the dataset
     */
    public ShadowDataset(DataverseName dataverseName, String datasetName, DataverseName itemTypeDataverseName,
            String itemTypeName, DataverseName metaItemTypeDataverseName, String metaItemTypeName,
            String nodeGroupName, String compactionPolicy, Map<String, String> compactionPolicyProperties,
            IDatasetDetails datasetDetails, Map<String, String> hints, int datasetId, int pendingOp,
            DataverseName bucketDataverseName, String bucketLinkName, String bucketName, String scopeName,
            String collectionName, Integer collectionId, String whereClause, String compressionScheme) {
        // The dataset type is always passed as INTERNAL, whatever the details are, so base-class
        // storage and drop paths treat this as an internal dataset.
        super(dataverseName, datasetName, itemTypeDataverseName, itemTypeName, metaItemTypeDataverseName,
                metaItemTypeName, nodeGroupName, compactionPolicy, compactionPolicyProperties, datasetDetails, hints,
                DatasetConfig.DatasetType.INTERNAL, datasetId, pendingOp, compressionScheme);
        this.bucketDataverseName = bucketDataverseName;
        this.bucketLinkName = bucketLinkName;
        this.bucketName = bucketName;
        this.scopeName = scopeName;
        this.collectionName = collectionName;
        this.collectionId = collectionId;
        this.whereClause = whereClause;
    }

    /**
     * Constructs a dataset from a dataset copy (to alter the dataset)
     */
    public ShadowDataset(Dataset dataset, DataverseName bucketDataverseName, String bucketLinkName, String bucketName,
            String scopeName, String collectionName, Integer collectionId, String whereClause) {
        // Reuses all base metadata of the given dataset; getTargetDatasetForRebalance uses this to
        // wrap a freshly built base Dataset with this object's bucket fields.
        super(dataset);
        this.bucketDataverseName = bucketDataverseName;
        this.bucketLinkName = bucketLinkName;
        this.bucketName = bucketName;
        this.scopeName = scopeName;
        this.collectionName = collectionName;
        this.collectionId = collectionId;
        this.whereClause = whereClause;
    }

    public String getScopeName() {
        return scopeName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public OptionalInt getCollectionId() {
        // A null id becomes an empty optional, so callers test for presence instead of unboxing;
        // an id of 8 gives OptionalInt.of(8).
        return collectionId == null ? OptionalInt.empty() : OptionalInt.of(collectionId);
    }

    /**
     * A dataset whose collection is not known in its bucket.
     */
    public boolean isDangling() {
        return collectionId == null;
    }

    /**
     * The link the dataset's bucket is read through.
     */
    public LinkFullyQualifiedName getLinkFullyQualifiedName() {
        // A new name object is built on each call from the bucket dataverse and link only; the
        // bucket name is not part of it.
        return new LinkFullyQualifiedName(bucketDataverseName, bucketLinkName);
    }

    public String getBucketLinkName() {
        return bucketLinkName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getWhereClause() {
        return whereClause;
    }

    /**
     * Returns true only when topOp's first input is an ASSIGN, a chain of first inputs below that
     * assign reaches an UNNEST whose expression calls the DCP function, and the operation byte
     * equals 3. Only the first input of each operator is followed, so other branches are never
     * inspected.
     */
    public boolean allow(ILogicalOperator topOp, byte operation) {
        ILogicalOperator op;
        // topOp must have at least one input, since get(0) on an empty input list throws.
        if (((ILogicalOperator) topOp.getInputs().get(0).getValue())
                .getOperatorTag() != LogicalOperatorTag.ASSIGN) {
            return false;
        }
        op = (ILogicalOperator) topOp.getInputs().get(0).getValue();
        //Check datasource
        while (!op.getInputs().isEmpty() && ((ILogicalOperator) op.getInputs().get(0).getValue())
                .getOperatorTag() != LogicalOperatorTag.UNNEST) {
            op = (ILogicalOperator) op.getInputs().get(0).getValue();
        }
        // Reaching an operator with no inputs means no UNNEST was found below the assign.
        if (op.getInputs().isEmpty()) {
            return false;
        }
        // The loop only exits with inputs present when the first input is tagged UNNEST, so this
        // cast holds.
        UnnestOperator unnestOp = (UnnestOperator) op.getInputs().get(0).getValue();
        if (unnestOp.getExpressionRef().getValue().getExpressionTag() != LogicalExpressionTag.FUNCTION_CALL) {
            return false;
        }
        AbstractFunctionCallExpression functionCall = (AbstractFunctionCallExpression) unnestOp.getExpressionRef().getValue();
        // Any unnest over a function other than the DCP function is rejected.
        if (functionCall.getFunctionIdentifier() != CBConstants.DCP_FUNCTION_ID) {
            return false;
        }

        return operation == 3;
    }

    public DataverseName getBucketDataverseName() {
        return bucketDataverseName;
    }

    @Override
    public void drop(MetadataProvider metadataProvider, MutableObject<MetadataTransactionContext> mdTxnCtx,
            List<JobSpecification> jobsToExecute, MutableBoolean bActiveTxn,
            MutableObject<JobUtils.ProgressState> progress, IHyracksClientConnection hcc, boolean dropCorrespondingDataset,
            SourceLocation sourceLoc, Set<IndexDropOperatorDescriptor.DropOption> options, boolean force)
            throws Exception {
        //Manually remove the dataset
        Bucket bucket = CBMetadataUtil.getBucket(mdTxnCtx.getValue(), getBucketDataverseName(),
                getBucketLinkName(), getBucketName());
        ICcApplicationContext appCtx = metadataProvider.getApplicationContext();
        ActiveNotificationHandler notificationHandler = (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
        super.drop(metadataProvider, mdTxnCtx, jobsToExecute, bActiveTxn, progress, hcc, dropCorrespondingDataset, sourceLoc,
                options, force);
        // The object registered under that id is cast to BucketEventsListener; a null result means
        // no listener is registered and nothing is detached.
        BucketEventsListener listener = (BucketEventsListener) notificationHandler.getListener(bucket.getActiveEntityId());
        if (listener != null) {
            listener.remove(this);
        }
    }

    public IFrameOperationCallbackFactory getFrameOpCallbackFactory(MetadataProvider mdProvider) {
        DcpBucketState state = (DcpBucketState) mdProvider.getProperty(STRING_KEY_SHADOW_STATE);
        // With a DcpBucketState present the rebalance factory wraps that state; otherwise a
        // DcpUpdateCallbackFactory is used.
        return state != null ? new RebalanceFrameOperationCallbackFactory(state) : new DcpUpdateCallbackFactory();
    }

    public IModificationOperationCallbackFactory getModificationCallbackFactory(IStorageComponentProvider component,
            Index index, IndexOperation op, int[] primaryKeyFields) throws AlgebricksException {
        // Only UPSERT gets shadow callbacks: a primary index gets the primary variant and any
        // other index the secondary one, both built from the dataset id, key fields, transaction
        // subsystem, resource type and the mapped operation. Any other operation, such as DELETE
        // on the primary index, gets the shared no-op factory.
        return op == IndexOperation.UPSERT
                ? index.isPrimaryIndex()
                        ? new ShadowModificationOperationCallbackFactory(getDatasetId(), primaryKeyFields,
                                component.getTransactionSubsystemProvider(), index.resourceType(),
                                AbstractIndexModificationOperationCallback.Operation.get(op))
                        : new ShadowSecondaryModificationOperationCallbackFactory(getDatasetId(), primaryKeyFields,
                                component.getTransactionSubsystemProvider(), index.resourceType(),
                                AbstractIndexModificationOperationCallback.Operation.get(op))
                : (IModificationOperationCallbackFactory) NoOpOperationCallbackFactory.INSTANCE;
    }

    public IPushRuntimeFactory getCommitRuntimeFactory(MetadataProvider metadataProvider,
            int[] primaryKeyFieldPermutation, boolean isSink) throws AlgebricksException {
        // The commit runtime is built for this dataset's partitions as resolved by the metadata
        // provider, and it takes the provider's write-transaction flag.
        int[] datasetPartitions = getDatasetPartitions(metadataProvider);
        return new ShadowCommitRuntimeFactory(getDatasetId(), primaryKeyFieldPermutation,
                metadataProvider.isWriteTransaction(), datasetPartitions);
    }

    @Override
    public InternalDatasetDetails getDatasetDetails() {
        // Assumes the details are InternalDatasetDetails; any other details type throws
        // ClassCastException here and in the four accessors below that rely on it.
        return (InternalDatasetDetails) super.getDatasetDetails();
    }

    public List<List<String>> getPartitioningExprs() {
        // Each key is a path of field names.
        return getDatasetDetails().getPartitioningKey();
    }

    public List<Integer> getKeySourceIndicators() {
        return getDatasetDetails().getKeySourceIndicator();
    }

    public boolean isAutogenerated() {
        return getDatasetDetails().isAutogenerated();
    }

    public List<String> getFilterField() {
        return getDatasetDetails().getFilterField();
    }

    public Dataset getTargetDatasetForRebalance(String targetNodeGroupName) {
        // The base copy keeps all metadata except three values: the target node group, a dataset
        // id derived from the current one by DatasetIdFactory, and a rebalance count raised by one
        // (2 becomes 3).
        Dataset baseDataset = new Dataset(getDataverseName(), getDatasetName(), getItemTypeDataverseName(),
                getItemTypeName(), getMetaItemTypeDataverseName(), getMetaItemTypeName(), targetNodeGroupName,
                getCompactionPolicy(), getCompactionPolicyProperties(), getDatasetDetails(), getHints(),
                getDatasetType(), DatasetIdFactory.generateAlternatingDatasetId(getDatasetId()), getPendingOp(),
                getRebalanceCount() + 1, getCompressionScheme());
        // Wrapping restores the bucket, scope, collection, collection id and where clause so the
        // target stays a ShadowDataset.
        return new ShadowDataset(baseDataset, bucketDataverseName, bucketLinkName, bucketName, scopeName, collectionName,
                collectionId, whereClause);
    }

    @Override
    public ILSMIOOperationCallbackFactory getIoOperationCallbackFactory(Index index) throws AlgebricksException {
        // The primary index gets a MaintainDcpCallbackFactory built from the component id
        // generator and dataset info provider; secondary indexes keep the base factory.
        return index.isPrimaryIndex() ? new MaintainDcpCallbackFactory(
                getComponentIdGeneratorFactory(), getDatasetInfoProvider())
                : super.getIoOperationCallbackFactory(index);
    }

    public BucketFullyQualifiedName getBucketFullyQualifiedName() {
        // Unlike getLinkFullyQualifiedName, this name also includes the bucket.
        return new BucketFullyQualifiedName(bucketDataverseName, bucketLinkName, bucketName);
    }
}
