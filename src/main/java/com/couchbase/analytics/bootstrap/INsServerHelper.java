package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.audit.IAuditor;
import com.couchbase.analytics.auth.IAuthorizationProvider;
import com.couchbase.analytics.auth.IPassphraseResolver;
import com.couchbase.analytics.common.exceptions.AnalyticsAlgebricksException;
import com.couchbase.analytics.config.TlsConfig;
import com.couchbase.analytics.eventlog.IEventLogger;
import com.couchbase.analytics.external.IAzureLinkDetails;
import com.couchbase.analytics.external.ICbLinkReference;
import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.ICbRemoteLinkReference;
import com.couchbase.analytics.external.IGCSLinkDetails;
import com.couchbase.analytics.external.ILinkReference;
import com.couchbase.analytics.external.IS3LinkDetails;
import com.couchbase.analytics.metadata.ILinkReferenceStore;
import com.couchbase.analytics.metakv.IMetaKvService;
import com.couchbase.analytics.util.NsServerUtil;
import com.couchbase.client.dcp.message.CollectionsManifest;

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

/**
 * Gateway to the attached NS server and to remote links. It covers authorization, MetaKv,
 * auditing, buckets, TLS, link details and monitoring. Null rules differ by method. getBucket
 * returns null for a missing bucket, and getBucketUuid may return null.
 * getBuckets(ICbLinkReference) and getBucketNames return non-null results. getBucket and
 * getTerseBucket are meant to follow monitorBucketStream and monitorTerseBucketStream
 * respectively. Paths for executeRemoteClusterRequest carry no leading slash. With failFast,
 * revalidate stops at the first problem; otherwise problems go to the warning collector.
 * monitorClusterBuckets hands its receiver the latest set of bucket names on each change.
 * monitorLinkUpdates returns the subscriber it replaces, so a caller can restore it later. Stream
 * subscriptions come back as Flow.Subscription, which the caller cancels to stop receiving.
 */
public interface INsServerHelper extends ICoordinationService {

    /**
     * Gets an {@link IAuthorizationProvider} for this service instance's attached NS server
     *
     * @return the authorization provider
     */
    IAuthorizationProvider getAuthorizationProvider();

    /**
     * Gets an {@link IAuthorizationProvider} for the provided remote link reference
     *
     * @param linkRef
     *            The remote link reference
     * @return the authorization provider
     */
    IAuthorizationProvider getAuthorizationProvider(ICbRemoteLinkReference linkRef) throws HyracksDataException;

    /**
     * Gets the MetaKv service.
     *
     * @return the MetaKv service
     */
    IMetaKvService getMetaKvService();

    /**
     * Gets an {@link IAuditor} for this service instance
     *
     * @return the auditor
     */
    IAuditor getAuditor();

    /**
     * Gets the buckets available to this service's attached NS server
     *
     * @return the buckets
     */
    Collection<IClusterBucket> getBuckets() throws HyracksDataException;

    /**
     * Gets the external buckets available via the remote link
     * 
     * @return external buckets
     */
    List<IClusterBucket> getExternalBuckets(ICbRemoteLinkReference linkRef) throws HyracksDataException;

    /**
     * Gets a map of bucket names to buckets for the provided link reference
     *
     * @param linkReference
     *            the link reference to use
     * @return a non-null map of bucket names to buckets that exist
     */
    Map<String, IClusterBucket> getBuckets(ICbLinkReference linkReference) throws HyracksDataException;

    /**
     * Gets the names of buckets that exist for the provided link reference
     *
     * @param linkRef
     *            the link reference to use
     * @return a non-null set of buckets that exist
     */
    Set<String> getBucketNames(ICbLinkReference linkRef) throws HyracksDataException;

    /**
     * Gets the external bucket for the provided bucket name
     * 
     * @param name
     *            bucket name to fetch
     * @return the external bucket
     */
    IClusterBucket getExternalBucket(String name, ICbRemoteLinkReference linkRef) throws HyracksDataException;

    /**
     * Gets the bucket for the provided bucket name
     * <p>
     * Note: you probably want to call {@link #monitorBucketStream(ILinkReference, String, HyracksThrowingConsumer)} first.
     * </p>
     *
     * @param name
     *            bucket name to fetch
     * @return the bucket if the bucket exists, {@code null} otherwise
     */
    IClusterBucket getBucket(String name) throws HyracksDataException;

    /**
     * Gets the terse bucket for the provided bucket name
     * <p>
     * Note: you probably want to call
     * {@link #monitorTerseBucketStream(ILinkReference, String, HyracksThrowingConsumer)} first.
     * </p>
     *
     * @param name
     *            bucket name to fetch
     * @return the terse bucket
     */
    ITerseBucket getTerseBucket(String name, ICbLinkReference linkRef) throws HyracksDataException;

    /**
     * Checks if a bucket exists
     *
     * @param name
     *            bucketName
     * @return true if the bucket exists, false otherwise
     */
    boolean hasBucket(String name) throws HyracksDataException;

    /**
     * Gets the collections manifest for the provided bucket name
     *
     * @param bucketName
     *            the bucket name to use
     * @return the collection manifest that exists
     * @throws HyracksDataException
     */
    CollectionsManifest getCollectionsManifest(String bucketName, ICbLinkReference linkRef)
            throws HyracksDataException;

    /**
     * Gets the bucket's uuid
     *
     * @param bucketName
     *            the bucket name
     * @return the bucket uuid (may be null)
     */
    String getBucketUuid(String bucketName) throws HyracksDataException;

    /**
     * Adds an authorization header - using this service's credentials - to the provided request
     *
     * @param request
     */
    void setAdminAuthHeader(HttpUriRequest request);

    /**
     * Gets an {@code Authorization} header for this service's credentials
     *
     * @return the {@code Authorization} header
     */
    BasicHeader getAdminAuthHeader();

    /**
     * Logs a message to this service instance's configured NsServer
     *
     * @param level
     *            the log level to log to
     * @param msg
     *            the message to log
     */
    void log(NsServerUtil.NsServerLogLevel level, String msg);

    /**
     * Overridable log at a variable level
     *
     * @param level
     *            level to log at
     * @param message
     *            message to log
     * @param args
     *            the args of the message
     */
    void log(Level level, Logger logger, String message, Object... args);

    /**
     * Start and stop of the coordinator service come as a pair. Failure in either surfaces as
     * HyracksDataException.
     */
    void startCoordinatorService() throws HyracksDataException;

    void stopCoordinatorService() throws HyracksDataException;

    /**
     * Gets the TLS config for this service instance
     */
    TlsConfig getTlsConfig() throws HyracksDataException;

    /**
     * Ensures the pools information is available and returns it
     * 
     * @throws HyracksDataException
     * 
     */
    Pools ensurePools() throws HyracksDataException;

    /**
     * Gets all node services from NS server
     * 
     * @throws HyracksDataException
     * 
     */
    Map<String, INodeExt> getNodeServices() throws HyracksDataException;

    /**
     * The three parsers share one shape. Each takes raw connection bytes, a source location and a
     * details object of the link's type, and returns that type. Any failure is reported as
     * HyracksDataException.
     */
    ICbRemoteLinkDetails parseCbRemoteLinkDetails(byte[] connectionBytes, SourceLocation sourceLocation,
            ICbRemoteLinkDetails details) throws HyracksDataException;

    /**
     * Same shape as the remote link parser, for S3 link details.
     */
    IS3LinkDetails parseS3LinkDetails(byte[] connectionBytes, SourceLocation sourceLocation, IS3LinkDetails details)
            throws HyracksDataException;

    /**
     * Same shape as the remote link parser, for Azure link details.
     */
    IAzureLinkDetails parseAzureLinkDetails(byte[] connectionBytes, SourceLocation sourceLocation,
            IAzureLinkDetails details) throws HyracksDataException;

    /**
     * Same shape as the remote link parser, for GCS link details.
     */
    IGCSLinkDetails parseGCSLinkDetails(byte[] connectionBytes, SourceLocation sourceLocation, IGCSLinkDetails details)
            throws HyracksDataException;

    /**
     * Starts monitoring topology changes of the remote link
     *
     * @param remoteLinkRef
     *            the remote link reference to monitor
     * @throws HyracksDataException
     */
    void monitorTopologyChanges(ICbRemoteLinkReference remoteLinkRef) throws HyracksDataException;

    /**
     * Monitors a bucket's stream for events
     *
     * @param linkRef
     *            the bucket's link reference
     * @param bucketName
     *            the bucket name
     * @param onUpdate
     *            the update receiver
     */
    void monitorBucketStream(ILinkReference linkRef, String bucketName, HyracksThrowingConsumer<IClusterBucket> onUpdate)
            throws HyracksDataException;

    /**
     * Monitors a bucket's stream for events
     *
     * @param linkRef
     *            the bucket's link reference
     * @param bucketName
     *            the bucket name
     * @param onUpdate
     *            the update receiver
     */
    void monitorTerseBucketStream(ILinkReference linkRef, String bucketName,
            HyracksThrowingConsumer<ITerseBucket> onUpdate) throws HyracksDataException;

    /**
     * Performs a user authentication for the provided link details
     *
     * @param linkDetails
     *            the details to use
     * @param loc
     *            the source location to use for errors
     * @param warningCollector
     *            the warning collector to use for warnings
     * @throws HyracksDataException
     *             if an error is encountered
     * @throws AnalyticsAlgebricksException
     *             if the user is not allowed
     */
    void authenticate(ICbRemoteLinkReference linkDetails, SourceLocation loc, IWarningCollector warningCollector)
            throws HyracksDataException, AnalyticsAlgebricksException;

    /**
     * Ensures a link is still valid
     *
     * @param linkDetails
     *            the details to use
     * @param warningCollector
     *            the collector to use to collect problems
     * @param failFast
     *            should we stop after the first problem?
     * @throws HyracksDataException
     */
    void revalidate(ICbRemoteLinkReference linkDetails, IWarningCollector warningCollector, boolean failFast)
            throws HyracksDataException;

    /**
     * Monitors a cluster's buckets
     *
     * @param linkRef
     *            the link reference of the bucket
     * @param onChange
     *            the on change receiver - will be called with the latest revision of the cluster's buckets
     * @throws HyracksDataException
     */
    void monitorClusterBuckets(ICbLinkReference linkRef, HyracksThrowingConsumer<Set<String>> onChange)
            throws HyracksDataException;

    /**
     * Executes a request to a remote cluster
     *
     * @param linkDetails
     *            the link to target
     * @param path
     *            the path representing the REST api (without leading '/')
     * @param params
     *            the parameters to use when constructing the REST request
     * @param onComplete
     *            the response receiver
     * @param <V>
     *            the type returned by the response receiver
     */
    <V> void executeRemoteClusterRequest(ICbRemoteLinkReference linkDetails, String path,
            List<NameValuePair> params, ThrowingFunction<CloseableHttpResponse, V> onComplete)
            throws HyracksDataException;

    /**
     * Gets the logger that sends system events to the cluster manager's event log
     *
     * @return the event logger
     */
    IEventLogger getEventLogger();

    /**
     * Gets the resolver of the passphrases that protect link client keys
     *
     * @return the passphrase resolver
     */
    IPassphraseResolver getPassphraseResolver();

    /**
     * Gets the repository registered with {@link #registerLinkRepository(ILinkReferenceStore)}
     *
     * @return the link repository
     */
    ILinkReferenceStore getLinkRepository();

    /**
     * Registers the repository that holds link references
     *
     * @param repo
     *            the link repository
     */
    void registerLinkRepository(ILinkReferenceStore repo);

    /**
     * Subscribe to Pool Stream
     *
     * @param onReceive
     *            the receiver function
     * @return the flow subscription
     */
    Flow.Subscription subscribeToPoolStream(PoolSubscriber onReceive);

    /**
     * Subscribe to Buckets Stream
     *
     * @param onReceive
     *            the receiver function
     * @return the flow subscription
     */
    Flow.Subscription subscribeToBuckets(BucketsSubscriber onReceive);

    /**
     * Notifies the service instance that a link disconnect has occurred
     *
     * @param linkRef
     *            the link that has been disconnected
     */
    void linkDisconnected(ICbLinkReference linkRef);

    /**
     * Subscribe to link updates
     *
     * @param subscriber
     *            to be subscribed
     * @return previous link reference subscriber
     */
    ILinkReferenceStore monitorLinkUpdates(ILinkReferenceStore subscriber);
}
