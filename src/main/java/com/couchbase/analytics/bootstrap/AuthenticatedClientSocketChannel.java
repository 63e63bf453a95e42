/*
 * Client side of the auth handshake: it sends the magic header, then the length-prefixed HTTP auth
 * header value for the remote host and port. It then reads back a status code. Any status other
 * than 200, or any exception, makes the handshake fail.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.runtime.IAnalyticsApplication;

import java.net.InetSocketAddress;

import org.apache.http.Header;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.network.ISocketChannel;
import org.apache.hyracks.util.NetworkUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthenticatedClientSocketChannel extends AuthenticatedSocketChannel {
    private static final Logger LOGGER = LogManager.getLogger();

    public AuthenticatedClientSocketChannel(IApplicationConfig appConfig, IAnalyticsApplication app,
            ISocketChannel delegate) {
        super(appConfig, app, delegate);
    }

    @Override
    protected boolean doAuthHandshake() {
        // client challenges server
        try {
            ensureAuthProvider();
            // The remote address as host:port selects which credentials the provider returns for
            // that peer.
            String hostPort = NetworkUtil.toHostPort((InetSocketAddress)delegate.getSocketChannel().getRemoteAddress());
            LOGGER.debug("starting auth handshake");
            Header authHeader = authProvider.getHttpServiceAuthHeader(hostPort);
            // 1. send: magic header/version, auth length, auth string
            writeFully(HEADER_MAGIC_V1);
            // The length is the character count. The deprecated String.getBytes(int, int, byte[],
            // int) copies the low byte of each char, so the byte count equals it for ASCII header
            // values.
            int length = authHeader.getValue().length();
            writeInt(length);
            byte[] authRequest = new byte[length];
            authHeader.getValue().getBytes(0, length, authRequest, 0);
            writeFully(authRequest);
            // 2. recv status
            int status = readInt();
            // The server writes 200 for an admin user and 401 otherwise; a 401 or any other value
            // is treated as rejection.
            if (status != 200) {
                LOGGER.warn("auth handshake returned unauthorized");
                return false;
            }
            LOGGER.debug("auth handshake successful");
            return true;

        } catch (Exception e) {
            LOGGER.error("auth handshake failed", e);
            return false;
        }
    }
}
