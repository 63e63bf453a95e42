/*
 * Keeps one active-entity listener for a set of bucket records that share a name, together with
 * their link references and the shadow datasets fed from them, and drives their connect,
 * disconnect, rollback and reconnect work. Events from node partitions arrive through handle,
 * which routes rollback, reconnect, idle, collection-dropped and stream-opened events either to a
 * queued reconnect or to a direct reply. Each reconnect runs on the controller executor under the
 * connection write lock plus a metadata lock per bucket, and the volatile fixRequested flag lets
 * only one run at a time. State changes start or stop a consistency client and, for remote links,
 * a topology watcher, and cancel any pending shadow-state delivery. Bucket running flags and UUIDs
 * are written to the metadata store, and a failed write halts the process.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.bootstrap.IAnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.IKvBucket;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.dcp.IConsistencyManager;
import com.couchbase.analytics.eventlog.CollectionRolledBackEvent;
import com.couchbase.analytics.external.ICbLinkReference;
import com.couchbase.analytics.lang.ConnectLinkStatement;
import com.couchbase.analytics.lang.IngestionJobUtil;
import com.couchbase.analytics.runtime.AggregatedShadowState;
import com.couchbase.analytics.runtime.AnalyticsActiveRecoveryTask;
import com.couchbase.analytics.runtime.BucketSeqNos;
import com.couchbase.analytics.runtime.BucketStatsSubscriber;
import com.couchbase.analytics.util.BucketValidationUtils;
import com.couchbase.analytics.util.DcpUtil;
import com.couchbase.analytics.util.LinkUtil;
import com.couchbase.analytics.util.NsServerUtil;
import com.couchbase.client.dcp.message.CollectionsManifest;

import it.unimi.dsi.fastutil.Pair;
import it.unimi.dsi.fastutil.ints.IntAVLTreeSet;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.asterix.active.ActiveRuntimeId;
import org.apache.asterix.active.ActivityState;
import org.apache.asterix.active.EntityId;
import org.apache.asterix.active.message.ActiveManagerMessage;
import org.apache.asterix.active.message.ActivePartitionMessage;
import org.apache.asterix.active.message.ActiveStatsRequestMessage;
import org.apache.asterix.algebra.base.ILangExtension;
import org.apache.asterix.app.active.ActiveEntityEventsListener;
import org.apache.asterix.app.active.RecoveryTask;
import org.apache.asterix.app.cc.CCExtensionManager;
import org.apache.asterix.app.result.ResponsePrinter;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.common.exceptions.RuntimeDataException;
import org.apache.asterix.common.messaging.api.ICCMessageBroker;
import org.apache.asterix.common.messaging.api.INcAddressedMessage;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.asterix.translator.IStatementExecutorFactory;
import org.apache.asterix.translator.SessionConfig;
import org.apache.asterix.translator.SessionOutput;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.hyracks.algebricks.common.constraints.AlgebricksAbsolutePartitionConstraint;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.job.JobId;
import org.apache.hyracks.util.ExitUtil;
import org.apache.hyracks.util.Span;
import org.apache.hyracks.util.ThrowingAction;
import org.apache.hyracks.util.ThrowingConsumer;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BucketEventsListener extends ActiveEntityEventsListener {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Link references backing the buckets; a concurrent set, because reconnect and topology code
     * read an arbitrary member while bucket add/remove edits it.
     */
    private final Set<ICbLinkReference> linkRefs;
    /**
     * Bucket records served by this listener, held in a concurrent set; every shadow dataset added
     * must belong to one of them.
     */
    private final Set<Bucket> buckets;
    /**
     * Stats subscriber built in the constructor with this listener and handed out unchanged by
     * getStatsSubscriber.
     */
    private final BucketStatsSubscriber statsSubscriber;
    // whether there's an ongoing connect/disconnect work
    private volatile boolean fixRequested;
    /**
     * Executor whose output goes to a null stream (see newBucketStatementExecutor); doConnect uses
     * it for the connect job.
     */
    private final IStatementExecutor bucketStatementExecutor;
    /**
     * Told when this listener registers, unregisters, changes state, drops a dataset, or receives
     * fetched sequence numbers.
     */
    private final IConsistencyManager consistencyManager;
    private final IAnalyticsCcApplicationContext appCtx;
    /**
     * Non-null exactly while the client task is submitted; set and cleared only in the
     * synchronized init/deinit methods, so fetchBucketSeqNos does nothing while it is null.
     */
    private volatile BucketConsistencyClient bucketConsistencyClient;
    /**
     * Handle of the submitted consistency client task, cancelled with interrupt when the client is
     * torn down.
     */
    private volatile Future<?> consistencyClientFuture;
    // the manifest uid that we last saw
    private volatile long manifestUid;
    /**
     * Starts as an immutable empty set; setDanglingDatasets replaces the whole set, and doConnect
     * adds these shadows to the connect alongside the active ones.
     */
    private Set<ShadowDataset> danglingDatasets = Collections.emptySet();
    // tracks the current in-flight shadow state delivery task, if any
    private final AtomicReference<Future<?>> statesDeliveryTask = new AtomicReference<>();
    // tracks idle partition spans
    private final ConcurrentHashMap<String, Span> idleSpans = new ConcurrentHashMap<>();
    // tracks links of the datasets shadowed by this listener
    private final ConcurrentMap<LinkFullyQualifiedName, LinkFullyQualifiedName> activeLinks;
    /**
     * Read-only live view of the activeLinks keys, so callers see updates without being able to
     * change them.
     */
    private final Set<LinkFullyQualifiedName> activeLinksView;
    /**
     * Partitions still to report that all their streams opened; setLocations resets it to the
     * partition count.
     */
    private final AtomicInteger partitionStreamsOpenedLatch = new AtomicInteger(0);

    public BucketEventsListener(EntityId entityId, Collection<ICbLinkReference> linkRefs, Collection<Bucket> buckets,
            List<Dataset> shadows, IStatementExecutor statementExecutor, IAnalyticsCcApplicationContext appCtx,
            IHyracksClientConnection hcc, AlgebricksAbsolutePartitionConstraint locations)
                    throws HyracksDataException {
        // The runtime name "BO" passed here is the same one getActiveRuntimeId uses when
        // addressing partitions.
        super(statementExecutor, appCtx, hcc, entityId, shadows, locations, "BO", RecoveryRetryPolicy.FACTORY);
        stats = formatStats(Collections.emptyList());
        this.linkRefs = concurrentHashSetFrom(linkRefs);
        this.buckets = concurrentHashSetFrom(buckets);
        this.fixRequested = false;
        this.bucketStatementExecutor = newBucketStatementExecutor(appCtx);
        this.activeLinks = new ConcurrentHashMap<>();
        this.activeLinksView = Collections.unmodifiableSet(this.activeLinks.keySet());
        this.appCtx = appCtx;
        consistencyManager = appCtx.getConsistencyManager();
        // Registration happens before any task starts; the consistency client itself is started
        // only later, by a state change through adjustTasks.
        consistencyManager.listenerRegistered(this);
        statsSubscriber = new BucketStatsSubscriber(this);
        stats = formatStats(Collections.emptyList());
        // Seeds activeLinks from the links of the shadows passed to the constructor.
        refreshActiveLinks();
    }

    /**
     * Allowed only while stopped, suspended, recovering or flagged suspended; the dataset must be
     * shadowed from one of this listener's buckets, compared by fully qualified name.
     */
    public synchronized boolean add(Dataset dataset) throws HyracksDataException {
        if (!canSafelyModifyDatasets()) {
            throw new RuntimeDataException(ErrorCode.CANNOT_ADD_DATASET_TO_ACTIVE_ENTITY, entityId, state);
        }
        final ShadowDataset shadow = (ShadowDataset) dataset;
        if (buckets.stream().noneMatch(bucket -> bucket.getFullyQualifiedName()
                .equals(shadow.getBucketFullyQualifiedName()))) {
            throw new RuntimeDataException(ErrorCode.ILLEGAL_STATE, "Cannot add dataset " + shadow + " to " + this
                    + " as its bucket " + shadow.getBucketFullyQualifiedName() + " is unassociated");
        }
        // Active links are recomputed only when the dataset was not already present, so a
        // duplicate add returns false and changes nothing.
        if (getDatasets().add(dataset)) {
            refreshActiveLinks();
            return true;
        }
        return false;
    }

    /**
     * Unlike add, the dangling set is cleaned and the consistency manager is told of the drop even
     * when the dataset was not in the active set.
     */
    public synchronized boolean remove(Dataset dataset) throws HyracksDataException {
        if (!canSafelyModifyDatasets()) {
            throw new RuntimeDataException(ErrorCode.CANNOT_REMOVE_DATASET_FROM_ACTIVE_ENTITY, entityId, state);
        }
        final boolean removed = getDatasets().remove(dataset);
        danglingDatasets.remove(dataset);
        consistencyManager.datasetDropped(dataset.getDatasetFullyQualifiedName());
        if (removed) {
            refreshActiveLinks();
            return true;
        }
        return false;
    }

    private Stream<ShadowDataset> datasetStream() {
        return getDatasets().stream().map(ShadowDataset.class::cast);
    }

    @Override
    protected synchronized void handle(ActivePartitionMessage message) {
        super.handle(message);
        if (message.getEvent() == ActivePartitionMessage.Event.GENERIC_EVENT
                && message.getPayload() instanceof BucketGenericEvent) {
            LOGGER.info("{} handling {}", getDisplayName(), message.getPayload());
            ((BucketGenericEvent) message.getPayload()).handle(this);
        }
    }

    /**
     * Picks the datasets to truncate. A full rollback with no stream details rolls back all
     * datasets; otherwise the collection ids from the right side of each stream pair are merged,
     * e.g. pairs (a,{8,9}) and (b,{9,12}) give {8,9,12}, and every non-dangling shadow on one of
     * those ids is chosen.
     */
    void handle(BucketGenericEvent.RollbackEvent event) {
        final Set<Dataset> datasets;
        if (event.isFullRollback() && event.getFullRollbackStreams().isEmpty()) {
            LOGGER.info("on full rollback from earlier version, rolling back all datasets");
            datasets = getDatasets();
        } else {
            IntSet allCids = new IntAVLTreeSet();
            event.getFullRollbackStreams().stream().map(Pair::right).flatMapToInt(IntCollection::intStream)
                    .forEach(allCids::add);
            // getAsInt throws if a non-dangling shadow has no collection id; an empty selection
            // makes fix act as a plain reconnect.
            datasets = (Set) getDatasets().stream().map(ShadowDataset.class::cast)
                    // skip "dangling" shadows as they are already in need of a reconnect
                    .filter(Predicate.not(ShadowDataset::isDangling))
                    .filter(ds -> allCids.contains(ds.getCollectionId().getAsInt())).collect(Collectors.toSet());
        }
        // Ignored if the listener is not running or a fix is already under way.
        submitReconnect(() -> fix(datasets));
    }

    void handle(BucketGenericEvent.ReconnectEvent event) {
        triggerReconnect();
    }

    public void triggerReconnect() {
        // An empty rollback set makes fix only disconnect and reconnect, with no truncation.
        submitReconnect(() -> fix(Collections.emptySet()));
    }

    /**
     * Each node reporting idle restarts its own span, 1.25 times the remote auth refresh period
     * (60 seconds gives 75). Permissions are rechecked only once every distinct partition location
     * has a span and none has elapsed; a stale node blocks the check until it reports again.
     */
    public void handle(BucketGenericEvent.IdleThresholdEvent event) {
        long idleSpanSeconds = (long) (appCtx.getCommonProperties().getRemoteLinkRefreshAuthFrequencySeconds() * 1.25);
        idleSpans.computeIfAbsent(event.getNodeId(), id -> Span.start(idleSpanSeconds, TimeUnit.SECONDS)).reset();
        // Locations may repeat per partition, so they are reduced to distinct node ids before
        // comparing with the span keys.
        final Set<String> uniqueLocations = Stream.of(getLocations().getLocations()).collect(Collectors.toSet());
        if (idleSpans.keySet().equals(uniqueLocations)
                && idleSpans.values().stream().allMatch(Predicate.not(Span::elapsed))) {
            // Clearing makes the next check wait until every node has reported idle again.
            idleSpans.clear();
            LOGGER.debug("all partitions of {} reporting idle; revalidating permissions", this);
            try {
                if (refreshPermissionsNoChanges()) { // status quo
                    return;
                }
            } catch (HyracksDataException e) {
                // A failed check is handled like a permission change: the code falls through to a
                // reconnect.
                LOGGER.warn("{} failure verifying authorizations on idle threshold event; forcing a reconnect", this,
                        e);
            }
            triggerReconnect();
        }
    }

    /**
     * Returns true only when every active shadow's (scope, collection) pair is still authorized
     * and no dangling shadow's pair has become authorized; either change returns false after
     * logging it. Authorization is checked through an arbitrary link reference, against the bucket
     * named by getBucketName.
     */
    public synchronized boolean refreshPermissionsNoChanges() throws HyracksDataException {
        IKvBucket kvBucket = BucketValidationUtils.ensureKVBucket(getArbitraryLinkRef(), getBucketName());
        Set<Dataset> toCheck = new HashSet<>(getDatasets());
        // Dangling shadows are checked too, so that regained access to their collections can be
        // seen.
        toCheck.addAll(getDanglingDatasets());
        Set<org.apache.commons.lang3.tuple.Pair<String, String>> authorizedCollections =
                ConnectLinkStatement.getAuthorizedCollections((CBMetadataProvider) metadataProvider,
                        getArbitraryLinkRef(), kvBucket, toCheck);
        Set<org.apache.commons.lang3.tuple.Pair<String, String>> missingPermissions = datasetStream()
                .map(ds -> org.apache.commons.lang3.tuple.Pair.of(ds.getScopeName(), ds.getCollectionName())).filter(Predicate.not(authorizedCollections::contains)).collect(Collectors.toSet());
        Set<org.apache.commons.lang3.tuple.Pair<String, String>> gainedPermissions = getDanglingDatasets().stream().map(ShadowDataset.class::cast).map(ds -> org.apache.commons.lang3.tuple.Pair.of(ds.getScopeName(), ds.getCollectionName())).filter(authorizedCollections::contains).collect(Collectors.toSet());
        if (missingPermissions.isEmpty() && gainedPermissions.isEmpty()) {
            LOGGER.debug("{}, permissions revalidated; maintains status quo", this);
            return true;
        } else {
            if (!missingPermissions.isEmpty()) {
                LOGGER.info("{} realized permissions lost on following active KV (scope,collection) pairs on bucket {}: {}", this, LinkUtil.toCanonicalForm(getAggregateBucket().getFullyQualifiedName()), missingPermissions);
            }
            if (!gainedPermissions.isEmpty()) {
                LOGGER.info("{} realized permissions gained on following active KV (scope,collection) pairs on bucket {}: {}", this, LinkUtil.toCanonicalForm(getAggregateBucket().getFullyQualifiedName()), gainedPermissions);
            }
        }
        return false;
    }

    /**
     * The flag is set before the task is submitted, so later calls return early until reconnect
     * clears it in its finally block.
     */
    void submitReconnect(ThrowingAction action) {
        if (getState() != ActivityState.RUNNING || fixRequested) {
            return;
        }
        LOGGER.log(Level.INFO, "Reconnecting {}", this);
        // prevent any other reconnect request on this bucket
        fixRequested = true;
        metadataProvider.getApplicationContext().getServiceContext().getControllerService().getExecutor()
                .submit(() -> {
                    reconnect(action);
                    return null;
                });
    }

    /**
     * Takes the connection write lock, then a metadata lock on every bucket, then runs the action.
     * A failure goes to onRestartFailure, which either starts recovery or rethrows. The finally
     * block releases the metadata locks held by the provider, unlocks, and clears fixRequested, so
     * a new reconnect can be requested even after a failure.
     */
    private void reconnect(ThrowingAction action) throws Exception {
        IMetadataLockManager lockManager = metadataProvider.getApplicationContext().getMetadataLockManager();
        CBMetadataLockUtil lockUtil =
                (CBMetadataLockUtil) metadataProvider.getApplicationContext().getMetadataLockUtil();
        ReentrantReadWriteLock connectionLock = appCtx.getConnectionLock();
        connectionLock.writeLock().lock();
        try {
            ThrowingConsumer.forEach(buckets, bucket -> {
                lockUtil.lockBucket(lockManager, metadataProvider.getLocks(), bucket.getDataverseName(),
                        bucket.getLinkName(), bucket.getBucketName());
            });
            action.run();
        } catch (Exception e) {
            LOGGER.error("{} failure on reconnect", entityId, e);
            onRestartFailure(e);
        } finally {
            metadataProvider.getLocks().reset();
            connectionLock.writeLock().unlock();
            fixRequested = false;
        }
    }

    /**
     * Does nothing when suspended or stopped; otherwise stops, then connects again through an
     * arbitrary link reference and bucket.
     */
    protected synchronized void restart() throws Exception {
        if (suspended || state == ActivityState.STOPPED) {
            return;
        }
        // disconnect the buckets before reconnecting them
        stop(metadataProvider);

        LOGGER.info("The bucket {} was disconnected successfully", entityId);
        try {
            LOGGER.info("Reconnecting the bucket {}", entityId);
            ConnectLinkStatement.connect(metadataProvider, getArbitraryLinkRef(), getArbitraryBucket());
            LOGGER.info("The bucket {} was reconnected successfully", entityId);
        } catch (Exception e) {
            onRestartFailure(e);
        }
    }

    /**
     * Failures that RetryUtil classes as retryable hand the listener to recovery; any other
     * failure is rethrown to the caller.
     */
    private void onRestartFailure(Exception e) throws Exception {
        if (RetryUtil.shouldRetry(e)) {
            LOGGER.error("Failed to reconnect bucket {}; attempting to recover", entityId, e);
            recover();
        } else {
            throw e;
        }
    }

    /**
     * Disconnects the bucket, fully rolls back the given datasets (if any) and reconnects the bucket.
     */
    protected synchronized void fix(Set<Dataset> fullRollbackDatasets) throws Exception {
        // Same early exit as restart, so a request queued before a stop or suspend becomes a
        // no-op.
        if (suspended || state == ActivityState.STOPPED) {
            return;
        }
        // disconnect the buckets before rolling back and reconnecting
        LOGGER.info("Disconnecting the bucket {} to perform {}", entityId,
                !fullRollbackDatasets.isEmpty() ? "full rollback" : "fix");
        stop(metadataProvider);
        try {
            if (fullRollbackDatasets.isEmpty()) {
                LOGGER.info("Reconnecting the bucket {} to perform fix", entityId);
            } else {
                LOGGER.info("Performing full rollback of datasets {} for the bucket {}",
                        () -> fullRollbackDatasets.stream().map(Dataset::getDatasetName).collect(Collectors.toList()),
                        () -> entityId);
                // Truncation runs only after stop has returned, so no ingestion is writing to
                // these datasets while they are emptied; one rolled-back event is then logged per
                // dataset.
                DcpUtil.truncateDatasets(metadataProvider, fullRollbackDatasets);
                fullRollbackDatasets.forEach(ds -> NsServerUtil.logEvent(metadataProvider,
                        CollectionRolledBackEvent.of(ds.getDataverseName(), ds.getDatasetName())));
                LOGGER.info("Reconnecting the bucket {} after performing full rollback(s)", entityId);
            }
            ConnectLinkStatement.connect(metadataProvider, getArbitraryLinkRef(), getArbitraryBucket());
            LOGGER.info("The bucket {} was reconnected successfully", entityId);
        } catch (Exception e) {
            onRestartFailure(e);
        }
    }

    /**
     * Only buckets whose UUID differs are changed in memory and then written in one metadata
     * transaction; if all already match, nothing is persisted. Any failure, including one from
     * persistence, is wrapped as a HyracksDataException.
     */
    public void setUuid(MetadataProvider metadataProvider, String uuid) throws HyracksDataException {
        try {
            List<Bucket> changedBuckets = new ArrayList<>();
            ThrowingConsumer.forEach(buckets, bucket -> {
                if (!bucket.getUuid().equals(uuid)) {
                    LOGGER.info("Bucket UUID is about to be changed from {} to {} and persisted on disk.",
                            bucket.getUuid(), uuid);
                    bucket.setUuid(uuid);
                    changedBuckets.add(bucket);
                }
            });
            if (!changedBuckets.isEmpty()) {
                persistBuckets(metadataProvider, changedBuckets);
            }
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
    }

    public void setManifestUid(long manifestUid) {
        this.manifestUid = manifestUid;
    }

    public long getManifestUid() {
        return manifestUid;
    }

    /**
     * The given set is stored as is, not copied; remove and removeBucket later edit it in place.
     */
    public void setDanglingDatasets(Set<ShadowDataset> danglingDatasets) {
        this.danglingDatasets = danglingDatasets;
    }

    public Set<ShadowDataset> getDanglingDatasets() {
        return danglingDatasets;
    }

    /* Operations on bucket events */
    public void setBuckets(MetadataProvider metadataProvider, Collection<Bucket> buckets,
            Collection<ICbLinkReference> linkRefs) {
        // retainAll followed by addAll makes the set equal the given collection, and changed
        // records whether anything was dropped or added.
        boolean changed = this.buckets.retainAll(buckets);
        changed |= this.buckets.addAll(buckets);
        if (changed) {
            // Running flags are brought in line with the current state, and only buckets whose
            // flag differs are persisted. Link references are then replaced by the given ones.
            setRunning(metadataProvider, state != ActivityState.STOPPED);
            this.linkRefs.addAll(linkRefs);
            this.linkRefs.retainAll(linkRefs);
        }
    }

    @Override
    public void setLocations(AlgebricksAbsolutePartitionConstraint locations) {
        super.setLocations(locations);
        // Uses the length of the locations array, one entry per partition, so a node holding two
        // partitions must report twice.
        partitionStreamsOpenedLatch.set(locations.getLocations().length);
    }

    /**
     * A bucket already present is ignored; a new one gets a running flag matching the current
     * state and is persisted before its link reference is added.
     */
    public void addBucket(MetadataProvider metadataProvider, Bucket bucket, ICbLinkReference linkRef) {
        boolean changed = this.buckets.add(bucket);
        if (changed) {
            bucket.setRunning(state != ActivityState.STOPPED);
            persistBuckets(metadataProvider, Collections.singleton(bucket));
            this.linkRefs.add(linkRef);
        }
    }

    /**
     * Link references no longer matching the link of any remaining bucket are dropped with it, and
     * so are its shadow datasets, active and dangling.
     */
    public void removeBucket(MetadataProvider metadataProvider, Bucket bucket) {
        if (this.buckets.remove(bucket)) {
            bucket.setRunning(false);
            persistBuckets(metadataProvider, Collections.singleton(bucket));
            // Datasets are matched to the bucket by fully qualified bucket name, so shadows on
            // other buckets that share the same bucket name are kept.
            Predicate<Dataset> onBucket = ds -> ((ShadowDataset) ds).getBucketFullyQualifiedName()
                    .equals(bucket.getFullyQualifiedName());
            getDatasets().removeIf(onBucket);
            danglingDatasets.removeIf(onBucket);
            refreshActiveLinks();
            // A link reference survives if any remaining bucket's fully qualified name has the
            // same link.
            if (this.linkRefs.removeIf(
                    l -> buckets.stream().noneMatch(b -> l.getFullyQualifiedName().equals(b.getFullyQualifiedName().getLink())))) {
                LOGGER.debug("linkRefs updated (now {}) as part of removing bucket {}", this.linkRefs, bucket.getFullyQualifiedName());
            }
        }
    }

    /**
     * Only buckets whose flag differs are changed and persisted, so calling this twice with the
     * same value writes nothing the second time.
     */
    protected void setRunning(MetadataProvider metadataProvider, boolean running) {
        Collection<Bucket> changedBuckets = new ArrayList<>();
        buckets.stream().filter(bucket -> bucket.isRunning() != running).peek(changedBuckets::add)
                .forEach(bucket -> bucket.setRunning(running));
        if (!changedBuckets.isEmpty()) {
            persistBuckets(metadataProvider, changedBuckets);
        }
    }

    /**
     * Writes all given buckets in a single metadata transaction, locking each bucket before its
     * upsert. Any failure, even an Error, halts the process with the inconsistent-metadata exit
     * code, so a running flag or UUID is never left changed in memory and unsaved.
     */
    private void persistBuckets(MetadataProvider metadataProvider, Collection<Bucket> buckets) {
        try {
            MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
            IMetadataLockManager lockManager = metadataProvider.getApplicationContext().getMetadataLockManager();
            CBMetadataLockUtil lockUtil =
                    (CBMetadataLockUtil) metadataProvider.getApplicationContext().getMetadataLockUtil();
            ThrowingConsumer.forEach(buckets, bucket -> {
                lockUtil.lockBucket(lockManager, metadataProvider.getLocks(), bucket.getDataverseName(),
                        bucket.getLinkName(), bucket.getBucketName());
                MetadataManager.INSTANCE.upsertEntity(mdTxnCtx, bucket);
            });
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
        } catch (Throwable e) {
            // halt on failure to persist the bucket metadata
            ExitUtil.halt(ExitUtil.EC_INCONSISTENT_METADATA);
        }
    }

    /**
     * The transaction is attached to the provider for doConnect and committed in the finally
     * block, so it is committed even when the connect throws; a failed commit halts the process.
     */
    protected JobId compileAndStartJob(MetadataProvider metadataProvider) throws HyracksDataException {
        MetadataTransactionContext mdTxnCtx;
        try {
            mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
        metadataProvider.setMetadataTxnContext(mdTxnCtx);
        try {
            return doConnect(metadataProvider);
        } finally {
            try {
                MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            } catch (Throwable e) {
                LOGGER.warn("Failed to commit metadata transaction after active job start attempt", e);
                ExitUtil.halt(22);
            }
        }
    }

    protected JobId doConnect(MetadataProvider metadataProvider) throws HyracksDataException {
        List<ShadowDataset> shadows = datasetStream().collect(Collectors.toList());
        // Dangling shadows are connected together with the active ones, so a recreated or
        // re-authorized collection can be picked up on connect.
        shadows.addAll(danglingDatasets);
        return ConnectLinkStatement.doConnect(bucketStatementExecutor, hcc, metadataProvider, getAggregateBucket(),
                shadows, this);
    }

    protected void doSuspend(MetadataProvider metadataProvider) throws HyracksDataException {
        // A suspend is a stop bounded by the configured active suspend timeout.
        doStop(metadataProvider, appCtx.getActiveProperties().getActiveSuspendTimeout(), TIMEOUT_UNIT);
    }

    @Override
    protected synchronized void doStop(MetadataProvider metadataProvider, long timeout, TimeUnit unit)
            throws HyracksDataException {
        // The pending shadow-state delivery is cancelled first, so it no longer waits for or sends
        // to the runtime being stopped.
        cancelPendingTasks();
        super.doStop(metadataProvider, timeout, unit);
    }

    protected void doResume(MetadataProvider metadataProvider) throws HyracksDataException {
        // Buckets are marked running, and persisted if changed, only after doStart returns without
        // throwing.
        doStart(metadataProvider);
        setRunning(metadataProvider, true);
    }

    protected RecoveryTask createRecoveryTask() {
        return new AnalyticsActiveRecoveryTask(appCtx, this, retryPolicyFactory);
    }

    public String getDisplayName() {
        // Built from the aggregated link reference plus the bucket name, so every bucket record of
        // this listener shows the same name.
        return LinkUtil.toCanonicalForm(getAggregateLinkReference().getFullyQualifiedName(), getBucketName());
    }

    /**
     * Joins the raw partition replies as a JSON-style array, e.g. replies {a} and {b} give
     * "[{a},{b}]", and no replies give "[]".
     */
    public String formatStats(List<String> responses) {
        return '[' + StringUtils.join(responses, ',') + ']';
    }

    /**
     * A check outside the lock returns quickly if a fetch is already under way; the same check is
     * repeated under the lock before claiming isFetchingStats, so only one caller sends requests.
     */
    public void refreshStats(long timeout) throws HyracksDataException {
        ensureRunning();
        if (isFetchingStats) {
            // already fetching, will get the latest stats
            return;
        }
        synchronized (this) {
            ensureRunning();
            if (isFetchingStats) {
                // already fetching, will get the latest stats
                return;
            }
            isFetchingStats = true;
        }
        try {
            final ICCMessageBroker messageBroker = (ICCMessageBroker) metadataProvider.getApplicationContext()
                    .getServiceContext().getMessageBroker();
            final long reqId = messageBroker.newRequestId();
            final List<INcAddressedMessage> requests = new ArrayList<>();
            // One request per partition index, not per distinct node, so the runtime ids match the
            // partition numbering of the locations.
            final List<String> ncs = Arrays.asList(super.getLocations().getLocations());
            for (int i = 0; i < ncs.size(); i++) {
                requests.add(new ActiveStatsRequestMessage(new ActiveRuntimeId(entityId, runtimeName, i), reqId));
            }
            try {
                List<String> responses =
                        (List) messageBroker.sendSyncRequestToNCs(reqId, ncs, requests, timeout, true);
                String newStats = formatStats(responses);
                // The stats, their nanoTime timestamp and the subscriber notification are updated
                // under the lock, so readers see a consistent stats and timestamp pair.
                synchronized (this) {
                    stats = newStats;
                    statsTimestamp = System.nanoTime();
                    notifySubscribers(statsUpdatedEvent);
                }
            } catch (Exception e) {
                throw HyracksDataException.create(e);
            }
        } finally {
            // Cleared in finally, so a failed or timed-out fetch does not block later refreshes.
            isFetchingStats = false;
        }
    }

    public String getStats() {
        return stats;
    }

    public Set<LinkFullyQualifiedName> getActiveLinks() {
        return activeLinksView;
    }

    public BucketStatsSubscriber getStatsSubscriber() {
        return statsSubscriber;
    }

    /**
     * Builds a SQL++ statement executor whose session writes clean JSON to a null stream, so any
     * output from statements run through it is thrown away.
     */
    public static IStatementExecutor newBucketStatementExecutor(ICcApplicationContext appCtx) {
        CCExtensionManager extensionManager = (CCExtensionManager) appCtx.getExtensionManager();
        IStatementExecutorFactory statementExecutorFactory =
                extensionManager.getStatementExecutorFactory(appCtx.getServiceContext().getControllerService().getExecutor());
        SessionConfig sessionConfig =
                new SessionConfig(SessionConfig.OutputFormat.CLEAN_JSON, true, true, true);
        sessionConfig.setOOBData(false, false, false, false, false);
        PrintWriter out = new PrintWriter(NullOutputStream.NULL_OUTPUT_STREAM);
        SessionOutput sessionOutput = new SessionOutput(sessionConfig, out);
        return statementExecutorFactory.create(appCtx, Collections.emptyList(), sessionOutput,
                extensionManager.getCompilationProvider(ILangExtension.Language.SQLPP), appCtx.getStorageComponentProvider(),
                new ResponsePrinter(sessionOutput));
    }

    /**
     * Any member of the concurrent set may be returned; with no buckets, next throws
     * NoSuchElementException.
     */
    private Bucket getArbitraryBucket() {
        return buckets.iterator().next();
    }

    public Set<Bucket> getBuckets() {
        return buckets;
    }

    /**
     * Every bucket in the set shares the bucket name, so its aggregated form stands for all of
     * them.
     */
    public Bucket getAggregateBucket() {
        return getArbitraryBucket().aggregated();
    }

    public String getBucketName() {
        return getArbitraryBucket().getBucketName();
    }

    /**
     * Any link reference may be returned; getLinks and the topology watcher rely on all of them
     * being of the same link type.
     */
    private ICbLinkReference getArbitraryLinkRef() {
        return linkRefs.iterator().next();
    }

    public ICbLinkReference getAggregateLinkReference() {
        return getArbitraryLinkRef().aggregate();
    }

    public Set<ICbLinkReference> getLinkReferences() {
        return linkRefs;
    }

    @Override
    public void unregister() throws HyracksDataException {
        // Tasks are adjusted after the base unregister, so the consistency client and topology
        // watcher follow whatever state is current at that point.
        super.unregister();
        adjustTasks();
        consistencyManager.listenerUnregistered(this);
    }

    public void fetchBucketSeqNos(IntSet collectionIds) {
        // The client exists only outside STOPPED, so requests made while stopped are dropped.
        if (bucketConsistencyClient != null) {
            bucketConsistencyClient.fetchBucketSeqNos(collectionIds);
        }
    }

    public void bucketSeqNosFetched(BucketSeqNos seqNos, int collectionId) {
        // The same sequence numbers are reported once for every bucket record of this listener.
        buckets.forEach(b -> consistencyManager.bucketSeqNosFetched(b.getFullyQualifiedName(), seqNos, collectionId));
    }

    protected ActiveRuntimeId getActiveRuntimeId(int partition) {
        return new ActiveRuntimeId(getAggregateBucket().getActiveEntityId(), "BO", partition);
    }

    @Override
    protected synchronized void setState(ActivityState newState) {
        if (newState == ActivityState.STOPPED || newState == ActivityState.SUSPENDED
                || newState == ActivityState.TEMPORARILY_FAILED) {
            cancelPendingTasks();
        }
        super.setState(newState);
        adjustTasks();
    }

    private boolean canSafelyModifyDatasets() {
        // datasets may only be modified while stopped, suspended or recovering
        return state == ActivityState.STOPPED || state == ActivityState.SUSPENDED || state == ActivityState.RECOVERING
                || suspended;
    }

    private void adjustTasks() {
        adjustConsistencyClient();
        adjustToplogyWatcher();
    }

    /**
     * The client runs in every state except STOPPED; init does nothing if it already exists, so
     * repeated state changes do not start a second one.
     */
    private synchronized void adjustConsistencyClient() {
        if (state == ActivityState.STOPPED) {
            deinitConsistencyClient();
        } else {
            initConsistencyClient();
        }
        consistencyManager.listenerStateChanged(this, state);
    }

    /**
     * Topology watching follows the same rule: on in every state but STOPPED.
     */
    private synchronized void adjustToplogyWatcher() {
        if (state == ActivityState.STOPPED) {
            deinitTopologyWatcher();
        } else {
            initTopologyWatcher();
        }
    }

    private synchronized void initConsistencyClient() {
        if (bucketConsistencyClient == null) {
            bucketConsistencyClient = new BucketConsistencyClient(this, appCtx);
            consistencyClientFuture =
                    appCtx.getServiceContext().getControllerService().getExecutor().submit(bucketConsistencyClient);
        }
    }

    private synchronized void deinitConsistencyClient() {
        if (bucketConsistencyClient != null) {
            // Cancelled with interrupt before the fields are cleared, so a later init starts a new
            // client.
            consistencyClientFuture.cancel(true);
            bucketConsistencyClient = null;
            consistencyClientFuture = null;
        }
    }

    private synchronized void initTopologyWatcher() {
        // Only remote links have a topology watcher; for other link types both init and deinit do
        // nothing.
        if (getArbitraryLinkRef().getLink().getType() != Link.LinkType.CB_REMOTE) {
            return;
        }
        ((CbRemoteLinkReference) getArbitraryLinkRef()).initTopologyWatcher(this);
    }

    private synchronized void deinitTopologyWatcher() {
        if (getArbitraryLinkRef().getLink().getType() != Link.LinkType.CB_REMOTE) {
            return;
        }
        ((CbRemoteLinkReference) getArbitraryLinkRef()).deinitTopologyWatcher(this);
    }

    /**
     * Active shadows whose collection id is in the dropped list trigger a restart unless a fix is
     * already pending. A shadow without a collection id makes orElseThrow throw
     * IllegalStateException.
     */
    synchronized void handleCollectionDroppedEvent(BucketGenericEvent.CollectionDroppedEvent drop) {
        int[] droppedIds = drop.getCollectionIds();
        List<ShadowDataset> affectedShadows = datasetStream().filter(ds -> ArrayUtils
                .contains(droppedIds, ds.getCollectionId().orElseThrow(IllegalStateException::new)))
                .collect(Collectors.toList());
        if (!affectedShadows.isEmpty() && !fixRequested) {
            LOGGER.info("{} collection(s) we are shadowing were dropped: {}", this,
                    affectedShadows.stream().map(r -> String.valueOf(r.getDataverseName()) + '.' + r.getDatasetName()
                            + "->" + r.getScopeName() + '.' + r.getCollectionName()).collect(Collectors.toList()));
            submitReconnect(this::restart);
        }
    }

    /**
     * Under the lock, a fix is needed if any active shadow's collection id is gone from the
     * manifest, or if any dangling shadow's scope and collection name now exists again. The
     * reconnect itself runs outside this lock, because forceReconnect takes the connection lock
     * and bucket locks first.
     */
    public boolean refreshManifest(CollectionsManifest manifest) throws HyracksDataException {
        LOGGER.debug("refreshManifest: collections manifest refreshed: {}", manifest);
        final boolean success;
        final boolean needsToBeFixed;
        synchronized (this) {
            List<ShadowDataset> affectedShadows = datasetStream().filter(ds -> manifest
                    .getCollection(ds.getCollectionId().orElseThrow(IllegalStateException::new)) == null)
                    .collect(Collectors.toList());
            needsToBeFixed = !affectedShadows.isEmpty()
                    || danglingDatasets.stream().map(ds -> manifest.getCollection(ds.getScopeName(), ds.getCollectionName())).anyMatch(Objects::nonNull);
            if (!affectedShadows.isEmpty()) {
                LOGGER.info("refreshManifest: {} collection we are shadowing was dropped: {}", this, affectedShadows
                        .stream().map(r -> String.valueOf(r.getDataverseName()) + '.' + r.getDatasetName() + "->"
                                + r.getScopeName() + '.' + r.getCollectionName())
                        .collect(Collectors.toList()));
            }
            // Only the first recreated collection is logged, along with every dangling shadow that
            // names it; break ends the scan there.
            for (ShadowDataset dataset : danglingDatasets) {
                CollectionsManifest.CollectionInfo collection =
                        manifest.getCollection(dataset.getScopeName(), dataset.getCollectionName());
                if (collection != null) {
                    LOGGER.info(
                            "refreshManifest: {} collection {} backing dangling shadow(s) {} was recreated (new id: {})",
                            this, dataset.getScopeName() + '.' + dataset.getCollectionName(),
                            danglingDatasets.stream().filter(ds -> ds.getScopeName().equals(collection.scope().name())
                                    && ds.getCollectionName().equals(collection.name()))
                                    .map(IngestionJobUtil::toDisplayName).collect(Collectors.toList()),
                            IngestionJobUtil.displayCid(collection.id()));
                    break;
                }
            }
        }
        if (needsToBeFixed) {
            // Returns false only when the listener turns out to be stopped.
            success = forceReconnect();
        } else {
            success = true;
            LOGGER.info("refreshManifest: {} maintains status quo", manifest);
        }
        // Stored after the decision and any reconnect, whether or not one ran; if forceReconnect
        // throws, the uid is left unchanged.
        this.manifestUid = manifest.getUid();
        return success;
    }

    /**
     * Runs reconnect on the calling thread, not through submitReconnect, so the caller waits for
     * the outcome. Inside, it waits until the state is not in transition; if stopped it records
     * that and does nothing, and it restarts only when running with no fix pending. reconnect's
     * finally clears fixRequested again.
     */
    protected boolean forceReconnect() throws HyracksDataException {
        MutableBoolean isStopped = new MutableBoolean();
        try {
            reconnect(() -> {
                synchronized (this) {
                    try {
                        waitForNonTransitionState();
                    } catch (InterruptedException e) {
                        throw HyracksDataException.create(e);
                    }
                    if (state == ActivityState.STOPPED) {
                        LOGGER.debug("refreshManifest: state is stopped; skipping manifest processing");
                        isStopped.setValue(true);
                        return;
                    }
                    if (getState() == ActivityState.RUNNING && !fixRequested) {
                        LOGGER.log(Level.INFO, "Reconnecting {} as collections manifest was updated", this);
                        fixRequested = true;
                        restart();
                    } else {
                        LOGGER.info("refreshManifest: not restarting listener in {} state", getState());
                    }
                }
            });
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
        return !isStopped.booleanValue();
    }

    protected void sendGenericMessage(Serializable payload, String payloadDesc) throws Exception {
        final ICCMessageBroker messageBroker =
                (ICCMessageBroker) appCtx.getServiceContext().getMessageBroker();
        final AlgebricksAbsolutePartitionConstraint runtimeLocations = getLocations();
        // Partition numbers follow the order of the locations array; e.g. [n1, n2, n1] gives n1
        // runtimes 0 and 2 and n2 runtime 1, and then one message goes to each distinct node.
        int partition = 0;
        if (payload == null) {
            LOGGER.info("sending generic message w/ null payload to {}", runtimeLocations);
        } else {
            LOGGER.info("sending generic message w/ payload type '{}' to {}", payloadDesc, runtimeLocations);
        }
        Map<String, Collection<ActiveRuntimeId>> locationRuntimesMap = new HashMap<>();
        for (String location : runtimeLocations.getLocations()) {
            locationRuntimesMap.computeIfAbsent(location, l -> new ArrayList<>()).add(getActiveRuntimeId(partition++));
        }
        for (Map.Entry<String, Collection<ActiveRuntimeId>> location : locationRuntimesMap.entrySet()) {
            messageBroker.sendRealTimeApplicationMessageToNC(
                    new ActiveManagerMultiMessage(ActiveManagerMessage.Kind.GENERIC_EVENT, payload,
                            location.getValue().toArray(ActiveRuntimeId[]::new)),
                    location.getKey());
        }
    }

    /**
     * Delivery is done off the caller's thread. After the new task is submitted, the previously
     * stored task is swapped out and cancelled with interrupt, so only the latest states are
     * delivered.
     */
    public void handleStates(AggregatedShadowState[] states, Throwable th) {
        Future<?> deliveryTask =
                appCtx.getServiceContext().getControllerService().getExecutor().submit(() -> {
                    Thread.currentThread().setName(entityId + " aggregated shadow state deliverer");
                    try {
                        deliverStates(states, th);
                    } catch (InterruptedException e) {
                        LOGGER.debug("ignoring interrupted exception (delivery was cancelled)", e);
                        Thread.currentThread().interrupt();
                    } catch (Exception e) {
                        LOGGER.warn("unexpected exception on state delivery", e);
                    }
                });
        LOGGER.debug("{} handleStates started deliveryTask {}", this, deliveryTask);
        cancelTask(statesDeliveryTask.getAndSet(deliveryTask), true);
    }

    /**
     * Waits on this monitor until the state is RUNNING or STOPPED, discards the update if STOPPED,
     * and otherwise sends states or the error to every partition.
     */
    private synchronized void deliverStates(AggregatedShadowState[] states, Throwable th) throws Exception {
        while (!(state == ActivityState.RUNNING || state == ActivityState.STOPPED)) {
            wait();
        }
        if (state == ActivityState.STOPPED) {
            LOGGER.info("{} discarding shadow states update on state {}", this, state);
            return;
        }
        if (states != null) {
            LOGGER.info("{} delivering {} shadow states", this, states.length);
            List<org.apache.commons.lang3.tuple.Pair<Integer, AggregatedShadowState>> streamStates = new ArrayList<>();
            // Each state is tagged with a 1-based index and sent in batches of ten; e.g. 23 states
            // go out as indices 1-10, 11-20, then 21-23.
            for (int i = 0; i < states.length; i++) {
                streamStates.add(org.apache.commons.lang3.tuple.Pair.of(i + 1, states[i]));
                // send the states in batches of 10
                if ((i + 1) % 10 == 0) {
                    sendGenericMessage(streamStates.toArray(org.apache.commons.lang3.tuple.Pair[]::new), "DCP state");
                    streamStates.clear();
                }
            }
            // send remaining partial batch message if exists
            if (!streamStates.isEmpty()) {
                sendGenericMessage(streamStates.toArray(org.apache.commons.lang3.tuple.Pair[]::new), "DCP state");
            }
        } else {
            sendGenericMessage(th, "exception");
        }
    }

    /**
     * Bucket locks are taken before the dataset suspend locks, using the same lock holder on the
     * provider.
     */
    public void acquireSuspendLocks(MetadataProvider metadataProvider, Dataset targetDataset)
            throws AlgebricksException {
        IMetadataLockManager lockManager = metadataProvider.getApplicationContext().getMetadataLockManager();
        CBMetadataLockUtil lockUtil =
                (CBMetadataLockUtil) metadataProvider.getApplicationContext().getMetadataLockUtil();
        lockBuckets(metadataProvider, lockManager, lockUtil);
        acquireSuspendDatasetsLocks(metadataProvider, lockManager, targetDataset);
    }

    public void lockBuckets(MetadataProvider metadataProvider, IMetadataLockManager lockManager,
            CBMetadataLockUtil lockUtil) throws AlgebricksException {
        for (Bucket bucket : getBuckets()) {
            lockUtil.lockBucket(lockManager, metadataProvider.getLocks(), bucket);
        }
    }

    private synchronized void cancelPendingTasks() {
        cancelTask(statesDeliveryTask.getAndSet(null), true);
    }

    /**
     * Completed or null tasks are left alone; the task passed in is always returned.
     */
    private Future<?> cancelTask(Future<?> task, boolean mayInterruptIfRunning) {
        if (task != null && !task.isDone()) {
            LOGGER.debug("{} cancelTask: cancelling task {} (interrupt={})", this, task, mayInterruptIfRunning);
            task.cancel(mayInterruptIfRunning);
        }
        return task;
    }

    /**
     * Adds every current shadow's link, so activeLinks then holds all of them; equal sizes then
     * mean the sets are equal. If they differ, links no longer used are removed, e.g. {A,B} with
     * new links {A} grows to nothing new, sizes 2 and 1 differ, and B is removed.
     */
    private void refreshActiveLinks() {
        Set<LinkFullyQualifiedName> newActiveLinks = new HashSet<>();
        datasetStream().map(ShadowDataset::getLinkFullyQualifiedName).peek(link -> activeLinks.put(link, link))
                .forEach(newActiveLinks::add);
        if (activeLinks.size() != newActiveLinks.size()) {
            activeLinks.keySet().removeIf(Predicate.not(newActiveLinks::contains));
        }
    }

    // creates a concurrent hash set from the contents of the given collection
    private static <V> Set<V> concurrentHashSetFrom(Collection<V> initialContents) {
        ConcurrentHashMap.KeySetView<V, Boolean> set = ConcurrentHashMap.newKeySet();
        set.addAll(initialContents);
        return set;
    }

    /**
     * The message is sent only when the count reaches exactly zero; later events push it below
     * zero without sending again until setLocations resets it.
     */
    public void handle(BucketGenericEvent.AllPartitionStreamsOpened event) {
        int remaining = partitionStreamsOpenedLatch.decrementAndGet();
        LOGGER.debug("{} notified {} streams opened; {} partitions remaining", getEntityId(),
                event.getClientId(), partitionStreamsOpenedLatch.get());
        if (remaining == 0) {
            LOGGER.debug("notifying connectors that all partitions have finished opening all streams");
            try {
                sendGenericMessage(new ConnectorGenericEvent.AllStreamsOpenedEvent(), "AllStreamsOpenedEvent");
            } catch (InterruptedException e) {
                LOGGER.debug("ignoring interrupted exception (delivery was cancelled)", e);
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOGGER.warn("ignoring unexpected exception reporting all open streams complete ", e);
            }
        }
    }
}
