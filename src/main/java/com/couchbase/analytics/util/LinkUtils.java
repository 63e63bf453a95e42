/*
 * Validates parsed link specifications for each remote link type and renders stored links as JSON
 * for callers. validate sends a spec to a per-type step: it first checks required and known
 * parameter names, then enforces which authentication fields may appear together. queryLinks opens
 * a metadata transaction, finds the matching remote links and loads each one's details. It then
 * redacts secrets, reshapes certificate fields for the requested ApiVersion, and adds name, scope
 * and type before committing or aborting. The remaining helpers detect CLI requests and rewrite
 * parameter names in validation errors into option-flag form.
 */
package com.couchbase.analytics.util;

import com.couchbase.analytics.auth.Passphrase;
import com.couchbase.analytics.bootstrap.IAnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.INsServerHelper;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.common.exceptions.LinkValidationException;
import com.couchbase.analytics.external.ICbRemoteLinkDetails;
import com.couchbase.analytics.external.ILinkDetails;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.CbMetadataConstants;
import com.couchbase.analytics.metadata.Link;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Iterators;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.compiler.provider.ILangCompilationProvider;
import org.apache.asterix.lang.common.expression.FieldBinding;
import org.apache.asterix.lang.common.expression.RecordConstructor;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.bootstrap.MetadataBuiltinEntities;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.object.base.AdmBigIntNode;
import org.apache.asterix.object.base.AdmObjectNode;
import org.apache.asterix.object.base.AdmStringNode;
import org.apache.asterix.object.base.IAdmNode;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.exceptions.IError;
import org.apache.hyracks.api.exceptions.IFormattedException;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Holds only static constants and helpers; the logger and the single ObjectMapper are shared by
 * every call.
 */
public class LinkUtils {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Used by getLinkDetailsJSON to turn loaded details into trees and by queryLinks to create the
     * result array; it is never reconfigured here.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static final CbMetadataConstants.Parameter KEY_LINK_NAME = new CbMetadataConstants.Parameter("name");
    /**
     * Drop and alter need no parameter from this set, while create must at least name the link
     * type.
     */
    public static final CbMetadataConstants.Parameter[] KEY_DROP_LINK_REQUIRED_PARAMETERS = {};
    public static final CbMetadataConstants.Parameter[] KEY_ALTER_LINK_REQUIRED_PARAMETERS = {};
    public static final CbMetadataConstants.Parameter KEY_LINK_TYPE = new CbMetadataConstants.Parameter("type");
    public static final CbMetadataConstants.Parameter[] KEY_CREATE_LINK_REQUIRED_PARAMETERS = { KEY_LINK_TYPE };

    /**
     * V0 and V1 get the single-string certificate field added by fixupForTargetVersion, and V2
     * output is left as loaded. COMPAT is what the four-argument queryLinks uses.
     */
    public enum ApiVersion {
        V0, V1, V2;
        public static final ApiVersion COMPAT = V1;
        public static final ApiVersion LATEST = V2;
    }

    private LinkUtils() {
        // Throwing here also defeats reflective instantiation, not just ordinary constructor
        // calls.
        throw new AssertionError("do not instantiate");
    }

    /**
     * Builds one field binding per parameter, required ones first and then optional ones, each in
     * array order. Every Parameter decides from the map how its own binding is built, so an absent
     * map entry is handled by getFieldBinding, not here.
     */
    public static RecordConstructor createLinkWithClause(Map<CbMetadataConstants.Parameter, String> parameters,
            CbMetadataConstants.Parameter[] requiredParameters, CbMetadataConstants.Parameter[] optionalParameters,
            ILangCompilationProvider sqlppCompilationProvider) throws CompilationException {
        List<FieldBinding> list = new ArrayList<>();
        for (CbMetadataConstants.Parameter p : (CbMetadataConstants.Parameter[]) ArrayUtils.addAll(requiredParameters,
                optionalParameters)) {
            FieldBinding fieldBinding = p.getFieldBinding(parameters, sqlppCompilationProvider);
            list.add(fieldBinding);
        }
        return new RecordConstructor(list);
    }

    /**
     * A non-null name yields at most one link by direct lookup, while a null name lists every link
     * in the dataverse. The optional type filter then applies, and local links are always dropped.
     * For example, naming a CB_LOCAL link returns an empty list, not that link.
     */
    public static List<Link> findMatchingLinks(DataverseName dataverseName, String linkName, Link.LinkType linkType,
            MetadataTransactionContext mdTxnCtx) throws AlgebricksException {
        List<Link> links;
        if (linkName != null) {
            Link link = CBMetadataUtil.getLink(mdTxnCtx, dataverseName, linkName);
            if (link != null) {
                links = Collections.singletonList(link);

            } else {
                links = Collections.emptyList();
            }
        } else {
            links = CBMetadataUtil.getLinks(mdTxnCtx, dataverseName);
        }
        Stream<Link> linkStream = links.stream();
        if (linkType != null) {
            // A null linkType means no type filter, so every remote type passes.
            linkStream = linkStream.filter(candidate -> candidate.getType() == linkType);
        }
        linkStream = linkStream.filter(LinkUtils::isRemoteLink);
        links = linkStream.collect(Collectors.toList());
        return links;
    }

    /**
     * Anything other than CB_LOCAL counts as remote, which covers every type that validate and
     * getLinkDetailsJSON accept.
     */
    public static boolean isRemoteLink(Link link) {
        return link.getType() != Link.LinkType.CB_LOCAL;
    }

    /**
     * Loads the stored details through the loader matching the link type and returns empty when
     * the loader yields null; queryLinks turns that case into an inconsistent-state error. Name,
     * scope and type are put last, so they overwrite any same-named field that came from the
     * details.
     */
    public static Optional<ObjectNode> getLinkDetailsJSON(Link link, INsServerHelper nsServerHelper,
            ApiVersion version) throws HyracksDataException {
        ILinkDetails linkDetails;
        switch (link.getType()) {
            case CB_REMOTE:
                linkDetails = CBMetadataUtil.loadCbRemoteLinkDetails(link.getName(), nsServerHelper);
                break;
            case S3:
                linkDetails = CBMetadataUtil.loadS3LinkDetails(link.getName(), nsServerHelper);
                break;
            case AZURE_BLOB:
            case AZURE_DATA_LAKE:
                linkDetails = CBMetadataUtil.loadAzureLinkDetails(link.getName(), nsServerHelper);
                break;
            case GCS:
                linkDetails = CBMetadataUtil.loadGcsLinkDetails(link.getName(), nsServerHelper);
                break;
            default:
                // CB_LOCAL ends up here, which is why findMatchingLinks removes local links before
                // this is reached.
                throw new IllegalStateException("NYI: " + link.getType());
        }

        if (linkDetails == null) {
            return Optional.empty();
        }

        // Jackson bean serialization of the details object; the cast relies on every details type
        // serializing as a JSON object.
        ObjectNode linkNode = (ObjectNode) OBJECT_MAPPER.valueToTree(linkDetails);
        // Redaction runs on the tree, so the loaded details object itself is left untouched.
        redactSensitiveEntries(linkNode, link.getType());
        fixupForTargetVersion(linkNode, link.getType(), version);
        linkNode.put(KEY_LINK_NAME.getName(), link.getLinkName());
        linkNode.put(CbMetadataConstants.KEY_SCOPE.getName(), link.getDataverseName().getCanonicalForm());
        linkNode.put(KEY_LINK_TYPE.getName(), link.getType().getPublicId());
        return Optional.of(linkNode);
    }

    /**
     * Applies only to CB_REMOTE. For V0 and V1, the certificates array is joined with newlines
     * into the single certificate field; V0 also removes the array, while V1 keeps both. For
     * example, certificates ["A","B"] gives certificate "A\nB", and under V0 the output no longer
     * has certificates.
     */
    private static void fixupForTargetVersion(ObjectNode linkNode, Link.LinkType type, ApiVersion version) {
        if (type != Link.LinkType.CB_REMOTE) {
            return;
        }
        switch (version) {
            case V1:
            case V0: {
                String certificatesFieldName = CbMetadataConstants.CouchbaseRemote.KEY_CERTIFICATES.getName();
                String certificateFieldName = CbMetadataConstants.CouchbaseRemote.KEY_CERTIFICATE.getName();
                JsonNode certificates = version == ApiVersion.V0 ? linkNode.remove(certificatesFieldName)
                        : linkNode.get(certificatesFieldName);
                // An absent or JSON-null array writes nothing, so no empty certificate string
                // appears; when present, put overwrites any existing certificate value.
                if (certificates != null && !certificates.isNull()) {
                    linkNode.put(certificateFieldName, StreamSupport.stream(certificates.spliterator(), false)
                            .map(JsonNode::asText).collect(Collectors.joining("\n")));
                }
                break;
            }
            case V2:
                break;
            default:
                throw new IllegalStateException("NYI: " + version);
        }
    }

    /**
     * Replaces the value of each listed sensitive key with the shared redaction marker. A key that
     * is absent or explicitly null is left alone, so a null never turns into the marker. CB_REMOTE
     * additionally redacts secrets nested inside the client key passphrase object.
     */
    static void redactSensitiveEntries(ObjectNode linkNode, Link.LinkType type) {
        List<CbMetadataConstants.Parameter> sensitiveParams;
        switch (type) {
            case CB_REMOTE:
                sensitiveParams = CbMetadataConstants.CouchbaseRemote.SENSITIVE_PARAMETERS;
                redactCbClientPassphrasePassword(linkNode);
                break;
            case S3:
                sensitiveParams = CbMetadataConstants.AwsS3.SENSITIVE_PARAMETERS;
                break;
            case AZURE_BLOB:
            case AZURE_DATA_LAKE:
                sensitiveParams = CbMetadataConstants.Azure.SENSITIVE_PARAMETERS;
                break;
            case GCS:
                sensitiveParams = CbMetadataConstants.GCS.SENSITIVE_PARAMETERS;
                break;
            default:
                throw new IllegalStateException("NYI: " + type);
        }

        for (CbMetadataConstants.Parameter sensitiveParam : sensitiveParams) {
            String sensitiveKey = sensitiveParam.getName();
            // Checks presence before calling get, because get on a missing key returns null and
            // isNull would then fail.
            if (linkNode.has(sensitiveKey) && !linkNode.get(sensitiveKey).isNull()) {
                linkNode.set(sensitiveKey, RedactionUtil.REDACTED_SENSITIVE_ENTRY_VALUE);
            }
        }
    }

    /**
     * Redacts the "password" of a "plain" client key passphrase, or the Authorization entries in the
     * "headers" of a "rest" client key passphrase
     *
     * @param linkNode node containing link details
     */
    static void redactCbClientPassphrasePassword(ObjectNode linkNode) {
        JsonNode passphraseNode = linkNode.get(CbMetadataConstants.CouchbaseRemote.KEY_CLIENT_KEY_PASSPHRASE.getName());
        // No passphrase, or an explicit null one, leaves nothing to redact.
        if (passphraseNode == null || passphraseNode.isNull()) {
            return;
        }
        ObjectNode passphraseObject = (ObjectNode) passphraseNode;
        // The passphrase type decides where the secret lives; any type other than plain or rest
        // leaves the object unchanged.
        switch (passphraseObject.get("type").textValue()) {
            case "plain":
                passphraseObject.set("password", RedactionUtil.REDACTED_SENSITIVE_ENTRY_VALUE);
                break;
            case "rest":
                JsonNode headersNode = passphraseObject.get("headers");
                if (headersNode == null || headersNode.isNull()) {
                    return;
                }
                ObjectNode headersObject = (ObjectNode) headersNode;
                // Header names are matched case-insensitively, so "authorization" and
                // "AUTHORIZATION" are both redacted. The matching names are gathered first and
                // then each value is replaced in place.
                Set<String> authorizationFields = Stream
                        .of(Iterators.toArray(headersNode.fieldNames(), String.class))
                        .filter(headerName -> "Authorization".equalsIgnoreCase(headerName))
                        .collect(Collectors.toSet());
                authorizationFields
                        .forEach(field -> headersObject.set(field, RedactionUtil.REDACTED_SENSITIVE_ENTRY_VALUE));
        }
    }

    /**
     * Each branch checks parameter names first and semantics second, so a missing or unknown name
     * is reported before any value-level error. Types without a validator, such as CB_LOCAL, are
     * rejected outright.
     */
    public static void validate(Link.LinkType linkType, AdmObjectNode linkSpec) throws LinkValidationException {
        switch (linkType) {
            case CB_REMOTE:
                validateCbRemoteLink(linkSpec);
                break;
            case S3:
                validateS3Link(linkSpec);
                break;
            case AZURE_BLOB:
            case AZURE_DATA_LAKE:
                validateAzureLink(linkSpec);
                break;
            case GCS:
                validateGCSLink(linkSpec);
                break;
            default:
                throw new IllegalArgumentException("Invalid link type");
        }
    }

    private static void validateCbRemoteLink(AdmObjectNode linkSpec) throws LinkValidationException {
        Set<String> paramNames = linkSpec.getFieldNames();
        ensureParameters(paramNames, CbMetadataConstants.CouchbaseRemote.REQUIRED_PARAMETERS,
                CbMetadataConstants.CouchbaseRemote.knownParameters::contains);
        validateCouchbaseRemoteLink(linkSpec);
    }

    private static void validateS3Link(AdmObjectNode linkSpec) throws LinkValidationException {
        ensureParameters(linkSpec.getFieldNames(), CbMetadataConstants.AwsS3.REQUIRED_PARAMETERS,
                CbMetadataConstants.AwsS3.knownParameters::contains);
        doValidateS3Link(linkSpec);
    }

    private static void validateAzureLink(AdmObjectNode linkSpec) throws LinkValidationException {
        ensureParameters(linkSpec.getFieldNames(), CbMetadataConstants.Azure.REQUIRED_PARAMETERS,
                CbMetadataConstants.Azure.knownParameters::contains);
        doValidateAzureLink(linkSpec);
    }

    private static void validateGCSLink(AdmObjectNode linkSpec) throws LinkValidationException {
        ensureParameters(linkSpec.getFieldNames(), CbMetadataConstants.GCS.REQUIRED_PARAMETERS,
                CbMetadataConstants.GCS.knownParameters::contains);
        doValidateGcsLink(linkSpec);
    }

    /**
     * The required check runs before the known-name check. For example, spec names {a, x} with
     * required {a, b} report REQUIRED_LINK_PARAM for b even if x is unknown. Only one offending
     * name is reported per call, and findAny does not promise which one when several are wrong.
     */
    private static void ensureParameters(Set<String> linkSpec, CbMetadataConstants.Parameter[] requiredParams,
            Predicate<String> isKnown) throws LinkValidationException {
        Optional<CbMetadataConstants.Parameter> required =
                Stream.of(requiredParams).filter(p -> !linkSpec.contains(p.getName())).findAny();
        if (required.isPresent()) {
            throw LinkValidationException.of(ErrorCode.REQUIRED_LINK_PARAM, required.get().getName());
        }

        Optional<String> invalid = linkSpec.stream().filter(p -> !isKnown.test(p)).findAny();
        if (invalid.isPresent()) {
            throw LinkValidationException.of(ErrorCode.INVALID_LINK_PARAM, invalid.get());
        }
    }

    /**
     * Encryption defaults to NONE when the field is absent, but an explicit null or any non-string
     * is rejected, as is an unrecognised string. The resulting encryption mode then decides which
     * credential and certificate fields are mandatory or forbidden.
     */
    private static void validateCouchbaseRemoteLink(AdmObjectNode linkSpec) throws LinkValidationException {
        String encryptionId = ICbRemoteLinkDetails.Encryption.NONE.getPublicId();
        IAdmNode encNode = linkSpec.get(CbMetadataConstants.CouchbaseRemote.KEY_ENCRYPTION.getName());
        if (encNode != null) {
            if (encNode.getType() != ATypeTag.STRING) {
                throw LinkValidationException.of(ErrorCode.UNKNOWN_ENCRY_VAL, encNode.toString());
            }
            encryptionId = ((AdmStringNode) encNode).get();
        }
        ICbRemoteLinkDetails.Encryption encryption = ICbRemoteLinkDetails.Encryption.findByPublicId(encryptionId);
        if (encryption == null) {
            throw LinkValidationException.of(ErrorCode.UNKNOWN_ENCRY_VAL, encryptionId);
        }
        switch (encryption) {
            // Without full encryption, username and password are mandatory, and every certificate,
            // client key and passphrase field must be absent or null.
            case NONE:
            case HALF:
                ensureParameter(CbMetadataConstants.CouchbaseRemote.KEY_USER_NAME, linkSpec, encryption);
                ensureParameter(CbMetadataConstants.CouchbaseRemote.KEY_PASSWORD, linkSpec, encryption);
                for (CbMetadataConstants.Parameter parameter : Arrays.asList(
                        CbMetadataConstants.CouchbaseRemote.KEY_CERTIFICATE,
                        CbMetadataConstants.CouchbaseRemote.KEY_CERTIFICATES,
                        CbMetadataConstants.CouchbaseRemote.KEY_CLIENT_CERTIFICATE,
                        CbMetadataConstants.CouchbaseRemote.KEY_CLIENT_KEY,
                        CbMetadataConstants.CouchbaseRemote.KEY_CLIENT_KEY_PASSPHRASE)) {
                    if (isNotNull(linkSpec, parameter)) {
                        throw LinkValidationException.of(ErrorCode.INVALID_PROPERTY_FOR_ENCRYPTION_TYPE,
                                parameter.getName(), encryptionId);
                    }
                }
                break;
            // Full encryption needs at least one server certificate field, in either the single or
            // the array form, plus exactly one client authentication method: credentials or a
            // client certificate.
            case FULL:
                boolean hasCertificate =
                        isNotNull(linkSpec, CbMetadataConstants.CouchbaseRemote.KEY_CERTIFICATE);
                boolean hasCertificates =
                        isNotNull(linkSpec, CbMetadataConstants.CouchbaseRemote.KEY_CERTIFICATES);
                if ((!hasCertificate && !hasCertificates)) {
                    throw LinkValidationException.of(ErrorCode.REQ_PARAM_FOR_ENCRY_TYPE,
                            CbMetadataConstants.CouchbaseRemote.KEY_CERTIFICATES.getName(), encryption.getPublicId());
                }

                // One field of a pair is enough to pick a mode, and the mode's checks below then
                // demand the other. For example, username alone fails on password, while username
                // plus client key fails with MULTIPLE_AUTH_VAL.
                boolean usingCredentials =
                        isNotNull(linkSpec, CbMetadataConstants.CouchbaseRemote.KEY_USER_NAME)
                                || isNotNull(linkSpec, CbMetadataConstants.CouchbaseRemote.KEY_PASSWORD);
                boolean usingCertificates =
                        isNotNull(linkSpec, CbMetadataConstants.CouchbaseRemote.KEY_CLIENT_CERTIFICATE)
                                || isNotNull(linkSpec, CbMetadataConstants.CouchbaseRemote.KEY_CLIENT_KEY);
                if (usingCertificates && usingCredentials) {
                    throw LinkValidationException.of(ErrorCode.MULTIPLE_AUTH_VAL);
                } else if (!usingCertificates && !usingCredentials) {
                    throw LinkValidationException.of(ErrorCode.NO_AUTH_PARAM);
                }

                // validations of credentials auth
                if (usingCredentials) {
                    ensureCbLinkAuthSpecificParameter(CbMetadataConstants.CouchbaseRemote.KEY_USER_NAME, linkSpec,
                            encryption, "credential");
                    ensureCbLinkAuthSpecificParameter(CbMetadataConstants.CouchbaseRemote.KEY_PASSWORD, linkSpec,
                            encryption, "credential");
                    // A key passphrase only makes sense with a client key, so it is rejected under
                    // credential auth.
                    if (isNotNull(linkSpec, CbMetadataConstants.CouchbaseRemote.KEY_CLIENT_KEY_PASSPHRASE)) {
                        throw LinkValidationException.of(ErrorCode.INVALID_PROPERTY_FOR_ENCRYPTION_TYPE,
                                CbMetadataConstants.CouchbaseRemote.KEY_CLIENT_KEY_PASSPHRASE.getName(), encryptionId);
                    }
                }

                // validation of certificate auth
                if (usingCertificates) {
                    ensureCbLinkAuthSpecificParameter(CbMetadataConstants.CouchbaseRemote.KEY_CLIENT_CERTIFICATE,
                            linkSpec, encryption, "certificate");
                    ensureCbLinkAuthSpecificParameter(CbMetadataConstants.CouchbaseRemote.KEY_CLIENT_KEY, linkSpec,
                            encryption, "certificate");

                    // validate passphrase if provided
                    if (isNotNull(linkSpec, CbMetadataConstants.CouchbaseRemote.KEY_CLIENT_KEY_PASSPHRASE)) {
                        IAdmNode passphraseNode =
                                linkSpec.get(CbMetadataConstants.CouchbaseRemote.KEY_CLIENT_KEY_PASSPHRASE.getName());
                        // Only the passphrase's shape is checked here; the password or URL is
                        // never used during validation.
                        validatePassphrase(passphraseNode);
                    }
                }
                break;
        }
    }

    /**
     * Requires an object with a string type. Plain needs a password, and rest needs a url, an
     * optional httpsOpts object whose verifyPeer must be boolean, and an optional integer timeout.
     * Only the presence of password and url is checked, not their value types, and an unrecognised
     * type string is reported as unsupported.
     */
    private static void validatePassphrase(IAdmNode passphraseNode) throws LinkValidationException {
        if (!passphraseNode.isObject()) {
            throw LinkValidationException.of(ErrorCode.MALFORMED_PASSPHRASE,
                    "passphrase is not a well-formed JSON object");
        }
        AdmObjectNode privateKeyPassphrase = (AdmObjectNode) passphraseNode;
        IAdmNode typeNode = privateKeyPassphrase.get("type");
        if (typeNode == null) {
            throw LinkValidationException.of(ErrorCode.MALFORMED_PASSPHRASE, "passphrase does not specify 'type'");
        }
        if (typeNode.getType() != ATypeTag.STRING) {
            throw LinkValidationException.of(ErrorCode.MALFORMED_PASSPHRASE, "passphrase type is not a string");
        }

        String passphraseTypeId = ((AdmStringNode) typeNode).get();
        Passphrase.PassphraseType passphraseType = Passphrase.PassphraseType.findByPublicId(passphraseTypeId);
        switch (passphraseType) {
            case PLAIN:
                if (privateKeyPassphrase.get("password") == null) {
                    throw LinkValidationException.of(ErrorCode.MALFORMED_PASSPHRASE,
                            "passphrase does not specify 'password' for type 'plain'");
                }
                break;
            case REST:
                if (privateKeyPassphrase.get("url") == null) {
                    throw LinkValidationException.of(ErrorCode.MALFORMED_PASSPHRASE,
                            "passphrase does not specify 'url' for type 'rest'");
                }

                // this option is accepted but ignored
                if (privateKeyPassphrase.get("addressFamily") != null) {
                    LOGGER.info("'addressFamily' for 'rest' passphrase is ignored");
                }

                IAdmNode httpsOpts = privateKeyPassphrase.get("httpsOpts");
                if (httpsOpts != null) {
                    if (!httpsOpts.isObject()) {
                        throw LinkValidationException.of(ErrorCode.MALFORMED_PASSPHRASE,
                                "'httpsOpts' specified for type 'rest' is not a JSON object");
                    }

                    IAdmNode verifyPeer = ((AdmObjectNode) httpsOpts).get("verifyPeer");
                    if (verifyPeer != null && verifyPeer.getType() != ATypeTag.BOOLEAN) {
                        throw LinkValidationException.of(ErrorCode.MALFORMED_PASSPHRASE,
                                "'verifyPeer' https option specified for type 'rest' is not a boolean");
                    }
                }

                IAdmNode timeout = privateKeyPassphrase.get("timeout");
                // The timeout must carry the BIGINT tag and fit in a Java int. For example,
                // 3000000000 exceeds 2147483647 and is rejected, and a value of 5.0 fails on its
                // tag, not its range.
                if (timeout != null && (timeout.getType() != ATypeTag.BIGINT
                        || ((AdmBigIntNode) timeout).get() > Integer.MAX_VALUE
                        || ((AdmBigIntNode) timeout).get() < Integer.MIN_VALUE)) {
                    throw LinkValidationException.of(ErrorCode.MALFORMED_PASSPHRASE,
                            "'timeout' option specified for type 'rest' is not an integer");
                }
                break;

            // UNKNOWN is what findByPublicId reports for a type string it does not recognise, and
            // the original string goes into the error.
            case UNKNOWN:
                throw LinkValidationException.of(ErrorCode.UNSUPPORTED_PASSPHRASE_TYPE, passphraseTypeId);

            default:
                throw new IllegalStateException("NYI: " + passphraseType);
        }
    }

    /**
     * The region must be one of the region ids listed in the AWS SDK's S3 service metadata. The
     * access key id and secret access key must come as a pair, either both or neither. For
     * example, a key id with no secret raises an error that names the secret as required because
     * the key id is present.
     */
    private static void doValidateS3Link(AdmObjectNode linkSpec) throws LinkValidationException {
        String regionId = ((AdmStringNode) linkSpec.get(CbMetadataConstants.AwsS3.REGION_PARAM.getName())).get();
        // The list comes from the SDK's service metadata, so the set of accepted regions follows
        // the SDK on the classpath.
        List<Region> regions = S3Client.serviceMetadata().regions();
        Optional<Region> selectedRegion = regions.stream().filter(region -> region.id().equals(regionId)).findFirst();
        if (selectedRegion.isEmpty()) {
            throw LinkValidationException.of(org.apache.asterix.common.exceptions.ErrorCode.S3_REGION_NOT_SUPPORTED,
                    regionId);
        }

        // both key id and secret must be provided at the same time or none of them is given
        if (isNotNull(linkSpec, CbMetadataConstants.AwsS3.ACCESS_KEY_ID_PARAM) != isNotNull(linkSpec,
                CbMetadataConstants.AwsS3.SECRET_ACCESS_KEY_PARAM)) {
            if (isNotNull(linkSpec, CbMetadataConstants.AwsS3.ACCESS_KEY_ID_PARAM)) {
                throw LinkValidationException.of(
                        org.apache.asterix.common.exceptions.ErrorCode.REQUIRED_PARAM_IF_PARAM_IS_PRESENT,
                        CbMetadataConstants.AwsS3.SECRET_ACCESS_KEY_PARAM.getName(),
                        CbMetadataConstants.AwsS3.ACCESS_KEY_ID_PARAM.getName());
            }
            throw LinkValidationException.of(
                    org.apache.asterix.common.exceptions.ErrorCode.REQUIRED_PARAM_IF_PARAM_IS_PRESENT,
                    CbMetadataConstants.AwsS3.ACCESS_KEY_ID_PARAM.getName(),
                    CbMetadataConstants.AwsS3.SECRET_ACCESS_KEY_PARAM.getName());
        }
    }

    /**
     * Chooses the authentication mode by precedence: account name or key, then shared access
     * signature, then managed identity, then client id. Each mode rejects the fields of the modes
     * after it. When no client id is given, the final block rejects stray client or tenant fields,
     * and a spec with no authentication field at all passes.
     */
    private static void doValidateAzureLink(AdmObjectNode linkSpec) throws LinkValidationException {
        // Either account field selects account mode, and the two checks below then require both.
        if (isNotNull(linkSpec, CbMetadataConstants.Azure.ACCOUNT_KEY_PARAM)
                || isNotNull(linkSpec, CbMetadataConstants.Azure.ACCOUNT_NAME_PARAM)) {
            // account authentication
            if (!isNotNull(linkSpec, CbMetadataConstants.Azure.ACCOUNT_NAME_PARAM)) {
                throw LinkValidationException.of(
                        org.apache.asterix.common.exceptions.ErrorCode.REQUIRED_PARAM_IF_PARAM_IS_PRESENT,
                        CbMetadataConstants.Azure.ACCOUNT_NAME_PARAM.getName(),
                        CbMetadataConstants.Azure.ACCOUNT_KEY_PARAM.getName());
            }
            if (!isNotNull(linkSpec, CbMetadataConstants.Azure.ACCOUNT_KEY_PARAM)) {
                throw LinkValidationException.of(
                        org.apache.asterix.common.exceptions.ErrorCode.REQUIRED_PARAM_IF_PARAM_IS_PRESENT,
                        CbMetadataConstants.Azure.ACCOUNT_KEY_PARAM.getName(),
                        CbMetadataConstants.Azure.ACCOUNT_NAME_PARAM.getName());
            }
            // The conflict reported is the first non-null field in argument order. For example,
            // with account fields plus tenant id and client id both set, client id is named.
            Optional<CbMetadataConstants.Parameter> provided = getFirstNotNull(linkSpec,
                    CbMetadataConstants.Azure.SHARED_ACCESS_SIGNATURE_PARAM,
                    CbMetadataConstants.Azure.MANAGED_IDENTITY_ID_PARAM, CbMetadataConstants.Azure.CLIENT_ID_PARAM,
                    CbMetadataConstants.Azure.CLIENT_SECRET_PARAM, CbMetadataConstants.Azure.CLIENT_CERTIFICATE_PARAM,
                    CbMetadataConstants.Azure.CLIENT_CERTIFICATE_PASSWORD_PARAM,
                    CbMetadataConstants.Azure.TENANT_ID_PARAM);
            if (provided.isPresent()) {
                throw LinkValidationException.of(
                        org.apache.asterix.common.exceptions.ErrorCode.PARAM_NOT_ALLOWED_IF_PARAM_IS_PRESENT,
                        provided.get().getName(), CbMetadataConstants.Azure.ACCOUNT_KEY_PARAM.getName());
            }
        } else {
            if (isNotNull(linkSpec, CbMetadataConstants.Azure.SHARED_ACCESS_SIGNATURE_PARAM)) {
                // shared access signature authentication
                Optional<CbMetadataConstants.Parameter> provided = getFirstNotNull(linkSpec,
                        CbMetadataConstants.Azure.MANAGED_IDENTITY_ID_PARAM, CbMetadataConstants.Azure.CLIENT_ID_PARAM,
                        CbMetadataConstants.Azure.CLIENT_SECRET_PARAM,
                        CbMetadataConstants.Azure.CLIENT_CERTIFICATE_PARAM,
                        CbMetadataConstants.Azure.CLIENT_CERTIFICATE_PASSWORD_PARAM,
                        CbMetadataConstants.Azure.TENANT_ID_PARAM);
                if (provided.isPresent()) {
                    throw LinkValidationException.of(
                            org.apache.asterix.common.exceptions.ErrorCode.PARAM_NOT_ALLOWED_IF_PARAM_IS_PRESENT,
                            provided.get().getName(), CbMetadataConstants.Azure.SHARED_ACCESS_SIGNATURE_PARAM.getName());
                }
            } else if (isNotNull(linkSpec, CbMetadataConstants.Azure.MANAGED_IDENTITY_ID_PARAM)) {
                // managed identity authentication
                Optional<CbMetadataConstants.Parameter> provided = getFirstNotNull(linkSpec,
                        CbMetadataConstants.Azure.CLIENT_ID_PARAM, CbMetadataConstants.Azure.CLIENT_SECRET_PARAM,
                        CbMetadataConstants.Azure.CLIENT_CERTIFICATE_PARAM,
                        CbMetadataConstants.Azure.CLIENT_CERTIFICATE_PASSWORD_PARAM,
                        CbMetadataConstants.Azure.TENANT_ID_PARAM);
                if (provided.isPresent()) {
                    throw LinkValidationException.of(
                            org.apache.asterix.common.exceptions.ErrorCode.PARAM_NOT_ALLOWED_IF_PARAM_IS_PRESENT,
                            provided.get().getName(), CbMetadataConstants.Azure.MANAGED_IDENTITY_ID_PARAM.getName());
                }
            } else if (isNotNull(linkSpec, CbMetadataConstants.Azure.CLIENT_ID_PARAM)) {
                // client id, tenant id authentication
                if (isNotNull(linkSpec, CbMetadataConstants.Azure.CLIENT_SECRET_PARAM) == isNotNull(linkSpec,
                        CbMetadataConstants.Azure.CLIENT_CERTIFICATE_PARAM)) {
                    if (isNotNull(linkSpec, CbMetadataConstants.Azure.CLIENT_SECRET_PARAM)) {
                        throw LinkValidationException.of(
                                org.apache.asterix.common.exceptions.ErrorCode.PARAMETERS_NOT_ALLOWED_AT_SAME_TIME,
                                CbMetadataConstants.Azure.CLIENT_SECRET_PARAM.getName(),
                                CbMetadataConstants.Azure.CLIENT_CERTIFICATE_PARAM.getName());
                    }
                    throw LinkValidationException.of(
                            org.apache.asterix.common.exceptions.ErrorCode.REQUIRED_PARAM_OR_PARAM_IF_PARAM_IS_PRESENT,
                            CbMetadataConstants.Azure.CLIENT_SECRET_PARAM.getName(),
                            CbMetadataConstants.Azure.CLIENT_CERTIFICATE_PARAM.getName(),
                            CbMetadataConstants.Azure.CLIENT_ID_PARAM.getName());
                }

                // Client id auth always needs a tenant id, whichever of secret or certificate is
                // used.
                if (!isNotNull(linkSpec, CbMetadataConstants.Azure.TENANT_ID_PARAM)) {
                    throw LinkValidationException.of(ErrorCode.REQUIRED_LINK_PARAM,
                            CbMetadataConstants.Azure.TENANT_ID_PARAM.getName());
                }

                // Exactly one of secret or certificate is set by now, so this catches a
                // certificate password paired with a secret instead of a certificate.
                if (isNotNull(linkSpec, CbMetadataConstants.Azure.CLIENT_CERTIFICATE_PASSWORD_PARAM)
                        && isNotNull(linkSpec, CbMetadataConstants.Azure.CLIENT_SECRET_PARAM)) {
                    throw LinkValidationException.of(
                            org.apache.asterix.common.exceptions.ErrorCode.PARAM_NOT_ALLOWED_IF_PARAM_IS_PRESENT,
                            CbMetadataConstants.Azure.CLIENT_CERTIFICATE_PASSWORD_PARAM.getName(),
                            CbMetadataConstants.Azure.CLIENT_SECRET_PARAM.getName());
                }
            }
            // Runs for every non-account mode. After the shared access signature or managed
            // identity branches these fields were already rejected, so this mainly catches specs
            // with no mode field. For example, a tenant id alone raises "client id required
            // because tenant id is present".
            if (!isNotNull(linkSpec, CbMetadataConstants.Azure.CLIENT_ID_PARAM)) {
                // No client id, no managed identity, No shared access signature, no account_key authentication
                Optional<CbMetadataConstants.Parameter> param = Stream
                        .of(CbMetadataConstants.Azure.CLIENT_SECRET_PARAM,
                                CbMetadataConstants.Azure.CLIENT_CERTIFICATE_PARAM,
                                CbMetadataConstants.Azure.CLIENT_CERTIFICATE_PASSWORD_PARAM,
                                CbMetadataConstants.Azure.TENANT_ID_PARAM)
                        .filter(field -> isNotNull(linkSpec, field)).findFirst();
                if (param.isPresent()) {
                    throw LinkValidationException.of(
                            org.apache.asterix.common.exceptions.ErrorCode.REQUIRED_PARAM_IF_PARAM_IS_PRESENT,
                            CbMetadataConstants.Azure.CLIENT_ID_PARAM.getName(), param.get().getName());
                }
            }
        }
    }

    /**
     * Only the application default credentials field is constrained. Its string value must equal
     * "true" ignoring case, so "TRUE" passes and "yes" fails, and JSON credentials must then be
     * absent. Without that field, any mix passes here.
     */
    private static void doValidateGcsLink(AdmObjectNode linkSpec) throws LinkValidationException {
        if (isNotNull(linkSpec, CbMetadataConstants.GCS.APPLICATION_DEFAULT_CREDENTIALS)) {
            String value =
                    ((AdmStringNode) linkSpec.get(CbMetadataConstants.GCS.APPLICATION_DEFAULT_CREDENTIALS.getName())).get();
            if (!value.equalsIgnoreCase("true")) {
                throw LinkValidationException.of(org.apache.asterix.common.exceptions.ErrorCode.INVALID_REQ_PARAM_VAL,
                        CbMetadataConstants.GCS.APPLICATION_DEFAULT_CREDENTIALS.getName(), value);
            }
            if (isNotNull(linkSpec, CbMetadataConstants.GCS.JSON_CREDENTIALS_PARAM)) {
                throw LinkValidationException.of(
                        org.apache.asterix.common.exceptions.ErrorCode.PARAM_NOT_ALLOWED_IF_PARAM_IS_PRESENT,
                        CbMetadataConstants.GCS.JSON_CREDENTIALS_PARAM.getName(),
                        CbMetadataConstants.GCS.APPLICATION_DEFAULT_CREDENTIALS.getName());
            }
        }
    }

    private static boolean isNull(AdmObjectNode linkSpec, CbMetadataConstants.Parameter param) {
        return !isNotNull(linkSpec, param);
    }

    /**
     * An explicit ADM null counts the same as a missing field throughout validation, so
     * {"password": null} is treated as having no password.
     */
    private static boolean isNotNull(AdmObjectNode linkSpec, CbMetadataConstants.Parameter param) {
        return linkSpec.contains(param.getName()) && linkSpec.get(param.getName()).getType() != ATypeTag.NULL;
    }

    /**
     * Uses the same present-and-not-null test as isNotNull and returns the first match in argument
     * order, which decides the field named in conflict errors.
     */
    private static Optional<CbMetadataConstants.Parameter> getFirstNotNull(AdmObjectNode linkSpec,
            CbMetadataConstants.Parameter... parameters) {
        return Arrays.stream(parameters)
                .filter(parameter -> linkSpec.contains(parameter.getName())
                        && linkSpec.get(parameter.getName()).getType() != ATypeTag.NULL)
                .findFirst();
    }

    /**
     * The error names the parameter, the encryption id and the auth mode label, "credential" or
     * "certificate", so the message tells which mode made the field mandatory.
     */
    private static void ensureCbLinkAuthSpecificParameter(CbMetadataConstants.Parameter param,
            AdmObjectNode linkSpec, ICbRemoteLinkDetails.Encryption encryption, String authType)
            throws LinkValidationException {
        if (!isNotNull(linkSpec, param)) {
            throw LinkValidationException.of(ErrorCode.REQ_PARAM_FOR_ENCRY_TYPE_AUTH_BASED,
                    param.getName(), encryption.getPublicId(), authType);
        }
    }

    /**
     * Used for the username and password demanded by the NONE and HALF encryption modes; the error
     * carries no auth mode label.
     */
    private static void ensureParameter(CbMetadataConstants.Parameter param, AdmObjectNode linkSpec,
            ICbRemoteLinkDetails.Encryption encryption) throws LinkValidationException {
        if (!isNotNull(linkSpec, param)) {
            throw LinkValidationException.of(ErrorCode.REQ_PARAM_FOR_ENCRY_TYPE, param.getName(),
                    encryption.getPublicId());
        }
    }

    public static ArrayNode queryLinks(IAnalyticsCcApplicationContext appCtx, DataverseName dataverse, String linkName,
            Link.LinkType type) throws AlgebricksException, RemoteException, HyracksDataException {
        // Callers that pass no version get COMPAT, which is V1, so certificates appear in both
        // array and single-string form.
        return queryLinks(appCtx, dataverse, linkName, type, ApiVersion.COMPAT);
    }

    /**
     * One metadata transaction covers both the lookup and the detail loading. If any matched link
     * has no stored details, the whole call fails with INCONSISTENT_LINK_STATE and returns no
     * partial array. The provider's locks are released in finally on every path.
     */
    public static ArrayNode queryLinks(IAnalyticsCcApplicationContext appCtx, DataverseName dataverse, String linkName,
            Link.LinkType type, ApiVersion version)
            throws AlgebricksException, RemoteException, HyracksDataException {
        INsServerHelper nsServerHelper = appCtx.getNsServerHelper();
        MetadataTransactionContext mdTxnCtx = null;
        // Created so the transaction context is attached to a provider whose locks can be released
        // in finally.
        MetadataProvider metadataProvider = MetadataProvider.create(appCtx, MetadataBuiltinEntities.DEFAULT_DATAVERSE);
        try {
            mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
            metadataProvider.setMetadataTxnContext(mdTxnCtx);
            List<Link> links = findMatchingLinks(dataverse, linkName, type, mdTxnCtx);
            ArrayNode result = OBJECT_MAPPER.createArrayNode();
            for (Link link : links) {
                Optional<ObjectNode> linkDetails = getLinkDetailsJSON(link, nsServerHelper, version);
                if (linkDetails.isEmpty()) {
                    throw new AnalyticsHyracksException(ErrorCode.INCONSISTENT_LINK_STATE, link.getName());
                }
                result.add(linkDetails.get());
            }
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            return result;

        } catch (Exception ex) {
            try {
                MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            } catch (Exception ex2) {
                ex.addSuppressed(ex2);
            }
            throw ex;
        } finally {
            metadataProvider.getLocks().unlock();
        }
    }

    /**
     * A missing User-Agent defaults to the empty string, so such requests are never treated as
     * coming from the CLI.
     */
    public static boolean isCliRequest(IServletRequest request) {
        return request.getHeader("User-Agent", "").startsWith("couchbase-cli");
    }

    /**
     * Only the three missing-parameter error codes are changed; any other throwable is returned as
     * is. The first message parameter is rewritten into option form, written back into the array
     * from getParams, and a new LinkValidationException is built with the same error. Username and
     * password get a "--link-" prefix, for example "--link-password".
     */
    public static Throwable fixupCliParameterNames(Throwable t) {
        if (t instanceof IFormattedException && ((IFormattedException) t).matchesAny(ErrorCode.REQUIRED_LINK_PARAM,
                ErrorCode.REQ_PARAM_FOR_ENCRY_TYPE, ErrorCode.REQ_PARAM_FOR_ENCRY_TYPE_AUTH_BASED)) {
            IFormattedException fe = (IFormattedException) t;
            Serializable[] params = fe.getParams();
            Optional<IError> error = fe.getError();
            if (params.length > 0 && error.isPresent()) {
                String param = (String) params[0];
                switch (param) {
                    case "username":
                    case "password":
                        param = "--link-" + param;
                        break;
                    default:
                        // Puts a hyphen before each uppercase letter and then lowercases the whole
                        // name, so "accessKeyId" becomes "--access-key-id".
                        param = "--" + param.replaceAll("([A-Z])", "-$1").toLowerCase();
                        break;
                }
                params[0] = param;
                t = LinkValidationException.of(error.get(), params);
            }
        }
        return t;
    }
}
