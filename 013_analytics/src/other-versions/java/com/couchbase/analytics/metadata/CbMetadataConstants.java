/*
 * Central names for the CB metadata extension and the parameter keys accepted when defining links.
 * Each link kind (Couchbase remote, S3, Azure Blob) has a nested holder that groups its Parameter
 * constants into required, optional and sensitive lists. Each holder derives a set of all known
 * parameter names from its required and optional arrays via createParamsNames. Parameter turns a
 * link's stored settings map into query field bindings, one name/value pair per parameter.
 */
package com.couchbase.analytics.metadata;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.asterix.common.api.ExtensionId;
import org.apache.asterix.lang.common.base.Literal;
import org.apache.asterix.lang.common.expression.FieldBinding;
import org.apache.asterix.lang.common.expression.LiteralExpr;
import org.apache.asterix.lang.common.literal.NullLiteral;
import org.apache.asterix.lang.common.literal.StringLiteral;
import org.apache.asterix.metadata.api.ExtensionMetadataDatasetId;

public class CbMetadataConstants {
    public static final String CB_METADATA_EXTENSION_NAME = "CB";
    public static final ExtensionId CB_METADATA_EXTENSION_ID = new ExtensionId(CB_METADATA_EXTENSION_NAME, 0);
    public static final int DATAVERSE_NAME_PART_LIMIT = 2;

    public static final String INDEX_NAME_LINK = "Link";
    /**
     * Link.getDatasetId returns this id, so Link entities are stored in the metadata dataset named
     * Link under the CB extension.
     */
    public static final ExtensionMetadataDatasetId CB_LINK_DATASET_ID =
            new ExtensionMetadataDatasetId(CB_METADATA_EXTENSION_ID, INDEX_NAME_LINK);

    /**
     * Although deprecated, it is still listed in every OPTIONAL_PARAMETERS array below, so
     * "dataverse" stays a known name for all three link kinds.
     */
    @Deprecated
    public static final Parameter KEY_DATAVERSE = new Parameter("dataverse");

    public static final Parameter KEY_SCOPE = new Parameter("scope");

    /**
     * Throwing AssertionError makes even reflective instantiation fail; the same pattern guards
     * each nested holder.
     */
    private CbMetadataConstants() {
        throw new AssertionError("do not instantiate");
    }

    public static final class CouchbaseRemote {
        private CouchbaseRemote() {
            throw new AssertionError("do not instantiate");
        }

        // required
        public static final Parameter KEY_HOST_NAME = new Parameter("hostname");

        public static final Parameter KEY_ENCRYPTION = new Parameter("encryption");

        /**
         * Static fields initialize in textual order, so these arrays must stay above the
         * knownParameters field that reads them; moved below it, createParamsNames would be handed
         * null arrays.
         */
        public static final Parameter[] REQUIRED_PARAMETERS = new Parameter[] { KEY_HOST_NAME, KEY_ENCRYPTION };

        // optional
        public static final Parameter KEY_USER_NAME = new Parameter("username");

        public static final Parameter KEY_PASSWORD = new Parameter("password");

        public static final Parameter KEY_CERTIFICATE = new Parameter("certificate");

        // client auth settings
        public static final Parameter KEY_CLIENT_CERTIFICATE = new Parameter("clientCertificate");

        public static final Parameter KEY_CLIENT_KEY = new Parameter("clientKey");

        /**
         * knownParameters for Couchbase remote links is the name union of both arrays: hostname,
         * encryption, username, password, certificate, clientCertificate, clientKey and dataverse.
         */
        public static final Parameter[] OPTIONAL_PARAMETERS = new Parameter[] { KEY_USER_NAME, KEY_PASSWORD,
                KEY_CERTIFICATE, KEY_CLIENT_CERTIFICATE, KEY_CLIENT_KEY, KEY_DATAVERSE };

        // sensitive params
        public static final List<Parameter> SENSITIVE_PARAMETERS =
                Collections.unmodifiableList(Arrays.asList(KEY_CLIENT_KEY, KEY_PASSWORD));

        // all params (union of required and optional)
        public static final Set<String> knownParameters =
                createParamsNames(CouchbaseRemote.REQUIRED_PARAMETERS, CouchbaseRemote.OPTIONAL_PARAMETERS);
    }

    public static final class AwsS3 {
        private AwsS3() {
            throw new AssertionError("do not instantiate");
        }

        // optional
        public static final Parameter ACCESS_KEY_ID_PARAM = new Parameter("accessKeyId");

        public static final Parameter SECRET_ACCESS_KEY_PARAM = new Parameter("secretAccessKey");

        private static final Parameter SESSION_TOKEN_PARAM = new Parameter("sessionToken");

        // required
        private static final Parameter REGION_PARAM = new Parameter("region");

        private static final Parameter SERVICE_END_POINT_PARAM = new Parameter("serviceEndpoint");

        /**
         * Only region is required; serviceEndpoint, though declared beside it, is listed as
         * optional.
         */
        public static final Parameter[] REQUIRED_PARAMETERS = new Parameter[] { REGION_PARAM };

        public static final Parameter[] OPTIONAL_PARAMETERS =
                new Parameter[] { ACCESS_KEY_ID_PARAM, SECRET_ACCESS_KEY_PARAM, SESSION_TOKEN_PARAM,
                        SERVICE_END_POINT_PARAM, KEY_DATAVERSE };

        // sensitive params
        public static final List<Parameter> SENSITIVE_PARAMETERS =
                Arrays.asList(SECRET_ACCESS_KEY_PARAM, SESSION_TOKEN_PARAM);

        // all params (union of required and optional)
        public static final Set<String> knownParameters = createParamsNames(AwsS3.REQUIRED_PARAMETERS,
                AwsS3.OPTIONAL_PARAMETERS);
    }

    public static final class AzureBlob {
        private AzureBlob() {
            throw new AssertionError("do not instantiate");
        }

        // optional
        public static final Parameter CONNECTION_STRING_PARAM = new Parameter("connectionString");

        public static final Parameter ACCOUNT_NAME_PARAM = new Parameter("accountName");

        public static final Parameter ACCOUNT_KEY_PARAM = new Parameter("accountKey");

        public static final Parameter SHARED_ACCESS_SIGNATURE_PARAM = new Parameter("sharedAccessSignature");

        public static final Parameter BLOB_ENDPOINT_PARAM = new Parameter("blobEndpoint");

        private static final Parameter ENDPOINT_SUFFIX_PARAM = new Parameter("endpointSuffix");

        // required
        public static final Parameter[] REQUIRED_PARAMETERS = new Parameter[] {};

        /**
         * REQUIRED_PARAMETERS is empty here, so every Azure Blob name in knownParameters comes
         * from this array.
         */
        public static final Parameter[] OPTIONAL_PARAMETERS =
                new Parameter[] { CONNECTION_STRING_PARAM, ACCOUNT_NAME_PARAM, ACCOUNT_KEY_PARAM,
                        SHARED_ACCESS_SIGNATURE_PARAM, BLOB_ENDPOINT_PARAM, ENDPOINT_SUFFIX_PARAM, KEY_DATAVERSE };

        // sensitive params
        public static final List<Parameter> SENSITIVE_PARAMETERS = Arrays.asList(CONNECTION_STRING_PARAM,
                ACCOUNT_KEY_PARAM, SHARED_ACCESS_SIGNATURE_PARAM);

        // all params (union of required and optional)
        public static final Set<String> knownParameters =
                createParamsNames(AzureBlob.REQUIRED_PARAMETERS, AzureBlob.OPTIONAL_PARAMETERS);
    }

    /**
     * Parameter defines no equals or hashCode, so map lookups by Parameter use identity: maps
     * passed to getFieldBinding must be keyed by these constant instances, and a new Parameter
     * with the same name finds nothing.
     */
    public static class Parameter {
        protected final String name;

        public Parameter(String name) {
            this.name = name;
        }

        /**
         * Pairs the parameter name with its value from the map; e.g. with {KEY_HOST_NAME -> "h1"},
         * KEY_HOST_NAME yields "hostname": "h1" while KEY_PASSWORD yields "password": null.
         */
        public FieldBinding getFieldBinding(Map<Parameter, String> links) {
            StringLiteral literalParameterName = new StringLiteral(this.name);
            Literal literalParameterValue = getOrDefaultValue(links);
            return new FieldBinding(new LiteralExpr(literalParameterName), new LiteralExpr(literalParameterValue));
        }

        Literal getOrDefaultValue(Map<Parameter, String> links) {
            String value = links.get(this);
            // A missing key and a null value both become NullLiteral; any present string goes
            // through decodeLiteral.
            return value == null ? NullLiteral.INSTANCE : decodeLiteral(value);
        }

        /**
         * Package-private hook: a subclass in this package can override it to turn the raw text
         * into another literal type, while the base keeps it as a string.
         */
        Literal decodeLiteral(String rawValue) {
            return new StringLiteral(rawValue);
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Collecting into a set merges duplicate names across the two arrays, and the unmodifiable
     * wrapper keeps callers from changing the shared constant sets.
     */
    private static Set<String> createParamsNames(Parameter[] requiredParams, Parameter[] optionalParams) {
        Stream<Parameter> combinedStream = Stream.concat(Stream.of(requiredParams), Stream.of(optionalParams));
        return Collections.unmodifiableSet(combinedStream.map(Parameter::getName).collect(Collectors.toSet()));
    }
}
