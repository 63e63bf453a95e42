/*
 * Defines the analytics error codes as an IError enum that the Hyracks exception machinery can
 * report. Each constant carries its own numeric code from intValue, and component() reports the
 * fixed "CBAS" tag. Message text is loaded from a properties resource on first use and kept in an
 * array indexed by ordinal. The nested holder class builds that array only when errorMessage is
 * first called. Class initialisation in the JVM then builds it once and makes it visible to all
 * threads.
 */
package com.couchbase.analytics.common.exceptions;

import org.apache.hyracks.api.exceptions.IError;
import org.apache.hyracks.api.util.ErrorMessageUtil;

/**
 * Error codes specific to CBAS. To add one, append a new error code at the bottom of this enum and place the actual
 * error message in the cbas_errormsg/en.properties resource.
 */
public enum ErrorCode implements IError {
    /**
     * The numbers are explicit and have gaps (no 2 to 5, 8, 9, 11, 12 and others), so the reported
     * code comes from intValue and never from ordinal.
     */
    PARTITION_DCP_STATE_CONFLICT(1),
    BAD_INDEX_FIELD_TYPE(6),
    CURRENT_SEQUENCE_IS_INVALID(7),
    UNSUPPORTED_JAVA_IMPLEMENTATION(10),
    BAD_INDEX_TYPE(13),
    USER_MISSING_PERMISSION(14),
    ANALYTICS_BUCKET_DOES_NOT_EXIST(15),
    CB_BUCKET_DOES_NOT_EXIST(16),
    MAX_ACTIVE_WRITABLE_DATASETS_EXCEEDED(17),
    UNSUPPORTED_STATEMENT(18),
    OPERATION_CANNOT_BE_PERFORMED_DURING_REBALANCE(20),
    UNAUTHORIZED_USER(21),
    INTERNAL_ERROR(22),
    BUCKET_UUID_CHANGED(24),
    LINK_AUTHENTICATION_FAILURE(25),
    LINK_EXISTS(26),
    LINK_DOES_NOT_EXIST(27),
    LINK_HAS_DATASETS(28),
    CONNECT_LINK_FAILED(29),
    DISCONNECT_LINK_FAILED(30),
    CANNOT_OPERATE_ON_LOCAL_LINK(31),
    CANNOT_DROP_DATAVERSE_WITH_CONNECTED_LINKS(32),
    FIELD_IS_NOT_RECOGNIZED_WITH_STATEMENT(33),
    TYPE_COULD_NOT_BE_FOUND(35),
    DATASET_TYPE_NOT_RECORD_TYPE(36),
    DATASET_META_TYPE_NOT_RECORD_TYPE(37),
    MEMCACHED_BUCKET_IS_NOT_SUPPORTED(39),
    INFER_SCHEMA_MEMORY_LIMIT_EXCEEDED(40),
    BACKUP_ERROR(41),
    BUCKET_NOT_CONNECTED(43),
    SCAN_WAIT_TIMEOUT(44),
    ANALYTICS_TEMPORARILY_UNAVAILABLE(45),
    DCP_UNKNOWN_MESSAGE(47),
    DCP_FAILED_TO_PARSE_BUCKET_FLUSHED(48),
    FUNCTION_PARAMETER_UNRECOGNIZED(49),
    FIELD_PARAMETER_TYPE_MISMATCH(50),
    MALFORMED_REMOTE_CLUSTER_POOLS(51),
    BAD_LINK_SPECIFICATION(52),
    LINK_NOT_INGESTIBLE(53),
    CANNOT_OPERATE_ON_ACTIVE_LINK(54),
    LINK_CANNOT_CONNECT_TO_HOST(55),
    LINK_UNAUTHORIZED_USER(56),
    LINK_NOT_FOR_EXTERNAL_DATASET(57),
    BAD_EXTERNAL_LINK_VERSION(58),
    CANNOT_INDEX_EXTERNAL_DATASET(59),
    INVALID_LINK_TYPE(60),
    LOCAL_RESERVED_LINK_NAME(61),
    REQUIRED_LINK_PARAM(62),
    INVALID_LINK_PARAM(63),
    UNKNOWN_ENCRY_VAL(64),
    MULTIPLE_AUTH_VAL(65),
    NO_AUTH_PARAM(66),
    REQ_PARAM_FOR_ENCRY_TYPE(67),
    REQ_PARAM_FOR_ENCRY_TYPE_AUTH_BASED(68),
    CANNOT_ALTER_LINK_TYPE(69),
    LINK_INVALID_SERVER_CERTIFICATE(70),
    LINK_INVALID_CLIENT_CERTIFICATE(71),
    LINK_INVALID_CLIENT_KEY(72),
    CANNOT_REMOTE_TO_LOCAL(73),
    INLINE_TYPE_PROHIBITED_IN_EXTERNAL_DATASET(74),
    INLINE_TYPE_REQUIRED_IN_EXTERNAL_DATASET(75),
    LINK_EXTERNAL_NO_TARGET_NODES(76),
    LINK_EXTERNAL_KV_NODE_NOT_EXTERNAL(77),
    LINK_EXTERNAL_KV_PORT_NOT_EXPORTED(78),
    FAILED_TO_CONNECT(79),
    INVALID_PROPERTY_FOR_ENCRYPTION_TYPE(80),
    ALTER_COLLECTION_SYNONYM_EXISTS(81),
    INVALID_DATAVERSE_NAME_PART_COUNT(82),
    ALTER_COLLECTION_BAD_DATASET(83),
    CB_SCOPE_DOES_NOT_EXIST(84),
    CANNOT_MIX_DATAVERSE_NAME_AND_EMBEDDED_SCOPE_NAME(85),
    NO_ACTIVE_SHADOWS(86),
    DEVELOPER_PREVIEW_ONLY_FEATURE(87),
    UNAVAILABLE_LIBRARY_LANGUAGE(88),
    ILLEGAL_USE_OF_EXPRESSION(89),
    FIELD_IS_DEPRECATED_IGNORED_WITH_STATEMENT(90),
    CANNOT_DROP_DATAVERSE_WITH_CROSS_DEPENDENCY(91),
    LINK_ENDPOINT_NOT_FOUND(92),
    CB_COLLECTION_DOES_NOT_EXIST(93),
    DATASET_DANGLING(94),
    RECORD_INGESTION_FAILED(95),
    INCONSISTENT_LINK_STATE(96),
    CANNOT_PROXY_LINK_TYPE(97),
    MALFORMED_LINK_REQUEST(98),
    LINK_INVALID_HOSTNAME_SPECIFICATION(99),
    CLUSTER_UUID_CHANGED_WARNING(100),
    CLUSTER_UUID_CHANGED_ERROR(101),
    FORBIDDEN(102),
    UNKNOWN_BUCKET_TYPE(103);

    /**
     * Read only by the holder class, when it builds the message array.
     */
    private static final String RESOURCE_PATH = "cbas_errormsg/en.properties";
    public static final String ANALYTICS = "CBAS";

    private final int intValue;

    private ErrorCode(int intValue) {
        this.intValue = intValue;
    }

    @Override
    public String component() {
        return ANALYTICS;
    }

    @Override
    public int intValue() {
        return intValue;
    }

    @Override
    public String errorMessage() {
        // Delegating to the nested holder defers loading the properties resource until a message
        // is first needed, rather than doing it when the enum itself initialises.
        return ErrorMessageMapHolder.get(this);
    }

    private static class ErrorMessageMapHolder {
        /**
         * Built once from every constant and the resource; ErrorMessageUtil lays it out by
         * ordinal, the index get uses.
         */
        private static final String[] enumMessages =
                ErrorMessageUtil.defineMessageEnumOrdinalMap(ErrorCode.values(), RESOURCE_PATH);

        private static String get(ErrorCode errorCode) {
            // Indexes by ordinal, matching how the array was built, not by the numeric error code.
            return enumMessages[errorCode.ordinal()];
        }
    }
}
