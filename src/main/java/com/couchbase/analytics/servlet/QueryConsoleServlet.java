/*
 * Serves the query console page for the exact URI /analytics/console by copying the classpath
 * resource /webui/cbasconsole.html as UTF-8 HTML, and hands every other URI to ApiServlet's get.
 */
package com.couchbase.analytics.servlet;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentMap;

import org.apache.asterix.api.http.server.ApiServlet;
import org.apache.asterix.common.context.IStorageComponentProvider;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.compiler.provider.ILangCompilationProvider;
import org.apache.asterix.translator.IStatementExecutorFactory;
import org.apache.commons.io.IOUtils;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QueryConsoleServlet extends ApiServlet {

    private static final Logger LOGGER = LogManager.getLogger();

    public QueryConsoleServlet(ConcurrentMap<String, Object> ctx, ICcApplicationContext appCtx,
            ILangCompilationProvider sqlppCompilationProvider, IStatementExecutorFactory statementExecutorFactory,
            IStorageComponentProvider componentProvider, String... paths) {
        super(ctx, paths, appCtx, null, sqlppCompilationProvider, statementExecutorFactory, componentProvider);
    }

    @Override
    protected void get(IServletRequest request, IServletResponse response) {
        String resourcePath = null;
        // route /analytics/console to /webui/cbasconsole.html
        String requestURI = request.getHttpRequest().uri();
        // OK is set before routing and is replaced by 500 when the resource is missing or copying
        // fails.
        response.setStatus(HttpResponseStatus.OK);

        // Matching is exact on the raw URI, so any query string or trailing slash sends the
        // request to ApiServlet instead.
        if ("/analytics/console".equals(requestURI)) {
            resourcePath = "/webui/cbasconsole.html";

            // The resource is looked up relative to ApiServlet's class, and try-with-resources
            // closes the stream on every path.
            try (InputStream is = ApiServlet.class.getResourceAsStream(resourcePath)) {
                if (is == null) {
                    response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
                    return;
                }
                HttpUtil.setContentType(response, "text/html", request);
                IOUtils.copy(is, response.writer(), StandardCharsets.UTF_8);
            } catch (Exception e) { // NOSONAR -- log all exceptions
                LOGGER.log(Level.WARN, "Failure handling request", e);
                response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
            }
        } else {
            super.get(request, response);
        }
    }
}
