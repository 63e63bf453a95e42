/*
 * Holds named process exit codes, one per fatal condition, numbered consecutively from 101 to 113
 * so they all lie above 100. The class has no behavior and is only a holder for these constants.
 */
package com.couchbase.analytics.util;

/**
 * Panic exit codes
 */
public class PanicUtils {

    /**
     * Private so the class is never instantiated; callers use only its static constants.
     */
    private PanicUtils() {
    }

    // Static exit codes greater than 100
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
    public static final int EC_FAILED_TO_MIGRATE_METADATA = 111;
    public static final int EC_TLS_CONFIG_REFRESH_FAILURE = 112;
    public static final int EC_CBAS_PANIC = 113;
}
