/*
 * Static helpers that read bucket and link entities from the analytics metadata extension datasets
 * through MetadataManager, and build on those reads to report bucket connection states, create
 * missing bucket entries, list a link's shadow datasets, check the active-dataset budget and count
 * a dataset's nodes. Most lookups take a MetadataTransactionContext owned by the caller.
 * getBucketState, ensureShadowsMemory and getDatasetNodeCount instead open their own transaction
 * and commit it in a finally block, even when the read throws. Single-entity lookups treat an
 * empty result as absence and more than one match as an error, and getBucketOrThrow and
 * getBucketOrCreate add failure and creation on top of getBucket.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.lang.CreateBucketStatement;
import com.couchbase.analytics.util.BucketValidationUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.asterix.active.IActiveEntityEventsListener;
import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.api.IClusterManagementWork;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.api.IActiveEntityController;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.translator.IRequestParameters;
import org.apache.commons.lang3.StringUtils;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CBMetadataUtil {

    /**
     * One shared mapper builds every JSON node that getBucketState returns.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Private so the class is used only through its static methods.
     */
    private CBMetadataUtil() {
    }

    /**
     * Returns the single bucket matching all three names, or null when none match; the read uses
     * the caller's transaction, and the caller stays responsible for committing it.
     */
    public static Bucket getBucket(MetadataTransactionContext mdTxnCtx, String dataverseName, String linkName,
            String bucketName) throws AlgebricksException {
        BucketSearchKey bucketSearchKey = new BucketSearchKey(dataverseName, linkName, bucketName);
        List<Bucket> buckets = MetadataManager.INSTANCE.getEntities(mdTxnCtx, bucketSearchKey);

        if (buckets.isEmpty()) {
            return null;
        }

        // A full three-part key should identify at most one bucket, so a second match is reported
        // as an error rather than one of them being returned.
        if (buckets.size() > 1) {
            throw new AlgebricksException("Bucket search key returned more than one bucket");
        }

        return buckets.get(0);
    }

    /**
     * Same pattern as getBucket, applied to links: null when no link matches the dataverse and
     * link name, and an AlgebricksException when more than one does.
     */
    public static Link getLink(MetadataTransactionContext mdTxnCtx, String dataverseName, String linkName)
            throws AlgebricksException {
        LinkSearchKey linkSearchKey = new LinkSearchKey(dataverseName, linkName);
        List<Link> links = MetadataManager.INSTANCE.getEntities(mdTxnCtx, linkSearchKey);

        if (links.isEmpty()) {
            return null;
        }

        if (links.size() > 1) {
            throw new AlgebricksException("Link search key returned more than one bucket");
        }

        return links.get(0);
    }

    /**
     * Wraps getBucket for callers that need the bucket to exist, replacing a null result with
     * AnalyticsHyracksException code 15, which carries the name built by
     * Bucket.getFullyQualifiedName.
     */
    public static Bucket getBucketOrThrow(MetadataTransactionContext mdTxnCtx, String dataverseName, String linkName,
            String bucketName) throws AlgebricksException, AnalyticsHyracksException {
        Bucket bucket = getBucket(mdTxnCtx, dataverseName, linkName, bucketName);

        if (bucket == null) {
            throw new AnalyticsHyracksException(15,
                    new Serializable[] { Bucket.getFullyQualifiedName(dataverseName, linkName, bucketName) });
        }

        return bucket;
    }

    /**
     * A null dataverse and link leave the search key empty, as LinkSearchKey.getSearchKey shows,
     * so every link in the metadata is returned.
     */
    public static List<Link> getLinks(MetadataTransactionContext mdTxnCtx) throws AlgebricksException {
        LinkSearchKey linkSearchKey = new LinkSearchKey(null, null);
        return MetadataManager.INSTANCE.getEntities(mdTxnCtx, linkSearchKey);
    }

    /**
     * Only the dataverse is set, so the key is a one-field prefix and all links in that dataverse
     * come back.
     */
    public static List<Link> getLinks(MetadataTransactionContext mdTxnCtx, String dataverseName)
            throws AlgebricksException {
        LinkSearchKey linkSearchKey = new LinkSearchKey(dataverseName, null);
        return MetadataManager.INSTANCE.getEntities(mdTxnCtx, linkSearchKey);
    }

    /**
     * Passes null for every key part to fetch all buckets; getBucketState and ensureShadowsMemory
     * use this to scan every bucket.
     */
    public static List<Bucket> getBuckets(MetadataTransactionContext mdTxnCtx) throws AlgebricksException {
        BucketSearchKey bucketSearchKey = new BucketSearchKey(null, null, null);
        return MetadataManager.INSTANCE.getEntities(mdTxnCtx, bucketSearchKey);
    }

    public static List<Bucket> getBuckets(MetadataTransactionContext mdTxnCtx, String dataverseName)
            throws AlgebricksException {
        BucketSearchKey bucketSearchKey = new BucketSearchKey(dataverseName, null, null);
        return MetadataManager.INSTANCE.getEntities(mdTxnCtx, bucketSearchKey);
    }

    /**
     * Narrows the bucket search to the link's dataverse and name and leaves the bucket name null;
     * getLinkedDatasets uses it to test whether a link has any buckets at all.
     */
    public static List<Bucket> getBuckets(MetadataTransactionContext mdTxnCtx, Link link) throws AlgebricksException {
        BucketSearchKey bucketSearchKey = new BucketSearchKey(link.getDataverseName(), link.getName(), null);
        return MetadataManager.INSTANCE.getEntities(mdTxnCtx, bucketSearchKey);
    }

    /**
     * Generates a JSON representation of the connection states of all buckets in the metadata
     *
     * @param appCtx          application context
     * @return JSON representation of the states of each bucket, or an empty object if the cluster is not active
     */
    public static ObjectNode getBucketState(ICcApplicationContext appCtx) throws Exception {
        // Outside the ACTIVE state no metadata transaction is started, and an empty object without
        // a buckets field is returned.
        IClusterManagementWork.ClusterState clusterState = appCtx.getClusterStateManager().getState();
        if (clusterState != IClusterManagementWork.ClusterState.ACTIVE) {
            return OBJECT_MAPPER.createObjectNode();
        }
        // The transaction is only read from, and the finally block commits it whether the loop
        // finishes or throws.
        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        try {
            List<Bucket> buckets = getBuckets(mdTxnCtx);
            ObjectNode json = OBJECT_MAPPER.createObjectNode();
            ArrayNode bucketsArray = OBJECT_MAPPER.createArrayNode();
            ActiveNotificationHandler notificationHandler =
                    (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
            for (Bucket bucket : buckets) {
                // Each entry looks like
                // {"dataverse":"Default","link":"Local","name":"beers","state":"connected"}, and
                // all entries are collected under the buckets field.
                ObjectNode bucketJson = OBJECT_MAPPER.createObjectNode();
                bucketJson.put("dataverse", bucket.getDataverseName());
                bucketJson.put("link", bucket.getLinkName());
                bucketJson.put("name", bucket.getBucketName());

                String state;
                // A bucket counts as connected only when its active entity has a registered
                // listener that reports active; with no listener, or an inactive one, it is
                // disconnected.
                IActiveEntityEventsListener listener = notificationHandler.getListener(bucket.getActiveEntityId());
                if (listener != null && listener.isActive()) {
                    LOGGER.info("Bucket {} listener is {}", bucket, listener);
                    state = "connected";
                } else {
                    state = "disconnected";
                }

                bucketJson.put("state", state);
                bucketsArray.add(bucketJson);
            }

            json.set("buckets", bucketsArray);
            return json;
        } finally {
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
        }
    }

    /**
     * Validates that the Couchbase bucket exists and creates a metadata entry for the {@code bucketName}
     * if it does not exist yet.
     *
     * @param requestParameters    request parameters
     * @param metadataProvider     metadata provider
     * @param mdTxnCtx             metadata transaction context
     * @param helper               client for CBAS
     * @param dataverseName        dataverse name
     * @param linkName             link name
     * @param bucketName           bucket name to create
     * @return the bucket metadata
     * @throws AlgebricksException if more than one bucket or link matches, or any metadata error occurs
     * @throws HyracksDataException if the link does not exist or the bucket cannot be validated or created
     *
     * Warning: restores the previous metadata transaction context of {@code metadataProvider} regardless
     * of success or failure.
     */
    public static Bucket getBucketOrCreate(IRequestParameters requestParameters, MetadataProvider metadataProvider,
            MetadataTransactionContext mdTxnCtx, INsServerHelper helper, String dataverseName, String linkName,
            String bucketName) throws AlgebricksException, HyracksDataException {
        // Saved so the finally block can put it back on the provider whatever happens in between,
        // including when CreateBucketStatement.doHandle runs or throws.
        MetadataTransactionContext before = metadataProvider.getMetadataTxnContext();
        try {
            Link link = CBMetadataUtil.getLink(mdTxnCtx, dataverseName, linkName);
            // A missing link fails with code 27 and the dataverse.link name before any call to the
            // helper is made.
            if (link == null) {
                throw new AnalyticsHyracksException(27,
                        new Serializable[] { Link.getFullyQualifiedName(dataverseName, linkName) });
            }
            // Runs before the metadata lookup, so even a bucket that is already recorded passes
            // through this check on every call.
            BucketValidationUtils.ensureKVBucketExists(helper, link, bucketName);
            Bucket bucket = CBMetadataUtil.getBucket(mdTxnCtx, dataverseName, linkName, bucketName);

            // Only when no metadata entry exists does it authenticate against the link's nodes and
            // run the create-bucket handler with the application's metadata lock manager. It then
            // re-reads the entry through getBucketOrThrow, so a creation that left no entry
            // surfaces as code 15.
            if (bucket == null) {
                link.authenticate(helper);
                ICcApplicationContext appCtx = metadataProvider.getApplicationContext();
                IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
                CreateBucketStatement.doHandle(appCtx, requestParameters, metadataProvider, lockManager, dataverseName,
                        linkName, bucketName);
                bucket = getBucketOrThrow(mdTxnCtx, dataverseName, linkName, bucketName);
            }
            return bucket;
        } finally {
            metadataProvider.setMetadataTxnContext(before);
        }
    }

    /**
     * Returns the shadow datasets in the link's dataverse whose bucket link name equals the link's
     * name. It returns an empty list early, skipping the scan, when the link has no buckets or the
     * dataverse has no datasets.
     */
    public static List<ShadowDataset> getLinkedDatasets(MetadataTransactionContext metadataTxnContext, Link link)
            throws AlgebricksException {
        List<Bucket> buckets = CBMetadataUtil.getBuckets(metadataTxnContext, link);
        if (buckets.isEmpty()) {
            return Collections.emptyList();
        }
        List<Dataset> dataverseDatasets =
                MetadataManager.INSTANCE.getDataverseDatasets(metadataTxnContext, link.getDataverseName());
        if (dataverseDatasets.isEmpty()) {
            return Collections.emptyList();
        }
        List<ShadowDataset> shadows = new ArrayList<>();
        for (Dataset dataset : dataverseDatasets) {
            // Non-shadow datasets are ignored, and matching is by link name alone because every
            // candidate already comes from the link's dataverse.
            if (dataset instanceof ShadowDataset) {
                ShadowDataset shadow = (ShadowDataset) dataset;
                if (shadow.getBucketLinkName().equals(link.getName())) {
                    shadows.add(shadow);
                }
            }
        }
        return shadows;
    }

    /**
     * Check if the new datasets can be added to the shadow reservoir
     *
     * @param appCtx   application context
     * @param required the required number of datasets to reserve
     * @throws RemoteException           on remote exception
     * @throws AlgebricksException       on any Algebricks error
     * @throws AnalyticsHyracksException if there is not enough room for the required datasets
     */
    public static void ensureShadowsMemory(ICcApplicationContext appCtx, int required)
            throws RemoteException, AlgebricksException, AnalyticsHyracksException {
        int maxActiveWritableDatasets = appCtx.getStorageProperties().getMaxActiveWritableDatasets();
        // A request larger than the whole limit fails at once, without opening a transaction.
        if (required > maxActiveWritableDatasets) {
            throw new AnalyticsHyracksException(17,
                    new Serializable[] { Integer.valueOf(maxActiveWritableDatasets) });
        }
        // Example: with a limit of 8 and required 3, active buckets holding 2 and then 4 datasets
        // lower the budget to 6, which is still enough, then to 2, which is below 3 and throws
        // code 17 with the limit as its parameter.
        int remainingBudget = maxActiveWritableDatasets;
        MetadataTransactionContext readOnlyTxn = MetadataManager.INSTANCE.beginTransaction();
        try {
            List<Bucket> buckets = CBMetadataUtil.getBuckets(readOnlyTxn);
            ActiveNotificationHandler notificationHandler =
                    (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
            for (Bucket bucket : buckets) {
                // The listener is cast to IActiveEntityController so its datasets can be counted;
                // a bucket that is inactive or has no listener uses none of the budget.
                IActiveEntityController listener =
                        (IActiveEntityController) notificationHandler.getListener(bucket.getActiveEntityId());
                if (listener != null && listener.isActive()) {
                    remainingBudget -= listener.getDatasets().size();
                    // The check runs after each active bucket, so the error is thrown as soon as
                    // the running total leaves too little room; if no bucket is active, the full
                    // limit remains.
                    if (remainingBudget < required) {
                        throw new AnalyticsHyracksException(17,
                                new Serializable[] { Integer.valueOf(maxActiveWritableDatasets) });
                    }
                }
            }
        } finally {
            MetadataManager.INSTANCE.commitTransaction(readOnlyTxn);
        }
    }

    /**
     * Gets the node count for {@code datasetFullyQualifiedName}. It is up to the caller to ensure the dataset is a
     * ShadowDataset
     *
     * @param appCtx                        application context
     * @param datasetFullyQualifiedName     dataset full name
     * @return the number of nodes in the {@link Dataset}'s node group or 0 if no such dataset exists
     * @throws AlgebricksException  on any Algebricks error
     * @throws RemoteException      on any remote error
     */
    public static int getDatasetNodeCount(ICcApplicationContext appCtx, String datasetFullyQualifiedName)
            throws AlgebricksException, RemoteException {
        // The name must have at least two dot-separated parts: for "Default.beers" the dataverse
        // is "Default" and the dataset is "beers", and any further parts are ignored.
        // StringUtils.split also drops empty tokens, so "a..b" yields the same names as "a.b".
        String[] tokens = StringUtils.split(datasetFullyQualifiedName, '.');
        String dataverseName = tokens[0];
        String datasetName = tokens[1];
        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        // The provider is given this method's own transaction, and the finally block both commits
        // it and releases the locks the provider took during the lookups.
        MetadataProvider metadataProvider = new MetadataProvider(appCtx, null);
        try {
            metadataProvider.setMetadataTxnContext(mdTxnCtx);
            Dataset dataset = metadataProvider.findDataset(dataverseName, datasetName);
            if (dataset == null) {
                return 0;
            }

            // The count is the size of the node list for the dataset's node group.
            return metadataProvider.findNodes(dataset.getNodeGroupName()).size();
        } finally {
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            metadataProvider.getLocks().unlock();
        }
    }
}
