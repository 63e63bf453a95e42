/*
 * Authenticates the client of a TLS connection from its certificate and keeps the resulting user.
 * After a successful handshake, the peer's first certificate goes to the authorization provider
 * reached through the application object in the server context, and the returned user is cached
 * here.
 */
package com.couchbase.analytics.server;

import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.runtime.IAnalyticsApplication;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;

import java.security.cert.Certificate;
import java.util.Optional;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.hyracks.http.server.HttpServer;

public class ClientCertUserExtractor<T extends HttpServer> extends ChannelInboundHandlerAdapter {

    private final T server;
    /**
     * Stays null until a successful handshake yields an authenticated user.
     */
    private IUser user;

    public ClientCertUserExtractor(T server) {
        this.server = server;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof SslHandshakeCompletionEvent) {
            SslHandshakeCompletionEvent event = (SslHandshakeCompletionEvent) evt;
            if (event.isSuccess()) {
                SslHandler sslHandler = ctx.pipeline().get(SslHandler.class);
                getUserInCert(sslHandler);
            }
        }
        // Passing the event on, handled or not, keeps later pipeline handlers informed.
        super.userEventTriggered(ctx, evt);
    }

    private void getUserInCert(SslHandler sslHandler) throws Exception {
        try {
            // Index 0 is the client's own certificate; the rest of the chain is not used.
            Certificate clientCert = sslHandler.engine().getSession().getPeerCertificates()[0];
            IAnalyticsApplication appCtx =
                    (IAnalyticsApplication) server.ctx().get("com.couchbase.analytics.APPLICATION");
            IAnalyticsApplicationContext applicationContext = appCtx.getApplicationContext();
            INsServerHelper nsServerHelper = applicationContext.getNsServerHelper();
            user = nsServerHelper.getAuthorizationProvider().authenticate(clientCert);
        } catch (SSLPeerUnverifiedException e) { // NOSONAR - intentionally empty

        }
    }

    /**
     * Empty before a successful handshake, when the client sent no certificate, or when
     * authentication returned null.
     */
    public Optional<IUser> getUser() {
        return Optional.ofNullable(user);
    }
}
