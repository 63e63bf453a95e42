/*
 * Turns PEM private keys and certificate chains into a PKCS#8 PEM file, a keystore file of the JVM
 * default type, or an in-memory keystore for a remote link, and also provides a hostname verifier.
 * The static block registers Bouncy Castle as "BC", which getKey and getCertificateChain use for
 * parsing. bindCertificateChain then adds the certificate entries. Parse failures come out as
 * IllegalStateException; getKeyStore maps them to link error codes for each stage.
 */
package com.couchbase.analytics.util;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.ICbRemoteLinkReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class SslUtil {
    static {
        // this is required for reading keys/certificates from PEM files
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Also used by the nested verifier to log failed hostname checks.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    public static final String PROTOCOL_TLS_V1 = "TLSv1";
    public static final String PROTOCOL_TLS_V1_1 = "TLSv1.1";
    public static final String PROTOCOL_TLS_V1_2 = "TLSv1.2";
    public static final String PROTOCOL_TLS_V1_3 = "TLSv1.3";

    private SslUtil() {
    }

    /**
     * getKey closes the source reader through its PEMParser. The key is then written as a single
     * "PRIVATE KEY" PEM block.
     */
    public static void toPKCS8(String source, String target) throws IOException {
        PrivateKey key = getKey(new FileReader(source));
        try (PemWriter pemWriter = new PemWriter(new FileWriter(new File(target)))) {
            pemWriter.writeObject(new PemObject("PRIVATE KEY", ensurePKCS8Format(key)));
        }
    }

    /**
     * The output file is opened before anything is parsed, so it is created even when reading the
     * key or certificate fails. Every failure, missing input files included, is wrapped in
     * IllegalStateException. The one password protects both the key entry and the store.
     */
    public static void toPKCS12(String keyPath, String certPath, String password, String pkcsPath) {
        try (FileOutputStream out = new FileOutputStream(new File(pkcsPath))) {
            PrivateKey key = getKey(new FileReader(keyPath));
            List<X509Certificate> chain = getCertificateChain(new FileReader(certPath));
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null sets up an empty keystore; entries cannot be set until a keystore
            // has been loaded.
            ks.load(null);
            ks.setKeyEntry("cb_private_key", key, password.toCharArray(), chain.toArray(new X509Certificate[0]));
            // With requireCa false every certificate in the chain also gets its own certificate
            // entry, besides its place in the key entry's chain.
            bindCertificateChain(chain, ks, false);
            ks.store(out, password.toCharArray());
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static byte[] ensurePKCS8Format(PrivateKey privateKey) throws IOException {
        String format = privateKey.getFormat();
        switch (format) {
            // A key reporting "PKCS#1" has its encoding parsed as a PrivateKeyInfo, and the DER of
            // the inner parsed key is returned. A "PKCS#8" key is returned as encoded, and any
            // other format string throws.
            case "PKCS#1" -> {
                byte[] encoded = privateKey.getEncoded();
                PrivateKeyInfo pki = PrivateKeyInfo.getInstance(encoded);
                ASN1Encodable parsed = pki.parsePrivateKey();
                ASN1Primitive asn1Primitive = parsed.toASN1Primitive();
                return asn1Primitive.getEncoded("DER");
            }
            case "PKCS#8" -> {
                return privateKey.getEncoded();
            }
            default -> throw new IllegalStateException("Unexpected key format: " + format);
        }
    }

    /**
     * Reads only the first PEM object and casts it to PEMKeyPair. An object of any other type
     * fails the cast, and the failure surfaces as IllegalStateException.
     */
    private static PrivateKey getKey(Reader source) {
        try (PEMParser pemParser = new PEMParser(source)) {
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
            Object pemObject = pemParser.readObject();
            KeyPair kp = converter.getKeyPair((PEMKeyPair) pemObject);
            return kp.getPrivate();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Reads PEM objects until the parser returns null, and each one must be a certificate. Empty
     * input yields an empty list; only getKeyStore rejects that, through ensureNotEmpty.
     */
    private static List<X509Certificate> getCertificateChain(Reader source) {
        List<X509Certificate> certificates = new ArrayList<>();
        try (PEMParser pemParser = new PEMParser(source)) {
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider("BC");
            Object pemObject;
            while ((pemObject = pemParser.readObject()) != null) {
                X509CertificateHolder certHolder = (X509CertificateHolder) pemObject;
                certificates.add(converter.getCertificate(certHolder));
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        return certificates;
    }

    /**
     * One counter numbers both alias kinds, so the chain [leaf, CA] gives "certificate_1" and then
     * "trust_certificate_2". When requireCa is true, non-CA certificates are skipped without
     * advancing the counter, and the returned count covers only the entries added.
     */
    private static int bindCertificateChain(List<X509Certificate> certificates, KeyStore ks, boolean requireCa)
            throws KeyStoreException {
        int i = 0;
        for (X509Certificate certificate : certificates) {
            if (isCertificateAuthority(certificate)) {
                i++;
                ks.setCertificateEntry("trust_certificate_" + i, certificate);
            } else {
                if (!requireCa) {
                    i++;
                    ks.setCertificateEntry("certificate_" + i, certificate);
                }
            }
        }
        return i;
    }

    private static boolean isCertificateAuthority(X509Certificate certificate) {
        // getBasicConstraints returns -1 unless the certificate's basic constraints mark it as a
        // CA.
        return certificate.getBasicConstraints() != -1;
    }

    /**
     * Builds an empty keystore and adds the server chain as certificate entries. When a client
     * certificate is configured, it also adds a key entry. Each stage logs its cause at debug and
     * throws an error code naming only the link, so the cause shows up only in the debug log.
     */
    public static KeyStore getKeyStore(ICbRemoteLinkReference linkRef) throws HyracksDataException {
        ICbRemoteLinkDetails linkDetails = linkRef.getLinkDetails();
        final KeyStore ks;
        try {
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null);
        } catch (Exception ex) {
            throw HyracksDataException.create(ex);
        }

        // process server certificate
        try {
            List<X509Certificate> certificateChain = getCertificateChain(asReader(linkDetails.getCertificate()));
            ensureNotEmpty(certificateChain);
            bindCertificateChain(certificateChain, ks, false);
        } catch (Exception ex) {
            LOGGER.debug("{} failed to process server certificate", linkRef.getFullyQualifiedDisplayName(), ex);
            throw new AnalyticsHyracksException(ErrorCode.LINK_INVALID_SERVER_CERTIFICATE,
                    linkRef.getFullyQualifiedDisplayName());
        }

        if (linkDetails.getClientCertificate() != null) {
            final PrivateKey key;
            try {
                // The key is parsed before the client certificate, so when both are bad the error
                // reported is LINK_INVALID_CLIENT_KEY. A null key fails inside StringReader and is
                // reported the same way.
                key = getKey(asReader(linkDetails.getClientKey()));
            } catch (Exception ex) {
                LOGGER.debug("{} failed to process client key", linkRef.getFullyQualifiedDisplayName(), ex);
                throw new AnalyticsHyracksException(ErrorCode.LINK_INVALID_CLIENT_KEY,
                        linkRef.getFullyQualifiedDisplayName());
            }

            // process client certificate
            try {
                List<X509Certificate> certificateChain =
                        getCertificateChain(asReader(linkDetails.getClientCertificate()));
                ensureNotEmpty(certificateChain);
                // Stored under "client_certificate" with an empty password, so whatever reads this
                // key entry must use an empty char array.
                ks.setKeyEntry("client_certificate", key, new char[0], certificateChain.toArray(new Certificate[0]));
            } catch (Exception ex) {
                LOGGER.debug("{} failed to process client certificate", linkRef.getFullyQualifiedDisplayName(), ex);
                throw new AnalyticsHyracksException(ErrorCode.LINK_INVALID_CLIENT_CERTIFICATE,
                        linkRef.getFullyQualifiedDisplayName());
            }
        }

        return ks;
    }

    private static void ensureNotEmpty(List<X509Certificate> certificateChain) {
        if (certificateChain.isEmpty()) {
            throw new IllegalStateException("empty certificate chain");
        }
    }

    private static StringReader asReader(String string) {
        return new StringReader(string);
    }

    public static class AllLocalHostsAwareHostnameVerifier implements HostnameVerifier {

        private static final DefaultHostnameVerifier delegate = new DefaultHostnameVerifier();

        /**
         * Type tag for iPAddress entries in the lists returned by
         * X509Certificate.getSubjectAlternativeNames.
         */
        private static final int NAME_TYPE_IP = 7;

        public static final AllLocalHostsAwareHostnameVerifier INSTANCE = new AllLocalHostsAwareHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            try {
                Certificate[] certs = session.getPeerCertificates();
                // The first peer certificate is the peer's own (leaf) certificate, so only it is
                // checked.
                X509Certificate x509 = (X509Certificate) certs[0];
                if ("0.0.0.0".equals(hostname)) {
                    verifyAllLocalHostsAddress(hostname, x509);
                } else {
                    delegate.verify(hostname, x509);
                }
                return true;
            } catch (SSLException e) {
                SslUtil.LOGGER.debug("host verifiation failed", e);
                return false;
            }
        }

        private void verifyAllLocalHostsAddress(String hostname, X509Certificate cert) throws SSLException {
            try {
                // A certificate without subject alternative names returns null here. The loop then
                // fails, and the generic catch turns that failure into an SSLException.
                Collection<List<?>> subjectAlternativeNames = cert.getSubjectAlternativeNames();
                for (List<?> altName : subjectAlternativeNames) {
                    if (altName.size() >= 2 && (Integer) altName.get(0) == NAME_TYPE_IP) {
                        if (hostname.equals(altName.get(1))) {
                            return; // success!
                        }
                    }
                }
                throw new SSLException("no matching certificate found for <" + hostname + ">");
            } catch (SSLException e) {
                throw e;
            } catch (Exception t) {
                // for any other error, throw a new SSLException so that the error is propagated up to callers
                throw new SSLException(t);
            }
        }
    }
}
