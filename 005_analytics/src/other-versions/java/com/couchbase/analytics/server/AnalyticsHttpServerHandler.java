/*
 * Handles HTTP requests for the analytics server. A request with no matching servlet is either
 * answered with an error or, when a proxy address is set and the URI is accepted, forwarded over a
 * new outbound connection. The forwarded request first goes to the authorization provider and is
 * then written to the target. Each response part is relayed back to the client, and a new read
 * from the target is requested only after the previous part reaches the client. Servlet requests
 * are wrapped to carry the user from the client certificate when the pipeline has an extractor.
 */
package com.couchbase.analytics.server;

import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.request.AnalyticsServletRequest;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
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

import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.server.HttpServerHandler;
import org.apache.hyracks.http.server.utils.HttpUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class AnalyticsHttpServerHandler extends HttpServerHandler<AnalyticsHttpServer> {
    private static final Logger LOGGER = LogManager.getLogger();

    AnalyticsHttpServerHandler(AnalyticsHttpServer server, int chunkSize) {
        super(server, chunkSize);
    }

    @Override
    protected void handleServletNotFound(ChannelHandlerContext ctx, FullHttpRequest request) throws IOException {
        final InetSocketAddress proxyToAddress = server.getProxyToAddress();
        // Without a proxy address the base class's not-found handling applies.
        if (proxyToAddress == null) {
            super.handleServletNotFound(ctx, request);
            return;
        }
        String requestUri = request.uri();
        if (server.getProxyUriAcceptor().test(requestUri)) {
            try {
                // The authorization provider prepares the request for forwarding, given the client
                // channel, the proxy service address and any certificate user. If it fails, the
                // client gets 503 and nothing is forwarded.
                server.getNsServerHelper().getAuthorizationProvider().prepareToProxy(ctx.channel(), request,
                        server.getProxyServiceAddress(), getUserInCertificate(ctx));
            } catch (HyracksDataException e) {
                LOGGER.debug("prepareToProxy failure", e);
                respond(ctx, request, HttpResponseStatus.SERVICE_UNAVAILABLE);
                return;
            }
            LOGGER.trace("proxy {} to {}", requestUri, proxyToAddress);
            proxy(ctx, request, proxyToAddress);
        } else {
            LOGGER.debug("not proxying unknown uri: {}", requestUri);
            respond(ctx, request, HttpResponseStatus.NOT_FOUND);
        }
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) {
        // The current request handler is notified only when the channel becomes writable again.
        // The event itself always continues down the pipeline.
        if (ctx.channel().isWritable() && handler != null) {
            handler.notifyChannelWritable();
        }
        ctx.fireChannelWritabilityChanged();
    }

    @Override
    protected IServletRequest createServletRequest(ChannelHandlerContext ctx, FullHttpRequest request,
            HttpScheme scheme, boolean ignoreQueryParameters) {
        IServletRequest servletRequest = super.createServletRequest(ctx, request, scheme, ignoreQueryParameters);
        return AnalyticsServletRequest.of(servletRequest, getUserInCertificate(ctx));
    }

    private void proxy(ChannelHandlerContext ctx, FullHttpRequest request, InetSocketAddress toAddress) {
        final Channel clientChannel = ctx.channel();
        Bootstrap b = server.createProxyBootstrap();
        // The outbound channel uses the client channel's class, so its transport matches the event
        // loops it shares.
        b.channel(clientChannel.getClass());
        ProxyChannelHandler proxyChannelHandler = new ProxyChannelHandler(ctx, request);
        b.handler(new ChannelInitializer<>() {
            @Override
            protected void initChannel(Channel proxyChannel) {
                ChannelPipeline p = proxyChannel.pipeline();
                SslContext sslContext = server.getSslContext();
                // TLS is added before the HTTP codec, so it sits closest to the socket.
                if (sslContext != null) {
                    p.addLast(sslContext.newHandler(proxyChannel.alloc()));
                }
                p.addLast(new HttpRequestEncoder());
                p.addLast(new HttpResponseDecoder());
                p.addLast(proxyChannelHandler);
            }
        });
        // keep the request alive while it is proxied
        request.retain();
        // Tells the target which scheme the client used to reach this server.
        request.headers().set(HttpUtil.X_FORWARDED_PROTO, server.getScheme());
        b.connect(toAddress).addListener((ChannelFutureListener) proxyConnectFuture -> {
            if (proxyConnectFuture.isSuccess()) {
                // proxy connected
                //register closing of connection when client closes
                clientChannel.closeFuture().addListener(f -> proxyConnectFuture.channel().close());
                // If this write fails, only the proxy channel is closed. channelInactive then
                // sends the client 503, because no last content was relayed.
                proxyConnectFuture.channel().writeAndFlush(request)
                        .addListener((ChannelFutureListener) proxyWriteFuture -> {
                            Channel proxyChannel = proxyWriteFuture.channel();
                            if (proxyWriteFuture.isSuccess()) {
                                // success
                                proxyChannel.read();
                            } else {
                                proxyChannel.close();
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("[Proxy] Failure writing to {}: {}", toAddress,
                                            String.valueOf(proxyWriteFuture.cause()));
                                }
                            }
                        });
            } else {
                // When the connect fails, the client gets 503 and the retain above is balanced
                // here, since the request was never written.
                try {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("[Proxy] Failure connecting to {}: {}", toAddress,
                                String.valueOf(proxyConnectFuture.cause()));
                    }
                    proxyChannelHandler.sendFailureResponse();
                } finally {
                    request.release();
                }
            }
        });
    }

    /**
     * Looks up a ClientCertUserExtractor in the client pipeline. Returns null when there is none
     * or when it holds no user.
     */
    private static IUser getUserInCertificate(ChannelHandlerContext ctx) {
        @SuppressWarnings("rawtypes")
        ClientCertUserExtractor clientCertUserExtractor = (ClientCertUserExtractor)ctx.pipeline().get(ClientCertUserExtractor.class);
        if (clientCertUserExtractor != null) {
            return (IUser) clientCertUserExtractor.getUser().orElse(null);
        }
        return null;
    }

    /**
     * Inbound handler on the outbound connection. It copies each decoded response object to the
     * client channel and tracks whether the last part has gone through.
     */
    private final class ProxyChannelHandler extends ChannelInboundHandlerAdapter {
        private final ChannelHandlerContext clientChannelCtx;
        private final Channel clientChannel;
        private final FullHttpRequest request;
        /**
         * Set from the type of each message after its client write completes, whether or not that
         * write succeeded. channelInactive reads it to decide whether the client still needs a
         * 503.
         */
        private boolean fullResultSent = false;

        ProxyChannelHandler(ChannelHandlerContext clientChannelCtx, FullHttpRequest request) {
            this.clientChannelCtx = clientChannelCtx;
            this.clientChannel = clientChannelCtx.channel();
            this.request = request;
        }

        @Override
        public void channelRead(ChannelHandlerContext proxyCtx, Object msg) {
            // Exactly one read from the target is requested per successful client write, so a slow
            // client stops further reading from the target.
            clientChannel.writeAndFlush(msg).addListener((ChannelFutureListener) clientWriteFuture -> {
                fullResultSent = msg instanceof LastHttpContent;
                if (clientWriteFuture.isSuccess() && !fullResultSent) {
                    proxyCtx.channel().read();
                } else {
                    // After the last part, or after a failed client write, the proxy connection is
                    // closed. The client connection is closed too only when the original request
                    // did not ask for keep-alive.
                    if (!io.netty.handler.codec.http.HttpUtil.isKeepAlive(request)) {
                        closeClientConnection();
                    }
                    proxyCtx.channel().close();
                }
            });
        }

        @Override
        public void channelInactive(ChannelHandlerContext proxyCtx) {
            if (!fullResultSent) {
                // the proxy died before sending all content, notify client
                sendFailureResponse();
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext proxyCtx, Throwable cause) {
            LOGGER.debug("[Proxy] Failure in proxy's channel: {}", String.valueOf(cause));
            // Closing fires channelInactive, which sends 503 if the response was incomplete.
            proxyCtx.channel().close();
        }

        void sendFailureResponse() {
            respond(clientChannelCtx, request, HttpResponseStatus.SERVICE_UNAVAILABLE);
        }

        void closeClientConnection() {
            // An empty buffer is flushed first, so the close runs after pending writes.
            clientChannelCtx.channel().writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }

    }

}
