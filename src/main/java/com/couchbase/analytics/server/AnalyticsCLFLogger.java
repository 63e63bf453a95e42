/*
 * Access-log handler that also counts requests by method and counts responses with status 400 or
 * above. When filtering is on, it skips both counts for a request the authorization provider marks
 * as proxied. The flag set when a request is read is cleared when its response is written, so it
 * assumes each request is answered before the next one is read. For a user from a non-anonymous
 * domain, the logged id comes from the channel's user attribute.
 */
package com.couchbase.analytics.server;

import com.couchbase.analytics.auth.AuthorizationProvider;
import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.bootstrap.AnalyticsApplicationUtil;
import com.couchbase.analytics.util.HttpAuthUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import org.apache.hyracks.http.server.CLFLogger;
import org.apache.logging.log4j.Logger;

class AnalyticsCLFLogger extends CLFLogger {

    private final boolean filterProxiedRequests;
    private boolean proxyRequest;

    public AnalyticsCLFLogger(Logger accessLogger, boolean filterProxiedRequests) {
        super(accessLogger);
        this.filterProxiedRequests = filterProxiedRequests;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof HttpRequest) {
            HttpRequest req = (HttpRequest) msg;
            proxyRequest = filterProxiedRequests && AuthorizationProvider.isProxyRequest(req);
            if (!proxyRequest) {
                AnalyticsApplicationUtil.incHttpRequestCount(req.method());
            }
        }
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        if (msg instanceof HttpResponse) {
            HttpResponse resp = (HttpResponse) msg;
            int statusCode = resp.status().code();
            // Any status from 400 up is counted, for example both 404 and 503, not only server
            // errors.
            if (!proxyRequest && statusCode >= 400) {
                AnalyticsApplicationUtil.incInternalErrorCount(statusCode);
            }
            proxyRequest = false;
        }
        super.write(ctx, msg, promise);
    }

    @Override
    protected String getUserId(ChannelHandlerContext ctx) {
        IUser user = ctx.channel().attr(HttpAuthUtil.USER_ATTR_KEY).get();
        if (user != null && user.getDomain() != IUser.UserDomain.ANONYMOUS) {
            return user.getId();
        }
        return super.getUserId(ctx);
    }
}
