/*
 * Builds a server-side TLS context and applies it to each accepted socket: the TLS handler goes
 * first, then an optional client-certificate user extractor, then the parent's HTTP handlers.
 * configure converts the private key to a PKCS#8 copy, builds the context from it and deletes the
 * copy. configure and initChannel are synchronized on this initializer, so each new channel sees a
 * context and config from the same configure call.
 */
package com.couchbase.analytics.server;

import com.couchbase.analytics.config.TlsConfig;
import com.couchbase.analytics.util.SslUtil;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.ApplicationProtocolConfig;
import io.netty.handler.ssl.ApplicationProtocolNames;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.SupportedCipherSuiteFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.apache.hyracks.http.server.HttpServer;
import org.apache.hyracks.http.server.HttpServerInitializer;
import org.apache.hyracks.util.file.FileUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsHttpsServerInitializer extends HttpServerInitializer {
    private static final Logger LOGGER = LogManager.getLogger();
    private final HttpServer server;
    private final String cbHome;
    /**
     * Advertises only http/1.1 over ALPN to clients that negotiate it.
     */
    private final ApplicationProtocolConfig appProtoConfig;
    private volatile SslContext sslContext;
    private volatile TlsConfig tlsConfig;

    public AnalyticsHttpsServerInitializer(HttpServer server, String cbHome) {
        super(server);
        this.server = server;
        this.cbHome = cbHome;
        appProtoConfig = new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.ALPN,
                ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
                ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT,
                ApplicationProtocolNames.HTTP_1_1);
    }

    @Override
    public synchronized void initChannel(SocketChannel ch) {
        try {
            // Before the first successful configure the context is null, so this throws and the
            // catch turns it into an IllegalStateException.
            SslHandler sslHandler = sslContext.newHandler(ch.alloc());
            SSLEngine engine = sslHandler.engine();
            SSLParameters sslParameters = engine.getSSLParameters();
            // The engine parameters are adjusted per channel: server cipher order follows the
            // config, and the protocol list is applied again at the engine level.
            sslParameters.setUseCipherSuitesOrder(tlsConfig.isPreferServerCipherSuites());
            sslParameters.setProtocols(tlsConfig.getSupportedProtocols());
            engine.setSSLParameters(sslParameters);
            ch.pipeline().addLast(sslHandler);
            // The extractor is added for OPTIONAL or REQUIRE client authentication; it is what
            // lets the handler attach a certificate user to servlet requests.
            if (tlsConfig.getClientAuth() != ClientAuth.NONE) {
                ch.pipeline().addLast(new ClientCertUserExtractor<>(server));
            }
            // The parent's HTTP handlers are added after the TLS handler so they only see
            // decrypted traffic.
            super.initChannel(ch);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void configure(TlsConfig newConfig) throws IOException {
        // The converted key copy is deleted once the context has been built.
        File encryptedKeyFile = getEncryptedKeyFile(newConfig);
        try {
            // The certificate file serves both as the server's certificate chain and as its trust
            // anchors for client certificates.
            sslContext = SslContextBuilder.forServer(new File(newConfig.getCertificatePath()), encryptedKeyFile)
                    .sslProvider(SslProvider.JDK).clientAuth(newConfig.getClientAuth())
                    .applicationProtocolConfig(appProtoConfig)
                    .protocols(newConfig.getSupportedProtocols())
                    .ciphers(newConfig.getSupportedCiphers(), SupportedCipherSuiteFilter.INSTANCE)
                    .trustManager(new File(newConfig.getCertificatePath())).startTls(true).build();
            // Both fields are assigned only after the build succeeds, so a failed configure leaves
            // the previous context and config in place.
            tlsConfig = newConfig;
            LOGGER.warn("Configured SSL Context using configuration {}", newConfig);
        } finally {
            // The key copy is removed whether or not the build succeeded.
            Files.delete(encryptedKeyFile.toPath());
        }
    }

    private static File getEncryptedKeyFile(TlsConfig tlsConfig) throws IOException {
        final File unencryptedKeyFile = new File(tlsConfig.getPrivateKeyPath());
        // The copy is written to the key's canonical parent directory with an "encrypted_" prefix,
        // so "certs/pkey.key" becomes "encrypted_pkey.key" in that directory.
        final String configPath = unencryptedKeyFile.getParentFile().getCanonicalPath();
        String dest = FileUtil.joinPath(configPath, "encrypted_" + unencryptedKeyFile.getName());

        // Write a PKCS8 copy of the key next to the original
        Files.write(new File(dest).toPath(),
                SslUtil.toPKCS8Key(unencryptedKeyFile, tlsConfig.getPrivateKeyPassphrase()));

        return new File(dest);
    }
}
