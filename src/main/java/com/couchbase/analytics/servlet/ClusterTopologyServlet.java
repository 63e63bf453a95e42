/*
 * Lets a caller change which cluster controllers this node controller knows, by POSTing to /addCc,
 * /removeCc or /setPrimaryCc with "host" and "port" parameters. Each handler parses the address,
 * calls the matching node controller method, and reports the outcome only through the status code.
 * A missing or bad address gives 400, IllegalState and IllegalArgument failures give 400, other
 * failures give 500, and success gives 200. Any other subpath gets 404.
 */
package com.couchbase.analytics.servlet;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentMap;

import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.hyracks.control.nc.NodeControllerService;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterTopologyServlet extends AbstractServlet {
    private static final Logger LOGGER = LogManager.getLogger();
    private final INcApplicationContext appCtx;

    public ClusterTopologyServlet(ConcurrentMap<String, Object> ctx, INcApplicationContext appCtx, String... paths) {
        super(ctx, paths);
        this.appCtx = appCtx;
    }

    @Override
    protected void post(IServletRequest request, IServletResponse response) throws Exception {
        switch (localPath(request)) {
            case "/addCc":
                processAddCc(request, response);
                break;
            case "/removeCc":
                processRemoveCc(request, response);
                break;
            case "/setPrimaryCc":
                setPrimaryCc(request, response);
                break;
            default:
                sendError(response, HttpResponseStatus.NOT_FOUND);
        }
    }

    /**
     * On failure the exception is logged and mapped to a status. No body is written, so the caller
     * sees only the code.
     */
    private void processAddCc(IServletRequest request, IServletResponse response) {
        InetSocketAddress ccAddress = parseAddress(request);
        if (ccAddress == null) {
            response.setStatus(HttpResponseStatus.BAD_REQUEST);
            return;
        }
        try {
            ((NodeControllerService) appCtx.getServiceContext().getControllerService()).addCc(ccAddress);
        } catch (Exception e) {
            LOGGER.log(Level.WARN, "Unable to register new CC", e);
            response.setStatus(statusForException(e));
            return;
        }
        response.setStatus(HttpResponseStatus.OK);
    }

    /**
     * Returns null when either parameter is absent or the port is not an integer, and callers turn
     * null into 400. For example, host=cc1&port=abc gives null, while host=cc1&port=9000 gives the
     * address cc1:9000.
     */
    private InetSocketAddress parseAddress(IServletRequest request) {
        String host = request.getParameter("host");
        String portStr = request.getParameter("port");
        if (host == null || portStr == null) {
            return null;
        }
        int port;
        try {
            port = Integer.valueOf(portStr);
        } catch (NumberFormatException e) {
            // The parse failure is logged at INFO because it is a client input problem. The
            // request is still answered with 400.
            LOGGER.log(Level.INFO, "failure to parse port", portStr, e);
            return null;
        }
        return new InetSocketAddress(host, port);
    }

    /**
     * Follows the same parse, call and status pattern as adding a CC, but asks the node controller
     * to treat the given address as its primary CC.
     */
    private void setPrimaryCc(IServletRequest request, IServletResponse response) {
        InetSocketAddress ccAddress = parseAddress(request);
        if (ccAddress == null) {
            response.setStatus(HttpResponseStatus.BAD_REQUEST);
            return;
        }
        try {
            ((NodeControllerService) appCtx.getServiceContext().getControllerService()).makePrimaryCc(ccAddress);
        } catch (Exception e) {
            LOGGER.log(Level.WARN, "Unable to promote CC {} to primary", ccAddress, e);
            response.setStatus(statusForException(e));
            return;
        }
        response.setStatus(HttpResponseStatus.OK);
    }

    /**
     * Follows the same pattern again for dropping the given CC address from the node controller.
     */
    private void processRemoveCc(IServletRequest request, IServletResponse response) {
        InetSocketAddress ccAddress = parseAddress(request);
        if (ccAddress == null) {
            response.setStatus(HttpResponseStatus.BAD_REQUEST);
            return;
        }
        try {
            ((NodeControllerService) appCtx.getServiceContext().getControllerService()).removeCc(ccAddress);
        } catch (Exception e) {
            LOGGER.log(Level.WARN, "Unable to remove CC {}", ccAddress, e);
            response.setStatus(statusForException(e));
            return;
        }
        response.setStatus(HttpResponseStatus.OK);
    }

    /**
     * Exceptions of the two argument or state types count as the caller's error and give 400.
     * Anything else is treated as a server failure, for example an IOException gives 500.
     */
    private HttpResponseStatus statusForException(Exception e) {
        return e instanceof IllegalStateException || e instanceof IllegalArgumentException
                ? HttpResponseStatus.BAD_REQUEST : HttpResponseStatus.INTERNAL_SERVER_ERROR;
    }
}
