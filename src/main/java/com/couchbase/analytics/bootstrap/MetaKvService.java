/*
 * Client for a metakv key-value store reached over HTTP under "/_metakv" on the cbauth URL's host,
 * with every request carrying the special authentication header. File paths (not ending in '/')
 * are read, written and deleted; writes can carry a revision check or create-only semantics.
 * Directory paths (ending in '/') are either listed once or watched through a continuous feed that
 * runs on the controller executor. Both directory modes parse the response body with consumeStream
 * as a run of JSON KVEntry objects, giving each to a callback and returning, not throwing, the
 * first callback failure. A 404 means absent or empty, a 409 on put or delete means a revision
 * conflict, and other non-200 statuses are errors.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.json.KVEntry;
import com.couchbase.analytics.metakv.IKvEntry;
import com.couchbase.analytics.metakv.IMetaKvService;
import com.couchbase.analytics.metakv.IRevision;
import com.couchbase.analytics.metakv.MetaKvUtils;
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
import java.util.function.Consumer;

import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicHeader;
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
    private final String metaKvBaseUrl;
    private final HttpClientProvider httpClient;
    /**
     * Carries "cbas.maxRetries" set to 0 and is passed only with the streaming observe request,
     * whose loop does its own one-second retry.
     */
    private final HttpContext noRetriesHttpContext;
    // Special authentication header to allow access to get/put at metaKvUrl
    private final BasicHeader specialUserAuthHeader;
    /**
     * Taken from the controller service; runs the observe loops and is also handed to the stream
     * processing inside them.
     */
    private final ExecutorService executor;

    MetaKvService(HttpClientProvider httpClient, BasicHeader specialUserAuthHeader, IServiceContext serviceCtx,
            URL cbauthUrl) {
        this.httpClient = httpClient;
        noRetriesHttpContext = new BasicHttpContext();
        noRetriesHttpContext.setAttribute("cbas.maxRetries", 0);
        this.specialUserAuthHeader = specialUserAuthHeader;
        this.executor = serviceCtx.getControllerService().getExecutor();
        metaKvBaseUrl = cbauthUrl.getProtocol() + "://" + cbauthUrl.getAuthority();
    }

    @Override
    public Optional<IKvEntry> get(String path) throws HyracksDataException {
        assertFilePath(path);
        try {
            HttpGet metakvRequest = new HttpGet(getMetaKvUriBuilder(path).build());
            metakvRequest.setHeader(specialUserAuthHeader);
            try (CloseableHttpResponse response = httpClient.nonStreaming().execute(metakvRequest)) {
                // 200 parses the whole body as one KVEntry and 404 yields empty. Any other status
                // throws an IllegalStateException, which is not wrapped because only IOException
                // and URISyntaxException are caught.
                if (response.getStatusLine().getStatusCode() == 200) {
                    return Optional.of(
                            OBJECT_MAPPER.readValue(EntityUtils.toString(response.getEntity()), KVEntry.class));
                } else if (response.getStatusLine().getStatusCode() != 404) {
                    throw new IllegalStateException("Unexpected response from ns_server: " + response.getStatusLine());
                }
                return Optional.empty();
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

    /**
     * Create-only write: doPut gets create=true, so "create=1" is sent and no revision.
     */
    public void add(String path, byte[] value) throws HyracksDataException {
        doPut(path, value, null, true, false);
    }

    public void addSensitive(String path, byte[] value) throws HyracksDataException {
        doPut(path, value, null, true, true);
    }

    /**
     * Shared by set, setSensitive, add and addSensitive. It sends a URL-encoded form with the
     * value as UTF-8 text, the sensitive flag, and either create=1 or an optional rev.
     */
    private void doPut(String path, byte[] value, IRevision rev, boolean create, boolean sensitive)
            throws HyracksDataException {
        assertFilePath(path);
        try {
            HttpPut metakvRequest = new HttpPut(getMetaKvUriBuilder(path).build());
            metakvRequest.setHeader(specialUserAuthHeader);
            List<NameValuePair> form = new ArrayList<>();
            form.add(new BasicNameValuePair("value", new String(value, StandardCharsets.UTF_8)));
            form.add(new BasicNameValuePair("sensitive", String.valueOf(sensitive)));
            // REV_CREATE is matched by reference and means the same as create. Clearing rev keeps
            // "rev" out of the form, so a create never also carries a revision.
            if (create || rev == MetaKvUtils.REV_CREATE) {
                rev = null;
                form.add(new BasicNameValuePair("create", "1"));
            }
            if (rev != null) {
                form.add(new BasicNameValuePair("rev", new String(rev.getBytes(), StandardCharsets.UTF_8)));
            }
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(form, StandardCharsets.UTF_8);
            metakvRequest.setEntity(entity);
            try (CloseableHttpResponse response = httpClient.nonStreaming().execute(metakvRequest)) {
                StatusLine statusLine = response.getStatusLine();
                // A 409 becomes an unwrapped "revision conflict" IllegalStateException. Any other
                // non-200 status is logged and reported as INTERNAL_ERROR.
                if (statusLine.getStatusCode() != 200) {
                    if (statusLine.getStatusCode() == 409) {
                        throw new IllegalStateException("revision conflict");
                    }
                    LOGGER.error("Unexpected response from ns_server on put to {}: {}", path, statusLine);
                    throw new AnalyticsHyracksException(ErrorCode.INTERNAL_ERROR);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw HyracksDataException.create(e);
        }
    }

    @Override
    public boolean delete(String path, IRevision rev) throws HyracksDataException {
        assertFilePath(path);
        try {
            URIBuilder builder = getMetaKvUriBuilder(path);
            if (rev != null) {
                builder.addParameter("rev", new String(rev.getBytes(), StandardCharsets.UTF_8));
            }
            HttpDelete metakvRequest = new HttpDelete(builder.build());
            metakvRequest.setHeader(specialUserAuthHeader);
            try (CloseableHttpResponse response = httpClient.nonStreaming().execute(metakvRequest)) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 404) {
                    return false;
                }
                if (statusCode != 200) {
                    if (statusCode == 409) {
                        throw new IllegalStateException("revision conflict");
                    }
                    // The method references are log4j suppliers, so path and status are only
                    // turned into text if error logging is enabled.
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
     * Pushes each child entry of a directory to the callback as it is parsed, without building a
     * list. A 404 calls the callback zero times. Because every Exception is caught below, a
     * callback failure, an unexpected status or a parse error all surface wrapped in
     * HyracksDataException.
     */
    public void iterateChildren(String dirpath, ThrowingConsumer<IKvEntry> callback) throws HyracksDataException {
        assertDirPath(dirpath);
        try {
            HttpGet metakvRequest = new HttpGet(getMetaKvUriBuilder(dirpath).build());
            metakvRequest.setHeader(specialUserAuthHeader);
            try (CloseableHttpResponse response = httpClient.nonStreaming().execute(metakvRequest)) {
                if (response.getStatusLine().getStatusCode() == 200) {
                    InputStreamReader reader =
                            new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8);
                    // consumeStream stops at the first callback failure and returns it; it is
                    // rethrown here so the outer catch can wrap it.
                    Exception e = consumeStream(reader, callback);
                    if (e != null) {
                        throw e;
                    }
                } else if (response.getStatusLine().getStatusCode() != 404) {
                    throw new IllegalStateException("Unexpected response from ns_server: " + response.getStatusLine());
                }
            }
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
    }

    /**
     * One-shot variant: the first non-callback error makes the returned future fail, and the
     * failure callback does nothing.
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
     * The feed=continuous request is built once and reused for every reconnect. The future
     * completes with the first callback exception, and a stream that ends without one loops back
     * and reconnects. With untilCancelled, other errors are reported to failureCallback and
     * retried after one second; without it they fail the future.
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
            throw new IllegalStateException(e);
        }
        metakvRequest.setHeader(specialUserAuthHeader);
        return executor.submit(() -> {
            // Renames the executor thread so thread dumps show which directory it is watching.
            Thread.currentThread().setName("MetaKvService observing " + dirpath);
            while (true) {
                try (CloseableHttpResponse response = httpClient.streaming().execute(metakvRequest,
                        noRetriesHttpContext)) {
                    if (response.getStatusLine().getStatusCode() != 200) {
                        throw new IllegalStateException("Unexpected response from ns_server: " + response.getStatusLine());
                    }
                    // A non-null result is the exception a callback threw. It ends the loop and
                    // becomes the future's value instead of its failure.
                    Exception failure = HttpUtil.<Exception> processStreamInterruptibly(response,
                            stream -> consumeStream(stream, callback), executor,
                            () -> "MetaKvService observing " + dirpath);
                    if (failure != null) {
                        LOGGER.debug("exiting on exception from callback", failure);
                        return failure;
                    }
                } catch (InterruptedException e) {
                    LOGGER.debug("exiting on interrupt", e);
                    throw e;
                } catch (Throwable e) {
                    // The interrupt flag is checked so that a cancellation arriving as some other
                    // exception is not turned into a retry.
                    if (!untilCancelled || Thread.currentThread().isInterrupted()) {
                        throw e;
                    }
                    failureCallback.accept(e);
                    LOGGER.debug("retrying in 1s on exception", e);
                    TimeUnit.SECONDS.sleep(1);
                }
            }
        });
    }

    /**
     * Reads consecutive top-level JSON objects from one stream. nextToken moves to the start of
     * the next value, and hasCurrentToken turns false at end of input, so an empty body returns
     * null at once. Parse and I/O errors are thrown, while a callback exception is returned and
     * stops reading early.
     */
    private Exception consumeStream(Reader reader, ThrowingConsumer<IKvEntry> callback) throws IOException {
        try (JsonParser jp = new JsonFactory().createParser(reader)) {
            jp.setCodec(OBJECT_MAPPER);
            jp.nextToken();
            while (jp.hasCurrentToken()) {
                KVEntry value = jp.readValueAs(KVEntry.class);
                try {
                    callback.process(value);
                } catch (Exception e) {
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
        // Collects through iterateChildren, so a 404 directory gives an empty list.
        iterateChildren(dirpath, children::add);
        return children;
    }

    private void assertValidPathPrefix(String path) {
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException("path must start with '/', but was: " + path);
        }
    }

    /**
     * For example "/a/" is accepted and "/a" is rejected; "/" alone is a valid directory.
     */
    private void assertDirPath(String dirpath) {
        assertValidPathPrefix(dirpath);
        if (!dirpath.endsWith("/")) {
            throw new IllegalArgumentException("directory must end with '/', but was: " + dirpath);
        }
    }

    /**
     * For example "/a/b" is accepted and "/a/b/" or "/" is rejected.
     */
    private void assertFilePath(String filepath) {
        assertValidPathPrefix(filepath);
        if (filepath.endsWith("/")) {
            throw new IllegalArgumentException("file must not end with '/', but was: " + filepath);
        }
    }

    private URIBuilder getMetaKvUriBuilder(String path) throws URISyntaxException {
        // The path already starts with '/', so "/a/b" maps to base + "/_metakv/a/b".
        return new URIBuilder(metaKvBaseUrl).setPath(METAKV_PATH + path);
    }
}
