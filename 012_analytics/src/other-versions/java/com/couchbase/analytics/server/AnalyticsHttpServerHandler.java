/*
 * Extends the Hyracks handler so that every incoming message first loses any client-supplied
 * "user" header. When a client-certificate extractor in the pipeline holds a user, the header is
 * set again to that user serialized as JSON. Requests that match no servlet are forwarded to the
 * server's proxy address if one is set. A new outbound channel on the worker group sends the
 * request, and a nested handler streams the response back one read at a time, forcing Connection:
 * close and closing both channels after the last content or a failed write. A failed connect or
 * send answers 503.
 */
package com.couchbase.analytics.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseDecoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;

import java.net.InetSocketAddress;

import org.apache.hyracks.http.server.HttpServerHandler;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Analytics servers support user authentication and reverse proxying.
 *
 */
final class AnalyticsHttpServerHandler extends HttpServerHandler<AnalyticsHttpServer> {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    AnalyticsHttpServerHandler(AnalyticsHttpServer server, int chunkSize) {
        super(server, chunkSize);
    }

    @Override
    protected void handleServletNotFound(ChannelHandlerContext ctx, FullHttpRequest request) {
        InetSocketAddress proxyToAddress = server.getProxyToAddress();
        if (proxyToAddress != null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Proxy " + request.uri() + " to " + proxyToAddress);
            }
            proxy(ctx, request, proxyToAddress);
        } else {
            super.handleServletNotFound(ctx, request);
        }
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        // update request handler about the backed-up state of channel
        if (ctx.channel().isWritable()) {
            if (handler != null) {
                handler.notifyChannelWritable();
            }
        }
        ctx.fireChannelWritabilityChanged();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
        // The header is rewritten before dispatch so servlets see only the server-derived user.
        addClientCertUserHeader(ctx, msg);
        super.channelRead0(ctx, msg);
    }

    private void proxy(ChannelHandlerContext ctx, FullHttpRequest request, InetSocketAddress toAddress) {
        HttpVersion requestHttpVersion = request.protocolVersion();
        Channel clientChannel = ctx.channel();
        Bootstrap b = server.createProxyBootstrap();
        // Uses the client channel's class so the outbound channel's transport matches the event
        // loops of the shared worker group.
        b.channel(clientChannel.getClass());
        b.handler(new ChannelInitializer<Channel>() {
            @Override
            protected void initChannel(Channel proxyChannel) throws Exception {
                ChannelPipeline p = proxyChannel.pipeline();
                // Outbound, the request is encoded; the response is decoded into HttpResponse and
                // HttpContent parts, which ProxyChannelHandler relays one by one.
                p.addLast(new HttpRequestEncoder());
                p.addLast(new HttpResponseDecoder());
                p.addLast(new ProxyChannelHandler(clientChannel));
            }
        });
        // The extra reference keeps the request alive past this method; writeAndFlush releases it
        // once written, and the connect-failure branch releases it explicitly.
        request.retain(); // NOSONAR retaining here since it's released in all cases below
        b.connect(toAddress).addListener((ChannelFutureListener) proxyConnectFuture -> {
            if (proxyConnectFuture.isSuccess()) {
                // Closing the client connection also closes the backend connection, so it is not
                // left open.
                clientChannel.closeFuture().addListener(f -> proxyConnectFuture.channel().close());
                proxyConnectFuture.channel().writeAndFlush(request)
                        .addListener((ChannelFutureListener) proxyWriteFuture -> {
                            Channel proxyChannel = proxyWriteFuture.channel();
                            if (proxyWriteFuture.isSuccess()) {
                                // Auto-read is off, so this read starts the flow of the backend
                                // response.
                                proxyChannel.read();
                            } else {
                                proxyChannel.close();
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("[Proxy] Failure writing to " + toAddress);
                                }
                                respond(ctx, requestHttpVersion, HttpResponseStatus.SERVICE_UNAVAILABLE);
                            }
                        });
            } else {
                // Balances the earlier retain, because the request is never written on this path.
                request.release();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[Proxy] Failure connecting to " + toAddress);
                }
                respond(ctx, requestHttpVersion, HttpResponseStatus.SERVICE_UNAVAILABLE);
            }
        });
    }

    private static void addClientCertUserHeader(ChannelHandlerContext ctx, Object msg) {
        // Removing the header even when there is no extractor means a client can never supply its
        // own user value.
        if (msg instanceof FullHttpRequest) {
            ((FullHttpRequest) msg).headers().remove("user");
        }
        ClientCertUserExtractor clientCertUserExtractor = (ClientCertUserExtractor) ctx.pipeline()
                .get(ClientCertUserExtractor.class);
        if (clientCertUserExtractor == null) {
            return;
        }
        clientCertUserExtractor.getUser().ifPresent(user -> {
            try {
                FullHttpRequest request = (FullHttpRequest) msg;
                request.headers().set("user", OBJECT_MAPPER.writeValueAsString(user));
            } catch (JsonProcessingException e) {
                // A serialization failure is rethrown unchecked, because the lambda cannot throw
                // the checked exception.
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Inbound handler on the backend channel that relays each decoded response part to the client
     * channel and controls when the next part is read.
     */
    private final class ProxyChannelHandler extends ChannelInboundHandlerAdapter {

        private final Channel clientChannel;

        ProxyChannelHandler(Channel clientChannel) {
            this.clientChannel = clientChannel;
        }

        @Override
        public void channelRead(ChannelHandlerContext proxyCtx, Object msg) throws Exception {
            // Captured before the write, because the message is released once it has been written.
            boolean lastContent = msg instanceof LastHttpContent;
            if (msg instanceof HttpResponse) {
                HttpResponse response = (HttpResponse) msg;
                // Forces Connection: close because both channels are closed after the last part,
                // so the client must not reuse the connection.
                response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
            }
            clientChannel.writeAndFlush(msg).addListener((ChannelFutureListener) clientWriteFuture -> {
                // Only one part is in flight at a time: after the last part or a failed write both
                // channels close; otherwise the next backend read is requested.
                if (!clientWriteFuture.isSuccess() || lastContent) {
                    proxyCtx.channel().close();
                    clientChannel.close();
                } else {
                    proxyCtx.channel().read();
                }
            });
        }

        @Override
        public void channelInactive(ChannelHandlerContext proxyCtx) throws Exception {
            closeClientChannel();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext proxyCtx, Throwable cause) throws Exception {
            LOGGER.log(Level.DEBUG, "[Proxy] Failure in proxies channel", cause);
            proxyCtx.channel().close();
        }

        private void closeClientChannel() {
            if (clientChannel.isActive()) {
                // Writing an empty buffer flushes anything pending, and the CLOSE listener then
                // closes the client channel once that write completes.
                clientChannel.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
            }
        }
    }
}
