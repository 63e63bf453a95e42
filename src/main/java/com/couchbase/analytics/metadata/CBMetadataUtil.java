package com.couchbase.analytics.metadata;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.common.metadata.BucketFullyQualifiedName;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.external.IAzureLinkDetails;
import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.IGCSLinkDetails;
import com.couchbase.analytics.external.ILinkReference;
import com.couchbase.analytics.external.IS3LinkDetails;
import com.couchbase.analytics.lang.CreateBucketStatement;
import com.couchbase.analytics.lang.ShadowDetailsDecl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.apache.asterix.active.IActiveEntityEventsListener;
import org.apache.asterix.app.active.ActiveEntityEventsListener;
import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.api.IApplicationContext;
import org.apache.asterix.common.api.IClusterManagementWork;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.config.DatasetConfig;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.lang.common.statement.ExternalDetailsDecl;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.metadata.entities.Dataverse;
import org.apache.asterix.metadata.entities.ExternalDatasetDetails;
import org.apache.asterix.translator.IRequestParameters;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.common.utils.Pair;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.util.JSONUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CBMetadataUtil {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String METAKV_LINK_PATH = "metadata/link/%s/%s";

    private CBMetadataUtil() {
    }

    /**
     * Traverses the metadata to find the Bucket referenced by the given predicates.
     *
     * @param mdTxnCtx
     *            The current MetadataTransactionContext
     * @param dataverseName
     *            The dataverse of the {@link Bucket}
     * @param linkName
     *            The link of the {@link Bucket}
     * @param bucketName
     *            The name of the {@link Bucket}
     * @return the found {@link Bucket} or {@code null} if there is no such bucket
     * @throws AlgebricksException
     *             if the bucket search returned more than one bucket
     */
    public static Bucket getBucket(MetadataTransactionContext mdTxnCtx, DataverseName dataverseName, String linkName,
            String bucketName) throws AlgebricksException {
        // buckets of the aggregated local link are built directly instead of looked up
        if (Link.AGGREGATED_LOCAL_LINK_DATAVERSE.equals(dataverseName) && "Local".equals(linkName)) {
            // For the aggregated local dataverse with link "Local", a bucket is built on the spot.
            // It is never null for that pair, whether or not it is stored.
            return new Bucket(LinkFullyQualifiedName.AGGREGATED_LOCAL_LINK_NAME, bucketName, null, true);
        }
        BucketSearchKey bucketSearchKey = new BucketSearchKey(dataverseName, linkName, bucketName);
        List<Bucket> buckets = MetadataManager.INSTANCE.getEntities(mdTxnCtx, bucketSearchKey);
        if (buckets.isEmpty()) {
            return null;
        }
        // The search key names a single bucket, so more than one hit means the metadata is
        // inconsistent.
        if (buckets.size() > 1) {
            throw new AlgebricksException("Bucket search key returned more than one bucket");
        }
        return buckets.get(0);
    }

    /**
     * Traverses the metadata to find the Link referenced by the given predicates.
     *
     * @param mdTxnCtx
     *            The current MetadataTransactionContext
     * @param dataverseName
     *            The dataverse of the {@link Link}
     * @param linkName
     *            The name of the {@link Link}
     * @return the found {@link Link} or {@code null} if there is no such link
     * @throws AlgebricksException
     *             if the link search returned more than one link
     */
    public static Link getLink(MetadataTransactionContext mdTxnCtx, DataverseName dataverseName, String linkName)
            throws AlgebricksException {
        LinkSearchKey linkSearchKey = new LinkSearchKey(dataverseName, linkName);
        List<Link> links = MetadataManager.INSTANCE.getEntities(mdTxnCtx, linkSearchKey);
        if (links.isEmpty()) {
            return null;
        }
        // The search key names a single link, so more than one hit means the metadata is
        // inconsistent.
        if (links.size() > 1) {
            throw new AlgebricksException("Link search key returned more than one link");
        }
        return links.get(0);
    }

    public static Link getLink(MetadataTransactionContext mdTxnCtx, LinkFullyQualifiedName linkName)
            throws AlgebricksException {
        return getLink(mdTxnCtx, linkName.getDataverse(), linkName.getLink());
    }

    public static ILinkReference getLinkReference(MetadataTransactionContext mdTxnCtx,
            LinkFullyQualifiedName linkName, IApplicationContext appCtx)
            throws AlgebricksException, HyracksDataException {
        Link link = CBMetadataUtil.getLink(mdTxnCtx, linkName);
        if (link == null) {
            return null;
        }
        return getLinkReference(link, (IAnalyticsApplicationContext) appCtx);
    }

    public static ILinkReference getLinkReference(MetadataTransactionContext mdTxnCtx, DataverseName dataverseName,
            String linkName, IApplicationContext appCtx) throws AlgebricksException, HyracksDataException {
        Link link = CBMetadataUtil.getLink(mdTxnCtx, dataverseName, linkName);
        if (link == null) {
            return null;
        }
        return getLinkReference(link, (IAnalyticsApplicationContext) appCtx);
    }

    public static ILinkReference getLinkReference(Link link, IAnalyticsApplicationContext appCtx)
            throws HyracksDataException {
        Objects.requireNonNull(link, "link");
        // Local links are answered before the repository lookup, so they never need resolved link
        // details.
        if (link.getType() == Link.LinkType.CB_LOCAL) {
            return new LocalLinkReference(link, appCtx);
        }
        // The application context's link repository builds the reference from the link's stored
        // details.
        return appCtx.getLinkRepository().lookup(link);
    }

    /**
     * Throws instead of returning null. The error carries the fully qualified bucket name.
     */
    public static Bucket getBucketOrThrow(MetadataTransactionContext mdTxnCtx, LinkFullyQualifiedName linkName,
            String bucketName) throws AlgebricksException, AnalyticsHyracksException {
        return getBucketOrThrow(mdTxnCtx, linkName.getDataverse(), linkName.getLink(), bucketName);
    }

    public static Bucket getBucketOrThrow(MetadataTransactionContext mdTxnCtx, DataverseName dataverseName,
            String linkName, String bucketName) throws AlgebricksException, AnalyticsHyracksException {
        Bucket bucket = CBMetadataUtil.getBucket(mdTxnCtx, dataverseName, linkName, bucketName);
        if (bucket == null) {
            throw new AnalyticsHyracksException(ErrorCode.ANALYTICS_BUCKET_DOES_NOT_EXIST, new BucketFullyQualifiedName(
                    new LinkFullyQualifiedName(dataverseName, linkName), bucketName).toString());
        }
        return bucket;
    }

    /**
     * Gets all links in the metadata.
     *
     * @param mdTxnCtx
     *            The current MetadataTransactionContext
     * @return A list of links.
     * @throws AlgebricksException
     *             if an error occurs
     */
    public static List<Link> getLinks(MetadataTransactionContext mdTxnCtx) throws AlgebricksException {
        // Both key fields are null here, which returns every link.
        LinkSearchKey linkSearchKey = new LinkSearchKey(null, null);
        return MetadataManager.INSTANCE.getEntities(mdTxnCtx, linkSearchKey);
    }

    /**
     * Gets links in a given dataverse.
     *
     * @param mdTxnCtx
     *            The current MetadataTransactionContext
     * @param dataverseName
     *            The dataverse of the {@link Link}
     * @return A list of {@link Link} instances belonging to the given dataverse name
     * @throws AlgebricksException
     *             if an error occurs
     */
    public static List<Link> getLinks(MetadataTransactionContext mdTxnCtx, DataverseName dataverseName)
            throws AlgebricksException {
        LinkSearchKey linkSearchKey = new LinkSearchKey(dataverseName, null);
        return MetadataManager.INSTANCE.getEntities(mdTxnCtx, linkSearchKey);
    }

    /**
     * Gets links that have a local bucket on the given bucket name.
     *
     * @param mdTxnCtx
     *            The current MetadataTransactionContext
     * @param bucketName
     *            The name of the {@link Bucket}
     * @return A list of {@link Link} instances that have a local bucket with the provided name
     * @throws AlgebricksException
     *             if an error occurs
     */
    public static List<Link> getLocalLinksOnBucket(MetadataTransactionContext mdTxnCtx, String bucketName)
            throws AlgebricksException {
        List<Link> links = getLinks(mdTxnCtx);
        // Keeps only CB_LOCAL links. The loop below then drops those with no bucket of the given
        // name, issuing one bucket query per remaining link.
        links.removeIf(link -> (link.getType() != Link.LinkType.CB_LOCAL)); // not a local link
        // NOTE: iterator is used as we are removing items from the list in the loop
        Iterator<Link> iter = links.iterator();
        while (iter.hasNext()) {
            Link link = iter.next();
            if (link.getType() != Link.LinkType.CB_LOCAL
                    || getBuckets(mdTxnCtx, link).stream().noneMatch(b -> b.getBucketName().equals(bucketName))) {
                iter.remove();
            }
        }
        return links;
    }

    /**
     * Retrieves all buckets.
     *
     * @param mdTxnCtx
     *            The current MetadataTransactionContext
     * @return A list of {@link Bucket}s
     * @throws AlgebricksException
     *             if an error occurs
     */
    public static List<Bucket> getBuckets(MetadataTransactionContext mdTxnCtx) throws AlgebricksException {
        // All key fields are null here, which returns every bucket.
        BucketSearchKey bucketSearchKey = new BucketSearchKey(null, null, null);
        return MetadataManager.INSTANCE.getEntities(mdTxnCtx, bucketSearchKey);
    }

    /**
     * Retrieves the buckets in a specific dataverse.
     *
     * @param mdTxnCtx
     *            The current MetadataTransactionContext
     * @param dataverseName
     *            The dataverse of the {@link Bucket}
     * @return A list of {@link Bucket}s
     * @throws AlgebricksException
     *             if an error occurs
     */
    public static List<Bucket> getBuckets(MetadataTransactionContext mdTxnCtx, DataverseName dataverseName)
            throws AlgebricksException {
        BucketSearchKey bucketSearchKey = new BucketSearchKey(dataverseName, null, null);
        return MetadataManager.INSTANCE.getEntities(mdTxnCtx, bucketSearchKey);
    }

    /**
     * Gets the buckets associated with a link.
     *
     * @param mdTxnCtx
     *            The current MetadataTransactionContext
     * @param link
     *            The link
     * @return A list of {@link Bucket}s
     * @throws AlgebricksException
     *             if an error occurs
     */
    public static List<Bucket> getBuckets(MetadataTransactionContext mdTxnCtx, Link link) throws AlgebricksException {
        // Matches the link's dataverse and link name, and any bucket name.
        BucketSearchKey bucketSearchKey = new BucketSearchKey(link.getDataverseName(), link.getLinkName(), null);
        return MetadataManager.INSTANCE.getEntities(mdTxnCtx, bucketSearchKey);
    }

    /**
     * Gets the local buckets for a given bucket
     *
     * @param mdTxnCtx
     *            The current MetadataTransactionContext
     * @param bucketName
     *            The name of the {@link Bucket}
     * @return A list of local {@link Bucket}s on the specified bucket name
     * @throws AlgebricksException
     *             if an error occurs
     */
    public static List<Bucket> getLocalBuckets(MetadataTransactionContext mdTxnCtx, String bucketName)
            throws AlgebricksException {
        List<Bucket> buckets = getBuckets(mdTxnCtx);
        // A bucket is kept only when its name matches and its link name counts as local according
        // to Bucket.isLocalBucket.
        buckets.removeIf(bucket -> (!bucket.getBucketName().equals(bucketName)
                || !Bucket.isLocalBucket(bucket.getLinkName()))); // not a local bucket on the given bucket name
        return buckets;
    }

    /**
     * Gets the state for all buckets
     *
     * @param appCtx
     *            the application context
     * @return The state of all the buckets, or an empty object if the cluster is not active
     * @throws Exception
     *             If an error occurs.
     */
    public static ObjectNode getBucketState(ICcApplicationContext appCtx) throws Exception {
        // Only an ACTIVE cluster is queried. Any other state yields an empty JSON object with no
        // "buckets" field.
        IClusterManagementWork.ClusterState clusterState = appCtx.getClusterStateManager().getState();
        if (clusterState != IClusterManagementWork.ClusterState.ACTIVE) {
            return OBJECT_MAPPER.createObjectNode();
        }
        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        try {
            List<Bucket> buckets = getBuckets(mdTxnCtx);
            ObjectNode json = OBJECT_MAPPER.createObjectNode();
            ArrayNode bucketsArray = OBJECT_MAPPER.createArrayNode();
            ActiveNotificationHandler notificationHandler =
                    (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
            for (Bucket bucket : buckets) {
                DataverseName dataverseName = bucket.getDataverseName();
                final ObjectNode bucketJson = OBJECT_MAPPER.createObjectNode();
                // The dataverse is written as a scalar or as an array of its name parts, depending
                // on how many parts it has.
                JSONUtil.putArrayOrScalar(bucketJson, "dataverse", dataverseName.getParts());
                bucketJson.put("link", bucket.getLinkName());
                bucketJson.put("name", bucket.getBucketName());
                IActiveEntityEventsListener listener = notificationHandler.getListener(bucket.getActiveEntityId());
                final String state;
                // A bucket with no registered listener counts as disconnected, the same as an
                // inactive one or one that its listener does not hold (the Local link's listener is
                // shared by the dataverses).
                if (listener != null && listener.isActive() && ((BucketEventsListener) listener).getBuckets()
                        .stream().anyMatch(b -> b.getFullyQualifiedName().equals(bucket.getFullyQualifiedName()))) {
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
            // The read-only transaction is committed on both the normal and the exception path, so
            // it is never left open.
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
        }
    }

    /**
     * Gets a bucket if exists, or creates it if it doesn't exist
     *
     * @param requestParameters
     *            The request parameters
     * @param metadataProvider
     *            the metadata provider
     * @param mdTxnCtx
     *            The current metadata transaction context
     * @param dataverseName
     *            The dataverse of the bucket
     * @param bucketName
     *            The name of the {@link Bucket}
     * @param linkRef
     *            a reference to the link
     * @return the link reference paired with the {@link Bucket}
     * @throws AlgebricksException
     *             if an error occurs
     * @throws HyracksDataException if an error occurs
     */
    public static Pair<CbLinkReference, Bucket> getBucketOrCreate(IRequestParameters requestParameters,
            MetadataProvider metadataProvider, MetadataTransactionContext mdTxnCtx, DataverseName dataverseName,
            String bucketName, CbLinkReference linkRef) throws AlgebricksException, HyracksDataException {
        // The provider's transaction context is saved here and put back in the finally block on
        // every exit, whatever the create step leaves in it. Callers keep using the context they
        // passed in.
        MetadataTransactionContext before = metadataProvider.getMetadataTxnContext();
        ICcApplicationContext appCtx = metadataProvider.getApplicationContext();
        try {
            Bucket bucket = getBucket(mdTxnCtx, dataverseName, linkRef.getLinkName(), bucketName);
            if (bucket == null) {
                IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
                // bucket not found, create it
                CreateBucketStatement.doHandle(appCtx, requestParameters, metadataProvider, lockManager, dataverseName,
                        linkRef.getLinkName(), bucketName);
                // Re-read through mdTxnCtx after creation. If the bucket is still not visible,
                // this throws ANALYTICS_BUCKET_DOES_NOT_EXIST instead of pairing the link with
                // null.
                bucket = getBucketOrThrow(mdTxnCtx, dataverseName, linkRef.getLinkName(), bucketName);
            }
            return new Pair<>(linkRef, bucket);
        } finally {
            metadataProvider.setMetadataTxnContext(before);
        }
    }

    public static List<Dataset> getDatasetsOnBucket(Bucket bucket, MetadataTransactionContext mdTxnCtx)
            throws AlgebricksException {
        return getDatasetsOnBuckets(Collections.singletonList(bucket), mdTxnCtx);
    }

    public static List<Dataset> getDatasetsOnBuckets(List<Bucket> buckets, MetadataTransactionContext mdTxnCtx)
            throws AlgebricksException {
        return getDatasetsOnBuckets(buckets, mdTxnCtx, false);
    }

    public static List<Dataset> getDatasetsOnBucket(Bucket bucket, MetadataTransactionContext mdTxnCtx,
            boolean fetchFirstOnly) throws AlgebricksException {
        return getDatasetsOnBuckets(Collections.singletonList(bucket), mdTxnCtx, fetchFirstOnly);
    }

    public static List<Dataset> getDatasetsOnBuckets(List<Bucket> buckets, MetadataTransactionContext mdTxnCtx,
            boolean fetchFirstOnly) throws AlgebricksException {
        List<Dataset> datasetsOnBuckets = new ArrayList<>();
        for (Bucket bucket : buckets) {
            datasetsOnBuckets.addAll(getDatasetsOnEntity(bucket, mdTxnCtx, fetchFirstOnly, Bucket::getDataverseName,
                    CBMetadataUtil::isDatasetOnBucket));
        }
        return datasetsOnBuckets;
    }

    /**
     * Only INTERNAL ShadowDatasets can be on a bucket. Name, link name and dataverse must all
     * match.
     */
    public static boolean isDatasetOnBucket(Dataset dataset, Bucket bucket) {
        if (dataset.getDatasetType() == DatasetConfig.DatasetType.INTERNAL && dataset instanceof ShadowDataset) {
            ShadowDataset shadow = (ShadowDataset) dataset;
            return shadow.getBucketName().equals(bucket.getBucketName())
                    && shadow.getBucketLinkName().equals(bucket.getLinkName())
                    && shadow.getBucketDataverseName().equals(bucket.getDataverseName());
        }
        return false;
    }

    public static List<Dataset> getDatasetsOnLink(Link link, MetadataTransactionContext mdTxnCtx, boolean atMostOne)
            throws AlgebricksException {
        // A link that holds datasets through buckets, with no buckets, cannot have shadow datasets
        // on it. Returning early skips the scan over every dataverse.
        if (!link.getType().isExternalDatasetLink()) {
            List<Bucket> buckets = getBuckets(mdTxnCtx, link);
            if (buckets.isEmpty()) {
                return Collections.emptyList();
            }
        }
        return getDatasetsOnEntity(link, mdTxnCtx, atMostOne, Link::getDataverseName, CBMetadataUtil::isDatasetOnLink);
    }

    public static boolean isDatasetOnLink(Dataset dataset, Link link) throws AlgebricksException {
        // Internal datasets can only sit on links that are not external-dataset links, and
        // external datasets only on external-dataset links. Any other dataset type never matches.
        switch (dataset.getDatasetType()) {
            case INTERNAL:
                if (link.getType().isExternalDatasetLink()) {
                    return false;
                }
                break;
            case EXTERNAL:
                if (!link.getType().isExternalDatasetLink()) {
                    return false;
                }
                break;
            default:
                return false;
        }
        // This is null for internal datasets that are not ShadowDatasets, and such datasets never
        // match.
        Pair<DataverseName, String> datasetLinkName = getDatasetLinkName(dataset);
        return datasetLinkName != null && link.getLinkName().equals(datasetLinkName.second)
                && link.getDataverseName().equals(datasetLinkName.first);
    }

    /**
     * Returns the (link dataverse, link name) a dataset depends on. Returns null for non-shadow
     * internal datasets and for other dataset types.
     */
    public static Pair<DataverseName, String> getDatasetLinkName(Dataset dataset) throws AlgebricksException {
        switch (dataset.getDatasetType()) {
            case INTERNAL: {
                if (!(dataset instanceof ShadowDataset)) {
                    return null;
                }
                ShadowDataset shadow = (ShadowDataset) dataset;
                DataverseName sdLinkDataverseName = shadow.getBucketDataverseName();
                String sdLinkName = shadow.getBucketLinkName();
                return new Pair<>(sdLinkDataverseName, sdLinkName);
            }
            case EXTERNAL: {
                // The link is read from the "dataverse" property, in canonical form, and the
                // "name" property of the external details.
                ExternalDatasetDetails edd = (ExternalDatasetDetails) dataset.getDatasetDetails();
                Map<String, String> eddProps = edd.getProperties();
                DataverseName edLinkDataverseName =
                        DataverseName.createFromCanonicalForm(eddProps.get("dataverse"));
                String edLinkName = eddProps.get("name");
                return new Pair<>(edLinkDataverseName, edLinkName);
            }
            default:
                return null;
        }
    }

    /**
     * Exists because java.util.function.BiPredicate cannot throw the checked AlgebricksException,
     * which isDatasetOnLink declares.
     */
    @FunctionalInterface
    public interface CheckedBiPredicate<T, U> {
        boolean test(T t, U u) throws AlgebricksException;
    }

    /**
     * Shared scan behind the bucket and link lookups. With fetchFirstOnly it stops at the first
     * match and searches the entity's own dataverse first, since that is where a match is most
     * likely. Otherwise it collects every matching dataset from every dataverse, and the result
     * may be empty.
     */
    private static <T> List<Dataset> getDatasetsOnEntity(T entity, MetadataTransactionContext mdTxnCtx,
            boolean fetchFirstOnly, Function<T, DataverseName> getDataverseName,
            CBMetadataUtil.CheckedBiPredicate<Dataset, T> isDatasetOnEntity) throws AlgebricksException {
        DataverseName entityDataverseName = getDataverseName.apply(entity);
        if (fetchFirstOnly) {
            // first check datasets defined in the same dataverse as the entity
            List<Dataset> datasets = MetadataManager.INSTANCE.getDataverseDatasets(mdTxnCtx, entityDataverseName);
            for (Dataset dataset : datasets) {
                if (isDatasetOnEntity.test(dataset, entity)) {
                    return Collections.singletonList(dataset);
                }
            }
        }
        // The immutable empty list is only returned when fetchFirstOnly found nothing. In that
        // mode a match returns at once, so nothing is ever added to this list.
        List<Dataset> result = fetchFirstOnly ? Collections.<Dataset>emptyList() : new ArrayList<>();
        List<Dataverse> dataverses = MetadataManager.INSTANCE.getDataverses(mdTxnCtx);
        for (Dataverse dataverse : dataverses) {
            // The entity's own dataverse was already scanned above when fetchFirstOnly is set, so
            // it is skipped here. Without fetchFirstOnly it has not been visited yet and must not
            // be skipped.
            if (fetchFirstOnly && dataverse.getDataverseName().equals(entityDataverseName)) {
                continue;
            }
            List<Dataset> datasets =
                    MetadataManager.INSTANCE.getDataverseDatasets(mdTxnCtx, dataverse.getDataverseName());
            for (Dataset dataset : datasets) {
                if (isDatasetOnEntity.test(dataset, entity)) {
                    if (fetchFirstOnly) {
                        return Collections.singletonList(dataset);
                    }
                    result.add(dataset);
                }
            }
        }
        return result;
    }

    public static int getDatasetNodeCount(ICcApplicationContext appCtx, DataverseName dataverseName, String datasetName)
            throws AlgebricksException, RemoteException, HyracksDataException {
        // The metadata manager is initialised before a transaction is started.
        MetadataManager.INSTANCE.init();
        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        MetadataProvider metadataProvider = MetadataProvider.create(appCtx, null);
        try {
            metadataProvider.setMetadataTxnContext(mdTxnCtx);
            Dataset dataset = metadataProvider.findDataset(dataverseName, datasetName);
            // A missing dataset reports 0 nodes rather than failing.
            if (dataset == null) {
                return 0;
            }
            return metadataProvider.findNodes(dataset.getNodeGroupName()).size();
        } finally {
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            metadataProvider.getLocks().unlock();
        }
    }

    /**
     * A link counts as active when at least one of its buckets has an active listener. Link types
     * other than CB_REMOTE and CB_LOCAL are never active.
     */
    public static boolean isLinkActive(Link link, MetadataTransactionContext mdTxnCtx, ICcApplicationContext appCtx)
            throws AlgebricksException {
        switch (link.getType()) {
            case CB_REMOTE:
            case CB_LOCAL:
                ActiveNotificationHandler notificationHandler =
                        (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
                List<Bucket> linkBuckets = getBuckets(mdTxnCtx, link);
                for (Bucket bucket : linkBuckets) {
                    ActiveEntityEventsListener listener =
                            (ActiveEntityEventsListener) notificationHandler.getListener(bucket.getActiveEntityId());
                    if (listener != null && listener.isActive()) {
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Returns null for a null reference and for link types other than CB_REMOTE and CB_LOCAL, so
     * callers must check for null.
     */
    public static CbLinkReference asCbLinkReference(ILinkReference linkRef) {
        if (linkRef != null) {
            switch (linkRef.getLink().getType()) {
                case CB_REMOTE:
                case CB_LOCAL:
                    return (CbLinkReference) linkRef;
            }
        }
        return null;
    }

    public static void saveLinkDetails(ILinkReference linkRef, INsServerHelper nsServerHelper)
            throws HyracksDataException {
        String path = getMetaKVLinkPath(linkRef.getDataverseName(), linkRef.getLinkName());
        linkRef.saveLinkDetails(path, nsServerHelper);
    }

    public static void dropLinkDetails(ILinkReference linkRef, INsServerHelper nsServerHelper)
            throws HyracksDataException {
        // delete from metakv
        String path = getMetaKVLinkPath(linkRef.getDataverseName(), linkRef.getLinkName());
        // The stored details are removed first. The passphrase is then destroyed and its id
        // cleared, so a second drop on the same details object does not destroy it again.
        nsServerHelper.delete(path);
        // destroy the client key passphrase, if any
        if (linkRef.getLink().getType() == Link.LinkType.CB_REMOTE) {
            ICbRemoteLinkDetails linkDetails = (ICbRemoteLinkDetails) linkRef.getLinkDetails();
            if (linkDetails != null && linkDetails.getClientKeyPassphraseId() != null) {
                nsServerHelper.getPassphraseResolver().destroy(linkDetails.getClientKeyPassphraseId());
                linkDetails.setClientKeyPassphraseId(null);
            }
        }
    }

    public static ICbRemoteLinkDetails loadCbRemoteLinkDetails(DataverseName dataverseName, String linkName,
            INsServerHelper nsServerHelper) throws HyracksDataException {
        String path = getMetaKVLinkPath(dataverseName, linkName);
        // An absent key means no stored details, and null is returned rather than an error. The
        // same holds for the other load methods.
        Optional<byte[]> value = nsServerHelper.get(path);
        if (value.isPresent()) {
            return nsServerHelper.parseCbRemoteLinkDetails(value.get(), null, null);
        }
        return null;
    }

    public static ICbRemoteLinkDetails loadCbRemoteLinkDetails(LinkFullyQualifiedName linkName,
            INsServerHelper nsServerHelper) throws HyracksDataException {
        String path = getMetaKVLinkPath(linkName);
        Optional<byte[]> value = nsServerHelper.get(path);
        if (value.isPresent()) {
            return nsServerHelper.parseCbRemoteLinkDetails(value.get(), null, null);
        }
        return null;
    }

    public static IS3LinkDetails loadS3LinkDetails(LinkFullyQualifiedName linkName, INsServerHelper nsServerHelper)
            throws HyracksDataException {
        String path = getMetaKVLinkPath(linkName);
        Optional<byte[]> value = nsServerHelper.get(path);
        if (value.isPresent()) {
            return nsServerHelper.parseS3LinkDetails(value.get(), null, null);
        }
        return null;
    }

    public static IAzureLinkDetails loadAzureLinkDetails(LinkFullyQualifiedName linkName,
            INsServerHelper nsServerHelper) throws HyracksDataException {
        String path = getMetaKVLinkPath(linkName);
        Optional<byte[]> value = nsServerHelper.get(path);
        if (value.isPresent()) {
            return nsServerHelper.parseAzureLinkDetails(value.get(), null, null);
        }
        return null;
    }

    public static IGCSLinkDetails loadGcsLinkDetails(LinkFullyQualifiedName linkName, INsServerHelper nsServerHelper)
            throws HyracksDataException {
        String path = getMetaKVLinkPath(linkName);
        Optional<byte[]> value = nsServerHelper.get(path);
        if (value.isPresent()) {
            return nsServerHelper.parseGCSLinkDetails(value.get(), null, null);
        }
        return null;
    }

    /**
     * Builds the metakv key from the canonical dataverse form. For example, dataverse "Default"
     * and link "myLink" give "metadata/link/Default/myLink".
     */
    private static String getMetaKVLinkPath(LinkFullyQualifiedName linkName) {
        return String.format(METAKV_LINK_PATH, linkName.getDataverse().getCanonicalForm(), linkName.getLink());
    }

    private static String getMetaKVLinkPath(DataverseName dataverseName, String linkName) {
        return String.format(METAKV_LINK_PATH, dataverseName.getCanonicalForm(), linkName);
    }

    public static Pair<DataverseName, String> getShadowDatasetLinkName(ShadowDetailsDecl sdd,
            DataverseName datasetDataverseName) {
        // An unspecified link dataverse defaults to the dataset's own dataverse, and an
        // unspecified link name defaults to "Local".
        DataverseName linkDataverseName =
                sdd.getLinkDataverseName() != null ? sdd.getLinkDataverseName() : datasetDataverseName;
        String linkName = sdd.getLinkName() != null ? sdd.getLinkName() : "Local";
        return new Pair<>(linkDataverseName, linkName);
    }

    public static Pair<DataverseName, String> getExternalDatasetLinkName(ExternalDetailsDecl edd,
            DataverseName datasetDataverseName) throws AlgebricksException {
        Map<String, String> eddProperties = edd.getProperties();
        // Unlike getDatasetLinkName, a missing "dataverse" property falls back to the dataset's
        // dataverse here. The link name is taken as given and may be null.
        String linkDataverseCanonicalName = eddProperties.get("dataverse");
        DataverseName linkDataverseName = linkDataverseCanonicalName != null
                ? DataverseName.createFromCanonicalForm(linkDataverseCanonicalName) : datasetDataverseName;
        String linkName = eddProperties.get("name");
        return new Pair<>(linkDataverseName, linkName);
    }
}
