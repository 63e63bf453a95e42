/*
 * Static helpers for the analytics bootstrap that hold state shared across the whole JVM: counters
 * for internal error codes and HTTP requests, and a lazily created INsServerHelper. They also
 * register the analytics config options and version string, set the DCP client log level, and log
 * the JVM's java.* properties at startup. ensureNSServerHelper blocks until some caller has run
 * getNSServerHelper, so that call must happen on some thread for waiters to proceed.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.config.AnalyticsCcProperties;
import com.couchbase.analytics.config.AnalyticsCommonProperties;
import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.couchbase.analytics.util.IntLongBiConsumer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.netty.handler.codec.http.HttpMethod;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.hyracks.api.application.IServiceContext;
import org.apache.hyracks.api.config.IConfigManager;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.control.common.controllers.ControllerConfig;
import org.apache.hyracks.util.JSONUtil;
import org.apache.hyracks.util.file.FileUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class AnalyticsApplicationUtil {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Object NS_SERVER_HELPER_LOCK = new Object();
    // for CLF-based logging
    static final Logger INTERNAL_CLF_LOGGER = LogManager.getLogger("com.couchbase.analytics.server.InternalCLFLogger");
    static final Logger CLF_LOGGER = LogManager.getLogger("com.couchbase.analytics.server.CLFLogger");
    private static INsServerHelper nsServerHelper;
    /**
     * Keyed by error code. A counter is created on the first increment for its code and is never
     * removed, so a code is listed only after it has occurred at least once.
     */
    private static final ConcurrentMap<Integer, AtomicLong> internalErrors = new ConcurrentHashMap<>();
    private static final AtomicLong httpRequestCount = new AtomicLong();

    public static final String APPLICATION_NAME = "Couchbase Analytics";

    private AnalyticsApplicationUtil() {
    }

    /**
     * Iterates the live concurrent map, so codes added or incremented during the walk may or may
     * not be reported; each counter is read once.
     */
    public static void pushInternalErrorCounts(IntLongBiConsumer consumer) {
        internalErrors.forEach((code, count) -> consumer.accept(code, count.get()));
    }

    public static void incInternalErrorCount(int code) {
        // computeIfAbsent makes concurrent first increments of one code share a single AtomicLong,
        // so none is lost: two threads reporting code 5 for the first time leave its count at 2.
        internalErrors.computeIfAbsent(code, c -> new AtomicLong()).getAndIncrement();
    }

    public static long getHttpRequestCount() {
        return httpRequestCount.get();
    }

    public static void incHttpRequestCount(HttpMethod method) {
        // requests are not yet counted per http method
        httpRequestCount.getAndIncrement();
    }

    static void registerConfig(IConfigManager configManager) {
        configManager.register(AnalyticsCcProperties.Option.class);
        configManager.register(AnalyticsNcProperties.Option.class);
        configManager.register(AnalyticsCommonProperties.Option.class);

        // The default controller directory becomes an "analytics" subdirectory of the JVM temp
        // directory, for example /tmp/analytics when java.io.tmpdir is /tmp.
        ControllerConfig.Option.DEFAULT_DIR
                .setDefaultValue(FileUtil.joinPath(new String[] { System.getProperty("java.io.tmpdir"), "analytics" }));

        try {
            // set version string
            configManager.setVersionString("Couchbase Server -- Analytics\nCopyright 2016-2023 Couchbase, Inc.\n"
                    + JSONUtil.convertNode(BuildProperties.getBuildProperties()));
        } catch (IOException e) {
            // A failure to serialize the build properties is rethrown unchecked, so config
            // registration stops rather than continuing without a version string.
            throw new IllegalStateException(e);
        }
    }

    static void configureLoggingLevel(Level level) {
        // Only the DCP client's loggers change level; all other loggers keep their configuration.
        Configurator.setLevel("com.couchbase.client.dcp", level);
    }

    static INsServerHelper getNSServerHelper(AnalyticsCommonProperties analyticsProperties,
            IServiceContext serviceCtx) {
        // The helper is created and waiters are notified under the same lock that
        // ensureNSServerHelper waits on, so no waiter misses the wakeup. The first caller's
        // arguments build the instance, and arguments from later calls are ignored.
        synchronized (NS_SERVER_HELPER_LOCK) {
            if (nsServerHelper == null) {
                nsServerHelper = new NsServerHelper(analyticsProperties, serviceCtx);
                NS_SERVER_HELPER_LOCK.notifyAll();
            }
        }
        return nsServerHelper;
    }

    static INsServerHelper ensureNSServerHelper() throws InterruptedException {
        synchronized (NS_SERVER_HELPER_LOCK) {
            // Waiting in a loop rather than once guards against spurious wakeups. An interrupt
            // ends the wait with InterruptedException.
            while (nsServerHelper == null) {
                NS_SERVER_HELPER_LOCK.wait();
            }
        }
        return nsServerHelper;
    }

    static void checkJavaImplementation() throws HyracksDataException {
        // Only system properties whose names start with "java." are kept.
        Map<Object, Object> javaProperties = System.getProperties().entrySet().stream()
                .filter(entry -> ((String) entry.getKey()).startsWith("java."))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        try {
            // Sorting entries by key keeps the logged JSON in the same order on every run. No
            // implementation is rejected here; the method throws only when serialization fails.
            ObjectMapper mapper = new ObjectMapper().configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
            LOGGER.info("JVM properties: {}", mapper.writeValueAsString(javaProperties));
        } catch (JsonProcessingException e) {
            throw HyracksDataException.create(e);
        }
    }

}
