/*
 * Holds integer exit codes, one per fatal failure kind such as link DDL/DML atomicity failures,
 * rollback failures and NS-server helper bootstrap failures; the class only holds constants.
 */
package com.couchbase.analytics.util;

public class PanicUtils {
    public static final int EC_LINK_DDL_ACID_FAILURE = 101;
    public static final int EC_LINK_DML_ACID_FAILURE = 102;
    public static final int EC_FAILURE_RECOVERING_STORAGE_FAILURE = 103;
    public static final int EC_FAILED_TO_ROLLBACK = 104;
    public static final int EC_MODIFIED_PRIMARY_INDEX_WITH_NO_DCP_STATE = 105;
    public static final int EC_DCP_CLIENT_DISCONNECT_TIMEOUT = 106;
    public static final int EC_NSSERVER_HELPER_BOOTSTRAP_FAILURE = 107;
    public static final int EC_AUDITOR_REFRESH_FAILURE = 108;
    public static final int EC_CONNECTOR_CC_COMMUNICATION_TIMEOUT = 109;
    public static final int EC_NSSERVER_HELPER_POOL_REFRESH_FAILURE = 110;

    private PanicUtils() {
    }
}
