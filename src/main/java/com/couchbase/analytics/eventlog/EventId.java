/*
 * Catalog of analytics event types. Each constant maps to a numeric event id, a display
 * description and a default severity. The numeric id comes from the constant's position, so
 * inserting or reordering constants changes the ids of every constant after that point. The
 * constants from COLLECTION_CREATED onward use a second base 128 higher than the first.
 */
package com.couchbase.analytics.eventlog;

import org.apache.commons.text.WordUtils;

public enum EventId {

    /*Process Events*/
    PROCESS_STARTED,
    PROCESS_CRASHED,
    PROCESS_EXITED,

    /*Topology change events*/
    TOPOLOGY_CHANGE_STARTED,
    TOPOLOGY_CHANGE_FAILED,
    TOPOLOGY_CHANGE_COMPLETED,

    /*Collection Events*/
    COLLECTION_CREATED,
    COLLECTION_MAPPED,
    COLLECTION_DROPPED,
    COLLECTION_DETACHED,
    COLLECTION_ATTACHED,
    COLLECTION_ROLLED_BACK,

    /*Scope events*/
    SCOPE_CREATED,
    SCOPE_DROPPED,

    /*Index Events*/
    INDEX_CREATED,
    INDEX_DROPPED,

    /*Link Events*/
    LINK_CREATED,
    LINK_ALTERED,
    LINK_DROPPED,
    LINK_CONNECTED,
    LINK_DISCONNECTED,
    SETTINGS_CHANGED,

    /*User Defined Libraries*/
    LIBRARY_CREATED,
    LIBRARY_REPLACED,
    LIBRARY_DROPPED,

    /*User Defined Functions*/
    UDF_CREATED,
    UDF_REPLACED,
    UDF_DROPPED,

    /*Synonyms*/
    SYNONYM_CREATED,
    SYNONYM_DROPPED,

    /*Views*/
    VIEW_CREATED,
    VIEW_REPLACED,
    VIEW_DROPPED,

    /*internal events*/
    BUCKET_CONNECTED,
    BUCKET_CONNECT_FAILED,
    BUCKET_DISCONNECTED,
    PARTITIONS_TOPOLOGY_UPDATED,
    REMOTE_LINK_TRUSTED_CAS_VERSION_UPDATED,
    CLUSTER_STATE_UPDATED,
    ;

    /**
     * Base id for the constants before COLLECTION_CREATED; with ordinals 0 to 5 they get ids 5120
     * to 5125.
     */
    private static final int STARTING_CBAS_EVENT_ID = 5_120;
    /**
     * Base id 5248 for COLLECTION_CREATED and later; the ordinal is added to the base without
     * subtracting COLLECTION_CREATED's own ordinal.
     */
    private static final int STARTING_DRIVER_EVENT_ID = 5_120 + 128;

    public int intValue() {
        // Example: PROCESS_STARTED has ordinal 0 and below the threshold, so 0 + 5120 = 5120.
        // COLLECTION_CREATED has ordinal 6 and meets the threshold, so 6 + 5248 = 5254.
        return this.ordinal() + (this.ordinal() >= COLLECTION_CREATED.ordinal() ? STARTING_DRIVER_EVENT_ID : STARTING_CBAS_EVENT_ID);
    }

    public String description() {
        switch (this) {
            case PROCESS_STARTED:
            case PROCESS_CRASHED:
            case PROCESS_EXITED:
            case COLLECTION_CREATED:
            case COLLECTION_MAPPED:
            case COLLECTION_DROPPED:
            case SCOPE_CREATED:
            case SCOPE_DROPPED:
            case INDEX_CREATED:
            case INDEX_DROPPED:
            case LINK_CREATED:
            case LINK_ALTERED:
            case LINK_DROPPED:
            case LINK_CONNECTED:
            case LINK_DISCONNECTED:
            case SETTINGS_CHANGED:
            case COLLECTION_DETACHED:
            case COLLECTION_ATTACHED:
            case PARTITIONS_TOPOLOGY_UPDATED:
            case TOPOLOGY_CHANGE_STARTED:
            case TOPOLOGY_CHANGE_FAILED:
            case TOPOLOGY_CHANGE_COMPLETED:
            case BUCKET_CONNECTED:
            case BUCKET_CONNECT_FAILED:
            case BUCKET_DISCONNECTED:
            case COLLECTION_ROLLED_BACK:
            case SYNONYM_CREATED:
            case SYNONYM_DROPPED:
            case VIEW_CREATED:
            case VIEW_REPLACED:
            case VIEW_DROPPED:
            case CLUSTER_STATE_UPDATED:
                // The description is derived from the constant name. For example,
                // COLLECTION_ROLLED_BACK becomes "collection_rolled_back", is capitalized at '_'
                // boundaries to "Collection_Rolled_Back", then has underscores turned to spaces,
                // giving "Analytics Collection Rolled Back".
                return "Analytics " + WordUtils.capitalize(this.name().toLowerCase(), '_').replace('_', ' ');
            case LIBRARY_CREATED:
                return "Analytics User-Defined Library Created";
            case LIBRARY_REPLACED:
                return "Analytics User-Defined Library Replaced";
            case LIBRARY_DROPPED:
                return "Analytics User-Defined Library Dropped";
            case UDF_CREATED:
                return "Analytics User-Defined Function Created";
            case UDF_REPLACED:
                return "Analytics User-Defined Function Replaced";
            case UDF_DROPPED:
                return "Analytics User-Defined Function Dropped";
            case REMOTE_LINK_TRUSTED_CAS_VERSION_UPDATED:
                // Written out by hand because the generic rule would give "Analytics Remote Link
                // Trusted Cas Version Updated".
                return "Analytics Link Trusted CAs Version Updated";
            // Every current constant has a case, so this is reached only by a constant added
            // without one.
            default:
                throw new IllegalStateException("NYI: " + this);
        }
    }

    public Severity severity() {
        // Three constants map to ERROR and two to WARN; all others fall to INFO. FATAL is never
        // returned here.
        switch (this) {
            case PROCESS_CRASHED:

            case TOPOLOGY_CHANGE_FAILED:

            case BUCKET_CONNECT_FAILED:
                return Severity.ERROR;

            case COLLECTION_DETACHED:

            case COLLECTION_ROLLED_BACK:
                return Severity.WARN;

            default:
                return Severity.INFO;
        }
    }
}
