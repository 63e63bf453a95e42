/*
 * Serves an HTTP API for reading and changing Log4j logger levels on the cluster controller, and
 * pushes every successful change to the nodes. The local path selects the target: an empty path
 * addresses all loggers at once with JSON, "/all" on GET lists logger names read from a classpath
 * resource at class load, and "/<name>" addresses one logger. PUT and DELETE refuse the root
 * logger, whose name is empty. They apply the change locally and answer 200, then hand a
 * broadcaster to the controller's executor. The broadcaster sends the resulting configuration to
 * every active node and stores it in the coordination service.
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

public class LoggingServlet extends AbstractServlet {

    private static final String ROOT_LOGGER_MODIFICATION_NOT_ALLOWED = "Root logger cannot be modified.";
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Logger names from the bundled list, filled once by the static initializer below and served
     * only by GET "/all".
     */
    private static final List<String> LOGGERS;

    static {
        // Lines starting with '#' are dropped as comments. An IOException becomes an
        // IllegalStateException, so the class fails to initialize rather than serving an empty
        // list.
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
        String path = localPath(request);
        try {
            if (isMultiConfigPath(path)) {
                String result = LoggingUtil.loggersAsJson(LoggingUtil.getLoggers());
                HttpUtil.setContentType(response, "application/json", request);
                response.writer().write(result);
            } else if ("/all".equals(path)) {
                HttpUtil.setContentType(response, "text/plain", request);
                response.writer().write(LOGGERS.stream().collect(Collectors.joining(System.lineSeparator())));
            } else {
                String loggerName = getTargetLogger(path);
                String level = LoggingUtil.getLevel(loggerName).name();
                HttpUtil.setContentType(response, "text/plain", request);
                response.writer().write(level);
            }
            response.setStatus(HttpResponseStatus.OK);
        } catch (Exception e) {
            LOGGER.error("error in GET request for: {}", path, e);
            sendError(response, HttpResponseStatus.BAD_REQUEST);
        }
    }

    @Override
    protected synchronized void put(IServletRequest request, IServletResponse response) throws Exception {
        String requestBody = HttpUtil.getRequestBody(request);
        String path = localPath(request);
        try {
            if (isMultiConfigPath(path)) {
                Map<String, Level> loggers = LoggingUtil.loggersFromJson(requestBody);
                // The whole batch is rejected before any level is set, so a map that names the
                // root logger leaves every logger unchanged.
                if (containsRootLogger(loggers)) {
                    sendError(response, HttpResponseStatus.BAD_REQUEST, ROOT_LOGGER_MODIFICATION_NOT_ALLOWED);
                    return;
                }
                loggers.forEach(Configurator::setLevel);
            } else {
                String loggerName = getTargetLogger(path);
                if (isRootLogger(loggerName)) {
                    sendError(response, HttpResponseStatus.BAD_REQUEST, ROOT_LOGGER_MODIFICATION_NOT_ALLOWED);
                    return;
                }
                // The body is parsed with the same level option type used for configuration
                // values; a level that cannot be parsed throws and becomes a 400.
                Level parse = OptionTypes.LEVEL.parse(requestBody);
                Configurator.setLevel(loggerName, parse);
            }
            // The status is set before broadcasting. The broadcast runs asynchronously and its
            // failures are only logged, so the client sees 200 even if no node receives the
            // update.
            response.setStatus(HttpResponseStatus.OK);
            broadcastConfigChange();
        } catch (Exception e) {
            LOGGER.error("error in PUT request for: {}, request body: {}", path, requestBody, e);
            sendError(response, HttpResponseStatus.BAD_REQUEST);
        }
    }

    @Override
    protected synchronized void delete(IServletRequest request, IServletResponse response) throws IOException {
        String path = localPath(request);
        try {
            if (isMultiConfigPath(path)) {
                // With an empty path, every logger is reset to defaults derived from the
                // application and its configuration, instead of one logger being removed.
                LoggingUtil.restoreDefaults(app, appCtx.getServiceContext().getAppConfig());
            } else {
                String loggerName = getTargetLogger(path);
                if (isRootLogger(loggerName)) {
                    sendError(response, HttpResponseStatus.BAD_REQUEST, ROOT_LOGGER_MODIFICATION_NOT_ALLOWED);
                    return;
                }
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
     * Runs on the controller service's executor so the HTTP thread does not wait on messages to
     * nodes or on the coordination service.
     */
    private void broadcastConfigChange() {
        IControllerService ccs = appCtx.getServiceContext().getControllerService();
        LoggingConfigBroadcaster broadcaster = new LoggingConfigBroadcaster();
        ccs.getExecutor().execute(broadcaster);
    }

    private static boolean isRootLogger(String loggerName) {
        // The root logger is identified by the empty name, matching Log4j's naming.
        return loggerName.isEmpty();
    }

    private static boolean containsRootLogger(Map<String, Level> loggers) {
        return loggers.containsKey("");
    }

    private static boolean isMultiConfigPath(String path) {
        return path.isEmpty();
    }

    /**
     * Splitting on '/' turns "/foo" into ["", "foo"] and returns "foo". "/" yields an empty array
     * because Java drops trailing empty strings, so it returns the empty name that the root-logger
     * checks reject. "/a/b" has three parts and throws. A path with no leading slash yields one
     * element, so indexing element 1 throws, which callers also answer with 400.
     */
    private String getTargetLogger(String path) {
        String[] split = path.split("/");
        if (split.length > 2) {
            throw new IllegalArgumentException();
        }
        return split.length == 0 ? "" : split[1];
    }

    /**
     * Takes a snapshot of the current levels when it runs, so a broadcast reflects every change
     * applied before that moment, not only the one that scheduled it.
     */
    private class LoggingConfigBroadcaster implements Runnable {

        @Override
        public void run() {
            try {
                String config = LoggingUtil.loggersAsJson(LoggingUtil.getLoggers());
                LOGGER.info("Broadcasting new logging config\n {}", config);
                UpdateLoggingConfigRequest request = new UpdateLoggingConfigRequest(config);
                // Per-node send failures are caught inside sendToActiveNodes, so the UTF-8 JSON is
                // still stored in the coordination service even when some nodes miss the message.
                sendToActiveNodes(request);
                appCtx.getCoordinationService().put("config/service/logging",
                        config.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                LOGGER.warn(() -> "Failed to broadcast new logging configuration", e);
            }
        }

        private void sendToActiveNodes(UpdateLoggingConfigRequest request) {
            // Only nodes currently registered as active receive the update. Each send is attempted
            // on its own, and a failure for one node is logged without stopping the rest.
            Set<String> activeNodes = appCtx.getClusterStateManager().getActiveNcConfiguration().keySet();
            CCMessageBroker messageBroker = (CCMessageBroker) appCtx.getServiceContext().getMessageBroker();
            for (String node : activeNodes) {
                try {
                    messageBroker.sendRealTimeApplicationMessageToNC(request, node);
                } catch (Exception e) {
                    LOGGER.warn(() -> "Failed to send new logging configuration to node " + node, e);
                }
            }
        }
    }
}
