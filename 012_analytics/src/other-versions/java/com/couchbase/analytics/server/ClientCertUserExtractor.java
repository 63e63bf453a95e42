/*
 * A per-channel pipeline handler that, after a successful TLS handshake, takes the client's first
 * peer certificate and authenticates it. It reaches the authorization provider through the
 * server's application context and stores the resulting user for getUser. Every event is passed on
 * unchanged, and since each channel gets its own instance, the stored user belongs to that
 * connection only.
 */
package com.couchbase.analytics.server;

import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.bootstrap.AnalyticsNCApplication;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.bootstrap.NsServerHelper;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;

import java.util.Optional;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.security.cert.X509Certificate;

import org.apache.hyracks.http.server.HttpServer;

/**
 * Supports validating the client cert in the TLS handshake.
 */
public class ClientCertUserExtractor<T extends HttpServer> extends ChannelInboundHandlerAdapter {
    private final T server;
    private IUser user;

    public ClientCertUserExtractor(T server) {
        this.server = server;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof SslHandshakeCompletionEvent) {
            SslHandshakeCompletionEvent event = (SslHandshakeCompletionEvent) evt;
            if (event.isSuccess()) {
                SslHandler sslHandler = (SslHandler) ctx.pipeline().get(SslHandler.class);
                getUserInCert(sslHandler);
            }
        }
        // Forwarded in every case so later handlers still see handshake and other user events.
        super.userEventTriggered(ctx, evt);
    }

    private void getUserInCert(SslHandler sslHandler) throws Exception {
        try {
            // Index 0 is the client's own certificate; when the client sent none, this throws
            // SSLPeerUnverifiedException, which is caught below and leaves the user null.
            X509Certificate x509Certificate = sslHandler.engine().getSession().getPeerCertificateChain()[0];
            AnalyticsNCApplication appCtx = (AnalyticsNCApplication) server.ctx()
                    .get("com.couchbase.analytics.APPLICATION");
            AnalyticsNcApplicationContext applicationContext =
                    (AnalyticsNcApplicationContext) appCtx.getApplicationContext();
            NsServerHelper nsServerHelper = (NsServerHelper) applicationContext.getNsServerHelper();
            this.user = nsServerHelper.getAuthorizationProvider().authenticate(x509Certificate);
        } catch (SSLPeerUnverifiedException e) { // NOSONAR clientAuth not required
        }
    }

    public Optional<IUser> getUser() {
        // Empty if the handshake failed or has not finished, or if no certificate was presented.
        return Optional.ofNullable(user);
    }
}
