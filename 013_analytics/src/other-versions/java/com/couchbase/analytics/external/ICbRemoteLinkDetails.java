/*
 * Declares what a remote link exposes: connection settings, credentials and certificate material,
 * plus cluster state (uuid, nodes, active hostname, alternate-address flag, compatibility) that
 * setters can change. Dirty tracking comes from ILinkDetails, and two nested enums fix the JSON
 * forms of encryption level and HTTP auth mechanism.
 */
package com.couchbase.analytics.external;

import com.couchbase.analytics.bootstrap.INodeExt;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;
import java.util.Set;

public interface ICbRemoteLinkDetails extends ILinkDetails {
    String getBootstrapHostname();

    String getUsername();

    String getPassword();

    Encryption getEncryption();

    String getCertificate();

    String getClientCertificate();

    String getClientKey();

    boolean isHttps();

    void setUuid(String uuid);

    String getUuid();

    String getActiveHostname();

    void setActiveHostname(String activeHostname);

    List<INodeExt> getNodes();

    void setNodes(List<INodeExt> nodes);

    Set<String> getActiveHostnames();

    boolean isBootstrapAlternateAddress();

    void setBootstrapAlternateAddress(boolean bootstrapAlternateAddress);

    int getClusterCompatibility();

    void setClusterCompatibility(int clusterCompatibility);

    enum Encryption {
        NONE,
        HALF,
        FULL;

        @JsonValue
        public String getPublicId() {
            // The JSON form is the lower-cased constant name, so FULL writes as "full".
            return name().toLowerCase();
        }

        /**
         * Matching ignores case, so "Half" gives HALF. An unknown id returns null, while a null id
         * throws NullPointerException.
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

    enum HttpAuthMechanism {
        // Ordinals of this enum are serialized; these can be renamed but must not change the order.
        PLAIN,
        SCRAM_SHA,
        HTTPS;

        @JsonValue
        int asOrdinal() {
            // Writes as a number, so SCRAM_SHA becomes 1 and HTTPS becomes 2.
            return this.ordinal();
        }
    }
}
