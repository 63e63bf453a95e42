/*
 * Lets clients read and change log4j logger levels over HTTP and spreads each change across the
 * cluster. The empty local path addresses all loggers at once as JSON, "/all" lists the names read
 * from a classpath resource, and "/name" addresses one logger. put and delete are synchronized, so
 * changes apply one at a time, and both refuse the root logger, which has the empty name. After a
 * successful change they hand a LoggingConfigBroadcaster to the controller's executor. It sends
 * the current config to each active node controller and stores it in the coordination service.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.AnalyticsCCApplication;
import com.couchbase.analytics.messaging.UpdateLoggingConfigRequest;
import com.couchbase.analytics.util.LoggingUtil;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.messaging.CCMessageBroker;
import org.apache.hyracks.api.service.IControllerService;
import org.apache.hyracks.control.common.config.OptionTypes;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Servlet for configuring logging
 */
public class LoggingServlet extends AbstractServlet {

    private static final String ROOT_LOGGER_MODIFICATION_NOT_ALLOWED = "Root logger cannot be modified.";
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Logger names that can be configured, loaded once at class initialization and served by GET
     * "/all".
     */
    private static final List<String> LOGGERS;

    static {
        try (InputStream resource = LoggingServlet.class.getClassLoader()
                .getResourceAsStream("com/couchbase/analytics/logging/loggers")) {
            // Lines starting with "#" are treated as comments and dropped; an IOException makes
            // class initialization fail.
            LOGGERS = new BufferedReader(new InputStreamReader(resource, StandardCharsets.UTF_8)).lines()
                    .filter(line -> !line.startsWith("#")).collect(Collectors.toList());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private final AnalyticsCCApplication app;
    private final ICcApplicationContext appCtx;

    public LoggingServlet(AnalyticsCCApplication app, ConcurrentMap<String, Object> ctx, String... paths) {
        super(ctx, paths);
        this.app = app;
        this.appCtx = app.getApplicationContext();
    }

    @Override
    protected void get(IServletRequest request, IServletResponse response) throws Exception {
        final String path = localPath(request);
        try {
            // multi config path
            if (isMultiConfigPath(path)) {
                // The whole current logger configuration is returned as one JSON document.
                final String result = LoggingUtil.loggersAsJson(LoggingUtil.getLoggers());
                HttpUtil.setContentType(response, "application/json", request);
                response.writer().write(result);
            } else if ("/all".equals(path)) { // shows available loggers that can be configured
                HttpUtil.setContentType(response, "text/plain", request);
                response.writer().write(LOGGERS.stream().collect(Collectors.joining(System.lineSeparator())));
            } else { // single logger
                // "/com.example" gives "com.example", while "/" gives the root logger's empty
                // name, whose level is returned because GET has no root check.
                final String loggerName = getTargetLogger(path);
                final String level = LoggingUtil.getLevel(loggerName).name();
                HttpUtil.setContentType(response, "text/plain", request);
                response.writer().write(level);
            }
            // The status is set after writing; any exception above, including a bad path, turns
            // into 400 instead.
            response.setStatus(HttpResponseStatus.OK);
        } catch (Exception e) {
            LOGGER.error("error in GET request for: {}", path, e);
            sendError(response, HttpResponseStatus.BAD_REQUEST);
        }
    }

    @Override
    protected synchronized void put(IServletRequest request, IServletResponse response) throws Exception {
        final String requestBody = HttpUtil.getRequestBody(request);
        final String path = localPath(request);
        try {
            if (isMultiConfigPath(path)) {
                final Map<String, Level> loggers = LoggingUtil.loggersFromJson(requestBody);
                // The whole map is checked before any level is set, so a request naming the root
                // logger changes nothing.
                if (containsRootLogger(loggers)) {
                    sendError(response, HttpResponseStatus.BAD_REQUEST, ROOT_LOGGER_MODIFICATION_NOT_ALLOWED);
                    return;
                }
                loggers.forEach(Configurator::setLevel);
            } else {
                final String loggerName = getTargetLogger(path);
                if (isRootLogger(loggerName)) {
                    sendError(response, HttpResponseStatus.BAD_REQUEST, ROOT_LOGGER_MODIFICATION_NOT_ALLOWED);
                    return;
                }
                // The body is parsed with the same option parser used for configured levels; a
                // body that cannot be parsed ends as 400.
                Level parse = (Level) OptionTypes.LEVEL.parse(requestBody);
                Configurator.setLevel(loggerName, parse);
            }
            response.setStatus(HttpResponseStatus.OK);
            // The broadcast runs on the executor, so the response does not wait for delivery to
            // the nodes; failures there are only logged.
            broadcastConfigChange();
        } catch (Exception ex) {
            LOGGER.error("error in PUT request for: {}, request body: {}", path, requestBody, ex);
            sendError(response, HttpResponseStatus.BAD_REQUEST);
        }
    }

    @Override
    protected synchronized void delete(IServletRequest request, IServletResponse response) throws IOException {
        final String path = localPath(request);
        try {
            if (isMultiConfigPath(path)) {
                // Resets the levels from the application's configuration rather than removing
                // loggers one by one.
                LoggingUtil.restoreDefaults(app, appCtx.getServiceContext().getAppConfig());
            } else {
                final String loggerName = getTargetLogger(path);
                if (isRootLogger(loggerName)) {
                    sendError(response, HttpResponseStatus.BAD_REQUEST, ROOT_LOGGER_MODIFICATION_NOT_ALLOWED);
                    return;
                }
                // Only a single named, non-root logger is removed here; paths with more segments
                // were already rejected by getTargetLogger.
                LoggingUtil.removeLogger(loggerName);
            }
            response.setStatus(HttpResponseStatus.OK);
            broadcastConfigChange();
        } catch (Exception e) {
            LOGGER.error("error in DELETE request for: {}", path, e);
            sendError(response, HttpResponseStatus.BAD_REQUEST);
        }
    }

    /**
     * A new broadcaster is created for each change; because it reads the config when it runs, a
     * run sends whatever levels are current at that moment.
     */
    private void broadcastConfigChange() {
        final IControllerService ccs = appCtx.getServiceContext().getControllerService();
        final LoggingConfigBroadcaster broadcaster = new LoggingConfigBroadcaster();
        ccs.getExecutor().execute(broadcaster);
    }

    private static boolean isRootLogger(String loggerName) {
        // The root logger is addressed by the empty name, which getTargetLogger produces for "/".
        return loggerName.isEmpty();
    }

    private static boolean containsRootLogger(Map<String, Level> loggers) {
        return loggers.containsKey("");
    }

    private static boolean isMultiConfigPath(String path) {
        // Only the empty local path addresses all loggers; "/" addresses the root logger instead.
        return path.isEmpty();
    }

    /**
     * Splits on "/": "/a.b" gives ["", "a.b"] and returns "a.b"; "/" gives an empty array because
     * trailing empties are dropped, so it returns "". "/a/b" has three parts and throws. A path
     * with no slash has one part, so split[1] throws. Callers turn each of these exceptions into
     * 400.
     */
    private String getTargetLogger(String path) {
        final String[] split = path.split("/");
        if (split.length > 2) {
            throw new IllegalArgumentException();
        }
        return split.length == 0 ? "" : split[1];
    }

    /**
     * Pushes the current logger configuration to the cluster in two ways: as a message to each
     * active node and as the value stored under "config/service/logging" in the coordination
     * service.
     */
    private class LoggingConfigBroadcaster implements Runnable {
        @Override
        public void run() {
            try {
                final String config = LoggingUtil.loggersAsJson(LoggingUtil.getLoggers());
                LOGGER.info("Broadcasting new logging config\n {}", config);
                UpdateLoggingConfigRequest request = new UpdateLoggingConfigRequest(config);
                sendToActiveNodes(request);
                // Stored even if some sends to nodes failed, since those failures are caught per
                // node; an exception earlier in run skips this store.
                appCtx.getCoordinationService().put("config/service/logging", config.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                LOGGER.warn(() -> "Failed to broadcast new logging configuration", e);
            }
        }

        private void sendToActiveNodes(UpdateLoggingConfigRequest request) {
            final Set<String> activeNodes =
                    appCtx.getClusterStateManager().getActiveNcConfiguration().keySet();
            final CCMessageBroker messageBroker = (CCMessageBroker) appCtx.getServiceContext().getMessageBroker();
            // Each node is tried on its own; a failure is logged and the loop moves on to the next
            // node.
            for (String node : activeNodes) {
                try {
                    messageBroker.sendApplicationMessageToNC(request, node);
                } catch (Exception e) {
                    LOGGER.warn(() -> "Failed to send new logging configuration to node " + node, e);
                }
            }
        }
    }
}
