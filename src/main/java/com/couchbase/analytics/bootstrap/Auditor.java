/*
 * Keeps the node's view of audit settings in step with the ns server and posts audit events to it.
 * The constructor subscribes to the pool stream. Each update whose audit uid differs from the
 * stored one triggers a full settings fetch, which swaps in the enabled flag, disabled event ids
 * and disabled users under the object's monitor. It then wakes waitForUpdate callers and runs
 * subscriber callbacks on the executor. Every query and offerAuditEvent first waits for that first
 * update, and the process halts if none arrives within 60 seconds of construction.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.audit.AuditEventId;
import com.couchbase.analytics.audit.IAuditEvent;
import com.couchbase.analytics.audit.IAuditor;
import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.json.AuditSettings;
import com.couchbase.analytics.util.PanicUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.UncheckedExecutionException;

import it.unimi.dsi.fastutil.ints.IntRBTreeSet;
import it.unimi.dsi.fastutil.ints.IntSortedSet;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicNameValuePair;
import org.apache.hyracks.api.application.IServiceContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.util.ExitUtil;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.hyracks.util.Span;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Auditor implements IAuditor {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final long INIT_TIMEOUT_SECS = 60L;
    /**
     * Sentinel for no settings applied yet; ensureBootstrapped treats any uid of zero or more as
     * bootstrapped.
     */
    private static final int AUDIT_UID_UNINITIALIZED = -1;
    private final HttpClientProvider httpClient;
    private final String cbasAuditUri;
    private final NsServerHelper nsServerHelper;
    private final ExecutorService executor;
    /**
     * Counted down on every applied update; only the first matters, since later countDown calls on
     * a zero latch change nothing.
     */
    private final CountDownLatch initialUpdate = new CountDownLatch(1);
    private final Flow.Subscription poolSubscription;
    private final Span bootstrapTimeout;
    /**
     * Written only inside the synchronized processPoolStreamUpdate.
     */
    private int uid = AUDIT_UID_UNINITIALIZED;
    /**
     * Replaced whole by a freshly built set, never changed in place, so readers always see one
     * complete update.
     */
    private volatile IntSortedSet disabledEventIds = new IntRBTreeSet();
    private volatile boolean auditdEnabled;
    private Set<Runnable> subscribers = new HashSet<>();
    /**
     * Empty until the first update, so no user is excluded before bootstrap.
     */
    private Set<AuditSettings.DisabledUser> disabledUsers = Collections.emptySet();

    Auditor(HttpClientProvider httpClient, String cbasAuditUri, NsServerHelper nsServerHelper, IServiceContext serviceCtx,
            HttpHost nsServer) throws URISyntaxException {
        this.httpClient = httpClient;
        this.cbasAuditUri = cbasAuditUri;
        this.nsServerHelper = nsServerHelper;
        executor = serviceCtx.getControllerService().getExecutor();
        URI poolStreamingUri = NetworkUtil.toUri(nsServer, "/poolsStreaming/default");
        HttpGet streamingPoolsRequest = new HttpGet(poolStreamingUri);
        nsServerHelper.setAdminAuthHeader(streamingPoolsRequest);
        // The stream listener cannot throw checked exceptions, so settings-fetch failures are
        // rethrown unchecked.
        poolSubscription = nsServerHelper.subscribeToPoolStream(pool -> {
            try {
                processPoolStreamUpdate(pool);
            } catch (HyracksDataException e) {
                throw new UncheckedExecutionException(e);
            }
        });
        // Started last, so the 60-second bootstrap budget is measured from construction and shared
        // by every caller.
        bootstrapTimeout = Span.start(INIT_TIMEOUT_SECS, TimeUnit.SECONDS);
    }

    private void ensureBootstrapped() throws HyracksDataException {
        // Fast path once any update has set a real uid.
        if (uid >= 0) {
            return;
        }
        try {
            // Waits on the latch for at most the time left on bootstrapTimeout; timing out halts
            // the whole process with the auditor exit code.
            if (!bootstrapTimeout.await(initialUpdate)) {
                LOGGER.fatal("auditor failed to bootstrap before {} seconds", INIT_TIMEOUT_SECS);
                ExitUtil.halt(PanicUtils.EC_AUDITOR_REFRESH_FAILURE);
            }
        } catch (InterruptedException e) {
            throw HyracksDataException.create(e);
        }
    }

    public boolean isSystemEnabled() throws HyracksDataException {
        ensureBootstrapped();
        return auditdEnabled;
    }

    @Override
    public boolean isEnabled(AuditEventId eventId) throws HyracksDataException {
        ensureBootstrapped();
        // All three must hold: audit on globally, the id not in the ns server's disabled set, and
        // the event id's own isEnabled flag.
        return auditdEnabled && !disabledEventIds.contains(eventId.intValue()) && eventId.isEnabled();
    }

    public boolean isEnabled(IUser user) throws HyracksDataException {
        ensureBootstrapped();
        // Users match by id and domain together, so the same id in another domain is still
        // audited.
        return auditdEnabled
                && !disabledUsers.contains(new AuditSettings.DisabledUser(user.getId(), user.getDomain()));
    }

    @Override
    public boolean isEnabled(IUser user, AuditEventId eventId) throws HyracksDataException {
        // The user check runs first and short-circuits; both halves wait for bootstrap.
        return isEnabled(user) && isEnabled(eventId);
    }

    @Override
    public void offerAuditEvent(IAuditEvent event) throws HyracksDataException {
        // Does not consult isEnabled; it sends whatever it is given, so checking is left to
        // callers.
        ensureBootstrapped();
        try {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("eventId", String.valueOf(event.getId().intValue())));
            // Form-encoded body with the numeric event id and the event as JSON; a JSON
            // serialization error is an IOException and becomes HyracksDataException below.
            params.add(new BasicNameValuePair("event", OBJECT_MAPPER.writeValueAsString(event.toJson())));
            HttpPut auditRequest = new HttpPut(cbasAuditUri);
            nsServerHelper.setAdminAuthHeader(auditRequest);
            auditRequest.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
            try (CloseableHttpResponse response = httpClient.nonStreaming().execute(auditRequest)) {
                // A status other than 200 is only logged, so the caller is not told the event was
                // rejected.
                if (response.getStatusLine().getStatusCode() != 200) {
                    LOGGER.error("Unexpected response to log audit event, Status code {}",
                            response.getStatusLine().getStatusCode());
                }
            }
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    public synchronized void waitForUpdate() throws InterruptedException {
        // Returns only once processPoolStreamUpdate stores a uid different from this one; the loop
        // also absorbs spurious wakeups.
        int initialUid = uid;
        while (initialUid == uid) {
            wait();
        }
    }

    public synchronized void subscribe(Runnable callback) {
        subscribers.add(callback);
    }

    public synchronized void unsubscribe(Runnable callback) {
        subscribers.remove(callback);
    }

    public void close() {
        // After cancelling, no further settings updates arrive and the current settings stay in
        // place.
        poolSubscription.cancel();
    }

    private synchronized void processPoolStreamUpdate(Pool pool) throws HyracksDataException {
        // The pool only carries the audit uid; a full fetch happens only when it differs, e.g.
        // stored 3 and pool 4 triggers a fetch, while 4 and 4 is ignored.
        if (uid == pool.getAuditUid()) {
            LOGGER.trace("ignoring stream w/o audit settings update");
        } else {
            LOGGER.info("processing audit settings update: (uid now {})", pool.getAuditUid());
            AuditSettings update = nsServerHelper.fetchAuditSettings();
            LOGGER.debug("updated audit settings update: {}", update);
            // Computed before uid is overwritten, otherwise it could never be true.
            boolean bootstrap = uid == AUDIT_UID_UNINITIALIZED;
            // The stored uid comes from the fetched settings, not from the pool that triggered the
            // fetch.
            uid = update.getUid();
            auditdEnabled = update.isAuditdEnabled();
            IntSortedSet newDisabledEventIds = new IntRBTreeSet();
            IntStream.of(update.getDisabled()).forEach(newDisabledEventIds::add);
            disabledEventIds = newDisabledEventIds;
            disabledUsers = update.getDisabledUsers();
            if (bootstrap) {
                LOGGER.info("auditor bootstrap complete");
            }
            initialUpdate.countDown();
            // Wakes threads blocked in waitForUpdate on this monitor.
            notifyAll();
            if (!subscribers.isEmpty()) {
                // A snapshot lets the callbacks run on the executor outside this lock, so
                // subscribe and unsubscribe calls cannot change the set while it is being
                // iterated.
                Set<Runnable> stable = new HashSet<>(subscribers);
                LOGGER.debug("notifying subscribers on audit settings update: {}", subscribers);
                executor.submit(() -> stable.forEach(Runnable::run));
            }
        }
    }
}
