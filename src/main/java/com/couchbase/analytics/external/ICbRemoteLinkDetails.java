/*
 * Contract for the settings of a link to a remote Couchbase cluster. It covers connection
 * credentials, the encryption level and the certificate material for TLS and client
 * authentication. It also holds cluster state that is learned at run time and written back through
 * setters: uuid, active hostname, node list, alternate-address use, compatibility and trusted CAs
 * version. Nested types define the HTTPS verification options, the encryption levels and the HTTP
 * auth mechanisms, whose JSON form is their ordinal.
 */
package com.couchbase.analytics.external;

import com.couchbase.analytics.auth.IPassphraseId;
import com.couchbase.analytics.auth.IPassphraseResolver;
import com.couchbase.analytics.auth.Passphrase;
import com.couchbase.analytics.bootstrap.INodeExt;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.hyracks.api.exceptions.HyracksDataException;

/**
 * Specifies what kind of operations can be performed on a {@link ICbRemoteLinkReference} reference
 */
public interface ICbRemoteLinkDetails extends ILinkDetails {

    /**
     * Sentinel -1 for the trusted CAs URI version, named for the uninitialized state.
     */
    int URI_VERSION_UNINITIALIZED = -1;

    String getBootstrapHostname();

    String getUsername();

    String getPassword();

    Encryption getEncryption();

    Collection<String> getCertificates();

    String getClientCertificate();

    String getClientKey();

    Passphrase getClientKeyPassphrase();

    boolean isHttps();

    void setUuid(String uuid);

    String getUuid();

    String getActiveHostname();

    void setActiveHostname(String hostname);

    List<INodeExt> getNodes();

    void setNodes(List<INodeExt> nodes);

    Set<String> getActiveHostnames();

    boolean isBootstrapAlternateAddress();

    void setBootstrapAlternateAddress(boolean value);

    int getClusterCompatibility();

    void setClusterCompatibility(int clusterCompatibility);

    IPassphraseId getClientKeyPassphraseId();

    void setClientKeyPassphraseId(IPassphraseId passphraseId);

    /**
     * Takes the resolver as an argument. Implementations may return empty, and resolution can fail
     * with a HyracksDataException.
     */
    Optional<byte[]> resolvePassphrase(IPassphraseResolver passphraseResolver) throws HyracksDataException;

    IHttpsOpts getHttpsOpts();

    void setHttpsOpts(IHttpsOpts httpsOpts);

    int getTrustedCAsURIVersion();

    /**
     * Sets the trusted CAs version
     *
     * @param trustedCAsURIVersion new trusted CAs version
     */
    int setTrustedCAsURIVersion(int trustedCAsURIVersion);

    /**
     * Configuration for https addresses, applicable for https protocols only
     */
    interface IHttpsOpts {
        boolean isVerifyPeer();

        boolean isVerifyHostname();
    }

    /**
     * Encryption options
     */
    enum Encryption {
        NONE,
        HALF,
        FULL,;

        /**
         * JSON writes the lowercase name, such as "half", and findByPublicId accepts it back.
         */
        @JsonValue
        public String getPublicId() {
            return name().toLowerCase();
        }

        /**
         * Matching ignores case, so "FULL" and "full" both give FULL. A null id throws
         * NullPointerException, and an unknown id returns null rather than throwing.
         */
        public static Encryption findByPublicId(String publicId) {
            if (publicId == null) {
                throw new NullPointerException();
            }

            for (Encryption type : values()) {
                if (publicId.equalsIgnoreCase(type.getPublicId())) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * Couchbase HTTP(S) auth mechanism options
     */
    enum HttpAuthMechanism {
        PLAIN,
        SCRAM_SHA,
        HTTPS,; // WARNING: ordinals are important, do not change

        /**
         * Serialized as its position: PLAIN is 0, SCRAM_SHA is 1, HTTPS is 2. Reordering the
         * constants would change the stored values.
         */
        @JsonValue
        int asOrdinal() {
            return ordinal();
        }
    }
}
