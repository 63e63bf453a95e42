/*
 * Defines the catalogue of analytics event-log events and derives three properties of each
 * constant. intValue() turns the constant's declared position into a numeric id, description()
 * produces its human-readable title, and severity() ranks it as error, warning or info.
 */
package com.couchbase.analytics.eventlog;

import org.apache.commons.text.WordUtils;

public enum EventId {
    // Service Event Codes (aka "CBAS-" Event Codes)
    PROCESS_STARTED,
    PROCESS_CRASHED,
    PROCESS_EXITED,

    TOPOLOGY_CHANGE_STARTED,
    TOPOLOGY_CHANGE_FAILED,
    TOPOLOGY_CHANGE_COMPLETED,

    // DDL Event Codes
    COLLECTION_CREATED,
    COLLECTION_MAPPED,
    COLLECTION_DROPPED,
    COLLECTION_DETACHED,
    COLLECTION_ATTACHED,
    COLLECTION_ROLLED_BACK,

    SCOPE_CREATED,
    SCOPE_DROPPED,

    INDEX_CREATED,
    INDEX_DROPPED,

    LINK_CREATED,
    LINK_ALTERED,
    LINK_DROPPED,
    LINK_CONNECTED,
    LINK_DISCONNECTED,

    SETTINGS_CHANGED,

    LIBRARY_CREATED,
    LIBRARY_REPLACED,
    LIBRARY_DROPPED,

    UDF_CREATED,
    UDF_REPLACED,
    UDF_DROPPED,

    SYNONYM_CREATED,
    SYNONYM_DROPPED,

    VIEW_CREATED,
    VIEW_REPLACED,
    VIEW_DROPPED,

    // Other Information
    BUCKET_CONNECTED,
    BUCKET_CONNECT_FAILED,
    BUCKET_DISCONNECTED,
    PARTITIONS_TOPOLOGY_UPDATED,
    REMOTE_LINK_TRUSTED_CAS_VERSION_UPDATED,
    CLUSTER_STATE_UPDATED,
    COLLECTION_ANALYZED,
    COLLECTION_STATISTICS_DROPPED;

    // Event ids are derived from the ordinal: service events count up from STARTING_CBAS_EVENT_ID, everything
    // from COLLECTION_CREATED onwards counts up from STARTING_DRIVER_EVENT_ID.

    public static final int STARTING_CBAS_EVENT_ID = 0x1400; // 5120
    // Starting number for driver event ids.
    private static final int STARTING_DRIVER_EVENT_ID = EventId.STARTING_CBAS_EVENT_ID + 128;

    /**
     * The ordinal is not rebased at COLLECTION_CREATED. TOPOLOGY_CHANGE_COMPLETED (ordinal 5)
     * gives 5 + 5120 = 5125, while COLLECTION_CREATED (ordinal 6) gives 6 + 5248 = 5254, so the
     * driver range starts at 5254 rather than 5248.
     */
    public int intValue() {
        return ordinal() + (ordinal() >= EventId.COLLECTION_CREATED.ordinal() ? STARTING_DRIVER_EVENT_ID
                : STARTING_CBAS_EVENT_ID);
    }

    public String description() {
        return switch (this) {
            case LIBRARY_DROPPED -> "Analytics User-Defined Library Dropped";
            case LIBRARY_REPLACED -> "Analytics User-Defined Library Replaced";
            case LIBRARY_CREATED -> "Analytics User-Defined Library Created";
            case UDF_DROPPED -> "Analytics User-Defined Function Dropped";
            case UDF_REPLACED -> "Analytics User-Defined Function Replaced";
            case UDF_CREATED -> "Analytics User-Defined Function Created";
            case REMOTE_LINK_TRUSTED_CAS_VERSION_UPDATED -> "Analytics Link Trusted CAs Version Updated";
            // Generic titles are built from the constant name: for COLLECTION_ROLLED_BACK,
            // lowercasing gives collection_rolled_back, capitalizing with '_' as the word
            // delimiter gives Collection_Rolled_Back, and the result is Analytics Collection
            // Rolled Back.
            case PROCESS_STARTED, PROCESS_CRASHED, PROCESS_EXITED, TOPOLOGY_CHANGE_STARTED, TOPOLOGY_CHANGE_FAILED,
                    TOPOLOGY_CHANGE_COMPLETED, COLLECTION_CREATED, COLLECTION_MAPPED, COLLECTION_DROPPED,
                    COLLECTION_DETACHED, COLLECTION_ATTACHED, COLLECTION_ROLLED_BACK, SCOPE_CREATED, SCOPE_DROPPED,
                    INDEX_CREATED, INDEX_DROPPED, LINK_CREATED, LINK_ALTERED, LINK_DROPPED, LINK_CONNECTED,
                    LINK_DISCONNECTED, SETTINGS_CHANGED, SYNONYM_CREATED, SYNONYM_DROPPED, VIEW_CREATED,
                    VIEW_REPLACED, VIEW_DROPPED, BUCKET_CONNECTED, BUCKET_CONNECT_FAILED, BUCKET_DISCONNECTED,
                    PARTITIONS_TOPOLOGY_UPDATED, CLUSTER_STATE_UPDATED, COLLECTION_ANALYZED,
                    COLLECTION_STATISTICS_DROPPED ->
                "Analytics " + WordUtils.capitalize(name().toLowerCase(), '_').replace('_', ' ');
            // Every current constant has a case above, so this branch is reached only by a
            // constant added without a matching case.
            default -> throw new IllegalStateException("NYI: " + this);
        };
    }

    /**
     * Only BUCKET_CONNECT_FAILED, PROCESS_CRASHED and TOPOLOGY_CHANGE_FAILED are errors, and
     * COLLECTION_DETACHED and COLLECTION_ROLLED_BACK are warnings; any other constant, including
     * new ones, defaults to INFO.
     */
    public Severity severity() {
        return switch (this) {
            case BUCKET_CONNECT_FAILED, PROCESS_CRASHED, TOPOLOGY_CHANGE_FAILED -> Severity.ERROR;
            case COLLECTION_DETACHED, COLLECTION_ROLLED_BACK -> Severity.WARN;
            default -> Severity.INFO;
        };
    }
}
