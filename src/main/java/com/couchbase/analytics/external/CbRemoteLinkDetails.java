/*
 * Holds a remote cluster link's connection settings as Jackson reads and writes them. It also
 * holds the runtime state learned from that cluster: uuid, active hostname, nodes,
 * alternate-address flag, compatibility, TLS options and trusted CA version. Every runtime setter
 * compares the new value with the stored one and calls markDirty only on a real change, so the
 * inherited dirty flag shows whether anything needs saving. Most accessors are synchronized on the
 * instance so callers can read and update concurrently. getActiveHostnames combines the active
 * hostname with the node list through CbRemoteLinkHelper to pick the management hosts to contact.
 */
package com.couchbase.analytics.external;

import com.couchbase.analytics.auth.CbRemoteLinkHelper;
import com.couchbase.analytics.auth.IPassphraseId;
import com.couchbase.analytics.auth.IPassphraseResolver;
import com.couchbase.analytics.auth.Passphrase;
import com.couchbase.analytics.bootstrap.INodeExt;
import com.couchbase.analytics.bootstrap.NodeService;
import com.couchbase.analytics.compat.ClusterCompatibility;
import com.couchbase.analytics.util.SslUtil;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * NON_EMPTY leaves null fields, empty strings and empty collections out of the serialized JSON, so
 * an unset certificate list is not written.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CbRemoteLinkDetails extends AbstractLinkDetails implements ICbRemoteLinkDetails {
    private static final Logger LOGGER = LogManager.getLogger();
    private String bootstrapHostname;
    private String username;
    private String password;
    private Encryption encryption;
    /**
     * The list object itself never changes; the setters replace its contents, and getCertificates
     * returns only a read-only view.
     */
    private final Collection<String> certificates = new ArrayList<>();
    private String certificate;
    private String clientCertificate;
    private String clientKey;
    private Passphrase clientKeyPassphrase;
    private String uuid;
    private String activeHostname;
    private List<INodeExt> nodes = new ArrayList<>();
    private boolean bootstrapAlternateAddress;
    private int clusterCompatibility;
    private IPassphraseId clientKeyPassphraseId;
    private IHttpsOpts httpsOpts;
    /**
     * Starts at -1, so the first setTrustedCAsURIVersion call with any other value marks the link
     * dirty.
     */
    private int trustedCAsURIVersion = -1;

    @Override
    @JsonAlias({ "hostname" })
    public String getBootstrapHostname() {
        return bootstrapHostname;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public Encryption getEncryption() {
        return encryption;
    }

    public Collection<String> getCertificates() {
        return Collections.unmodifiableCollection(certificates);
    }

    /**
     * Private but annotated, so Jackson uses it on input. A null argument leaves the current list
     * untouched; otherwise the contents are replaced.
     */
    @JsonProperty
    private void setCertificates(Collection<String> certificates) {
        if (certificates == null) {
            return;
        }
        this.certificates.clear();
        this.certificates.addAll(certificates);
    }

    /**
     * Write-only, so the single legacy certificate property is read but never written back; its
     * PEM blocks are split into the certificates list.
     */
    @Deprecated(since = "neo")
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private void setCertificate(String cert) {
        if (cert == null) {
            return;
        }
        Collection<String> certs;
        try {
            certs = SslUtil.splitPEMs(new StringReader(cert));
        } catch (Exception e) {
            LOGGER.debug("ignoring exception splitting supplied 'certificate'; validation will occur later", e);
            // If splitting fails, the whole string is kept as one entry so that later validation
            // can report the problem.
            certs = Collections.singleton(cert);
        }
        setCertificates(certs);
    }

    @Override
    public String getClientCertificate() {
        return clientCertificate;
    }

    public String getClientKey() {
        return clientKey;
    }

    public Passphrase getClientKeyPassphrase() {
        return clientKeyPassphrase;
    }

    public IPassphraseId getClientKeyPassphraseId() {
        return clientKeyPassphraseId;
    }

    public synchronized void setClientKeyPassphraseId(IPassphraseId id) {
        // The id is assigned every time, but the link is marked dirty only when the new id differs
        // by equals.
        if (!Objects.equals(id, this.clientKeyPassphraseId)) {
            this.markDirty();
        }
        this.clientKeyPassphraseId = id;
    }

    /**
     * Empty when no passphrase id is set. Otherwise the resolver's bytes are returned, and any
     * HyracksDataException it throws propagates.
     */
    public Optional<byte[]> resolvePassphrase(IPassphraseResolver passphraseResolver) throws HyracksDataException {
        if (clientKeyPassphraseId != null) {
            return Optional.of(passphraseResolver.resolve(clientKeyPassphraseId));
        } else {
            return Optional.empty();
        }
    }

    @Override
    @JsonIgnore
    public boolean isHttps() {
        return encryption == Encryption.FULL;
    }

    @Override
    public IHttpsOpts getHttpsOpts() {
        // With FULL encryption and no stored options, this returns the default (verifyPeer and
        // verifyHostname both true). With other encryption and nothing stored it returns null.
        // Stored options are returned whatever the encryption.
        return httpsOpts == null && encryption == Encryption.FULL ? HttpsOpts.DEFAULT_HTTPS_OPTS : httpsOpts;
    }

    public synchronized void setHttpsOpts(IHttpsOpts httpsOpts) {
        if (!Objects.equals(httpsOpts, this.httpsOpts)) {
            // The log shows the old effective value, which may be the default, not the stored
            // null.
            LOGGER.debug("updating httpsOpts from {} to {}", getHttpsOpts(), httpsOpts);
            this.httpsOpts = httpsOpts;
            markDirty();
        }
    }

    @Override
    public synchronized String getUuid() {
        return uuid;
    }

    @Override
    public synchronized void setUuid(String uuid) {
        // Replacing a null uuid is not logged but still marks the link dirty.
        if (!Objects.equals(uuid, this.uuid)) {
            if (this.uuid != null) {
                LOGGER.debug("updating uuid from {} to {}", this.uuid, uuid);
            }
            this.uuid = uuid;
            markDirty();
        }
    }

    @Override
    public synchronized String getActiveHostname() {
        // Until an active hostname is set, the bootstrap hostname stands in for it.
        return activeHostname == null ? bootstrapHostname : activeHostname;
    }

    @Override
    public synchronized void setActiveHostname(String activeHostname) {
        if (!Objects.equals(activeHostname, this.activeHostname)) {
            if (this.activeHostname != null) {
                LOGGER.debug("updating activeHostname from {} to {}", this.activeHostname, activeHostname);
            }
            this.activeHostname = activeHostname;
            markDirty();
        }
    }

    @Override
    public synchronized List<INodeExt> getNodes() {
        return nodes;
    }

    @Override
    public synchronized void setNodes(List<INodeExt> nodes) {
        // isEqualCollection compares elements and their counts but not order, so a reordered node
        // list is not treated as a change. A changed list is stored as a read-only copy, so later
        // edits to the caller's list have no effect here.
        if (!CollectionUtils.isEqualCollection(nodes, this.nodes)) {
            if (!this.nodes.isEmpty()) {
                LOGGER.debug("updating nodes from {} to {}", this.nodes, nodes);
            }
            this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
            markDirty();
        }
    }

    @Override
    @JsonIgnore
    public synchronized Set<String> getActiveHostnames() {
        // The LinkedHashSet keeps the active hostname first and drops duplicates among the hosts
        // found for the MGMT_SSL or MGMT service.
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        hosts.add(getActiveHostname());
        NodeService service = isHttps() ? NodeService.MGMT_SSL : NodeService.MGMT;
        hosts.addAll(CbRemoteLinkHelper.collectActiveHostnamesForService(this, service, isBootstrapAlternateAddress()));
        return hosts;
    }

    @Override
    public synchronized boolean isBootstrapAlternateAddress() {
        return bootstrapAlternateAddress;
    }

    @Override
    public synchronized void setBootstrapAlternateAddress(boolean bootstrapAlternateAddress) {
        if (this.bootstrapAlternateAddress != bootstrapAlternateAddress) {
            this.bootstrapAlternateAddress = bootstrapAlternateAddress;
            this.markDirty();
        }
    }

    public synchronized int getClusterCompatibility() {
        return clusterCompatibility;
    }

    @Override
    public synchronized void setClusterCompatibility(int clusterCompatibility) {
        if (this.clusterCompatibility != clusterCompatibility) {
            this.clusterCompatibility = clusterCompatibility;
            this.markDirty();
        }
    }

    public int getTrustedCAsURIVersion() {
        return trustedCAsURIVersion;
    }

    @Override
    public synchronized int setTrustedCAsURIVersion(int uriVersion) {
        // Returns the version held before the call. Example: stored -1, set 3 returns -1 and marks
        // dirty; setting 3 again returns 3 and changes nothing.
        int prevVersion = trustedCAsURIVersion;
        if (uriVersion != prevVersion) {
            this.trustedCAsURIVersion = uriVersion;
            this.markDirty();
        }
        return prevVersion;
    }

    @Override
    public synchronized String toString() {
        // The password is always shown as redacted and the client key only by its length. An empty
        // certificate list prints as null, and the compatibility value is shown decoded by
        // ClusterCompatibility.
        return "CbRemoteLinkDetails{" + "hostname='" + bootstrapHostname + '\'' + ", username='" + username + '\''
                + ", password='<redacted>'" + ", encryption=" + encryption + ", certificates="
                + (getCertificates().isEmpty() ? null : getCertificates()) + ", clientCertificate="
                + getClientCertificate() + ", clientKey=" + maskSensitiveString(clientKey)
                + ", clientKeyPassphraseId=" + clientKeyPassphraseId + ", nodes=" + nodes + ", bootstrapAlternateAddress="
                + bootstrapAlternateAddress + ", clusterCompatibility=" + ClusterCompatibility.decodeVersion(clusterCompatibility)
                + ", httpsOpts=" + getHttpsOpts() + ", trustedCAsURIVersion=" + this.trustedCAsURIVersion + '}';
    }

    /**
     * Immutable pair of TLS verification flags; equals and hashCode compare both flags, which
     * setHttpsOpts relies on to detect a change.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class HttpsOpts implements IHttpsOpts {
        /**
         * Carries JsonDeserialize(as = HttpsOpts.class), so any type it is mixed into is read as
         * HttpsOpts.
         */
        @JsonDeserialize(as = HttpsOpts.class)
        public interface MixIn {
        }

        static final IHttpsOpts DEFAULT_HTTPS_OPTS = new HttpsOpts(true, true);
        private final boolean verifyPeer;
        private final boolean verifyHostname;

        /**
         * Boxed parameters let a missing flag be told apart from false. Example:
         * {"verifyPeer":false} gives verifyPeer false and verifyHostname true.
         */
        @JsonCreator
        private static HttpsOpts fromJson(@JsonProperty("verifyPeer") Boolean verifyPeer,
                @JsonProperty("verifyHostname") Boolean verifyHostname) {
            // Omitted flags default to true.
            return new HttpsOpts(verifyPeer == null || verifyPeer, verifyHostname == null || verifyHostname);
        }

        /**
         * Creator mode is disabled, so Jackson uses fromJson and this constructor is only for
         * code.
         */
        @JsonCreator(mode = JsonCreator.Mode.DISABLED)
        public HttpsOpts(@JsonProperty(value = "verifyPeer", defaultValue = "true") boolean verifyPeer,
                @JsonProperty(value = "verifyHostname", defaultValue = "true") boolean verifyHostname) {
            this.verifyPeer = verifyPeer;
            this.verifyHostname = verifyHostname;
        }

        @Override
        public boolean isVerifyPeer() {
            return verifyPeer;
        }

        @Override
        public boolean isVerifyHostname() {
            return verifyHostname;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Comparing exact classes means an instance of a subclass never equals an HttpsOpts.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            HttpsOpts httpsOpts = (HttpsOpts) o;
            return verifyPeer == httpsOpts.verifyPeer && verifyHostname == httpsOpts.verifyHostname;
        }

        @Override
        public int hashCode() {
            return Objects.hash(verifyPeer, verifyHostname);
        }

        @Override
        public String toString() {
            return "{verifyPeer=" + verifyPeer + ", verifyHostname=" + verifyHostname + '}';
        }
    }
}
