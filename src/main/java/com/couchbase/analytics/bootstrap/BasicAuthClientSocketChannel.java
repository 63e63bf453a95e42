/*
 * Client half of the basic-auth handshake. It writes the magic header, then the header length as
 * an int, then the header bytes, and reads back an int status. Only status 200 counts as success.
 * Any other status, or any exception along the way, is logged and reported as false instead of
 * propagating.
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

public class BasicAuthClientSocketChannel extends AuthenticatedSocketChannel {

    private static final Logger LOGGER = LogManager.getLogger();

    public BasicAuthClientSocketChannel(IApplicationConfig appConfig, IAnalyticsApplication app,
            ISocketChannel delegate) {
        super(appConfig, app, delegate);
    }

    @Override
    protected boolean doAuthHandshake() {
        try {
            ensureAuthProvider();
            String hostPort =
                    NetworkUtil.toHostPort((InetSocketAddress) delegate.getSocketChannel().getRemoteAddress());
            LOGGER.debug("starting auth handshake");
            Header authHeader = authProvider.getHttpServiceAuthHeader(hostPort);
            writeFully(HEADER_MAGIC_V1);
            int length = authHeader.getValue().length();
            writeInt(length);
            byte[] authRequest = new byte[length];
            // This String.getBytes overload copies the low-order byte of each char, so the number
            // of bytes sent equals the char count already written as the length.
            authHeader.getValue().getBytes(0, length, authRequest, 0);
            writeFully(authRequest);
            // The server side writes 200 for a full admin and 401 otherwise.
            int status = readInt(); // status code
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
