/*
 * Constants for the "CB" metadata extension and the link-creation parameters. For each link kind
 * there is a nested holder of Parameter objects, grouped into required, optional and sensitive
 * lists, plus a set of all known parameter names. A Parameter turns its value from a map keyed by
 * Parameter objects into a name/value field binding for a SQL++ expression. Plain parameters
 * produce string literals, while JsonParameter parses its value as an expression. A missing value
 * always becomes a null literal.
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
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.compiler.provider.ILangCompilationProvider;
import org.apache.asterix.lang.common.base.Expression;
import org.apache.asterix.lang.common.base.Literal;
import org.apache.asterix.lang.common.expression.FieldBinding;
import org.apache.asterix.lang.common.expression.LiteralExpr;
import org.apache.asterix.lang.common.literal.NullLiteral;
import org.apache.asterix.lang.common.literal.StringLiteral;
import org.apache.asterix.metadata.api.ExtensionMetadataDatasetId;

public class CbMetadataConstants {

    // Extension information
    public static final String CB_METADATA_EXTENSION_NAME = "CB";
    public static final int METADATA_PARTITION_ID = -1;
    public static final ExtensionId CB_METADATA_EXTENSION_ID = new ExtensionId(CB_METADATA_EXTENSION_NAME, 0);
    public static final int DATAVERSE_NAME_PART_LIMIT = 2;

    // Extension metadata datasets/indexes
    public static final String INDEX_NAME_LINK = "Link";
    /**
     * Identifies the "Link" metadata dataset as belonging to the CB extension.
     */
    public static final ExtensionMetadataDatasetId CB_LINK_DATASET_ID =
            new ExtensionMetadataDatasetId(CB_METADATA_EXTENSION_ID, INDEX_NAME_LINK);

    /**
     * Create link command parameters - Key CbMetadataConstants#KEY_DATAVERSE is now deprecated
     */
    @Deprecated
    public static final Parameter KEY_DATAVERSE = new Parameter("dataverse");
    public static final Parameter KEY_SCOPE = new Parameter("scope");

    /**
     * Holder of constants only; the constructor throws, so the class is never instantiated, even
     * through reflection.
     */
    private CbMetadataConstants() {
        throw new AssertionError("do not instantiate");
    }

    /**
     * Couchbase Remote link options.
     */
    public static final class CouchbaseRemote {
        private CouchbaseRemote() {
            throw new AssertionError("do not instantiate");
        }

        /**
         * Create link command parameters
         */
        public static final Parameter KEY_HOST_NAME = new Parameter("hostname");
        public static final Parameter KEY_ENCRYPTION = new Parameter("encryption");
        /**
         * The hostname and encryption parameters are required; everything in OPTIONAL_PARAMETERS
         * may be left out.
         */
        public static final Parameter[] REQUIRED_PARAMETERS = { KEY_HOST_NAME, KEY_ENCRYPTION };

        public static final Parameter KEY_USER_NAME = new Parameter("username");
        public static final Parameter KEY_PASSWORD = new Parameter("password");

        @Deprecated(
                since = "neo"
        )
        public static final Parameter KEY_CERTIFICATE = new Parameter("certificate");
        /**
         * A JsonParameter, so the certificates value is parsed as an expression, such as an array,
         * rather than taken as one string. "certificate" is a separate plain parameter.
         */
        public static final Parameter KEY_CERTIFICATES = new JsonParameter("certificates");
        public static final Parameter KEY_CLIENT_CERTIFICATE = new Parameter("clientCertificate");
        public static final Parameter KEY_CLIENT_KEY = new Parameter("clientKey");
        public static final Parameter KEY_CLIENT_KEY_PASSPHRASE = new JsonParameter("clientKeyPassphrase");
        /**
         * The deprecated KEY_DATAVERSE is listed here, so its name is still in knownParameters.
         */
        public static final Parameter[] OPTIONAL_PARAMETERS = { KEY_USER_NAME, KEY_PASSWORD, KEY_CERTIFICATE,
                KEY_CERTIFICATES, KEY_CLIENT_CERTIFICATE, KEY_CLIENT_KEY, KEY_DATAVERSE, KEY_CLIENT_KEY_PASSPHRASE };

        /**
         * The client key and password are the only parameters marked sensitive; the list is
         * wrapped as unmodifiable.
         */
        public static final List<Parameter> SENSITIVE_PARAMETERS =
                Collections.unmodifiableList(Arrays.asList(KEY_CLIENT_KEY, KEY_PASSWORD));
        /**
         * Built during static initialization from the two arrays above, so both arrays must be
         * declared before this line.
         */
        public static final Set<String> knownParameters = createParamsNames(REQUIRED_PARAMETERS, OPTIONAL_PARAMETERS);
    }

    public static final class AwsS3 {
        private AwsS3() {
            throw new AssertionError("do not instantiate");
        }

        public static final Parameter ACCESS_KEY_ID_PARAM = new Parameter("accessKeyId");
        public static final Parameter SECRET_ACCESS_KEY_PARAM = new Parameter("secretAccessKey");
        /**
         * Private, so the session token and service endpoint are reachable from outside only
         * through the parameter arrays and lists.
         */
        private static final Parameter SESSION_TOKEN_PARAM = new Parameter("sessionToken");
        public static final Parameter REGION_PARAM = new Parameter("region");
        private static final Parameter SERVICE_END_POINT_PARAM = new Parameter("serviceEndpoint");
        /**
         * AWS needs only a region; the access key pair and session token are optional, and no
         * combination of them is enforced here.
         */
        public static final Parameter[] REQUIRED_PARAMETERS = { REGION_PARAM };
        public static final Parameter[] OPTIONAL_PARAMETERS = { ACCESS_KEY_ID_PARAM, SECRET_ACCESS_KEY_PARAM,
                SESSION_TOKEN_PARAM, SERVICE_END_POINT_PARAM, KEY_DATAVERSE };
        public static final List<Parameter> SENSITIVE_PARAMETERS =
                Arrays.asList(SECRET_ACCESS_KEY_PARAM, SESSION_TOKEN_PARAM);
        public static final Set<String> knownParameters = createParamsNames(REQUIRED_PARAMETERS, OPTIONAL_PARAMETERS);
    }

    public static final class Azure {
        private Azure() {
            throw new AssertionError("do not instantiate");
        }

        public static final Parameter ACCOUNT_NAME_PARAM = new Parameter("accountName");
        public static final Parameter ACCOUNT_KEY_PARAM = new Parameter("accountKey");
        public static final Parameter SHARED_ACCESS_SIGNATURE_PARAM = new Parameter("sharedAccessSignature");
        public static final Parameter MANAGED_IDENTITY_ID_PARAM = new Parameter("managedIdentityId");
        public static final Parameter CLIENT_ID_PARAM = new Parameter("clientId");
        public static final Parameter CLIENT_SECRET_PARAM = new Parameter("clientSecret");
        public static final Parameter CLIENT_CERTIFICATE_PARAM = new Parameter("clientCertificate");
        public static final Parameter CLIENT_CERTIFICATE_PASSWORD_PARAM = new Parameter("clientCertificatePassword");
        public static final Parameter TENANT_ID_PARAM = new Parameter("tenantId");
        public static final Parameter ENDPOINT = new Parameter("endpoint");
        /**
         * Azure needs only the endpoint; all credential parameters are optional, and which
         * combination is used is not checked here.
         */
        public static final Parameter[] REQUIRED_PARAMETERS = { ENDPOINT };
        public static final Parameter[] OPTIONAL_PARAMETERS = { ACCOUNT_NAME_PARAM, ACCOUNT_KEY_PARAM,
                SHARED_ACCESS_SIGNATURE_PARAM, MANAGED_IDENTITY_ID_PARAM, CLIENT_ID_PARAM, CLIENT_SECRET_PARAM,
                CLIENT_CERTIFICATE_PARAM, CLIENT_CERTIFICATE_PASSWORD_PARAM, TENANT_ID_PARAM, KEY_DATAVERSE };
        public static final List<Parameter> SENSITIVE_PARAMETERS =
                Arrays.asList(ACCOUNT_KEY_PARAM, SHARED_ACCESS_SIGNATURE_PARAM, CLIENT_SECRET_PARAM,
                        CLIENT_CERTIFICATE_PARAM, CLIENT_CERTIFICATE_PASSWORD_PARAM);
        public static final Set<String> knownParameters = createParamsNames(REQUIRED_PARAMETERS, OPTIONAL_PARAMETERS);
    }

    public static final class GCS {
        private GCS() {
            throw new AssertionError("do not instantiate");
        }

        public static final Parameter JSON_CREDENTIALS_PARAM = new Parameter("jsonCredentials");
        public static final Parameter APPLICATION_DEFAULT_CREDENTIALS = new Parameter("applicationDefaultCredentials");
        public static final Parameter ENDPOINT = new Parameter("endpoint");
        /**
         * Empty: a GCS link can be declared with no parameters at all.
         */
        public static final Parameter[] REQUIRED_PARAMETERS = {};
        public static final Parameter[] OPTIONAL_PARAMETERS =
                { JSON_CREDENTIALS_PARAM, APPLICATION_DEFAULT_CREDENTIALS, ENDPOINT, KEY_DATAVERSE };
        /**
         * Only the JSON credentials are marked sensitive, not the application default credentials
         * or the endpoint.
         */
        public static final List<Parameter> SENSITIVE_PARAMETERS = Collections.singletonList(JSON_CREDENTIALS_PARAM);
        public static final Set<String> knownParameters = createParamsNames(REQUIRED_PARAMETERS, OPTIONAL_PARAMETERS);
    }

    /**
     * A named link parameter. It does not override equals or hashCode, so map lookups match only
     * the same Parameter instance, and callers must key their maps with these constants.
     */
    public static class Parameter {
        protected final String name;

        public Parameter(String name) {
            this.name = name;
        }

        /**
         * Example: with {hostname -> "h1"}, KEY_HOST_NAME yields the binding "hostname": "h1".
         * With no entry, the value is a null literal. The compilation provider is not used here.
         */
        public FieldBinding getFieldBinding(Map<Parameter, String> parameters,
                ILangCompilationProvider sqlppCompilationProvider) throws CompilationException {
            StringLiteral literalParameterName = new StringLiteral(name);
            Literal literalParameterValue = getOrDefaultValue(parameters);
            return new FieldBinding(new LiteralExpr(literalParameterName), new LiteralExpr(literalParameterValue));
        }

        Literal getOrDefaultValue(Map<Parameter, String> parameters) {
            String value = parameters.get(this);
            // An absent key and a key mapped to null both give NullLiteral.
            return value == null ? NullLiteral.INSTANCE : decodeLiteral(value);
        }

        /**
         * Hook for turning raw text into a literal; the base wraps it as a string literal, and
         * JsonParameter does not use it.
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
     * Parameter whose value text is parsed as a SQL++ expression instead of quoted as a string.
     */
    public static class JsonParameter extends Parameter {
        public JsonParameter(String name) {
            super(name);
        }

        @Override
        public FieldBinding getFieldBinding(Map<Parameter, String> parameters,
                ILangCompilationProvider sqlppCompilationProvider) throws CompilationException {
            StringLiteral literalParameterName = new StringLiteral(name);
            String value = parameters.get(this);
            // Missing values are handled as in Parameter, with a null literal and no parsing.
            if (value == null) {
                Literal literalParameterValue = NullLiteral.INSTANCE;
                return new FieldBinding(new LiteralExpr(literalParameterName), new LiteralExpr(literalParameterValue));
            }

            // A new parser from the provider's factory reads the whole value. Text such as
            // ["a","b"] therefore becomes a list expression, and text that does not parse fails
            // here.
            Expression expression = sqlppCompilationProvider.getParserFactory().createParser(value).parseExpression();
            return new FieldBinding(new LiteralExpr(literalParameterName), expression);
        }
    }

    /**
     * Merges required and optional names into an unmodifiable set; duplicate names collapse and
     * order is not kept.
     */
    private static Set<String> createParamsNames(Parameter[] requiredParams, Parameter[] optionalParams) {
        Stream<Parameter> combinedStream = Stream.concat(Stream.of(requiredParams), Stream.of(optionalParams));
        return Collections.unmodifiableSet(combinedStream.map(Parameter::getName).collect(Collectors.toSet()));
    }
}
