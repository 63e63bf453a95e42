/*
 * Supplies a DCP client with bucket configurations fetched through the analytics node's
 * remote-cluster request helper. The static configure registers one instance as both the builder's
 * config provider and an environment callback. accept must run before refresh, which reads the
 * bucket name and uuid from the stored environment. refresh fetches the terse bucket config at
 * most once a second and passes the response to process, which puts in the answering host and
 * parses it. The result goes through configure(CouchbaseBucketConfig), which validates and stores
 * it and fills in the uuid if it was empty.
 */
package com.couchbase.analytics.util;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.external.IRemoteResponse;
import com.couchbase.analytics.metadata.CbRemoteLinkReference;
import com.couchbase.client.core.config.BucketConfigParser;
import com.couchbase.client.core.config.CouchbaseBucketConfig;
import com.couchbase.client.core.error.CouchbaseException;
import com.couchbase.client.core.node.StandardMemcachedHashingStrategy;
import com.couchbase.client.core.time.Delay;
import com.couchbase.client.dcp.Client;
import com.couchbase.client.dcp.conductor.Conductor;
import com.couchbase.client.dcp.conductor.ConfigProvider;
import com.couchbase.client.dcp.conductor.IConfigurable;
import com.couchbase.client.dcp.config.ClientEnvironment;
import com.couchbase.client.dcp.error.AuthorizationException;
import com.couchbase.client.dcp.error.BadBucketConfigException;
import com.couchbase.client.dcp.error.BucketNotFoundException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IError;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.hyracks.util.Span;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScramShaConfigProvider implements ConfigProvider, IConfigurable, Consumer<ClientEnvironment> {
    private static final Logger LOGGER = LogManager.getLogger();
    private final CbRemoteLinkReference linkRef;
    private final IAnalyticsApplicationContext appCtx;
    private CouchbaseBucketConfig config;
    private ClientEnvironment env;
    /**
     * Starts as Span.ELAPSED so the very first refresh fetches at once instead of waiting out a
     * window.
     */
    private Span refreshPeriod = Span.ELAPSED;
    /**
     * Set by accept and possibly empty; when empty, configure later derives it from a received
     * config's URI, and once non-empty it is sent as the bucket_uuid query parameter.
     */
    private String uuid;

    private ScramShaConfigProvider(CbRemoteLinkReference linkRef, IAnalyticsApplicationContext appCtx) {
        this.linkRef = linkRef;
        this.appCtx = appCtx;
    }

    /**
     * Creates one provider per call and registers the same instance twice, so the client both asks
     * it for configs and hands it the environment through accept.
     */
    public static void configure(CbRemoteLinkReference linkRef, IAnalyticsApplicationContext appCtx,
            Client.Builder builder) {
        ScramShaConfigProvider configProvider = new ScramShaConfigProvider(linkRef, appCtx);
        builder.configProvider(configProvider);
        builder.addEnvironmentCallback(configProvider);
    }

    @Override
    public void accept(ClientEnvironment env) {
        this.env = env;
        uuid = env.uuid();
    }

    @Override
    public synchronized void refresh() throws Throwable {
        // Calls arriving within 1000 ms of the previous attempt's end return without fetching and
        // leave the stored config unchanged.
        if (!refreshPeriod.elapsed()) {
            LOGGER.debug("not refreshing {} bucket config period, as the refresh period ({}) has not yet elapsed",
                    env.bucket(), refreshPeriod);
            return;
        }
        // For bucket travel-sample, formatSegments yields "/travel-sample", giving
        // "/pools/default/b/travel-sample" before the leading slash is cut below.
        String terseUri = "/pools/default/b" + URLEncodedUtils.formatSegments(env.bucket());
        List<NameValuePair> params = uuid.isEmpty() ? Collections.emptyList()
                : Collections.singletonList(new BasicNameValuePair("bucket_uuid", uuid));
        // No host is given here; the helper picks the link's host, and process takes the host that
        // answered from the response. The helper's paths carry no leading slash.
        try {
            appCtx.getNsServerHelper().executeRemoteClusterRequest(linkRef, terseUri.substring(1), params,
                    response -> {
                        // config is replaced only if both parsing in process and validation in
                        // configure succeed; an exception from either leaves the previous config
                        // in place.
                        configure(process((IRemoteResponse) response));
                        return null;
                    });
        } catch (HyracksDataException e) {
            LOGGER.error("failed to refresh {} bucket config", env.bucket(), e);
            // Maps helper error codes to the DCP client's own exception types so it can tell a
            // missing bucket from bad credentials; any other HyracksDataException is rethrown
            // unchanged.
            if (e.matches(ErrorCode.LINK_ENDPOINT_NOT_FOUND)) {
                throw new BucketNotFoundException("Bucket " + env.bucket() + " does not exist", e);
            } else if (e.matchesAny(ErrorCode.FORBIDDEN, ErrorCode.UNAUTHORIZED_USER,
                    ErrorCode.LINK_UNAUTHORIZED_USER)) {
                throw new AuthorizationException(
                        "Unauthorized - Incorrect credentials or bucket " + env.bucket() + " does not exist", e);
            } else {
                throw e;
            }
        } finally {
            // Runs on success and failure alike, so a failed fetch also waits a full second before
            // the next real attempt.
            refreshPeriod = Span.start(1000, TimeUnit.MILLISECONDS);
        }
    }

    private CouchbaseBucketConfig process(IRemoteResponse rr) throws IOException {
        LOGGER.debug("{}: refreshing {} bucket config from {}", linkRef.getLinkName(), env.bucket(),
                rr.getTargetHostPort());
        // Keeps only the host part of the responder's host:port, with -1 as the default port when
        // none is present.
        final String targetHost = NetworkUtil.extractHostPort(rr.getTargetHostPort(), -1).getLeft();
        String responseContent = EntityUtils.toString(rr.getResponse().getEntity());
        if (responseContent == null) {
            throw new CouchbaseException("No response from " + rr.getTargetHostPort());
        }
        LOGGER.debug("{}: received {} bucket config from {}", linkRef.getLinkName(), env.bucket(),
                rr.getTargetHostPort());
        // The terse config names the serving node as $HOST; each occurrence is replaced with the
        // responding host, passed through NetworkUtil's IPv6 literal encoding.
        final String rawConfig = responseContent.replace("$HOST", NetworkUtil.encodeIPv6LiteralHost(targetHost));
        LOGGER.log(Level.TRACE, "received config: {}", rawConfig);
        try {
            return (CouchbaseBucketConfig) BucketConfigParser.parse(rawConfig,
                    StandardMemcachedHashingStrategy.INSTANCE, targetHost);
        } catch (Exception e) {
            // Logs the substituted config text before rethrowing, so the failing payload is
            // visible when the parse error reaches refresh's caller.
            LOGGER.error("failed to parse raw config: {}", rawConfig);
            throw e;
        }
    }

    @Override
    public void refresh(long attemptTimeout, long totalTimeout) throws Throwable {
        // The timeouts are ignored here and in the overload below; both reduce to the throttled
        // refresh().
        refresh(attemptTimeout, totalTimeout, env.configProviderReconnectDelay());
    }

    @Override
    public void refresh(long attemptTimeout, long totalTimeout, Delay delay) throws Throwable {
        refresh();
    }

    @Override
    public CouchbaseBucketConfig config() {
        return config;
    }

    @Override
    public void configure(CouchbaseBucketConfig config) throws Exception {
        // A config with zero partitions has no vbucket map; it is rejected before assignment, so
        // the previous config is kept.
        if (config.numberOfPartitions() == 0) {
            throw new BadBucketConfigException("Bucket configuration doesn't contain a vbucket map");
        }
        this.config = config;
        // Derives the uuid from the first accepted config's URI so later refreshes include
        // bucket_uuid in the request.
        if (uuid.isEmpty()) {
            uuid = Conductor.getUuid(config.uri());
        }
    }

    @Override
    public void fail(Throwable throwable) {
        // Only logs the failure; config, uuid and the refresh window are left as they are.
        LOGGER.warn("Failed getting bucket config", throwable);
    }
}
