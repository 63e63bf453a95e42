/*
 * Error codes for the Analytics component, each with a fixed numeric code and a message looked up
 * from a properties resource. Hyracks reads codes through the IError methods: component() gives
 * "CBAS", intValue() gives the number, and errorMessage() gives the text. Messages are loaded
 * lazily by a nested holder class, which builds one array indexed by enum ordinal on first use.
 */
package com.couchbase.analytics.common.exceptions;

import org.apache.hyracks.api.exceptions.IError;
import org.apache.hyracks.api.util.ErrorMessageUtil;

public enum ErrorCode implements IError {

    /**
     * The numbers are set explicitly and have gaps (2-5, 8, 9, 11, 12 and others are absent), so a
     * constant's position never determines its code; a new constant needs its own unused number.
     */
    PARTITION_DCP_STATE_CONFLICT(1), BAD_INDEX_FIELD_TYPE(6), CURRENT_SEQUENCE_IS_INVALID(7),
    UNSUPPORTED_JAVA_IMPLEMENTATION(10), BAD_INDEX_TYPE(13), USER_MISSING_PERMISSION(14),
    ANALYTICS_BUCKET_DOES_NOT_EXIST(15), CB_BUCKET_DOES_NOT_EXIST(16), MAX_ACTIVE_WRITABLE_DATASETS_EXCEEDED(17),
    UNSUPPORTED_STATEMENT(18), OPERATION_CANNOT_BE_PERFORMED_DURING_REBALANCE(20), UNAUTHORIZED_USER(21),
    INTERNAL_ERROR(22), BUCKET_UUID_CHANGED(24), LINK_AUTHENTICATION_FAILURE(25), LINK_EXISTS(26),
    LINK_DOES_NOT_EXIST(27), LINK_HAS_DATASETS(28), CONNECT_LINK_FAILED(29), DISCONNECT_LINK_FAILED(30),
    CANNOT_OPERATE_ON_LOCAL_LINK(31), CANNOT_DROP_DATAVERSE_WITH_CONNECTED_LINKS(32),
    FIELD_IS_NOT_RECOGNIZED_WITH_STATEMENT(33), TYPE_COULD_NOT_BE_FOUND(35), DATASET_TYPE_NOT_RECORD_TYPE(36),
    DATASET_META_TYPE_NOT_RECORD_TYPE(37), BUCKET_IS_NOT_SUPPORTED(39), INFER_SCHEMA_MEMORY_LIMIT_EXCEEDED(40),
    BACKUP_ERROR(41), BUCKET_NOT_CONNECTED(43), SCAN_WAIT_TIMEOUT(44), ANALYTICS_TEMPORARILY_UNAVAILABLE(45),
    DCP_UNKNOWN_MESSAGE(47), DCP_FAILED_TO_PARSE_BUCKET_FLUSHED(48), FUNCTION_PARAMETER_UNRECOGNIZED(49),
    FIELD_PARAMETER_TYPE_MISMATCH(50), MALFORMED_REMOTE_CLUSTER_POOLS(51), BAD_LINK_SPECIFICATION(52),
    LINK_NOT_INGESTIBLE(53), CANNOT_OPERATE_ON_ACTIVE_LINK(54), LINK_CANNOT_CONNECT_TO_HOST(55),
    LINK_UNAUTHORIZED_USER(56), LINK_NOT_FOR_EXTERNAL_DATASET(57), BAD_EXTERNAL_LINK_VERSION(58),
    CANNOT_INDEX_EXTERNAL_DATASET(59), INVALID_LINK_TYPE(60), LOCAL_RESERVED_LINK_NAME(61), REQUIRED_LINK_PARAM(62),
    INVALID_LINK_PARAM(63), UNKNOWN_ENCRY_VAL(64), MULTIPLE_AUTH_VAL(65), NO_AUTH_PARAM(66),
    REQ_PARAM_FOR_ENCRY_TYPE(67), REQ_PARAM_FOR_ENCRY_TYPE_AUTH_BASED(68), CANNOT_ALTER_LINK_TYPE(69),
    LINK_INVALID_SERVER_CERTIFICATE(70), LINK_INVALID_CLIENT_CERTIFICATE(71), LINK_INVALID_CLIENT_KEY(72),
    CANNOT_REMOTE_TO_LOCAL(73), INLINE_TYPE_PROHIBITED_IN_EXTERNAL_DATASET(74),
    INLINE_TYPE_REQUIRED_IN_EXTERNAL_DATASET(75), LINK_EXTERNAL_NO_TARGET_NODES(76),
    LINK_EXTERNAL_KV_NODE_NOT_EXTERNAL(77), LINK_EXTERNAL_KV_PORT_NOT_EXPORTED(78), FAILED_TO_CONNECT(79),
    INVALID_PROPERTY_FOR_ENCRYPTION_TYPE(80), ALTER_COLLECTION_SYNONYM_EXISTS(81),
    INVALID_DATAVERSE_NAME_PART_COUNT(82), ALTER_COLLECTION_BAD_DATASET(83), CB_SCOPE_DOES_NOT_EXIST(84),
    CANNOT_MIX_DATAVERSE_NAME_AND_EMBEDDED_SCOPE_NAME(85),
    NO_ACTIVE_SHADOWS(86), DEVELOPER_PREVIEW_ONLY_FEATURE(87), UNAVAILABLE_LIBRARY_LANGUAGE(88),
    ILLEGAL_USE_OF_EXPRESSION(89), FIELD_IS_DEPRECATED_IGNORED_WITH_STATEMENT(90),
    CANNOT_DROP_DATAVERSE_WITH_CROSS_DEPENDENCY(91), LINK_ENDPOINT_NOT_FOUND(92),
    CB_COLLECTION_DOES_NOT_EXIST(93), DATASET_DANGLING(94), RECORD_INGESTION_FAILED(95),
    INCONSISTENT_LINK_STATE(96), CANNOT_PROXY_LINK_TYPE(97), MALFORMED_LINK_REQUEST(98),
    LINK_INVALID_HOSTNAME_SPECIFICATION(99), CLUSTER_UUID_CHANGED_WARNING(100), CLUSTER_UUID_CHANGED_ERROR(101),
    FORBIDDEN(102), UNKNOWN_BUCKET_TYPE(103), MALFORMED_PASSPHRASE(104), UNSUPPORTED_PASSPHRASE_TYPE(105),
    MALFORMED_LINK_PROXY_REQUEST(106), PASSPHRASE_RESOLUTION_ERROR(107), PASSPHRASE_MISMATCH_ERROR(108),
    PASSPHRASE_WITH_UNENCRYPTED_KEY(109), PASSPHRASE_MISSING_WITH_ENCRYPTED_KEY(110),
    ROOT_LOGGER_MODIFICATION_NOT_ALLOWED(111);

    /**
     * Returned by component(), so every constant here reports under this single component name
     * together with its number.
     */
    public static final String ANALYTICS = "CBAS";

    /**
     * Classpath resource that holds the message text for these codes; it is read once when the
     * holder class initializes.
     */
    private static final String RESOURCE_PATH = "cbas_errormsg/en.properties";
    private final int intValue;

    ErrorCode(int intValue) {
        this.intValue = intValue;
    }

    @Override
    public String component() {
        return ANALYTICS;
    }

    @Override
    public int intValue() {
        // Returns the declared number, not the ordinal: BAD_INDEX_FIELD_TYPE has ordinal 1 but
        // returns 6.
        return intValue;
    }

    @Override
    public String errorMessage() {
        // Touching the holder here is what first triggers loading the message resource.
        return ErrorMessageMapHolder.get(this);
    }

    /**
     * The JVM initializes a nested class only on first access, so the resource is read on the
     * first errorMessage() call rather than when ErrorCode loads, and class initialization makes
     * that load happen once.
     */
    private static class ErrorMessageMapHolder {
        /**
         * The array is built from values(), so its indices line up with the ordinals that get()
         * uses.
         */
        private static final String[] enumMessages =
                ErrorMessageUtil.defineMessageEnumOrdinalMap(ErrorCode.values(), RESOURCE_PATH);

        private static String get(ErrorCode errorCode) {
            return enumMessages[errorCode.ordinal()];
        }
    }
}
