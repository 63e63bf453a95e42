/*
 * Builds an OpenSSL-backed server TLS context from a TlsConfig and puts an SslHandler first in
 * each new channel's pipeline, before the base HTTP handlers. configure converts the private key
 * to PKCS#8 in a temporary file beside it, builds the context, swaps context and config together
 * under this object's lock, and deletes the file. initChannel reads both under the same lock, so a
 * channel never pairs one config's context with another config's client-auth setting. It adds a
 * ClientCertUserExtractor when client auth is not NONE.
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
import io.netty.internal.tcnative.SSL;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.hyracks.http.server.HttpServer;
import org.apache.hyracks.http.server.HttpServerInitializer;
import org.apache.hyracks.util.file.FileUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds TLS to new channels using the configured SSL context and, when client
 * authentication is enabled, extracts the user from the client certificate.
 */
public class AnalyticsHttpsServerInitializer extends HttpServerInitializer {
    private static final Logger LOGGER = LogManager.getLogger();
    private final HttpServer server;
    private final String cbHome;
    private final ApplicationProtocolConfig appProtoConfig;

    private volatile SslContext sslContext;
    private volatile TlsConfig tlsConfig;

    public AnalyticsHttpsServerInitializer(HttpServer server, String cbHome) {
        super(server);
        this.server = server;
        this.cbHome = cbHome;
        // Offers only http/1.1 through NPN or ALPN; if protocol selection fails nothing is
        // advertised, and a failed listener selection is still accepted.
        appProtoConfig = new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.NPN_AND_ALPN,
                ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT, "http/1.1");
    }

    @Override
    public void initChannel(SocketChannel ch) {
        try {
            final SslContext context;
            final TlsConfig config;
            synchronized (this) {
                context = sslContext;
                config = tlsConfig;
            }
            // If configure has not run, the context is null and the resulting exception is wrapped
            // in IllegalStateException by the catch below.
            SslHandler sslHandler = context.newHandler(ch.alloc());
            ch.pipeline().addLast(sslHandler);
            // The extractor goes after the SslHandler so it receives that handler's
            // handshake-completion event.
            if (config.getClientAuth() != ClientAuth.NONE) {
                ch.pipeline().addLast(new ClientCertUserExtractor<>(server));
            }
            super.initChannel(ch);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void configure(TlsConfig newConfig) throws IOException {
        File encryptedKeyFile = getEncryptedKeyFile(newConfig);
        try {
            // The certificate file serves both as the server certificate and as the trust manager
            // source, so client certificates are checked against it.
            SslContext newContext = SslContextBuilder
                    .forServer(new File(newConfig.getCertificatePath()), encryptedKeyFile)
                    .sslProvider(SslProvider.OPENSSL)
                    .clientAuth(newConfig.getClientAuth()).applicationProtocolConfig(appProtoConfig)
                    .protocols(newConfig.getSupportedProtocols())
                    .ciphers(newConfig.getSupportedCiphers(), SupportedCipherSuiteFilter.INSTANCE)
                    .trustManager(new File(newConfig.getCertificatePath())).startTls(true).build();
            synchronized (this) {
                this.sslContext = newContext;
                this.tlsConfig = newConfig;
            }
            LOGGER.warn("Configured SSL Context using configuration {} and native openssl version: {}-{}", newConfig,
                    SSL.versionString(), SSL.version());
        } finally {
            // The converted key file is deleted even if building the context fails; a failed
            // delete surfaces as an IOException.
            Files.delete(encryptedKeyFile.toPath());
        }
    }

    private static File getEncryptedKeyFile(TlsConfig tlsConfig) throws IOException {
        File unencryptedKeyFile = new File(tlsConfig.getPrivateKeyPath());
        // The converted key goes in the same directory with an "encrypted_" prefix, so
        // /cfg/key.pem produces /cfg/encrypted_key.pem.
        String configPath = unencryptedKeyFile.getParentFile().getCanonicalPath();
        String dest = FileUtil.joinPath(configPath, "encrypted_" + unencryptedKeyFile.getName());
        SslUtil.toPKCS8(tlsConfig.getPrivateKeyPath(), dest);
        return new File(dest);
    }
}
