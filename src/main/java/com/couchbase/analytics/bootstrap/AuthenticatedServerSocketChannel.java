/*
 * Server side of the auth handshake: it reads and checks the magic header and a bounded length. It
 * then reads that many bytes as an ASCII Authorization header value. The provider authenticates
 * that value, and the matching status code is written back. Only admin users are accepted.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.runtime.IAnalyticsApplication;

import io.netty.handler.codec.http.HttpObjectDecoder;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.http.message.BasicHeader;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.network.ISocketChannel;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthenticatedServerSocketChannel extends AuthenticatedSocketChannel {
    private static final Logger LOGGER = LogManager.getLogger();

    public AuthenticatedServerSocketChannel(IApplicationConfig appConfig, IAnalyticsApplication app,
            ISocketChannel delegate) {
        super(appConfig, app, delegate);
    }

    // returns true if auth success, false otherwise (does not throw exception)
    @Override
    protected boolean doAuthHandshake() {
        // Restarts the 15-second window, so the reads below get the full budget.
        timeout.reset();
        try {
            LOGGER.debug("starting auth handshake");
            ensureAuthProvider();
            // 1. recv magic header/version, auth length, auth string
            byte[] headerArr = new byte[HEADER_MAGIC_V1.length];
            readFully(headerArr);
            // A peer speaking another protocol or version fails here before any length is trusted.
            if (!Arrays.equals(headerArr, HEADER_MAGIC_V1)) {
                LOGGER.warn("malformed header: expected {} but rec'd {}", toHexString(HEADER_MAGIC_V1),
                        toHexString(headerArr));
                throw new IllegalStateException("malformed auth request " + this);
            }
            int authLength = readInt();
            // The bound is Netty's default maximum header size (8192 bytes), which keeps a peer
            // from forcing a large allocation; negative lengths are also rejected. For example, a
            // length of 9000 is refused.
            if (authLength < 0 || authLength > HttpObjectDecoder.DEFAULT_MAX_HEADER_SIZE) {
                LOGGER.warn("malformed auth length: {}", authLength);
                throw new IllegalStateException("malformed auth request " + this);
            }
            byte[] authHeader = new byte[authLength];
            readFully(authHeader);

            IUser user = authProvider.authenticate(
                    new BasicHeader("Authorization", new String(authHeader, StandardCharsets.US_ASCII)));
            LOGGER.debug("user auth'd as {}", user);
            // A valid but non-admin user is still rejected; it gets a 401 written back before
            // returning false.
            if (user.isAdmin()) {
                // 2. send status
                LOGGER.debug("auth handshake successful");
                writeInt(HttpResponseStatus.OK.code());
                return true;
            } else {
                // 2. send status
                LOGGER.warn("unauthorized user {}", user);
                writeInt(HttpResponseStatus.UNAUTHORIZED.code());
                return false;
            }

        } catch (Exception e) {
            LOGGER.error("auth handshake failed", e);
            return false;
        }
    }
}
