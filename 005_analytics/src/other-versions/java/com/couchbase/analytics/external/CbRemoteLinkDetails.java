/*
 * Holds the settings for a link to a remote cluster, together with cluster state found at run
 * time. The settings are the bootstrap host, credentials, encryption mode, certificates and client
 * key material. The run-time state is the uuid, active host, node list, alternate-address flag,
 * compatibility and trusted CA URI version. Jackson fills the object, ignores unknown keys and
 * leaves empty values out when writing. The run-time setters are synchronized and call markDirty()
 * only when the value changes, so an unchanged refresh does not flag the object.
 * getActiveHostnames merges the active host with the management hosts that CbRemoteLinkHelper
 * derives from this object. fixupDefaults settles preventRedirects after loading.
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

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CbRemoteLinkDetails extends AbstractLinkDetails implements ICbRemoteLinkDetails {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Host first contacted; the key "hostname" is also accepted for it, and getActiveHostname
     * falls back to it while no active host is set.
     */
    private String bootstrapHostname;
    private String username;
    private String password;
    private Encryption encryption;
    /**
     * Final and replaced in place, so the unmodifiable view from getCertificates also shows later
     * replacements.
     */
    private final Collection<String> certificates = new ArrayList<>();
    private String certificate;
    private String clientCertificate;
    private String clientKey;
    private Passphrase clientKeyPassphrase;
    private String uuid;
    private String activeHostname;
    /**
     * Starts as an empty list; setNodes swaps in an unmodifiable copy.
     */
    private List<INodeExt> nodes = new ArrayList<>();
    private boolean bootstrapAlternateAddress;
    private int clusterCompatibility;
    private IPassphraseId clientKeyPassphraseId;
    private IHttpsOpts httpsOpts;
    /**
     * -1 until a version is set, so the first setTrustedCAsURIVersion call returns -1.
     */
    private int trustedCAsURIVersion = -1;
    /**
     * Boxed so that null means "not given"; fixupDefaults turns null into a value, and
     * isPreventRedirects reads null as false.
     */
    private Boolean preventRedirects;

    @Override
    @JsonAlias("hostname")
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
     * Jackson writes through this private setter; a null input keeps the current list, and any
     * other input replaces all existing entries.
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
     * Write-only input for one or more PEM blocks in a single string. SslUtil.splitPEMs splits the
     * string into separate certificates, and the result goes through setCertificates.
     */
    @Deprecated(since = "neo")
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private void setCertificate(String cert) {
        if (cert == null) {
            return;
        }
        // support both single and multiple inputs for this deprecated field
        Collection<String> certs;
        try {
            certs = SslUtil.splitPEMs(new StringReader(cert));
        } catch (Exception e) {
            LOGGER.debug("ignoring exception splitting supplied 'certificate'; validation will occur later", e);
            // If splitting throws, the whole string becomes one entry and no error is raised here.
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

    /**
     * Dirty is marked only when the new id differs by equals; the field is assigned either way.
     */
    public synchronized void setClientKeyPassphraseId(IPassphraseId id) {
        if (!Objects.equals(id, this.clientKeyPassphraseId)) {
            markDirty();
        }
        this.clientKeyPassphraseId = id;
    }

    /**
     * Calls the resolver only when an id is set; otherwise it returns empty without touching the
     * resolver, and resolver exceptions propagate.
     */
    public Optional<byte[]> resolvePassphrase(IPassphraseResolver passphraseResolver) throws HyracksDataException {
        if (clientKeyPassphraseId != null) {
            return Optional.of(passphraseResolver.resolve(clientKeyPassphraseId));
        }
        return Optional.empty();
    }

    @Override
    @JsonIgnore
    public boolean isHttps() {
        // Only FULL encryption counts as HTTPS.
        return encryption == Encryption.FULL;
    }

    @Override
    public IHttpsOpts getHttpsOpts() {
        // Under FULL encryption with no stored options, returns DEFAULT_HTTPS_OPTS, which verifies
        // both peer and hostname; otherwise it returns the stored value. For example, FULL with
        // null gives (true, true), while any other mode with null gives null.
        return httpsOpts == null && encryption == Encryption.FULL ? HttpsOpts.DEFAULT_HTTPS_OPTS : httpsOpts;
    }

    public synchronized void setHttpsOpts(IHttpsOpts httpsOpts) {
        if (!Objects.equals(httpsOpts, this.httpsOpts)) {
            // The log shows the effective old value, so a defaulted value appears here as the
            // default options.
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
        // A first assignment from null is not logged but still marks dirty.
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
        // isEqualCollection ignores order but counts duplicates, so [a, b] replaced by [b, a]
        // changes nothing and marks nothing dirty.
        if (!CollectionUtils.isEqualCollection(nodes, this.nodes)) {
            if (!this.nodes.isEmpty()) {
                LOGGER.debug("updating nodes from {} to {}", this.nodes, nodes);
            }
            // The copy keeps the caller's list from changing state held here.
            this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
            markDirty();
        }
    }

    @Override
    @JsonIgnore
    public synchronized Set<String> getActiveHostnames() {
        // A LinkedHashSet keeps insertion order and drops repeats. If the helper also returns the
        // active host, it still appears once and stays first.
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        // always add the active hostname first
        hosts.add(getActiveHostname());
        // add all hosts for the appropriate management service
        NodeService service = isHttps() ? NodeService.MGMT_SSL : NodeService.MGMT;
        // HTTPS links use the MGMT_SSL service hosts and others use MGMT; the alternate-address
        // flag goes to the helper.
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
            markDirty();
        }
    }

    public synchronized int getClusterCompatibility() {
        return clusterCompatibility;
    }

    @Override
    public synchronized void setClusterCompatibility(int clusterCompatibility) {
        if (this.clusterCompatibility != clusterCompatibility) {
            this.clusterCompatibility = clusterCompatibility;
            markDirty();
        }
    }

    public int getTrustedCAsURIVersion() {
        return trustedCAsURIVersion;
    }

    @Override
    public synchronized int setTrustedCAsURIVersion(int uriVersion) {
        int prevVersion = trustedCAsURIVersion;
        if (uriVersion != prevVersion) {
            trustedCAsURIVersion = uriVersion;
            markDirty();
        }
        return prevVersion;
    }

    public boolean isPreventRedirects() {
        return preventRedirects != null && preventRedirects;
    }

    @Override
    public synchronized String toString() {
        // The password is always shown as redacted and the client key goes through
        // maskSensitiveString. Empty certificates print as null, and the compatibility int is
        // shown decoded by ClusterCompatibility.decodeVersion.
        return "CbRemoteLinkDetails{" + "hostname='" + bootstrapHostname + '\'' + ", username='" + username + '\''
                + ", password='<redacted>'" + ", encryption=" + encryption + ", certificates="
                + (getCertificates().isEmpty() ? null : getCertificates()) + ", clientCertificate="
                + getClientCertificate() + ", clientKey=" + (maskSensitiveString(clientKey))
                + ", clientKeyPassphraseId=" + clientKeyPassphraseId + ", nodes=" + nodes
                + ", bootstrapAlternateAddress=" + bootstrapAlternateAddress + ", clusterCompatibility="
                + ClusterCompatibility.decodeVersion(clusterCompatibility) + ", httpsOpts=" + getHttpsOpts()
                + ", trustedCAsURIVersion=" + trustedCAsURIVersion + ", preventRedirects=" + isPreventRedirects() + '}';
    }

    /**
     * Sets a value only when none was given. Loading from metakv leaves redirects allowed (false);
     * any other source prevents them (true). An explicit value is always kept.
     */
    public void fixupDefaults(boolean fromMetaKv) {
        if (preventRedirects == null) {
            preventRedirects = !fromMetaKv;
        }
    }

    /**
     * Immutable pair of TLS verification flags with value equality, so setHttpsOpts compares
     * options by content rather than by identity.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class HttpsOpts implements IHttpsOpts {

        static final IHttpsOpts DEFAULT_HTTPS_OPTS = new HttpsOpts(true, true);

        private final boolean verifyPeer;
        private final boolean verifyHostname;

        // used by serialization tools (e.g. Jackson)
        @JsonCreator
        public HttpsOpts(@JsonProperty(value = "verifyPeer",
                defaultValue = "true") boolean verifyPeer,
                @JsonProperty(value = "verifyHostname",
                        defaultValue = "true") boolean verifyHostname) {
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
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            HttpsOpts httpsOpts = (HttpsOpts) o;
            // Requires the exact same class, so an instance of a subclass never equals a
            // HttpsOpts.
            return verifyPeer == httpsOpts.verifyPeer && verifyHostname == httpsOpts.verifyHostname;
        }

        @Override
        public int hashCode() {
            return Objects.hash(verifyPeer, verifyHostname);
        }

        @Override
        public String toString() {
            return "{" + "verifyPeer=" + verifyPeer + ", verifyHostname=" + verifyHostname + '}';
        }

        @JsonDeserialize(as = HttpsOpts.class)
        public interface MixIn {
        }
    }
}
