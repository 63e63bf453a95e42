/*
 * Exposes HTTP endpoints on the cluster controller to read and change log4j logger levels. PUT and
 * DELETE then push the resulting configuration to the active nodes and store it in the
 * coordination service. The path after the servlet prefix picks the target: an empty path
 * addresses the whole configuration as JSON, "/all" lists logger names from a bundled resource,
 * and "/name" addresses one logger. PUT and DELETE refuse the root logger (empty name), apply the
 * change locally and set OK. They then hand a broadcaster task to the controller's executor, so
 * distribution runs asynchronously. Both are synchronized, so changes and the start of their
 * broadcasts happen one at a time.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.AnalyticsCCApplication;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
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
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class LoggingServlet extends AnalyticsServlet {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Loaded once at class initialisation from a classpath resource. Lines starting with "#" are
     * dropped and every other line, including blank ones, is kept. An IOException becomes an
     * IllegalStateException, which fails class initialisation.
     */
    private static final List<String> LOGGERS;

    static {
        try (InputStream resource =
                LoggingServlet.class.getClassLoader().getResourceAsStream("com/couchbase/analytics/logging/loggers")) {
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
        final String localPath = localPath(request);
        try {
            if (isMultiConfigPath(localPath)) {
                final String result = LoggingUtil.loggersAsJson(LoggingUtil.getLoggers());
                HttpUtil.setContentType(response, "application/json", request);
                response.writer().write(result);
            } else if ("/all".equals(localPath)) {
                HttpUtil.setContentType(response, "text/plain", request);
                response.writer().write(LOGGERS.stream().collect(Collectors.joining(System.lineSeparator())));
            } else {
                // Nested paths make getTargetLogger throw, and the catch below answers 400.
                String loggerName = getTargetLogger(localPath);
                String level = LoggingUtil.getLevel(loggerName).name();
                HttpUtil.setContentType(response, "text/plain", request);
                response.writer().write(level);
            }
            response.setStatus(HttpResponseStatus.OK);
        } catch (Exception e) {
            LOGGER.error("error in GET request for: {}", localPath, e);
            sendError(response, HttpResponseStatus.BAD_REQUEST);
        }
    }

    @Override
    protected synchronized void put(IServletRequest request, IServletResponse response) throws Exception {
        // Read before the try so the body is also available to the error log, but a failure
        // reading it is not turned into a 400 here.
        String requestBody = HttpUtil.getRequestBody(request);
        String localPath = localPath(request);
        try {
            if (isMultiConfigPath(localPath)) {
                Map<String, Level> loggers = LoggingUtil.loggersFromJson(requestBody);
                // The root check runs before any level is applied, so a map naming the root logger
                // rejects the whole request and changes nothing.
                if (containsRootLogger(loggers)) {
                    sendError(response, HttpResponseStatus.BAD_REQUEST, new AnalyticsHyracksException(
                            ErrorCode.ROOT_LOGGER_MODIFICATION_NOT_ALLOWED));
                    return;
                }
                loggers.forEach(Configurator::setLevel);
            } else {
                String loggerName = getTargetLogger(localPath);
                if (isRootLogger(loggerName)) {
                    sendError(response, HttpResponseStatus.BAD_REQUEST, new AnalyticsHyracksException(
                            ErrorCode.ROOT_LOGGER_MODIFICATION_NOT_ALLOWED));
                    return;
                }
                // The body must be a level name such as "DEBUG"; anything unparseable throws and
                // becomes a 400.
                Level parse = OptionTypes.LEVEL.parse(requestBody);
                Configurator.setLevel(loggerName, parse);
            }
            response.setStatus(HttpResponseStatus.OK);
            // Reached only after a successful change; the broadcast runs later on another thread,
            // so its failures never affect this response.
            broadcastConfigChange();
        } catch (Exception e) {
            LOGGER.error("error in PUT request for: {}, request body: {}", localPath, requestBody, e);
            sendError(response, HttpResponseStatus.BAD_REQUEST);
        }
    }

    @Override
    protected synchronized void delete(IServletRequest request, IServletResponse response) throws IOException {
        String localPath = localPath(request);
        try {
            if (isMultiConfigPath(localPath)) {
                // An empty path resets every logger to the defaults derived from the application
                // configuration.
                LoggingUtil.restoreDefaults(app, appCtx.getServiceContext().getAppConfig());
            } else {
                String loggerName = getTargetLogger(localPath);
                if (isRootLogger(loggerName)) {
                    sendError(response, HttpResponseStatus.BAD_REQUEST, new AnalyticsHyracksException(
                            ErrorCode.ROOT_LOGGER_MODIFICATION_NOT_ALLOWED));
                    return;
                }
                LoggingUtil.removeLogger(loggerName);
            }
            response.setStatus(HttpResponseStatus.OK);
            broadcastConfigChange();
        } catch (Exception e) {
            LOGGER.error("error in DELETE request for: {}", localPath, e);
            sendError(response, HttpResponseStatus.BAD_REQUEST);
        }
    }

    private void broadcastConfigChange() {
        final IControllerService ccs = appCtx.getServiceContext().getControllerService();
        LoggingConfigBroadcaster broadcaster = new LoggingConfigBroadcaster();
        ccs.getExecutor().execute(broadcaster);
    }

    /**
     * Log4j names the root logger with the empty string.
     */
    private static boolean isRootLogger(String loggerName) {
        return loggerName.isEmpty();
    }

    private static boolean containsRootLogger(Map<String, Level> loggers) {
        return loggers.containsKey("");
    }

    /**
     * The local path is empty when the request targets the servlet's own path rather than a
     * sub-path.
     */
    private static boolean isMultiConfigPath(String path) {
        return path.isEmpty();
    }

    /**
     * "/com.foo" splits into ["", "com.foo"] and yields "com.foo". "/" splits into an empty array
     * and yields "", the root. "/a/b" gives three parts and throws. A path without a leading slash
     * yields one element, so split[1] throws, which callers answer with 400.
     */
    private String getTargetLogger(String path) {
        String[] split = path.split("/");
        if (split.length > 2) {
            throw new IllegalArgumentException();
        }
        return split.length == 0 ? "" : split[1];
    }

    /**
     * Takes its snapshot of the loggers when it runs on the executor, not when the request was
     * handled, so it sends whatever configuration is current at that moment.
     */
    private class LoggingConfigBroadcaster implements Runnable {
        @Override
        public void run() {
            try {
                String config = LoggingUtil.loggersAsJson(LoggingUtil.getLoggers());
                LOGGER.info("Broadcasting new logging config: {}", config);
                UpdateLoggingConfigRequest request = new UpdateLoggingConfigRequest(config);
                // Nodes are contacted before the coordination store is written. An exception
                // escaping either step is only logged, and the store write is skipped if sending
                // throws first.
                sendToActiveNodes(request);
                appCtx.getCoordinationService().put("config/service/logging",
                        config.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                LOGGER.warn(() -> "Failed to broadcast new logging configuration", e);
            }
        }

        private void sendToActiveNodes(UpdateLoggingConfigRequest request) {
            // The active-node set is read at send time; nodes inactive at that moment are not sent
            // this message.
            Set<String> activeNodes = appCtx.getClusterStateManager().getActiveNcConfiguration().keySet();
            CCMessageBroker messageBroker = (CCMessageBroker) appCtx.getServiceContext().getMessageBroker();
            for (String node : activeNodes) {
                // Each node is tried independently, so one unreachable node does not stop delivery
                // to the rest.
                try {
                    messageBroker.sendRealTimeApplicationMessageToNC(request, node);
                } catch (Exception e) {
                    LOGGER.warn(() -> "Failed to send new logging configuration to node " + node, e);
                }
            }
        }
    }

}
