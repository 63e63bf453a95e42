/*
 * Server-side authentication for mutual TLS. Instead of a header exchange, the client is
 * identified by the certificate it presented during the TLS handshake. Success requires a
 * certificate that the auth provider maps to a full admin. Otherwise the failure is logged and
 * false is returned, with nothing written back to the peer.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.runtime.IAnalyticsApplication;

import java.security.cert.Certificate;

import javax.net.ssl.SSLEngine;

import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.ipc.sockets.SslSocketChannel;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CertificateServerSocketChannel extends AuthenticatedSocketChannel {

    private static final Logger LOGGER = LogManager.getLogger();
    private final SSLEngine sslEngine;

    public CertificateServerSocketChannel(IApplicationConfig appConfig, IAnalyticsApplication app,
            SslSocketChannel delegate) {
        super(appConfig, app, delegate);
        sslEngine = delegate.getSslEngine();
        // ensure client authentication
        sslEngine.setNeedClientAuth(true);
    }

    @Override
    protected boolean doAuthHandshake() {
        try {
            ensureAuthProvider();
            // The first entry is the peer's own certificate, following SSLSession ordering.
            // getPeerCertificates throws if the peer was not verified, and the catch turns that
            // into false.
            Certificate[] peerCerts = sslEngine.getSession().getPeerCertificates();
            if (peerCerts == null || peerCerts.length == 0) {
                throw new IllegalStateException("no peer certificates found");
            }
            IUser user = authProvider.authenticate(peerCerts[0]);
            if (!user.isFullAdmin()) {
                throw new IllegalStateException("unauthorized user: " + user);
            }
            LOGGER.debug("user auth'd successfully as {}[{}]", user.getId(), user.getDomain());
            return true;
        } catch (Exception e) {
            LOGGER.error("auth handshake failed", e);
            return false;
        }
    }
}
