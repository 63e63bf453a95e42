/*
 * Base for socket channels that run an application-level auth exchange after the delegate's own
 * handshake, such as SSL. handshake() first completes the delegate's handshake, then resets a
 * 15-second timer and calls the subclass exchange. That exchange uses the helpers here to read and
 * write whole byte arrays and 4-byte integers on the non-blocking delegate. I/O and state calls
 * pass straight through to the delegate. The auth provider is fetched from the application on
 * first use.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.auth.IAuthorizationProvider;
import com.couchbase.analytics.runtime.IAnalyticsApplication;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.network.ISocketChannel;
import org.apache.hyracks.data.std.primitive.IntegerPointable;
import org.apache.hyracks.util.Span;

public abstract class AuthenticatedSocketChannel implements ISocketChannel {
    /**
     * Both ends compare this exact array; the last byte is the protocol version.
     */
    protected static final byte[] HEADER_MAGIC_V1 = { (byte) 0xba, (byte) 0x5e, 0 // version number=0
    };
    /**
     * Applies to each auth exchange, measured from the timer reset just before it, not across the
     * channel's lifetime.
     */
    private static final long AUTH_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(15);
    protected final IApplicationConfig appConfig;
    protected final IAnalyticsApplication app;
    protected final ISocketChannel delegate;
    /**
     * Started at construction but reset before each exchange, so time spent before the handshake
     * does not count.
     */
    protected final Span timeout;
    /**
     * Null until ensureAuthProvider runs, so subclasses must call it before using the provider.
     */
    protected IAuthorizationProvider authProvider;

    protected AuthenticatedSocketChannel(IApplicationConfig appConfig, IAnalyticsApplication app,
            ISocketChannel delegate) {
        this.appConfig = appConfig;
        this.app = app;
        this.delegate = delegate;
        timeout = Span.start(AUTH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean requiresHandshake() {
        // Always true, so the caller runs handshake() and the auth exchange even when the delegate
        // needs no handshake of its own.
        return true;
    }

    protected abstract boolean doAuthHandshake();

    protected void writeFully(byte[] array) throws IOException {
        writeFully(ByteBuffer.wrap(array));
    }

    /**
     * A write on the delegate may take only part of the buffer, so it loops until nothing remains;
     * this loop has no timeout.
     */
    protected void writeFully(ByteBuffer buf) throws IOException {
        while (buf.remaining() > 0) {
            write(buf);
        }
    }

    /**
     * Both ends encode and decode with IntegerPointable, so the byte order always matches.
     */
    protected int readInt() throws IOException, InterruptedException, TimeoutException {
        byte[] buf = new byte[4];
        readFully(buf);
        return IntegerPointable.getInteger(buf, 0);
    }

    protected void writeInt(int i) throws IOException {
        byte[] buf = new byte[4];
        IntegerPointable.setInteger(buf, 0, i);
        writeFully(buf);
    }

    /**
     * Each byte is masked to 0–255 and printed as two hex digits; for example, the bytes 1 and -1
     * give "0x01ff".
     */
    protected String toHexString(byte[] byteArr) {
        StringBuilder buf = new StringBuilder(2 + 2 * byteArr.length);
        buf.append("0x");
        for (byte b : byteArr) {
            buf.append(String.format("%02x", b & 0xff));
        }
        return buf.toString();
    }

    /**
     * Polls the delegate: a read of -1 (end of stream) ends the loop with EOFException. Any other
     * result returns once the buffer is full; otherwise it checks the timer and sleeps 1 ms before
     * trying again. The timer is checked only after a read leaves the buffer short, so a read that
     * fills it still succeeds after the deadline.
     */
    protected void readFully(byte[] byteArr) throws IOException, InterruptedException, TimeoutException {
        ByteBuffer buf = ByteBuffer.wrap(byteArr);
        while (read(buf) >= 0) {
            if (buf.remaining() == 0) {
                return; // done
            }
            if (timeout.elapsed()) {
                throw new TimeoutException("handshake timed-out after " + timeout);
            }
            Thread.sleep(1); // try again so we don't spin
        }
        throw new EOFException(); // EOF
    }

    protected void ensureAuthProvider() throws InterruptedException {
        // Fetched lazily on the first handshake, from the application's context.
        if (authProvider == null) {
            authProvider = app.getApplicationContext().getNsServerHelper().getAuthorizationProvider();
        }
    }

    @Override
    public SocketChannel getSocketChannel() {
        return delegate.getSocketChannel();
    }

    @Override
    public boolean isPendingRead() {
        return delegate.isPendingRead();
    }

    @Override
    public boolean isPendingWrite() {
        return delegate.isPendingWrite();
    }

    @Override
    public boolean completeWrite() throws IOException {
        return delegate.completeWrite();
    }

    @Override
    public boolean isOpen() {
        return delegate.isOpen();
    }

    @Override
    public String toString() {
        // Uses the raw socket channel's text, which also serves as the thread name prefix and in
        // error messages.
        return String.valueOf(getSocketChannel());
    }

    @Override
    public synchronized boolean handshake() {
        String saveName = Thread.currentThread().getName();
        Thread.currentThread().setName(getSocketChannel() + " handshake");
        try {
            // The delegate (for example SSL) must finish first, so the auth bytes travel over it.
            if (delegate.requiresHandshake() && !delegate.handshake()) {
                return false;
            }
            // Resetting here keeps time spent in the delegate's handshake out of the 15-second
            // auth budget.
            timeout.reset();
            return doAuthHandshake();
        } finally {
            Thread.currentThread().setName(saveName);
        }
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        return delegate.read(dst);
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        return delegate.write(src);
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }
}
