/*
 * Each case builds a spec of string-valued parameters. It then expects LinkUtils.validate to throw
 * a LinkValidationException that matches a given error code, or to return normally for a valid
 * spec. The codes come from two ErrorCode enums, the analytics one imported here and the asterix
 * one written out in full.
 */
package com.couchbase.analytics.util;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.common.exceptions.LinkValidationException;
import com.couchbase.analytics.metadata.Link.LinkType;

import org.apache.asterix.object.base.AdmObjectNode;
import org.apache.asterix.object.base.AdmStringNode;
import org.apache.hyracks.api.exceptions.IError;
import org.junit.Test;

/**
 * The rules a link's WITH clause (or the REST parameters) must meet before a link is created or
 * altered.
 */
public class LinkUtilsTest {

    /**
     * Names and values alternate. An odd count throws ArrayIndexOutOfBoundsException at the last
     * value. Every value is a string node, so "true" and "false" are strings too.
     */
    private static AdmObjectNode spec(String... nameValues) {
        AdmObjectNode spec = new AdmObjectNode();
        for (int i = 0; i < nameValues.length; i += 2) {
            spec.set(nameValues[i], new AdmStringNode(nameValues[i + 1]));
        }
        return spec;
    }

    private static void assertRefused(IError error, LinkType type, AdmObjectNode spec) {
        LinkValidationException e = assertThrows(LinkValidationException.class, () -> LinkUtils.validate(type, spec));
        // The error is checked with matches, not by the message text; the message only labels a
        // failure.
        assertTrue(e.getMessage(), e.matches(error));
    }

    @Test
    public void requiredAndUnknownParameters() throws Exception {
        // Keys with no region are refused as missing a required parameter. "bucket" is refused as
        // an unknown parameter even though region is given.
        assertRefused(ErrorCode.REQUIRED_LINK_PARAM, LinkType.S3, spec("accessKeyId", "a", "secretAccessKey", "s"));
        assertRefused(ErrorCode.INVALID_LINK_PARAM, LinkType.S3, spec("region", "us-east-1", "bucket", "b"));
        assertRefused(ErrorCode.REQUIRED_LINK_PARAM, LinkType.AZURE_BLOB, spec("accountName", "a"));
        assertRefused(ErrorCode.REQUIRED_LINK_PARAM, LinkType.CB_REMOTE, spec("encryption", "none"));
        // Region plus serviceEndpoint with no credentials passes.
        LinkUtils.validate(LinkType.S3, spec("region", "us-east-1", "serviceEndpoint", "http://127.0.0.1:1"));
    }

    @Test
    public void s3RegionAndKeyPair() {
        assertRefused(org.apache.asterix.common.exceptions.ErrorCode.S3_REGION_NOT_SUPPORTED, LinkType.S3,
                spec("region", "mars-north-1"));
        // An access key id on its own is refused because another parameter must come with it.
        assertRefused(org.apache.asterix.common.exceptions.ErrorCode.REQUIRED_PARAM_IF_PARAM_IS_PRESENT, LinkType.S3,
                spec("region", "us-east-1", "accessKeyId", "a"));
    }

    @Test
    public void remoteLinkEncryptionAndCredentials() throws Exception {
        // "some" is not a known encryption value.
        assertRefused(ErrorCode.UNKNOWN_ENCRY_VAL, LinkType.CB_REMOTE, spec("hostname", "h", "encryption", "some"));
        // half encryption with a username but no password lacks a parameter that this encryption
        // type needs.
        assertRefused(ErrorCode.REQ_PARAM_FOR_ENCRY_TYPE, LinkType.CB_REMOTE,
                spec("hostname", "h", "encryption", "half", "username", "u"));
        // none encryption refuses a certificate.
        assertRefused(ErrorCode.INVALID_PROPERTY_FOR_ENCRYPTION_TYPE, LinkType.CB_REMOTE,
                spec("hostname", "h", "encryption", "none", "username", "u", "password", "p", "certificate", "c"));
        // full encryption needs more than a username and password.
        assertRefused(ErrorCode.REQ_PARAM_FOR_ENCRY_TYPE, LinkType.CB_REMOTE,
                spec("hostname", "h", "encryption", "full", "username", "u", "password", "p"));
        // Offering both password and client-certificate authentication is refused.
        assertRefused(ErrorCode.MULTIPLE_AUTH_VAL, LinkType.CB_REMOTE, spec("hostname", "h", "encryption", "full",
                "certificate", "c", "username", "u", "password", "p", "clientCertificate", "cc", "clientKey", "k"));
        // A certificate with no credentials at all is refused for lack of authentication.
        assertRefused(ErrorCode.NO_AUTH_PARAM, LinkType.CB_REMOTE,
                spec("hostname", "h", "encryption", "full", "certificate", "c"));
        // half encryption with a username and password passes.
        LinkUtils.validate(LinkType.CB_REMOTE,
                spec("hostname", "h", "encryption", "half", "username", "u", "password", "p"));
    }

    @Test
    public void azureAuthenticationModes() throws Exception {
        String endpoint = "http://127.0.0.1:1/acct";
        // accountName without accountKey is refused as missing a companion parameter.
        assertRefused(org.apache.asterix.common.exceptions.ErrorCode.REQUIRED_PARAM_IF_PARAM_IS_PRESENT,
                LinkType.AZURE_BLOB, spec("endpoint", endpoint, "accountName", "a"));
        // accountKey and sharedAccessSignature may not be given together.
        assertRefused(org.apache.asterix.common.exceptions.ErrorCode.PARAM_NOT_ALLOWED_IF_PARAM_IS_PRESENT,
                LinkType.AZURE_BLOB,
                spec("endpoint", endpoint, "accountName", "a", "accountKey", "k", "sharedAccessSignature", "s"));
        // clientId with clientSecret still lacks a required parameter.
        assertRefused(ErrorCode.REQUIRED_LINK_PARAM, LinkType.AZURE_BLOB,
                spec("endpoint", endpoint, "clientId", "c", "clientSecret", "s"));
        // endpoint, accountName and accountKey together pass.
        LinkUtils.validate(LinkType.AZURE_BLOB, spec("endpoint", endpoint, "accountName", "a", "accountKey", "k"));
    }

    @Test
    public void gcsDefaultCredentials() {
        // The string "false" is refused as an invalid value for applicationDefaultCredentials.
        assertRefused(org.apache.asterix.common.exceptions.ErrorCode.INVALID_REQ_PARAM_VAL, LinkType.GCS,
                spec("applicationDefaultCredentials", "false"));
        // jsonCredentials is not allowed alongside applicationDefaultCredentials set to true.
        assertRefused(org.apache.asterix.common.exceptions.ErrorCode.PARAM_NOT_ALLOWED_IF_PARAM_IS_PRESENT,
                LinkType.GCS, spec("applicationDefaultCredentials", "true", "jsonCredentials", "{}"));
    }
}
