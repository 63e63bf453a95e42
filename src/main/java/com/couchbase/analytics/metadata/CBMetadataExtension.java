package com.couchbase.analytics.metadata;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.asterix.common.api.ExtensionId;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.ACIDException;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.lang.common.expression.TypeReferenceExpression;
import org.apache.asterix.lang.common.struct.Identifier;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.api.ExtensionMetadataDataset;
import org.apache.asterix.metadata.api.IMetadataExtension;
import org.apache.asterix.metadata.api.IMetadataIndex;
import org.apache.asterix.metadata.bootstrap.MetadataBootstrap;
import org.apache.asterix.metadata.bootstrap.MetadataBuiltinEntities;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.metadata.entities.Datatype;
import org.apache.asterix.metadata.entities.Dataverse;
import org.apache.asterix.metadata.entitytupletranslators.MetadataTupleTranslatorProvider;
import org.apache.asterix.metadata.utils.MetadataConstants;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.common.utils.Pair;
import org.apache.hyracks.algebricks.core.algebra.metadata.IMetadataProvider;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;

/**
 * Metadata extension that adds the Link and Bucket metadata datasets, their datatypes and the
 * DCPMeta datatype, and brings them up to date on each node start.
 */
public class CBMetadataExtension implements IMetadataExtension {
    public static final String CB_METADATA_EXTENSION_NAME = "CouchbaseMetadataExtension";

    public static final String CB_LOCAL_LINK_NAME = "Local";
    public static final ExtensionId CB_METADATA_EXTENSION_ID =
            new ExtensionId(CB_METADATA_EXTENSION_NAME, 0);
    public static final Datatype CB_META_DATATYPE = new Datatype(MetadataConstants.METADATA_DATAVERSE_NAME, "DCPMeta",
            CBMetadataRecordTypes.CB_META_RECORD_TYPE, false);
    public static final Datatype CB_LINK_DATATYPE = new Datatype(CBMetadataIndexes.LINK_DATASET.getDataverseName(),
            "Link", CBMetadataRecordTypes.LINK_RECORDTYPE, false);
    public static final Datatype CB_BUCKET_DATATYPE = new Datatype(CBMetadataIndexes.BUCKET_DATASET.getDataverseName(),
            "Bucket", CBMetadataRecordTypes.BUCKET_RECORDTYPE, false);
    /**
     * Only inserted when the universe is new. On later starts, recovery adds a "Local" link to
     * each existing dataverse that lacks one instead.
     */
    public static final Link CB_DEFAULT_LOCAL_LINK = Link.createLocal(MetadataBuiltinEntities.DEFAULT_DATAVERSE_NAME);
    /**
     * The builtin any-object type that shadow datasets and JSON external datasets have as item type.
     */
    public static final TypeReferenceExpression ANY_OBJECT_TYPE_REF = new TypeReferenceExpression(new Pair<>(
            MetadataConstants.METADATA_DATAVERSE_NAME,
            new Identifier(MetadataBuiltinEntities.ANY_OBJECT_DATATYPE.getDatatypeName())));

    @Override
    public ExtensionId getId() {
        return CB_METADATA_EXTENSION_ID;
    }

    @Override
    public void configure(List<Pair<String, String>> args) {
        // we take no arguments yet. need to consume arguments if we take any.
    }

    @Override
    public MetadataTupleTranslatorProvider getMetadataTupleTranslatorProvider() {
        return new CBMetadataTupleTranslatorProvider();
    }

    /**
     * Statements are compiled with the CB metadata provider, which records the datasets and
     * functions a request accesses.
     */
    @Override
    public Function<ICcApplicationContext, IMetadataProvider<?, ?>> getMetadataProviderFactory() {
        return CBMetadataProvider::new;
    }

    @Override
    public List<ExtensionMetadataDataset> getExtensionIndexes() {
        return Arrays.asList(CBMetadataIndexes.LINK_DATASET, CBMetadataIndexes.BUCKET_DATASET);
    }

    @Override
    public void initializeMetadata(INCServiceContext serviceCtx) throws HyracksDataException, RemoteException, ACIDException {
        // Both datasets are enlisted on every start; only a new universe also inserts their
        // metadata records below.
        MetadataBootstrap.enlistMetadataDataset(serviceCtx, CBMetadataIndexes.BUCKET_DATASET);
        MetadataBootstrap.enlistMetadataDataset(serviceCtx, CBMetadataIndexes.LINK_DATASET);

        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        try {
            // A new universe gets the datasets, the three datatypes and the default link in one
            // transaction. An existing one is reconciled instead.
            if (MetadataBootstrap.isNewUniverse()) {
                MetadataBootstrap.insertMetadataDatasets(mdTxnCtx, new IMetadataIndex[] { CBMetadataIndexes.LINK_DATASET,
                        CBMetadataIndexes.BUCKET_DATASET });
                MetadataManager.INSTANCE.addDatatype(mdTxnCtx, CB_LINK_DATATYPE);
                MetadataManager.INSTANCE.addDatatype(mdTxnCtx, CB_BUCKET_DATATYPE);
                MetadataManager.INSTANCE.addDatatype(mdTxnCtx, CB_META_DATATYPE);
                MetadataManager.INSTANCE.addEntity(mdTxnCtx, CB_DEFAULT_LOCAL_LINK);
            } else {
                performLocalRecovery(mdTxnCtx);
            }
            // Commit the metadata transaction.
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
        } catch (Exception e) {
            // Any failure aborts the whole transaction, so no partial bootstrap or recovery is
            // committed; the cause is rethrown wrapped.
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            throw HyracksDataException.create(e);
        }
    }

    /**
     * Runs in the caller's transaction. It drops buckets whose dataverse is gone or that no shadow
     * dataset references, drops links whose dataverse is gone, then makes sure every dataverse has
     * a "Local" link.
     */
    private void performLocalRecovery(MetadataTransactionContext mdTxnCtx) throws AlgebricksException {
        List<Bucket> buckets = CBMetadataUtil.getBuckets(mdTxnCtx);
        /*
         * To reduce the number of metadataNode calls, the buckets are sorted by dataverse and
         * the shadow datasets of each dataverse are looked up once and cached in the map
         */
        buckets.sort((o1, o2) -> o1.getDataverseName().compareTo(o2.getDataverseName()));
        // Keyed by dataverse name, so each dataverse's datasets are fetched at most once.
        Map<DataverseName, List<ShadowDataset>> dataversesDatasets = new HashMap<>();
        for (Bucket bucket : buckets) {
            Dataverse dv = MetadataManager.INSTANCE.getDataverse(mdTxnCtx, bucket.getDataverseName());
            if (dv == null) {
                // delete the metadata as its dataverse doesn't exist
                MetadataManager.INSTANCE.deleteEntity(mdTxnCtx, bucket);
            } else {
                // get the shadows of the current dataverse
                List<ShadowDataset> dataverseDatasets = dataversesDatasets.get(bucket.getDataverseName());
                // A dataverse without shadows caches an empty, non-null list, so it is not fetched
                // again.
                if (dataverseDatasets == null) {
                    dataverseDatasets = getShadows(mdTxnCtx, dataversesDatasets, bucket.getDataverseName());
                }
                dropIfNoShadows(mdTxnCtx, bucket, dataverseDatasets);
            }
        }

        // Recover Links
        List<Link> links = CBMetadataUtil.getLinks(mdTxnCtx);
        for (Link link : links) {
            Dataverse dv = MetadataManager.INSTANCE.getDataverse(mdTxnCtx, link.getDataverseName());
            if (dv == null) {
                // This link belongs to a lost dataverse
                MetadataManager.INSTANCE.deleteEntity(mdTxnCtx, link);
            }
        }

        // All metadata buckets and links have been checked
        // Now, a local link needs to be added for each dataverse, if none exists
        List<Dataverse> dataverses = MetadataManager.INSTANCE.getDataverses(mdTxnCtx);
        // Runs after stale links are deleted, so only existing dataverses are checked and given a
        // local link.
        for (Dataverse dv : dataverses) {
            Link link = CBMetadataUtil.getLink(mdTxnCtx, dv.getDataverseName(), CB_LOCAL_LINK_NAME);
            if (link == null) {
                MetadataManager.INSTANCE.addEntity(mdTxnCtx, Link.createLocal(dv.getDataverseName()));
            }
        }
    }

    /**
     * Deletes the bucket if no shadow dataset in the given list references it.
     *
     * @return {@code true} if the bucket was dropped, {@code false} otherwise
     */
    public static boolean dropIfNoShadows(MetadataTransactionContext mdTxnCtx, Bucket bucket,
            List<? extends Dataset> dataverseDatasets) throws AlgebricksException {
        // check if there is any shadow dataset that references this bucket
        boolean found = false;
        // Non-shadow datasets are ignored. An empty list therefore always deletes the bucket. Only
        // the link name and bucket name are compared; the caller must pass the datasets of the
        // bucket's own dataverse.
        for (Dataset ds : dataverseDatasets) {
            if (!(ds instanceof ShadowDataset)) {
                continue;
            }
            ShadowDataset sds = (ShadowDataset) ds;
            if (sds.getBucketLinkName().equals(bucket.getLinkName())
                    && sds.getBucketName().equals(bucket.getBucketName())) {
                // a shadow references the bucket -> keep the bucket
                found = true;
                break;
            }
        }
        if (!found) {
            // No shadows were found for this bucket -> bucket was lost
            MetadataManager.INSTANCE.deleteEntity(mdTxnCtx, bucket);
        }
        // returns true if the bucket was deleted
        return !found;
    }

    /**
     * Filters the list returned by getDataverseDatasets in place and caches the result under
     * dataverseName. When there are no shadows, an immutable empty list is cached, so callers must
     * not add to it.
     */
    private List<ShadowDataset> getShadows(MetadataTransactionContext mdTxnCtx,
            Map<DataverseName, List<ShadowDataset>> dataversesDatasets, DataverseName dataverseName)
            throws AlgebricksException {
        List<Dataset> allDatasets = MetadataManager.INSTANCE.getDataverseDatasets(mdTxnCtx, dataverseName);
        // keep shadow only
        allDatasets.removeIf(ds -> !(ds instanceof ShadowDataset));
        List<ShadowDataset> shadows;
        if (allDatasets.isEmpty()) {
            shadows = Collections.emptyList();
        } else {
            shadows = new ArrayList<>();
            allDatasets.forEach(ds -> shadows.add((ShadowDataset) ds));
        }
        dataversesDatasets.put(dataverseName, shadows);
        return shadows;
    }
}
