/*
 * Implements INsServerHelper with fixed, inert answers so that code needing a cluster-manager
 * helper can run without one. Key-value writes and deletes are dropped and reads come back empty,
 * so nothing stored is ever read back. Authorization and auditing come from two static instances
 * shared by every helper object. Bucket listing reports none, while lookups of a single bucket,
 * remote buckets or the metakv service throw UnsupportedOperationException; link parsers, TLS
 * config and the passphrase resolver return null, so callers must check for null.
 */
package com.couchbase.analytics.bootstrap;

import com.couchbase.analytics.audit.AuditEventId;
import com.couchbase.analytics.audit.IAuditEvent;
import com.couchbase.analytics.audit.IAuditor;
import com.couchbase.analytics.auth.FakeAuthorizationProvider;
import com.couchbase.analytics.auth.IAuthorizationProvider;
import com.couchbase.analytics.auth.IPassphraseResolver;
import com.couchbase.analytics.auth.IUser;
import com.couchbase.analytics.config.TlsConfig;
import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.IAzureLinkDetails;
import com.couchbase.analytics.external.ICbRemoteLinkReference;
import com.couchbase.analytics.external.IGCSLinkDetails;
import com.couchbase.analytics.external.IS3LinkDetails;
import com.couchbase.analytics.metadata.ILinkReferenceStore;
import com.couchbase.analytics.metakv.IMetaKvService;
import com.couchbase.analytics.util.NsServerUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.SourceLocation;

public class FakeNsServerHelper implements INsServerHelper {

    /**
     * Static, so both getAuthorizationProvider overloads and every FakeNsServerHelper instance
     * hand out this same object.
     */
    private static final FakeAuthorizationProvider fakeAuthProvider = new FakeAuthorizationProvider();
    /**
     * Says yes to every auditing check but records nothing; see FakeAuditor below.
     */
    private static final IAuditor fakeAuditor = new FakeAuditor();

    @Override
    public IAuthorizationProvider getAuthorizationProvider() {
        return fakeAuthProvider;
    }

    /**
     * The link reference is ignored; the result is the same provider as the no-argument overload.
     */
    public IAuthorizationProvider getAuthorizationProvider(ICbRemoteLinkReference linkRefernce) {
        return fakeAuthProvider;
    }

    @Override
    public IMetaKvService getMetaKvService() {
        // Throws instead of returning an empty service, so any caller that needs metakv fails at
        // the call rather than later.
        throw new UnsupportedOperationException();
    }

    @Override
    public IAuditor getAuditor() {
        return fakeAuditor;
    }

    public List<IClusterBucket> getBuckets() {
        return Collections.emptyList();
    }

    /**
     * Agrees with getBuckets returning an empty list: no bucket name is ever found.
     */
    public boolean hasBucket(String bucketName) {
        return false;
    }

    @Override
    public void put(String key, byte[] value) {
        // no op
    }

    public void putSensitive(String key, byte[] value) {
        // no op
    }

    @Override
    public Optional<byte[]> get(String key) {
        // Always empty because put and putSensitive keep nothing, so put("k", v) followed by
        // get("k") still gives Optional.empty().
        return Optional.empty();
    }

    public void delete(String key) {
        // no op
    }

    @Override
    public void setAdminAuthHeader(HttpUriRequest requestBase) {
        // no op
    }

    @Override
    public void log(NsServerUtil.NsServerLogLevel level, String msg) {
        // no op
    }

    @Override
    public void startCoordinatorService() {
        // no op
    }

    @Override
    public void stopCoordinatorService() {
        // no op
    }

    @Override
    public TlsConfig getTlsConfig() {
        // Callers get null here, not a default config, and must not dereference it unchecked.
        return null;
    }

    public String getBucketUuid(String bucketName) {
        return null;
    }

    public List<IClusterBucket> getExternalBuckets(ICbRemoteLinkReference linkRefernce) {
        // Unlike getBuckets, which returns an empty list, the remote-link form throws.
        throw new UnsupportedOperationException();
    }

    public IClusterBucket getExternalBucket(String bucketName, ICbRemoteLinkReference remoteLinkRef) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IClusterBucket getBucket(String bucketName) {
        // Asking for one bucket by name throws even though hasBucket answers false for every name.
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, INodeExt> getNodeServices() {
        return Collections.emptyMap();
    }

    public void authenticate(ICbRemoteLinkReference linkRef, SourceLocation sourceLocation) {
        // no op
    }

    public void revalidate(ICbRemoteLinkReference ref) throws HyracksDataException {
        // no op
    }

    public ICbRemoteLinkDetails parseCbRemoteLinkDetails(byte[] resp, SourceLocation sourceLoc,
            final ICbRemoteLinkDetails toUpdate) {
        // Each of the four parse methods ignores resp and toUpdate and returns null, so the object
        // passed in to be updated is not changed by these calls.
        return null;
    }

    public IS3LinkDetails parseS3LinkDetails(byte[] resp, SourceLocation sourceLoc, IS3LinkDetails toUpdate) {
        return null;
    }

    public IAzureLinkDetails parseAzureLinkDetails(byte[] resp, SourceLocation sourceLoc, IAzureLinkDetails toUpdate) {
        return null;
    }

    public IGCSLinkDetails parseGCSLinkDetails(byte[] resp, SourceLocation sourceLoc, IGCSLinkDetails toUpdate) {
        return null;
    }

    @Override
    public IPassphraseResolver getPassphraseResolver() {
        // no metakv here, so no passphrase can be resolved
        return null;
    }

    public void monitorTopologyChanges(ICbRemoteLinkReference linkReference) throws HyracksDataException {
        // no op
    }

    @Override
    public void registerLinkRepository(ILinkReferenceStore linkRepository) {
        // no op
    }

    /**
     * Reports auditing as enabled for the system, every event id and every user, so callers that
     * check isEnabled first still build events and offer them, where they are dropped.
     */
    private static class FakeAuditor implements IAuditor {

        public boolean isSystemEnabled() {
            return true;
        }

        public void close() throws IOException {

        }

        @Override
        public boolean isEnabled(AuditEventId auditEventId) {
            return true;
        }

        public boolean isEnabled(IUser user) {
            return true;
        }

        @Override
        public boolean isEnabled(IUser user, AuditEventId auditEventId) {
            return true;
        }

        @Override
        public void offerAuditEvent(IAuditEvent auditEvent) throws HyracksDataException {

        }

        /**
         * Returns at once instead of blocking for an update.
         */
        public void waitForUpdate() throws InterruptedException {

        }

        /**
         * The subscriber is not stored, so it is never run and unsubscribe has nothing to remove.
         */
        public void subscribe(Runnable subscriber) {

        }

        public void unsubscribe(Runnable subscriber) {

        }
    }
}
