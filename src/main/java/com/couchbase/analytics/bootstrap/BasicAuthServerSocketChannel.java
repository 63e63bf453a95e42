/*
 * Server half of the basic-auth handshake. It reads and checks the magic header, reads a
 * non-negative int length, reads that many bytes and decodes them as US-ASCII. The result goes to
 * the auth provider as an Authorization header. A full admin gets status 200 and true; any other
 * user gets 401 and false. A bad magic, a negative length or any exception is logged and returns
 * false without writing any status back.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.runtime.IAnalyticsApplication;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.http.message.BasicHeader;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.network.ISocketChannel;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BasicAuthServerSocketChannel extends AuthenticatedSocketChannel {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final int READ_CHUNK_SIZE = 4096;

    public BasicAuthServerSocketChannel(IApplicationConfig appConfig, IAnalyticsApplication app,
            ISocketChannel delegate) {
        super(appConfig, app, delegate);
    }

    @Override
    protected boolean doAuthHandshake() {
        try {
            LOGGER.debug("starting auth handshake");
            ensureAuthProvider();
            byte[] headerArr = new byte[3];
            readFully(headerArr);
            if (!Arrays.equals(headerArr, HEADER_MAGIC_V1)) {
                LOGGER.warn("malformed header: expected {} but rec'd {}", toHexString(HEADER_MAGIC_V1),
                        toHexString(headerArr));
                throw new IllegalStateException("malformed auth request " + this);
            }
            // A length of 0 passes this check and yields an empty header for the provider.
            int length = readInt();
            if (length < 0) {
                throw new IllegalStateException("malformed auth request length " + length + " " + this);
            }
            byte[] authHeader = readAuthHeader(length);
            IUser user = authProvider
                    .authenticate(new BasicHeader("Authorization", new String(authHeader, StandardCharsets.US_ASCII)));
            LOGGER.debug("user auth'd as {}", user);
            if (user.isFullAdmin()) {
                LOGGER.debug("auth handshake successful");
                writeInt(200);
                return true;
            } else {
                LOGGER.warn("unauthorized user {}", user);
                writeInt(401);
                return false;
            }
        } catch (Exception e) {
            LOGGER.error("auth handshake failed", e);
            return false;
        }
    }

    private byte[] readAuthHeader(int length) throws Exception {
        // Reads in chunks of at most 4096 bytes, so the buffers are sized by the chunk rather than
        // by the claimed length. For example, length 10000 reads 4096, then 4096, then a 1808-byte
        // final chunk.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, READ_CHUNK_SIZE));
        byte[] chunk = new byte[Math.min(length, READ_CHUNK_SIZE)];
        int remaining = length;
        // For length 0 the chunk is empty and the loop never runs, which gives an empty array.
        while (remaining > 0) {
            if (remaining < chunk.length) {
                chunk = new byte[remaining];
            }
            readFully(chunk);
            out.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return out.toByteArray();
    }
}
