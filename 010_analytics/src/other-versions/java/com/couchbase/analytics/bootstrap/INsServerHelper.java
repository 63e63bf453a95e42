/*
 * Collects what the analytics code needs from NsServer behind one interface: authorization
 * providers, metakv, auditing, event logging, passphrase resolution, and lookups of buckets,
 * bucket UUIDs and collection manifests for local and remote links. It also covers admin
 * authentication headers for HTTP requests, parsing of link configurations, and monitoring of
 * topology, buckets and link details through throwing consumers and Flow subscriptions. It extends
 * ICoordinationService and adds start and stop calls for a coordinator service.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.audit.IAuditor;
import com.couchbase.analytics.auth.IAuthorizationProvider;
import com.couchbase.analytics.auth.IPassphraseResolver;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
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
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IWarningCollector;
import org.apache.hyracks.api.exceptions.SourceLocation;
import org.apache.hyracks.api.util.HyracksThrowingConsumer;
import org.apache.hyracks.util.ThrowingFunction;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public interface INsServerHelper extends ICoordinationService {

    IAuthorizationProvider getAuthorizationProvider();

    /**
     * Variant scoped to a remote link; unlike the no-argument form it can fail with
     * HyracksDataException.
     */
    IAuthorizationProvider getAuthorizationProvider(ICbRemoteLinkReference link) throws HyracksDataException;

    IMetaKvService getMetaKvService();

    IAuditor getAuditor();

    IEventLogger getEventLogger();

    IPassphraseResolver getPassphraseResolver();

    /**
     * Bucket lookups come in a cluster-wide form and in forms scoped to a link: remote links give
     * a list or a single IClusterBucket, while any link reference gives a string-keyed map, a name
     * set, a terse bucket or a collections manifest.
     */
    Collection<IClusterBucket> getBuckets() throws HyracksDataException;

    List<IClusterBucket> getExternalBuckets(ICbRemoteLinkReference link) throws HyracksDataException;

    Map<String, IClusterBucket> getBuckets(ICbLinkReference link) throws HyracksDataException;

    Set<String> getBucketNames(ICbLinkReference link) throws HyracksDataException;

    IClusterBucket getExternalBucket(String bucketName, ICbRemoteLinkReference link) throws HyracksDataException;

    IClusterBucket getBucket(String bucketName) throws HyracksDataException;

    ITerseBucket getTerseBucket(String bucketName, ICbLinkReference link) throws HyracksDataException;

    boolean hasBucket(String bucketName) throws HyracksDataException;

    CollectionsManifest getCollectionsManifest(String bucketName, ICbLinkReference link) throws HyracksDataException;

    String getBucketUuid(String bucketName) throws HyracksDataException;

    /**
     * Adds the admin authentication header to the given request in place; getAdminAuthHeader
     * returns the header itself for callers that build requests another way.
     */
    void setAdminAuthHeader(HttpUriRequest method);

    BasicHeader getAdminAuthHeader();

    /**
     * Two logging paths: one takes a prefix and an NsServer log level, the other a log4j Logger,
     * level, message and format arguments.
     */
    void log(NsServerUtil.NsServerLogLevel level, String prefix);

    void log(Level level, Logger logger, String message, Object... args);

    /**
     * Start and stop of the coordinator service form a pair, and both may fail with
     * HyracksDataException.
     */
    void startCoordinatorService() throws HyracksDataException;

    void stopCoordinatorService() throws HyracksDataException;

    Pools ensurePools() throws HyracksDataException;

    Map<String, INodeExt> getNodeServices() throws HyracksDataException;

    /**
     * Each parse method takes a link's raw configuration bytes, a SourceLocation for errors and an
     * existing details object of the same type, and returns details of that type.
     */
    ICbRemoteLinkDetails parseCbRemoteLinkDetails(byte[] config, SourceLocation sourceLoc,
            ICbRemoteLinkDetails linkDetails) throws HyracksDataException;

    IS3LinkDetails parseS3LinkDetails(byte[] config, SourceLocation sourceLoc, IS3LinkDetails linkDetails)
            throws HyracksDataException;

    IAzureLinkDetails parseAzureLinkDetails(byte[] config, SourceLocation sourceLoc, IAzureLinkDetails linkDetails)
            throws HyracksDataException;

    IGCSLinkDetails parseGCSLinkDetails(byte[] config, SourceLocation sourceLoc, IGCSLinkDetails linkDetails)
            throws HyracksDataException;

    void monitorTopologyChanges(ICbRemoteLinkReference link) throws HyracksDataException;

    /**
     * Stream monitors pass each bucket configuration they obtain for the named bucket, full or
     * terse, to the supplied consumer, which may itself throw HyracksDataException.
     */
    void monitorBucketStream(ILinkReference link, String bucketName,
            HyracksThrowingConsumer<IClusterBucket> bucketConfig) throws HyracksDataException;

    void monitorTerseBucketStream(ILinkReference link, String bucketName,
            HyracksThrowingConsumer<ITerseBucket> tersePollContext) throws HyracksDataException;

    /**
     * Besides HyracksDataException this can throw AnalyticsAlgebricksException; warnings can be
     * added to the supplied IWarningCollector.
     */
    void authenticate(ICbRemoteLinkReference link, SourceLocation sourceLoc, IWarningCollector collector)
            throws HyracksDataException, AnalyticsAlgebricksException;

    void revalidate(ICbRemoteLinkReference link, IWarningCollector collector, boolean force)
            throws HyracksDataException;

    /**
     * The consumer receives sets of bucket names for the given link.
     */
    void monitorClusterBuckets(ICbLinkReference link, HyracksThrowingConsumer<Set<String>> bucketConsumer)
            throws HyracksDataException;

    <V> void executeRemoteClusterRequest(ICbRemoteLinkReference link, String path, List<NameValuePair> params,
            ThrowingFunction<CloseableHttpResponse, V> handler) throws HyracksDataException;

    void registerAppCtx(IAnalyticsApplicationContext appCtx);

    /**
     * Both subscribe methods return a Flow.Subscription, through which the subscriber requests
     * items or cancels.
     */
    Flow.Subscription subscribeToPoolStream(PoolSubscriber subscriber);

    Flow.Subscription subscribeToBuckets(BucketsSubscriber subscriber);

    void linkDisconnected(ICbLinkReference link);

    ILinkDetailsStore getLinkRepository();

    ILinkDetailsStore monitorLinkUpdates(ILinkDetailsStore existingLinks);

    /**
     * Unlike the other methods here, it declares IOException instead of HyracksDataException.
     */
    void persistMetadataPartitionInTopology(int partitionId) throws IOException;
}
