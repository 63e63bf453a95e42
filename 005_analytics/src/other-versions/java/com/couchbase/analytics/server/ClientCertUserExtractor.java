/*
 * Resolves the connection's user from its TLS client certificate. On a successful handshake event
 * it finds the SslHandler in the same pipeline and takes the first peer certificate. It then
 * follows the server context's application object to the authorization provider and stores what
 * that provider's authenticate returns. Every event is passed on whether or not it was handled. If
 * the client sent no certificate, the SSLPeerUnverifiedException is swallowed and getUser returns
 * an empty Optional.
 */
package com.couchbase.analytics.server;

import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.bootstrap.AnalyticsNCApplication;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.bootstrap.INsServerHelper;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;

import java.security.cert.Certificate;
import java.util.Optional;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.hyracks.http.server.HttpServer;

// authenticates the user from the client certificate once the TLS handshake has completed successfully
public class ClientCertUserExtractor<T extends HttpServer> extends ChannelInboundHandlerAdapter {
    private final T server;
    /**
     * Per connection, since initChannel creates a new handler for each channel. It stays null
     * until a successful handshake authenticates.
     */
    private IUser user;

    public ClientCertUserExtractor(T server) {
        this.server = server;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Failed handshakes and all other events leave user unchanged.
        if (evt instanceof SslHandshakeCompletionEvent && ((SslHandshakeCompletionEvent) evt).isSuccess()) {
            SslHandler sslHandler = (SslHandler) ctx.pipeline().get(SslHandler.class);
            getUserInCert(sslHandler);
        }
        // Forwarded unconditionally, so handlers further down still see every event.
        super.userEventTriggered(ctx, evt);
    }

    private void getUserInCert(SslHandler sslHandler) throws Exception {
        try {
            // Index 0 is the peer's own certificate, followed by its issuers.
            Certificate clientCert = sslHandler.engine().getSession().getPeerCertificates()[0];
            AnalyticsNCApplication appCtx =
                    (AnalyticsNCApplication) server.ctx().get("com.couchbase.analytics.APPLICATION");
            AnalyticsNcApplicationContext applicationContext = appCtx.getApplicationContext();
            INsServerHelper nsServerHelper = applicationContext.getNsServerHelper();
            user = nsServerHelper.getAuthorizationProvider().authenticate(clientCert);
        } catch (SSLPeerUnverifiedException ignore) {
            // NOOP
        }
    }

    /**
     * Empty until authentication has set a user.
     */
    public Optional<IUser> getUser() {
        return Optional.ofNullable(user);
    }
}
