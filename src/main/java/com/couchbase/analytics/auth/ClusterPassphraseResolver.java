/*
 * Keeps passphrases in metakv under random ids and turns them back into bytes on demand. register
 * serializes a Passphrase to JSON and stores it as a sensitive entry at a path built from a fresh
 * PassphraseId. resolve reads that entry back, deserializes it and returns the plain password as
 * UTF-8 bytes or the body of an HTTP GET to the configured URL. destroy deletes the entry at the
 * same path. All three derive the path through toMetaKvPath, so they accept only PassphraseId ids.
 */
package com.couchbase.analytics.auth;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.metakv.IKvEntry;
import com.couchbase.analytics.metakv.IMetaKvService;
import com.couchbase.analytics.util.TlsUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.util.LogRedactionUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * No results are cached; every resolve reads metakv again and, for REST entries, repeats the HTTP
 * call.
 */
public class ClusterPassphraseResolver implements IPassphraseResolver {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final IMetaKvService metaKvService;

    public ClusterPassphraseResolver(IMetaKvService metaKvService) {
        this.metaKvService = metaKvService;
    }

    @Override
    public byte[] resolve(IPassphraseId id) throws HyracksDataException {
        // A missing entry or unreadable JSON fails with IllegalStateException rather than
        // HyracksDataException.
        IKvEntry entry = metaKvService
                .get(toMetaKvPath(id))
                .orElseThrow(IllegalStateException::new);
        final Passphrase passphrase;
        try {
            passphrase = OBJECT_MAPPER.readValue(entry.getValue(), Passphrase.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The casts below rely on the deserialized subtype matching getType.
        switch (passphrase.getType()) {
            case PLAIN:
                // The password string is encoded as UTF-8, so characters outside ASCII are kept
                // in the returned bytes.
                return ((Passphrase.PlainPassphrase)passphrase).getPassword().getBytes(StandardCharsets.UTF_8);
            case REST:
                var restPassphrase = (Passphrase.RestPassphrase)passphrase;
                return handleRestResolve(id, restPassphrase);
            default:
                // Any type other than PLAIN or REST fails resolution here.
                throw new IllegalStateException("NYI: " + passphrase.getType());
        }
    }

    @Override
    public IPassphraseId register(Passphrase passphrase) throws HyracksDataException {
        return saveResolverInMetaKv(passphrase);
    }

    @Override
    public void destroy(IPassphraseId id) throws HyracksDataException {
        // Uses the same path as register and resolve, so an id removes only its own stored entry.
        metaKvService.delete(toMetaKvPath(id), null);
    }

    private IPassphraseId saveResolverInMetaKv(Passphrase entry) throws HyracksDataException {
        try {
            var id = allocateId();
            // A fresh random UUID per call makes reusing an existing path unlikely, and the entry
            // is written with addSensitive rather than a plain add.
            metaKvService.addSensitive(toMetaKvPath(id), OBJECT_MAPPER.writeValueAsBytes(entry));
            return id;
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Any other IPassphraseId implementation is rejected with an IllegalArgumentException that
     * carries its class name.
     */
    private String toMetaKvPath(IPassphraseId id) {
        Objects.requireNonNull(id, "id");
        if (id instanceof PassphraseId) {
            return "/cbas/passphrase/" + ((PassphraseId)id).stringValue();
        } else {
            throw new IllegalArgumentException(id.getClass().getName());
        }
    }

    private IPassphraseId allocateId() {
        UUID uuid = UUID.randomUUID();
        return new PassphraseId(uuid);
    }

    private byte[] handleRestResolve(IPassphraseId id, Passphrase.RestPassphrase restPassphrase) throws HyracksDataException {
        String url = restPassphrase.getUrl();
        int timeoutMillis = restPassphrase.getTimeout();
        var httpsOpts = restPassphrase.getHttpsOpts() ;
        // Peer verification stays on when no HTTPS options are given, and the same flag is passed
        // for both boolean arguments of getHttpClient.
        boolean verifyPeer = httpsOpts == null || httpsOpts.isVerifyPeer();
        LOGGER.debug("Resolving {} via rest url {}", id, url);
        var request = new HttpGet(url);
        // setHeader replaces any earlier header of the same name, so for a repeated name only the
        // last value is kept.
        restPassphrase.getHeaders().forEach(request::setHeader);
        // Both resources are closed after each call, so every resolve builds and disposes of its
        // own client.
        try (CloseableHttpClient httpClient = TlsUtil.getHttpClient(verifyPeer, verifyPeer, timeoutMillis);
             CloseableHttpResponse response = httpClient.execute(request)) {
            // Only 200 counts as success; other 2xx codes such as 204 are treated as errors too.
            if (response.getStatusLine().getStatusCode() != 200) {
                LOGGER.warn("Unexpected response from passphrase rest call to {}. Status code {} reason {}",
                        LogRedactionUtil.userData(url), response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                throw new AnalyticsHyracksException(ErrorCode.PASSPHRASE_RESOLUTION_ERROR, "", "unexpected status code " + response.getStatusLine().getStatusCode());
            }
            // EntityUtils decodes the body using the entity's charset, then the text is re-encoded
            // as UTF-8.
            return EntityUtils.toString(response.getEntity()).getBytes(StandardCharsets.UTF_8);
        } catch (AnalyticsHyracksException e) {
            throw e;
        } catch (Exception e) {
            throw new AnalyticsHyracksException(ErrorCode.PASSPHRASE_RESOLUTION_ERROR, e, "", String.valueOf(e));
        }
    }

    /**
     * A missing field yields defaultValue, and a field that asBoolean cannot read as a boolean
     * falls back to the same default.
     */
    private boolean getBooleanField(ObjectNode objectNode, String fieldName, boolean defaultValue) {
        var field = objectNode.get(fieldName);
        return field != null ? field.asBoolean(defaultValue) : defaultValue;
    }
}
