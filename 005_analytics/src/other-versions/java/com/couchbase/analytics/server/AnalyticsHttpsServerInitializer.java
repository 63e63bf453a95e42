/*
 * Builds and applies the server side of TLS for each accepted connection. configure reads the
 * certificate chain, the private key and the trusted CA file into a JDK-provider SslContext that
 * advertises only http/1.1 over ALPN. SslUtil first converts the key to PKCS#8 using the
 * passphrase. initChannel then puts a per-connection SslHandler at the front of the pipeline and
 * re-applies the protocol list and server cipher order on its engine. When client certificates are
 * requested, it also adds the certificate-to-user handler, and the parent's plain HTTP handlers
 * come last. Both methods synchronize on the instance, so a channel never pairs a context from one
 * configure call with settings from another.
 */
package com.couchbase.analytics.server;

import com.couchbase.analytics.config.TlsConfig;
import com.couchbase.analytics.util.SslUtil;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.SupportedCipherSuiteFilter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.apache.hyracks.http.server.HttpServer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsHttpsServerInitializer extends AnalyticsHttpServerInitializer {
    private static final Logger LOGGER = LogManager.getLogger();
    private final HttpServer server;
    /**
     * Built once and reused by every context that configure builds.
     */
    private final ApplicationProtocolConfig appProtoConfig;
    /**
     * Replaced as a pair with tlsConfig by configure. Both stay null until the first configure
     * call.
     */
    private volatile SslContext sslContext;
    private volatile TlsConfig tlsConfig;

    public AnalyticsHttpsServerInitializer(AnalyticsHttpServer server, Logger accessLogger) {
        super(server, accessLogger);
        this.server = server;
        appProtoConfig =
                new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.ALPN,
                        ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                        ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT, "http/1.1");
    }

    @Override
    public synchronized void initChannel(SocketChannel ch) {
        try {
            // Each connection gets its own engine, allocated with the channel's buffer allocator.
            SslHandler sslHandler = sslContext.newHandler(ch.alloc());
            SSLEngine engine = sslHandler.engine();
            // getSSLParameters hands back a copy, so the changes only take effect through
            // setSSLParameters.
            SSLParameters sslParameters = engine.getSSLParameters();
            sslParameters.setUseCipherSuitesOrder(tlsConfig.isPreferServerCipherSuites());
            sslParameters.setProtocols(tlsConfig.getSupportedProtocols());
            engine.setSSLParameters(sslParameters);
            ch.pipeline().addLast(sslHandler);
            // With ClientAuth.NONE no peer certificate is requested, so the extractor is added
            // only for OPTIONAL or REQUIRE. It sits after the SslHandler so that it receives the
            // handshake-completion event.
            if (tlsConfig.getClientAuth() != ClientAuth.NONE) {
                ch.pipeline().addLast(new ClientCertUserExtractor<>(server));
            }
            // the TLS handlers are added before the handlers of the plain HTTP pipeline
            super.initChannel(ch);
        } catch (Exception e) {
            // Any failure is rethrown unchecked, including a null sslContext when configure has
            // not yet run.
            throw new IllegalStateException(e);
        }
    }

    public synchronized void configure(TlsConfig tlsConfig) throws IOException {
        // The key is converted before the certificate file is opened. A bad key or passphrase
        // therefore throws before the current context is touched.
        byte[] encryptedKey = getEncryptedKey(tlsConfig);
        try (FileInputStream certChainInputStream = new FileInputStream(tlsConfig.getCertificatePath())) {
            this.sslContext =
                    SslContextBuilder.forServer(certChainInputStream, new ByteArrayInputStream(encryptedKey))
                            .sslProvider(SslProvider.JDK).clientAuth(tlsConfig.getClientAuth())
                            .applicationProtocolConfig(appProtoConfig).protocols(tlsConfig.getSupportedProtocols())
                            .ciphers(tlsConfig.getSupportedCiphers(), SupportedCipherSuiteFilter.INSTANCE)
                            .trustManager(new File(tlsConfig.getTrustedCAPath())).startTls(true).build();
        }
        // Set only after build() succeeds, so a failed configure leaves the previous context and
        // settings in place.
        this.tlsConfig = tlsConfig;
        LOGGER.warn("Configured SSL Context using configuration {}", tlsConfig);
    }

    private static byte[] getEncryptedKey(TlsConfig tlsConfig) throws IOException {
        return SslUtil.toPKCS8Key(new File(tlsConfig.getPrivateKeyPath()), tlsConfig.getPrivateKeyPassphrase());
    }
}
