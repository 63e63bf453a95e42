/*
 * Exposes rebalance control over HTTP. A POST to the root starts a rebalance from a
 * RebalanceRequest body, /cancel stops one, and /checkBalanced reports whether a posted Topology
 * is balanced; a GET to the root reports a rebalance's status. Started Rebalance objects are kept
 * in pendingRebalances keyed by topology change id, and the status and cancel calls find them by
 * the rebalanceId parameter, so an id can be reached only while that map still holds it. JSON is
 * read and written with ACCESSIBLE_MAPPER.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.config.AnalyticsCcProperties;
import com.couchbase.analytics.control.rebalance.Rebalance;
import com.couchbase.analytics.control.rebalance.model.RebalanceRequest;
import com.couchbase.analytics.control.rebalance.model.Topology;
import com.couchbase.analytics.control.rebalance.model.TopologyChange;
import com.couchbase.analytics.util.FIFOBoundedMap;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RebalanceServlet extends AbstractServlet {
    private static final Logger LOGGER = LogManager.getLogger(RebalanceServlet.class);

    public static final String PARAM_REBALANCE_ID = "rebalanceId";

    /**
     * With field visibility ANY this mapper reads and writes fields directly, which Response
     * relies on since it has no getters.
     */
    public static final ObjectMapper ACCESSIBLE_MAPPER = new ObjectMapper();
    static {
        // allow deserialization of objects w/o getters and setters
        ACCESSIBLE_MAPPER.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    }
    private final ICcApplicationContext appCtx;
    /**
     * Created with a bound of 2 and wrapped so that each get and put is synchronized across
     * concurrent requests.
     */
    private Map<String, Rebalance> pendingRebalances = Collections.synchronizedMap(new FIFOBoundedMap(2));

    public RebalanceServlet(ConcurrentMap<String, Object> ctx, ICcApplicationContext appCtx,
            AnalyticsCcProperties ccProperties, String... paths) {
        super(ctx, paths);
        this.appCtx = appCtx;
    }

    @Override
    protected void post(IServletRequest request, IServletResponse response) throws Exception {
        String requestBody = HttpUtil.getRequestBody(request);
        // The whole body is read before routing and is logged at info level for every POST path.
        LOGGER.info("+post request: {}", requestBody);
        String localPath = localPath(request);
        // Routes on the path left after the servlet's own prefix; unknown paths get 404.
        switch (localPath) {
            case "":
                processRebalanceStart(request, response, requestBody);
                break;
            case "/cancel":
                processCancel(request, response);
                break;
            case "/checkBalanced":
                processIsBalanced(request, response, requestBody);
                break;
            default:
                sendError(response, HttpResponseStatus.NOT_FOUND);
                break;
        }
    }

    @Override
    protected void get(IServletRequest request, IServletResponse response) throws Exception {
        String localPath = localPath(request);
        switch (localPath) {
            case "":
                processRebalanceStatusRequest(request, response);
                break;
            default:
                sendError(response, HttpResponseStatus.NOT_FOUND);
                break;
        }
    }

    private void processIsBalanced(IServletRequest request, IServletResponse response, String requestBody)
            throws Exception {
        // The body must deserialize as a Topology, and a parse failure propagates out of post. The
        // result is written as plain true or false.
        Topology topology = ACCESSIBLE_MAPPER.readValue(requestBody, Topology.class);
        LOGGER.debug("checkBalanced request: {}", topology);
        boolean balanced = Rebalance.checkBalanced(appCtx, topology);
        response.setStatus(HttpResponseStatus.OK);
        response.writer().print(balanced);
    }

    private void processRebalanceStatusRequest(IServletRequest request, IServletResponse response) throws Exception {
        String rebalanceId = request.getParameter(PARAM_REBALANCE_ID);
        LOGGER.info("Rebalance status request for {}", rebalanceId);
        // An unknown id yields 404; the JSON content type has already been set by then.
        Rebalance state = pendingRebalances.get(rebalanceId);
        HttpUtil.setContentType(response, "application/json", request);
        if (state == null) {
            sendError(response, HttpResponseStatus.NOT_FOUND);
            return;
        }
        // Progress is sampled before the done check and is reported with every status.
        double progress = state.getProgress();
        String failure = null;
        Response.Status status;
        if (!state.isDone()) {
            status = Response.Status.RUNNING;
        } else {
            // Once the rebalance is done, join surfaces the outcome. A normal return means
            // COMPLETE, while any other Throwable becomes FAILED with its message; Errors and
            // InterruptedException are rethrown instead of being reported.
            try {
                state.join();
                status = Response.Status.COMPLETE;
            } catch (Error | InterruptedException e) { // NOSONAR -- propagate Errors
                throw e;
            } catch (Throwable e) {
                LOGGER.error("Rebalance {} failed", rebalanceId, e);
                failure = e.getMessage();
                status = Response.Status.FAILED;
            }
        }
        response.setStatus(HttpResponseStatus.OK);
        // The body looks like rebalanceId r1, status running, progress 0.4, failure null, with
        // status names taken from the JsonProperty values.
        ACCESSIBLE_MAPPER.writeValue(response.writer(), new Response(rebalanceId, status, progress, failure));
    }

    private void processRebalanceStart(IServletRequest request, IServletResponse response, String requestBody)
            throws IOException {

        RebalanceRequest changeRequest = ACCESSIBLE_MAPPER.readValue(requestBody, RebalanceRequest.class);
        TopologyChange topologyChange = changeRequest.getTopologyChange();
        // The Rebalance is started before it is stored, and its topology change id becomes the key
        // by which the client later polls status or cancels. The reply is 202 with no body.
        pendingRebalances.put(topologyChange.getId(), new Rebalance(ctx, appCtx, changeRequest).start());
        response.setStatus(HttpResponseStatus.ACCEPTED);
    }

    private void processCancel(IServletRequest request, IServletResponse response)
            throws InterruptedException, IOException {
        Rebalance rebalance = lookupRebalance(request, response);
        if (rebalance == null) {
            return;
        } else {
            // The boolean from cancel decides between 200 and 500.
            if (rebalance.cancel()) {
                response.setStatus(HttpResponseStatus.OK);
            } else {
                response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Returns null after already sending 400 for a missing parameter or 404 for an unknown id, so
     * callers only need to return on null.
     */
    private Rebalance lookupRebalance(IServletRequest request, IServletResponse response) throws IOException {
        String rebalanceId = request.getParameter(PARAM_REBALANCE_ID);
        if (rebalanceId == null) {
            sendError(response, HttpResponseStatus.BAD_REQUEST, "rebalanceId not specified");
            return null;
        }
        Rebalance rebalance = pendingRebalances.get(rebalanceId);
        if (rebalance == null) {
            sendError(response, HttpResponseStatus.NOT_FOUND);
            return null;
        }
        return rebalance;
    }

    /**
     * Status reply serialized from its fields by ACCESSIBLE_MAPPER; failure is set only when the
     * status is FAILED.
     */
    static class Response {
        enum Status {
            @JsonProperty("running")
            RUNNING,
            @JsonProperty("complete")
            COMPLETE,
            @JsonProperty("failed")
            FAILED,
        }

        String rebalanceId;
        Status status;
        double progress;
        String failure;

        Response(String rebalanceId, Status status, double progress, String failure) {
            this.rebalanceId = rebalanceId;
            this.status = status;
            this.progress = progress;
            this.failure = failure;
        }
    }
}
