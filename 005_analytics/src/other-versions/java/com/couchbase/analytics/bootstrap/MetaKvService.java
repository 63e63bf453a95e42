/*
 * Reads, writes, deletes and watches entries in a hierarchical key-value store reached over HTTP
 * under the /_metakv path of the host taken from the auth URL. Each call checks the path form
 * first, builds a URI with getMetaKvUriBuilder, adds the admin auth header and maps the HTTP
 * status to a result or an exception. The put variants all funnel into doPut, and listAllChildren
 * rides on iterateChildren. Streaming observation runs on the controller executor and reuses
 * consumeStream to parse a run of JSON entries, reconnecting with exponential back-off when asked
 * to run until cancelled.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.auth.IAdminAuthHelper;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.json.KVEntry;
import com.couchbase.analytics.metakv.IKvEntry;
import com.couchbase.analytics.metakv.IMetaKvService;
import com.couchbase.analytics.metakv.IRevision;
import com.couchbase.analytics.metakv.MetaKvUtils;
import com.couchbase.client.core.time.Delay;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.hyracks.api.application.IServiceContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.hyracks.util.ThrowingConsumer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetaKvService implements IMetaKvService {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String METAKV_PATH = "/_metakv";
    /**
     * Upper bound, in seconds, on the wait between reconnect attempts of an observer that runs
     * until cancelled.
     */
    private static final long MAX_BACK_OFF_SECS = 60;
    private final String metaKvBaseUrl;
    private final HttpClientProvider httpClient;
    /**
     * Passed only with the streaming observe requests and carries the cbas.maxRetries attribute
     * set to 0; the other calls execute without a context.
     */
    private final HttpContext noRetriesHttpContext;
    private final IAdminAuthHelper authHelper;
    private final ExecutorService executor;

    MetaKvService(HttpClientProvider httpClient, IAdminAuthHelper authHelper, IServiceContext serviceCtx,
            URL cbauthUrl) {
        this.httpClient = httpClient;
        noRetriesHttpContext = new BasicHttpContext();
        noRetriesHttpContext.setAttribute("cbas.maxRetries", 0);
        this.authHelper = authHelper;
        this.executor = serviceCtx.getControllerService().getExecutor();
        metaKvBaseUrl = cbauthUrl.getProtocol() + "://" + cbauthUrl.getAuthority();
    }

    @Override
    public Optional<IKvEntry> get(String path) throws HyracksDataException {
        assertFilePath(path);
        try {
            HttpGet metakvRequest = new HttpGet(getMetaKvUriBuilder(path).build());
            authHelper.setAdminAuthHeader(metakvRequest);
            try (CloseableHttpResponse response = httpClient.nonStreaming().execute(metakvRequest)) {
                // A 200 carries the entry as a JSON KVEntry body; a 404 means the key is absent
                // and yields an empty Optional.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    return Optional
                            .of(OBJECT_MAPPER.readValue(EntityUtils.toString(response.getEntity()), KVEntry.class));
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                    return Optional.empty();
                }
                // Any other status throws IllegalStateException, which is not an IOException, so
                // it leaves this method unwrapped rather than as a HyracksDataException.
                throw new IllegalStateException("Unexpected response from ns_server: " + response.getStatusLine());
            }
        } catch (IOException | URISyntaxException e) {
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public void set(String path, byte[] value, IRevision rev) throws HyracksDataException {
        doPut(path, value, rev, false, false);
    }

    @Override
    public void setSensitive(String path, byte[] value, IRevision rev) throws HyracksDataException {
        doPut(path, value, rev, false, true);
    }

    public void add(String path, byte[] value) throws HyracksDataException {
        doPut(path, value, null, true, false);
    }

    @Override
    public void addSensitive(String path, byte[] value) throws HyracksDataException {
        doPut(path, value, null, true, true);
    }

    /**
     * Shared by set, setSensitive, add and addSensitive: sends the value as a UTF-8 form field
     * with the sensitive flag and either a create marker or the expected revision. A 200 means
     * success, a 409 throws an unwrapped revision-conflict IllegalStateException, and anything
     * else is logged as an internal error.
     */
    private void doPut(String path, byte[] value, IRevision rev, boolean create, boolean sensitive)
            throws HyracksDataException {
        assertFilePath(path);
        try {
            HttpPut metakvRequest = new HttpPut(getMetaKvUriBuilder(path).build());
            authHelper.setAdminAuthHeader(metakvRequest);
            List<NameValuePair> form = new ArrayList<>();
            form.add(new BasicNameValuePair("value", new String(value, StandardCharsets.UTF_8)));
            form.add(new BasicNameValuePair("sensitive", String.valueOf(sensitive)));
            // Creation wins over any revision: set(path, v, MetaKvUtils.REV_CREATE) sends create=1
            // and no rev, exactly as add(path, v) does, because rev is nulled before the check
            // below.
            if (create || rev == MetaKvUtils.REV_CREATE) {
                rev = null;
                form.add(new BasicNameValuePair("create", "1"));
            }
            // A null revision with create false sends neither create nor rev, so the write is not
            // tied to a prior revision.
            if (rev != null) {
                form.add(new BasicNameValuePair("rev", new String(rev.getBytes(), StandardCharsets.UTF_8)));
            }
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(form, StandardCharsets.UTF_8);
            metakvRequest.setEntity(entity);
            try (CloseableHttpResponse response = httpClient.nonStreaming().execute(metakvRequest)) {
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    return;
                }
                if (statusLine.getStatusCode() == HttpStatus.SC_CONFLICT) {
                    throw new IllegalStateException("revision conflict");
                }
                LOGGER.error("Unexpected response from ns_server on put to {}: {}", path, statusLine);
                throw new AnalyticsHyracksException(ErrorCode.INTERNAL_ERROR);
            }
        } catch (IOException | URISyntaxException e) {
            throw HyracksDataException.create(e);
        }
    }

    /**
     * Returns false on 404 and true on 200. A non-null revision goes in the query string, which
     * makes the delete conditional, and a mismatch surfaces as a 409 revision-conflict
     * IllegalStateException.
     */
    @Override
    public boolean delete(String path, IRevision rev) throws HyracksDataException {
        assertFilePath(path);
        try {
            URIBuilder builder = getMetaKvUriBuilder(path);
            if (rev != null) {
                builder.addParameter("rev", new String(rev.getBytes(), StandardCharsets.UTF_8));
            }
            HttpDelete metakvRequest = new HttpDelete(builder.build());
            authHelper.setAdminAuthHeader(metakvRequest);
            try (CloseableHttpResponse response = httpClient.nonStreaming().execute(metakvRequest)) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    return false;
                }
                if (statusCode != HttpStatus.SC_OK) {
                    if (statusCode == HttpStatus.SC_CONFLICT) {
                        throw new IllegalStateException("revision conflict");
                    }
                    // The method references defer building the message until the error level is
                    // known to be enabled.
                    LOGGER.error("Unexpected response from ns_server on delete of {}: {}", path::toString,
                            response::getStatusLine);
                    throw new AnalyticsHyracksException(ErrorCode.INTERNAL_ERROR);
                }
                return true;
            }
        } catch (IOException | URISyntaxException e) {
            throw HyracksDataException.create(e);
        }
    }

    public void recursiveDelete(String dirpath) throws HyracksDataException {
        throw new UnsupportedOperationException();
    }

    /**
     * Streams the directory listing into the callback entry by entry, and a 404 counts as an empty
     * directory. Unlike get, every failure here, including a bad status, a parse error or the
     * callback's own exception, is caught by the broad catch and rethrown wrapped as a
     * HyracksDataException.
     */
    public void iterateChildren(String dirpath, ThrowingConsumer<IKvEntry> callback) throws HyracksDataException {
        assertDirPath(dirpath);
        try {
            HttpGet metakvRequest = new HttpGet(getMetaKvUriBuilder(dirpath).build());
            authHelper.setAdminAuthHeader(metakvRequest);
            try (CloseableHttpResponse response = httpClient.nonStreaming().execute(metakvRequest)) {
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    Exception e = consumeStream(
                            new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8), callback);
                    // consumeStream returns callback failures rather than throwing them;
                    // rethrowing here stops the listing after the failing entry.
                    if (e != null) {
                        throw e;
                    }
                } else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_FOUND) {
                    throw new IllegalStateException("Unexpected response from ns_server: " + response.getStatusLine());
                }
            }
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
    }

    /**
     * Observes without retry: any connection, status or parse error ends the returned Future
     * exceptionally, and no failure callback runs.
     */
    public Future<Throwable> runObserveChildren(String dirpath, ThrowingConsumer<IKvEntry> callback) {
        return runObserveChildren(dirpath, callback, false, t -> {
        });
    }

    @Override
    public Future<Throwable> runObserveChildrenUntilCancelled(String dirpath, ThrowingConsumer<IKvEntry> callback,
            Consumer<Throwable> failureCallback) {
        return runObserveChildren(dirpath, callback, true, failureCallback);
    }

    /**
     * Builds the continuous-feed request once, so the same URI and auth header are reused on every
     * reconnect, then submits a loop to the executor. The Future's value is the first exception
     * thrown by the entry callback; an interrupt, or any other error when untilCancelled is false,
     * ends it exceptionally.
     */
    private Future<Throwable> runObserveChildren(String dirpath, ThrowingConsumer<IKvEntry> callback,
            boolean untilCancelled, Consumer<Throwable> failureCallback) {
        assertDirPath(dirpath);
        HttpGet metakvRequest;
        try {
            URIBuilder builder = getMetaKvUriBuilder(dirpath);
            builder.addParameter("feed", "continuous");
            metakvRequest = new HttpGet(builder.build());
        } catch (URISyntaxException e) {
            // coding error
            throw new IllegalStateException(e);
        }
        authHelper.setAdminAuthHeader(metakvRequest);
        return executor.submit(() -> {
            Thread.currentThread().setName("MetaKvService observing " + dirpath);
            Delay delay = Delay.exponential(TimeUnit.SECONDS, MAX_BACK_OFF_SECS);
            // Counts consecutive failures and is reset to 0 whenever an entry is delivered, so the
            // next failure waits the shortest delay again.
            AtomicLong attempt = new AtomicLong(0);
            // A stream that ends cleanly with no callback failure falls through to the next
            // iteration and reconnects, in either mode.
            while (true) {
                try {
                    try (CloseableHttpResponse response =
                            httpClient.streaming().execute(metakvRequest, noRetriesHttpContext)) {
                        // A non-200 status, including 404, is treated as a failure and goes to the
                        // retry handling below.
                        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            throw new IllegalStateException("Unexpected response from ns_server: " + response.getStatusLine());
                        }
                        // The return value of consumeStream separates callback failures, which end
                        // the task, from read or parse errors, which are thrown and may be
                        // retried.
                        Exception failure = HttpUtil.processStreamInterruptibly(response, reader -> {
                            return consumeStream(reader, value -> {
                                // on any successful callback, reset the backoff
                                attempt.set(0);
                                callback.process(value);
                            });
                        }, executor, () -> "MetaKvService observing " + dirpath);
                        if (failure != null) {
                            // exception from the callback, which we will return
                            LOGGER.debug("exiting on exception from callback", failure);
                            return failure;
                        }
                        // else, stream ended gracefully and got here, keep going
                    }
                } catch (InterruptedException e) {
                    LOGGER.debug("exiting on interrupt", e);
                    throw e;
                } catch (Throwable e) {
                    // Retries only when running until cancelled and the thread is not interrupted.
                    // The failure callback sees each error, then the wait is delay.calculate of
                    // the incremented attempt count, capped at MAX_BACK_OFF_SECS. An interrupt
                    // during the sleep propagates out of the task because it is thrown inside this
                    // handler.
                    if (untilCancelled && !Thread.currentThread().isInterrupted()) {
                        failureCallback.accept(e);
                        long delaySecs = delay.calculate(attempt.incrementAndGet());
                        LOGGER.debug("retrying in {}s on exception", delaySecs, e);
                        TimeUnit.SECONDS.sleep(delaySecs);
                    } else {
                        throw e;
                    }
                }
            }
        });
    }

    /**
     * Consumes entire stream from reader.  (Callers should eventually close reader once this returns.)
     *
     * @return null on successful completion, the exception thrown by callback otherwise
     */
    private Exception consumeStream(Reader reader, ThrowingConsumer<IKvEntry> callback) throws IOException {
        try (JsonParser jp = new JsonFactory().createParser(reader)) {
            jp.setCodec(OBJECT_MAPPER);
            jp.nextToken(); // will return null if stream ends without an object
            // The input is a run of top-level JSON objects. Each one is bound to a KVEntry, and
            // the nextToken after it moves to the next object, or to no token at the end, which
            // exits the loop and returns null; an empty stream reads nothing.
            while (jp.hasCurrentToken()) {
                KVEntry value = jp.readValueAs(KVEntry.class);
                try {
                    callback.process(value);
                } catch (Exception e) {
                    // for this callback only, we stop.  (callers who support restarting will resume after this
                    // value)
                    // we return the exception (instead of throwing) to differentiate it from exceptions we get
                    // from the read or parse, which for callers who support restarting, require a restart
                    return e;
                }
                jp.nextToken();
            }
            return null;
        }
    }

    @Override
    public List<IKvEntry> listAllChildren(String dirpath) throws HyracksDataException {
        List<IKvEntry> children = new ArrayList<>();
        // Collects through iterateChildren, so a missing directory gives an empty list and the
        // same wrapped-exception rules apply.
        iterateChildren(dirpath, children::add);
        return children;
    }

    private void assertValidPathPrefix(String path) {
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException("path must start with '/', but was: " + path);
        }
    }

    /**
     * Directory paths must start and end with '/', as in /a/b/; file paths must start with '/' and
     * must not end with it, as in /a/b.
     */
    private void assertDirPath(String dirpath) {
        assertValidPathPrefix(dirpath);
        if (!dirpath.endsWith("/")) {
            throw new IllegalArgumentException("directory must end with '/', but was: " + dirpath);
        }
    }

    private void assertFilePath(String filepath) {
        assertValidPathPrefix(filepath);
        if (filepath.endsWith("/")) {
            throw new IllegalArgumentException("file must not end with '/', but was: " + filepath);
        }
    }

    /**
     * The key path is appended directly after /_metakv, which is why every path must begin with
     * '/'.
     */
    private URIBuilder getMetaKvUriBuilder(String path) throws URISyntaxException {
        return new URIBuilder(metaKvBaseUrl).setPath(METAKV_PATH + path);
    }
}
