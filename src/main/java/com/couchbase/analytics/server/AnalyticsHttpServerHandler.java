/*
 * Handles each inbound HTTP connection for AnalyticsHttpServer. It wraps servlet requests with the
 * user taken from a client certificate and passes channel writability changes on to the active
 * request handler. When no servlet matches a URI, it replies 404 or opens a new outbound
 * connection to the configured address and relays the request. The proxy path runs
 * handleServletNotFound, then proxy, which connects, writes the request and triggers a read, and
 * then ProxyChannelHandler. That handler copies each response message to the client and asks for
 * the next message only after the previous client write completes. A proxy connection that fails
 * or closes before the last response content has been written produces a 503.
 */
package com.couchbase.analytics.server;

import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.request.AnalyticsServletRequest;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.HttpResponseDecoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpScheme;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.ssl.SslContext;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.server.HttpServerHandler;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class AnalyticsHttpServerHandler extends HttpServerHandler<AnalyticsHttpServer> {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    AnalyticsHttpServerHandler(AnalyticsHttpServer server, int chunkSize) {
        super(server, chunkSize);
    }

    @Override
    protected void handleServletNotFound(ChannelHandlerContext ctx, FullHttpRequest request) throws IOException {
        // A null proxy address means proxying is off; the acceptor and helper are not consulted.
        final InetSocketAddress proxyToAddress = server.getProxyToAddress();
        if (proxyToAddress == null) { // proxying isn't configured, respond NOT FOUND
            super.handleServletNotFound(ctx, request);
            return;
        }
        String requestUri = request.uri();
        // The acceptor decides which unknown URIs may be forwarded; all others get a 404 from this
        // server.
        if (server.getProxyUriAcceptor().test(requestUri)) {
            HttpScheme httpScheme = HttpUtil.getScheme(server, request);
            // A servlet request is built so the authorization provider can prepare it for the
            // proxy service address; the request forwarded is then taken back from it.
            IServletRequest servletRequest = HttpUtil.toServletRequest(ctx, request, httpScheme, false);
            server.getNsServerHelper().getAuthorizationProvider().prepareToProxy(servletRequest,
                    server.getProxyServiceAddress());

            LOGGER.trace("Proxy {} to {}", requestUri, proxyToAddress);
            proxy(ctx, servletRequest.getHttpRequest(), proxyToAddress);
        } else {
            LOGGER.debug("Not proxying unknown uri: {}", requestUri);
            respond(ctx, request, HttpResponseStatus.NOT_FOUND);
        }
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) {
        // The inherited handler is null when no request is in progress. The event is always fired
        // on so later pipeline handlers still see it.
        if (ctx.channel().isWritable() && handler != null) {
            handler.notifyChannelWritable();
        }
        ctx.fireChannelWritabilityChanged();
    }

    @Override
    protected IServletRequest createServletRequest(ChannelHandlerContext ctx, FullHttpRequest request,
            HttpScheme scheme, boolean ignoreQueryParameters) {
        IServletRequest servletRequest = super.createServletRequest(ctx, request, scheme, ignoreQueryParameters);
        // The user is null when the pipeline has no certificate extractor or the extractor found
        // no user.
        return AnalyticsServletRequest.of(servletRequest, getUserInCertificate(ctx));
    }

    private void proxy(ChannelHandlerContext ctx, FullHttpRequest request, InetSocketAddress toAddress) {
        Channel clientChannel = ctx.channel();
        Bootstrap b = server.createProxyBootstrap();
        // The proxy channel uses the same channel class as the client channel so it matches the
        // transport of the shared worker event loops.
        b.channel(clientChannel.getClass());
        // One relay handler per proxied request, tied to this client context and request for the
        // response and keep-alive decision.
        final ProxyChannelHandler proxyChannelHandler = new ProxyChannelHandler(ctx, request);
        b.handler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel proxyChannel) {
                ChannelPipeline p = proxyChannel.pipeline();
                SslContext sslContext = server.getSslContext();
                // TLS is added only when the server built a client context, which happens for
                // encrypted clusters after configure.
                if (sslContext != null) {
                    p.addLast(sslContext.newHandler(proxyChannel.alloc()));
                }
                // Order matters: the outgoing request is encoded, the incoming bytes are decoded
                // into response messages, and then the relay handler sees decoded messages.
                p.addLast(new HttpRequestEncoder());
                p.addLast(new HttpResponseDecoder());
                p.addLast(proxyChannelHandler);
            }
        });
        // The request object is sent on multiple contexts. Retaining now ensures the request hasn't been released
        // before its sent on all contexts.
        request.retain();
        // Tells the target which scheme the client used, for example https when the request came
        // through AnalyticsHttpsServer.
        request.headers().set(HttpUtil.X_FORWARDED_PROTO, server.getScheme());
        // Make the connection attempt.
        ChannelFuture cf = b.connect(toAddress);
        // The listener runs once the connection attempt succeeds or fails, on the proxy channel's
        // event loop.
        cf.addListener((ChannelFutureListener) proxyConnectFuture -> {
            if (proxyConnectFuture.isSuccess()) {
                // We must propagate client channel closures to the proxy connection. Autoread is off, only one
                // request is proxied at a time and we won't know if the client disconnects until the proxy is done
                // writing all its content. At that point the client channel is closed and its too late.
                clientChannel.closeFuture().addListener(f -> proxyConnectFuture.channel().close());
                // Writing the request gives up the reference taken by retain. The read is issued
                // only after the write succeeds so the response is not read before the request is
                // out.
                proxyConnectFuture.channel().writeAndFlush(request)
                        .addListener((ChannelFutureListener) proxyWriteFuture -> {
                            Channel proxyChannel = proxyWriteFuture.channel();
                            if (proxyWriteFuture.isSuccess()) {
                                // The proxy channel autoread is disabled. Read before the handler reads
                                // All our proxy handler does it propagate frames from the proxy to the client,
                                // So this isn't susceptible to reading when the server is saturated.
                                proxyChannel.read();
                            } else {
                                // Closing here fires channelInactive, which sends a 503 to the
                                // client because no full result was sent.
                                proxyChannel.close();
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("[Proxy] Failure writing to {}: {}", toAddress,
                                            String.valueOf(proxyWriteFuture.cause()));
                                }
                            }
                        });
            } else {
                try {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("[Proxy] Failure connecting to {}: {}", toAddress,
                                String.valueOf(proxyConnectFuture.cause()));
                    }
                    // The request was never written, so this branch answers the client with a 503
                    // itself and then releases the retained reference in finally.
                    proxyChannelHandler.sendFailureResponse();
                } finally {
                    request.release();
                }
            }
        });
    }

    private static IUser getUserInCertificate(ChannelHandlerContext ctx) {
        // The extractor is present only on HTTPS channels whose TLS config asks for client
        // authentication; AnalyticsHttpsServerInitializer adds it.
        final ClientCertUserExtractor clientCertUserExtractor = ctx.pipeline().
                get(ClientCertUserExtractor.class);
        if (clientCertUserExtractor != null && clientCertUserExtractor.getUser().isPresent()) {
            return (IUser) clientCertUserExtractor.getUser().get();
        }
        return null;
    }

    /**
     * Relays decoded response messages from the proxy channel to the client channel, one at a
     * time, and turns an early close of the proxy channel into a 503.
     */
    private final class ProxyChannelHandler extends ChannelInboundHandlerAdapter {
        private final ChannelHandlerContext clientChannelCtx;
        private final Channel clientChannel;
        private final FullHttpRequest request;
        /**
         * Set after each client write completes and checked when the proxy channel closes, to tell
         * a finished response from a cut-off one.
         */
        private boolean fullResultSent = false;

        ProxyChannelHandler(ChannelHandlerContext clientChannelCtx, FullHttpRequest request) {
            this.clientChannelCtx = clientChannelCtx;
            this.clientChannel = clientChannelCtx.channel();
            this.request = request;
        }

        @Override
        public void channelRead(ChannelHandlerContext proxyCtx, Object msg) {
            // Each message is forwarded as is. The next read waits for this write to complete, so
            // at most one message is in flight toward the client.
            clientChannel.writeAndFlush(msg).addListener((ChannelFutureListener) clientWriteFuture -> {
                // This reflects the most recent message written, so it becomes true once the
                // LastHttpContent has reached the client.
                fullResultSent = msg instanceof LastHttpContent;
                if (!clientWriteFuture.isSuccess() || fullResultSent) {
                    // Keep-alive is judged from the client's original request. The client
                    // connection stays open for further requests when keep-alive is set, but the
                    // proxy connection is always closed after the response ends or a write fails.
                    if (!io.netty.handler.codec.http.HttpUtil.isKeepAlive(request)) {
                        closeClientConnection();
                    }
                    proxyCtx.channel().close();
                } else {
                    // the proxy connection has autoread off, read before the handler reads
                    proxyCtx.channel().read();
                }
            });
        }

        @Override
        public void channelInactive(ChannelHandlerContext proxyCtx) {
            // Covers the proxy closing before the last content was written, such as a failed
            // connect write, a dropped target or a failed client write.
            if (!fullResultSent) {
                sendFailureResponse();
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext proxyCtx, Throwable cause) {
            // Closing triggers channelInactive, which sends a 503 if the response was not
            // complete.
            LOGGER.debug("[Proxy] Failure in proxy's channel: {}", String.valueOf(cause));
            proxyCtx.channel().close();
        }

        void sendFailureResponse() {
            respond(clientChannelCtx, request, HttpResponseStatus.SERVICE_UNAVAILABLE);
        }

        void closeClientConnection() {
            // The empty write flushes anything still queued before the close listener shuts the
            // client connection.
            clientChannelCtx.channel().writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
