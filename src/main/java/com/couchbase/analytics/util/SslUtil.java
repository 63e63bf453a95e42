package com.couchbase.analytics.util;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.ICbRemoteLinkReference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IFormattedException;
import org.apache.hyracks.util.ThrowingSupplier;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class SslUtil {
    private static final Logger LOGGER = LogManager.getLogger();

    public static final String PROTOCOL_TLS_V1 = "TLSv1";
    public static final String PROTOCOL_TLS_V1_1 = "TLSv1.1";
    public static final String PROTOCOL_TLS_V1_2 = "TLSv1.2";
    public static final String PROTOCOL_TLS_V1_3 = "TLSv1.3";

    static {
        // Registers Bouncy Castle once, at class load, so the setProvider("BC") lookups in the
        // converters and decryptor builders below can resolve the provider.
        Security.addProvider(new BouncyCastleProvider());
    }

    private SslUtil() {
    }

    /**
     * Reads the first PEM object of the file. An encrypted key needs a passphrase, and a missing
     * or wrong one surfaces as IllegalStateException. The result is the text of a "PRIVATE KEY"
     * PEM block, encoded with the platform default charset.
     */
    public static byte[] toPKCS8Key(File srcKeyFile, byte[] privateKeyPassphrase) throws IOException {
        final PrivateKey key;
        try (FileReader keyReader = new FileReader(srcKeyFile)) {
            key = getKey(keyReader, privateKeyPassphrase, false);
        } catch (UnencryptedKeyException | MissingPassphraseException | BadPassphraseException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Closing the writer at the end of this block flushes its buffered characters into baos;
        // toByteArray runs only afterwards, so the bytes are complete.
        try (PemWriter writer = new PemWriter(new OutputStreamWriter(baos))) {
            writer.writeObject(new PemObject("PRIVATE KEY", ensurePKCS8Format(key)));
        }
        return baos.toByteArray();
    }

    /**
     * Builds a store holding the key under "cb_private_key" with the given chain, plus certificate
     * entries taken from the chain and the trust file. Every failure, including passphrase
     * problems and unreadable files, is rethrown as IllegalStateException.
     */
    public static KeyStore toKeyStore(String srcKeyFile, byte[] keyPassphrase, String srcCertChainFile,
            String srcTrustFile) {
        try (FileReader certChainReader = new FileReader(srcCertChainFile);
                FileReader trustReader = new FileReader(srcTrustFile); FileReader keyReader = new FileReader(srcKeyFile)) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initializes an empty store; KeyStore entry methods throw
            // KeyStoreException on a store that was never loaded.
            ks.load(null);
            final PrivateKey key = getKey(keyReader, keyPassphrase, false);
            final List<X509Certificate> certChain = getCertificateChain(certChainReader);
            ks.setKeyEntry("cb_private_key", key, null, certChain.toArray(new X509Certificate[0]));
            // Also files each chain certificate separately: CA certificates as
            // trust_certificate_N, all others as certificate_N.
            bindCertificateChain(certChain, ks, false);
            final List<X509Certificate> caCerts = getCertificateChain(trustReader);
            // With requireCa set, only CA certificates from the trust file are stored and the rest
            // are dropped; alias numbering starts again at 1 for this call.
            bindCertificateChain(caCerts, ks, true);
            return ks;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Unlike toKeyStore, every certificate in the file is stored, CA or not, because requireCa is
     * false.
     */
    public static KeyStore toTrustStore(String srcTrustFile) {
        try (FileReader trustReader = new FileReader(srcTrustFile)) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null);
            final List<X509Certificate> caCerts = getCertificateChain(trustReader);
            bindCertificateChain(caCerts, ks, false);
            return ks;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A "PKCS#8" key is returned as encoded. For "PKCS#1" the encoding is parsed as PrivateKeyInfo
     * and the DER of the inner private key structure is returned. Any other format throws.
     */
    private static byte[] ensurePKCS8Format(PrivateKey privateKey) throws IOException {
        final String format = privateKey.getFormat();
        switch (format) {
            case "PKCS#8":
                return privateKey.getEncoded();
            case "PKCS#1":
                byte[] encoded = privateKey.getEncoded();
                PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(encoded);
                ASN1Encodable asn1Encodable = privateKeyInfo.parsePrivateKey();
                ASN1Primitive asn1Primitive = asn1Encodable.toASN1Primitive();
                return asn1Primitive.getEncoded("DER");
            default:
                throw new IllegalStateException("Unexpected key format: " + format);
        }
    }

    /**
     * Reads only the first PEM object. An encrypted PKCS#8 key is decrypted into a PrivateKeyInfo
     * and then handled by the PrivateKeyInfo branch below, which is why the next check is a
     * separate if, not an else-if. The encrypted flag records whether either decryption path ran.
     */
    private static PrivateKey getKey(Reader reader, byte[] passphrase, boolean requireEncryptedKey)
            throws MissingPassphraseException, BadPassphraseException, UnencryptedKeyException {
        try (PEMParser pemParser = new PEMParser(reader)) {
            final JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
            Object object = pemParser.readObject();
            final PrivateKey pk;
            boolean encrypted = false;
            if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
                PKCS8EncryptedPrivateKeyInfo epk = (PKCS8EncryptedPrivateKeyInfo) object;
                object = decryptPrivateKeyInfo(epk, passphrase);
                encrypted = true;
            }
            if (object instanceof PEMEncryptedKeyPair) {
                PEMEncryptedKeyPair ekp = (PEMEncryptedKeyPair) object;
                PEMKeyPair keyPair = decryptKeyPair(ekp, passphrase);
                pk = converter.getKeyPair(keyPair).getPrivate();
                encrypted = true;
            } else if (object instanceof PrivateKeyInfo) {
                pk = converter.getPrivateKey((PrivateKeyInfo) object);
            } else if (object instanceof PEMKeyPair) {
                pk = converter.getKeyPair((PEMKeyPair) object).getPrivate();
            } else {
                // Empty input makes readObject return null, so object.getClass() throws
                // NullPointerException here, which the general catch wraps as
                // IllegalStateException.
                throw new IllegalStateException("Unexpected type read from PEM: " + object.getClass().getName());
            }
            // A caller that supplied a passphrase can require the key to be encrypted; a plain key
            // then fails instead of silently ignoring the passphrase.
            if (requireEncryptedKey && !encrypted) {
                throw new UnencryptedKeyException();
            }
            return pk;
        } catch (MissingPassphraseException | BadPassphraseException | UnencryptedKeyException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null passphrase fails fast as MissingPassphraseException. Any decryption failure becomes
     * BadPassphraseException, and its cause is only logged at debug level.
     */
    private static PrivateKeyInfo decryptPrivateKeyInfo(PKCS8EncryptedPrivateKeyInfo epk, byte[] passphrase)
            throws OperatorCreationException, MissingPassphraseException, BadPassphraseException {
        if (passphrase == null) {
            throw new MissingPassphraseException();
        }
        LOGGER.debug("decrypting PKCS8 key w/ algorithm {}",
                new DefaultAlgorithmNameFinder().getAlgorithmName(epk.getEncryptionAlgorithm()));
        final InputDecryptorProvider decryptionProvider = new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC")
                .build(toCharArray(passphrase));
        try {
            return epk.decryptPrivateKeyInfo(decryptionProvider);
        } catch (Exception e) {
            LOGGER.debug("exception decrypting key/pair (bad passphrase?)", e);
            throw new BadPassphraseException();
        }
    }

    /**
     * Same contract as the PKCS#8 path, applied to an OpenSSL-style encrypted key pair.
     */
    private static PEMKeyPair decryptKeyPair(PEMEncryptedKeyPair ekp, byte[] passphrase)
            throws MissingPassphraseException, BadPassphraseException {
        if (passphrase == null) {
            throw new MissingPassphraseException();
        }
        LOGGER.debug("decrypting encrypted key pair w/ algorithm {}", ekp.getDekAlgName());
        final PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder().build(toCharArray(passphrase));
        try {
            return ekp.decryptKeyPair(decProv);
        } catch (Exception e) {
            LOGGER.debug("exception decrypting key/pair (bad passphrase?)", e);
            throw new BadPassphraseException();
        }
    }

    /**
     * Widens each byte to one char with Java's sign-extending cast, so ASCII bytes keep their
     * characters; for example {0x61, 0x62} becomes "ab".
     */
    private static char[] toCharArray(byte[] bytes) {
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            chars[i] = (char) bytes[i];
        }
        return chars;
    }

    @SuppressWarnings("squid:S1181")
    private static List<X509Certificate> getCertificateChain(Reader certificateSource) {
        List<X509Certificate> certificates = new ArrayList<>();
        try (PEMParser pemParser = new PEMParser(certificateSource)) {
            final JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider("BC");
            Object readObject;
            while ((readObject = pemParser.readObject()) != null) {
                X509CertificateHolder certHolder = (X509CertificateHolder) readObject;
                certificates.add(converter.getCertificate(certHolder));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return certificates;
    }

    @SuppressWarnings("squid:S1181")
    public static List<String> splitPEMs(Reader pemsSource) {
        StringWriter sw = new StringWriter();
        StringBuffer buf = sw.getBuffer();
        List<String> pems = new ArrayList<>();
        try (PEMParser pemParser = new PEMParser(pemsSource); JcaPEMWriter writer = new JcaPEMWriter(sw)) {
            Object readObject;
            while ((readObject = pemParser.readObject()) != null) {
                writer.writeObject(readObject);
                // JcaPEMWriter buffers its output, so without the flush the shared buffer could
                // still miss part of the block just written.
                writer.flush();
                pems.add(buf.toString());
                // Clears the buffer so the next string holds only the next object, not the text of
                // the ones before it.
                buf.setLength(0);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return pems;
    }

    /**
     * One counter numbers both alias kinds. For [leaf, intermediate CA] with requireCa false this
     * stores certificate_1 and trust_certificate_2 and returns 2; with requireCa true it stores
     * only trust_certificate_1 and returns 1.
     */
    private static int bindCertificateChain(Iterable<X509Certificate> certificates, KeyStore ks, boolean requireCa)
            throws KeyStoreException {
        int i = 0;
        for (final X509Certificate certificate : certificates) {
            if (isCertificateAuthority(certificate)) {
                i++;
                ks.setCertificateEntry("trust_certificate_" + i, certificate);
            } else if (!requireCa) {
                i++;
                ks.setCertificateEntry("certificate_" + i, certificate);
            }
        }
        return i;
    }

    private static boolean isCertificateAuthority(X509Certificate certificate) {
        // getBasicConstraints returns -1 when the certificate is not a CA or has no basic
        // constraints; otherwise it returns a path length.
        return certificate.getBasicConstraints() != -1;
    }

    /**
     * Without a client certificate the store holds only target certificates, and the passphrase is
     * resolved only when a client certificate is present. Each checked exception from the helpers
     * maps to its own error code naming the link.
     */
    public static KeyStore toClientKeyStore(ICbRemoteLinkReference linkRef) throws HyracksDataException {
        ICbRemoteLinkDetails linkDetails = linkRef.getLinkDetails();
        try {
            if (linkDetails.getClientCertificate() != null) {
                return toClientKeyStore(linkDetails.getCertificates(), asReader(linkDetails.getClientKey()),
                        linkRef.resolvePassphrase().orElse(null),
                        asReader(linkDetails.getClientCertificate()));
            }
            return toClientKeyStore(linkDetails.getCertificates());
        } catch (MissingPassphraseException e) {
            throw new AnalyticsHyracksException(ErrorCode.PASSPHRASE_MISSING_WITH_ENCRYPTED_KEY,
                    linkRef.getFullyQualifiedDisplayName());
        } catch (BadPassphraseException e) {
            throw new AnalyticsHyracksException(ErrorCode.PASSPHRASE_MISMATCH_ERROR,
                    linkRef.getFullyQualifiedDisplayName());
        } catch (UnencryptedKeyException e) {
            throw new AnalyticsHyracksException(ErrorCode.PASSPHRASE_WITH_UNENCRYPTED_KEY);
        } catch (ClientCertificateInvalidException e) {
            LOGGER.debug("{} failed to process client certificate", linkRef.getFullyQualifiedDisplayName(),
                    e.getCause());
            throw new AnalyticsHyracksException(ErrorCode.LINK_INVALID_CLIENT_CERTIFICATE,
                    linkRef.getFullyQualifiedDisplayName());
        } catch (TargetCertificateInvalidException e) {
            LOGGER.debug("{} failed to process target certificate", linkRef.getFullyQualifiedDisplayName(), e);
            throw new AnalyticsHyracksException(ErrorCode.LINK_INVALID_SERVER_CERTIFICATE,
                    linkRef.getFullyQualifiedDisplayName());
        } catch (Exception e) {
            // A passphrase resolution error is rethrown with the link's display name in its first
            // parameter. The cause and stack trace are kept, so the source of the resolution
            // failure is still visible.
            if (IFormattedException.matches(e, ErrorCode.PASSPHRASE_RESOLUTION_ERROR)) {
                final Serializable[] params = ((IFormattedException) e).getParams();
                params[0] = linkRef.getFullyQualifiedDisplayName();
                final AnalyticsHyracksException fixed = e.getCause() != null
                        ? new AnalyticsHyracksException(ErrorCode.PASSPHRASE_RESOLUTION_ERROR, e.getCause(), params)
                        : new AnalyticsHyracksException(ErrorCode.PASSPHRASE_RESOLUTION_ERROR, params);
                fixed.setStackTrace(e.getStackTrace());
                throw fixed;
            }
            // Everything else, including IllegalStateException from an unparseable key PEM, is
            // reported as an invalid client key.
            LOGGER.debug("{} failed to process client key", linkRef.getFullyQualifiedDisplayName(), e);
            throw new AnalyticsHyracksException(ErrorCode.LINK_INVALID_CLIENT_KEY,
                    linkRef.getFullyQualifiedDisplayName());
        }
    }

    public static KeyStore toClientKeyStore(Collection<String> targetCerts, Reader clientKey,
            byte[] clientKeyPassphrase, Reader clientCert) throws HyracksDataException,
            TargetCertificateInvalidException, ClientCertificateInvalidException, MissingPassphraseException,
            BadPassphraseException, UnencryptedKeyException {
        // The target store is built while the arguments are evaluated, so invalid target
        // certificates are reported before the client key is read.
        return toClientKeyStore(clientKey, clientKeyPassphrase, clientCert, toClientKeyStore(targetCerts));
    }

    /**
     * Same as the collection overload, except all target certificates come from one PEM reader.
     */
    public static KeyStore toClientKeyStore(Reader targetCert, Reader clientKey, byte[] clientKeyPassphrase,
            Reader clientCert) throws HyracksDataException, TargetCertificateInvalidException,
            ClientCertificateInvalidException, MissingPassphraseException, BadPassphraseException,
            UnencryptedKeyException {
        return toClientKeyStore(clientKey, clientKeyPassphrase, clientCert, toClientKeyStore(targetCert));
    }

    /**
     * A non-null passphrase makes the key required to be encrypted. getKey sits outside the try,
     * so its passphrase exceptions reach the caller unwrapped.
     */
    private static KeyStore toClientKeyStore(Reader clientKey, byte[] clientKeyPassphrase, Reader clientCert,
            KeyStore ks) throws MissingPassphraseException, BadPassphraseException, UnencryptedKeyException,
            ClientCertificateInvalidException {
        final PrivateKey key = getKey(clientKey, clientKeyPassphrase, clientKeyPassphrase != null);
        try {
            List<X509Certificate> certificateChain = getCertificateChain(clientCert);
            ensureNotEmpty(certificateChain);
            // Stored under "client_certificate" with an empty password. An empty or unreadable
            // chain, or a chain the store rejects, becomes ClientCertificateInvalidException.
            ks.setKeyEntry("client_certificate", key, new char[0], certificateChain.toArray(new Certificate[0]));
            return ks;
        } catch (Exception e) {
            throw new ClientCertificateInvalidException(e);
        }
    }

    private static KeyStore toClientKeyStore(Reader targetPEMs) throws HyracksDataException,
            TargetCertificateInvalidException {
        // The supplier defers parsing until the empty store exists, so store creation errors and
        // certificate errors stay apart.
        return toClientKeyStore(() -> getCertificateChain(targetPEMs));
    }

    private static KeyStore toClientKeyStore(Collection<String> targetPEMs) throws HyracksDataException,
            TargetCertificateInvalidException {
        // Each string is parsed as a separate PEM source and the resulting lists are joined in
        // collection order.
        return toClientKeyStore(() -> targetPEMs.stream().map(StringReader::new).map(SslUtil::getCertificateChain)
                .flatMap(Collection::stream).collect(Collectors.toList()));
    }

    /**
     * Two try blocks keep errors apart: failure to create the store is a HyracksDataException, and
     * a failure to get, check or bind the certificates is a TargetCertificateInvalidException. All
     * certificates are bound, CA or not.
     */
    private static KeyStore toClientKeyStore(ThrowingSupplier<Collection<X509Certificate>> certsSupplier)
            throws HyracksDataException, TargetCertificateInvalidException {
        KeyStore ks;
        try {
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null);
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
        try {
            Collection<X509Certificate> targetCertificates = certsSupplier.get();
            ensureNotEmpty(targetCertificates);
            bindCertificateChain(targetCertificates, ks, false);
            return ks;
        } catch (Exception e) {
            throw new TargetCertificateInvalidException(e);
        }
    }

    /**
     * Callers wrap the IllegalStateException in their client or target certificate exception.
     */
    private static void ensureNotEmpty(Collection<X509Certificate> certificateChain) {
        if (certificateChain.isEmpty()) {
            throw new IllegalStateException("empty certificate chain");
        }
    }

    private static StringReader asReader(String string) {
        return new StringReader(string);
    }

    /**
     * Carries the cause of a client chain failure so the link entry point can log it and report an
     * invalid client certificate.
     */
    private static class ClientCertificateInvalidException extends Exception {
        private static final long serialVersionUID = 1L;

        public ClientCertificateInvalidException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Carries the cause of a target certificate failure, reported as an invalid server
     * certificate.
     */
    private static class TargetCertificateInvalidException extends Exception {
        private static final long serialVersionUID = 1L;

        public TargetCertificateInvalidException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Raised when an encrypted key arrives with a null passphrase.
     */
    public static class MissingPassphraseException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Raised when decryption with the given passphrase fails for any reason.
     */
    public static class BadPassphraseException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Raised when a passphrase was given but the key read was not encrypted.
     */
    public static class UnencryptedKeyException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Stateless, so the shared INSTANCE can be reused for any number of connections.
     */
    public static class AllLocalHostsAwareHostnameVerifier implements HostnameVerifier {
        private static final DefaultHostnameVerifier delegate = new DefaultHostnameVerifier();
        /**
         * iPAddress entries in getSubjectAlternativeNames carry type 7.
         */
        private static final int NAME_TYPE_IP = 7;
        public static final AllLocalHostsAwareHostnameVerifier INSTANCE = new AllLocalHostsAwareHostnameVerifier();

        @Override
        @SuppressWarnings("squid:S1181")
        public boolean verify(String hostname, SSLSession session) {
            try {
                Certificate[] certs = session.getPeerCertificates();
                X509Certificate x509 = (X509Certificate) certs[0];
                if ("0.0.0.0".equals(hostname)) {
                    verifyAllLocalHostsAddress(hostname, x509);
                } else {
                    delegate.verify(hostname, x509);
                }
                return true;
            } catch (SSLException e) {
                LOGGER.debug("host verifiation failed", e);
                return false;
            }
        }

        /**
         * Matches by exact string comparison with IP-type alternative names; a matching DNS name
         * does not count.
         */
        private void verifyAllLocalHostsAddress(String hostname, X509Certificate cert) throws SSLException {
            try {
                // A certificate without an alternative names extension returns null here. The loop
                // then throws NullPointerException, which the general catch wraps as SSLException,
                // so verification fails.
                for (final List<?> altNames : cert.getSubjectAlternativeNames()) {
                    // Each entry is a list whose first element is the Integer name type; for IP
                    // entries the second element is the address string.
                    if ((altNames.size() >= 2) && ((Integer) altNames.get(0)).intValue() == NAME_TYPE_IP) {
                        if (hostname.equals(altNames.get(1))) {
                            return;
                        }
                    }
                }

                throw new SSLException("no matching certificate found for <" + hostname + ">");
            } catch (SSLException e) {
                throw e;
            } catch (Exception e) {
                throw new SSLException(e);
            }
        }
    }
}
