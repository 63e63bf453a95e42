/*
 * Contract for the helper that talks to the cluster manager. It joins coordination and admin-auth
 * duties with access to authorization, metakv, audit, event logging and passphrase services. It
 * also covers bucket and collection lookups for the local cluster and for remote links, parsing of
 * link details for several link kinds, streaming monitors for buckets and topology, and Flow-based
 * subscriptions to pool and bucket updates. Local lookups take only a bucket name, while remote
 * ones also take a link reference, and every lookup can fail with HyracksDataException.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.audit.IAuditor;
import com.couchbase.analytics.auth.IAdminAuthHelper;
import com.couchbase.analytics.auth.IAuthorizationProvider;
import com.couchbase.analytics.auth.IPassphraseResolver;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.eventlog.IEventLogger;
import com.couchbase.analytics.external.IAzureLinkDetails;
import com.couchbase.analytics.external.ICbLinkReference;
import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.ICbRemoteLinkReference;
import com.couchbase.analytics.external.IGCSLinkDetails;
import com.couchbase.analytics.external.ILinkReference;
import com.couchbase.analytics.external.IS3LinkDetails;
import com.couchbase.analytics.metadata.ILinkDetailsStore;
import com.couchbase.analytics.metakv.IMetaKvService;
import com.couchbase.analytics.util.NsServerUtil;
import com.couchbase.client.dcp.message.CollectionsManifest;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Flow;

import org.apache.asterix.common.api.ICoordinationService;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IWarningCollector;
import org.apache.hyracks.api.exceptions.SourceLocation;
import org.apache.hyracks.api.util.HyracksThrowingConsumer;
import org.apache.hyracks.util.ThrowingFunction;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public interface INsServerHelper extends ICoordinationService, IAdminAuthHelper {
    IAuthorizationProvider getAuthorizationProvider();

    /**
     * Overload that resolves an authorization provider for a specific remote link. Unlike the
     * no-argument form, it can throw.
     */
    IAuthorizationProvider getAuthorizationProvider(ICbRemoteLinkReference link) throws HyracksDataException;

    IMetaKvService getMetaKvService();

    IAuditor getAuditor();

    IEventLogger getEventLogger();

    IPassphraseResolver getPassphraseResolver();

    Collection<IClusterBucket> getBuckets() throws HyracksDataException;

    /**
     * getExternalBuckets and getExternalBucket take a remote link, whereas getBuckets() and
     * getBucket(String) take no link.
     */
    List<IClusterBucket> getExternalBuckets(ICbRemoteLinkReference linkRef) throws HyracksDataException;

    /**
     * Returns buckets in a map with String keys, and getBucketNames returns a set of names, both
     * scoped to the given link.
     */
    Map<String, IClusterBucket> getBuckets(ICbLinkReference remoteCluster) throws HyracksDataException;

    Set<String> getBucketNames(ICbLinkReference remoteCluster) throws HyracksDataException;

    IClusterBucket getExternalBucket(String bucketName, ICbRemoteLinkReference linkRef) throws HyracksDataException;

    IClusterBucket getBucket(String bucketName) throws HyracksDataException;

    /**
     * The terse and full bucket forms come as ITerseBucket and IClusterBucket. The monitor methods
     * below offer a stream of each.
     */
    ITerseBucket getTerseBucket(String bucketName, ICbLinkReference linkRef) throws HyracksDataException;

    boolean hasBucket(String bucketName) throws HyracksDataException;

    CollectionsManifest getCollectionsManifest(String bucketName, ICbLinkReference linkRef)
            throws HyracksDataException;

    String getBucketUuid(String bucketName) throws HyracksDataException;

    void log(NsServerUtil.NsServerLogLevel level, String msg);

    void log(Level level, Logger logger, String format, Object... args);

    /**
     * Returns a Pools value and may fail with HyracksDataException.
     */
    Pools ensurePools() throws HyracksDataException;

    Map<String, INodeExt> getNodeServices() throws HyracksDataException;

    /**
     * Each parse method takes serialized link details as bytes, a source location and an earlier
     * details object of the same kind. The remote-link variant also takes a lift flag.
     */
    ICbRemoteLinkDetails parseCbRemoteLinkDetails(byte[] bytes, SourceLocation sourceLoc,
            ICbRemoteLinkDetails baseLinkDetails, boolean lift) throws HyracksDataException;

    IS3LinkDetails parseS3LinkDetails(byte[] bytes, SourceLocation sourceLoc, IS3LinkDetails existing)
            throws HyracksDataException;

    IAzureLinkDetails parseAzureLinkDetails(byte[] bytes, SourceLocation unknown, IAzureLinkDetails existing)
            throws HyracksDataException;

    IGCSLinkDetails parseGCSLinkDetails(byte[] bytes, SourceLocation unknown, IGCSLinkDetails existing)
            throws HyracksDataException;

    void monitorTopologyChanges(ICbRemoteLinkReference linkRef) throws HyracksDataException;

    /**
     * The consumer is a HyracksThrowingConsumer, so it may throw HyracksDataException as it
     * receives each bucket value.
     */
    void monitorBucketStream(ILinkReference linkRef, String bucketName,
            HyracksThrowingConsumer<IClusterBucket> bucketStreamer) throws HyracksDataException;

    void monitorTerseBucketStream(ILinkReference linkRef, String bucketName,
            HyracksThrowingConsumer<ITerseBucket> bucketStreamer) throws HyracksDataException;

    /**
     * May throw AnalyticsAlgebricksException as well as HyracksDataException. The warning
     * collector receives non-fatal warnings.
     */
    void authenticate(ICbRemoteLinkReference linkRef, SourceLocation sourceLoc, IWarningCollector warningCollector)
            throws HyracksDataException, AnalyticsAlgebricksException;

    /**
     * The checkCbVersion flag lets the caller choose whether the revalidation includes a version
     * check.
     */
    void revalidate(ICbRemoteLinkReference linkRef, IWarningCollector warningCollector, boolean checkCbVersion)
            throws HyracksDataException;

    void monitorClusterBuckets(ICbLinkReference linkRef, HyracksThrowingConsumer<Set<String>> bucketStreamer)
            throws HyracksDataException;

    <V> void executeRemoteClusterRequest(ICbRemoteLinkReference linkRef, String bucketName,
            List<NameValuePair> params, ThrowingFunction<CloseableHttpResponse, V> responseHandlerFunction)
            throws HyracksDataException;

    void registerAppCtx(IAnalyticsApplicationContext appCtx);

    /**
     * Both subscribe methods return a java.util.concurrent.Flow.Subscription, which the subscriber
     * uses to request items or cancel.
     */
    Flow.Subscription subscribeToPoolStream(PoolSubscriber subscriber);

    Flow.Subscription subscribeToBuckets(BucketsSubscriber subscriber);

    void linkDisconnected(LinkFullyQualifiedName linkName);

    ILinkDetailsStore getLinkRepository();

    /**
     * Takes a link details store and returns one, so callers can keep using the returned store.
     */
    ILinkDetailsStore monitorLinkUpdates(ILinkDetailsStore linkRepository);

    /**
     * persistMetadataPartitionInTopology and getTopologyServerGroups report failure as IOException
     * rather than HyracksDataException.
     */
    void persistMetadataPartitionInTopology(int partition) throws IOException;

    Map<String, String> getTopologyServerGroups() throws IOException;
}
