/*
 * Builds Apache HttpClient instances for outbound HTTPS. Flags choose the trust material and the
 * hostname check, and one timeout is applied to both connecting and reading. getLibraryHttpClient
 * is the fully verifying variant with the default timeout, turning setup failures into an
 * unchecked exception.
 */
package com.couchbase.analytics.util;

import com.couchbase.analytics.bootstrap.HttpClientProvider;
import com.couchbase.analytics.bootstrap.TlsConfigManager;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.asterix.common.library.ILibraryManager;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

public class TlsUtil {

    private static final int DEFAULT_TIMEOUT_MILLIS = 30_000;

    public static CloseableHttpClient getHttpClient(boolean verifyPeer, boolean verifyHostname, int timeoutMillis)
            throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        SSLContext sslContext;
        if (verifyPeer) {
            // A null trust strategy means the server chain is validated normally against the trust
            // store from TlsConfigManager.
            sslContext = SSLContexts.custom().loadTrustMaterial(TlsConfigManager.getTrustStore(), null).build();
        } else {
            // accept all certs
            sslContext = SSLContexts.custom().loadTrustMaterial(null, (cert, authType) -> true).build();
        }
        // A negative value selects the 30-second default. Zero passes through unchanged, which
        // Apache RequestConfig treats as no timeout.
        timeoutMillis = timeoutMillis < 0 ? DEFAULT_TIMEOUT_MILLIS : timeoutMillis;
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(timeoutMillis).setSocketTimeout(timeoutMillis).build();
        // When hostname checking is off, the no-op verifier accepts any host name on the
        // certificate.
        HostnameVerifier hostnameVerifier =
                verifyHostname ? SslUtil.AllLocalHostsAwareHostnameVerifier.INSTANCE : NoopHostnameVerifier.INSTANCE;
        return HttpClients.custom().setSSLContext(sslContext)
                .setSSLHostnameVerifier(hostnameVerifier)
                .setUserAgent(HttpClientProvider.USER_AGENT_VALUE)
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    public static CloseableHttpClient getLibraryHttpClient(ILibraryManager libraryManager){
        try {
            // The value -1 selects the 30-second default timeout. Any checked failure from SSL
            // context setup is rethrown below as IllegalStateException.
            return getHttpClient(true, true, -1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
