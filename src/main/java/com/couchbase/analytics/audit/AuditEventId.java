package com.couchbase.analytics.audit;

/**
 * Identifiers of audit events
 */
public enum AuditEventId {
    /** Service config has been changed */
    SERVICE_CONFIG_CHANGED(0x00009001),
    /** The node configuration has changed. */
    NODE_CONFIG_CHANGED(0x00009002),

    /** A query was executed */
    SELECT(0x00009003),
    /** Create Dataverse */
    CREATE_DATAVERSE(0x00009004),
    /** Drop Dataverse */
    DROP_DATAVERSE(0x00009005),
    /** Create Dataset */
    CREATE_DATASET(0x00009006),
    /** Drop Dataset */
    DROP_DATASET(0x00009007),
    /** Create Index */
    CREATE_INDEX(0x00009008),
    /** Drop Index */
    DROP_INDEX(0x00009009),
    /** Create Link */
    CREATE_LINK(0x0000900A),
    /** Alter Link */
    ALTER_LINK(0x0000900B),
    /** Drop Link */
    DROP_LINK(0x0000900C),
    /** Connect Link */
    CONNECT_LINK(0x0000900D),
    /** Disconnect Link */
    DISCONNECT_LINK(0x0000900E),

    /** Unrecognized audit event */
    UNRECOGNIZED(0x0000900F),

    /** Alter Collection */
    ALTER_COLLECTION(0x00009010);

    /**
     * Ids run consecutively from 0x9001 to 0x9010. UNRECOGNIZED takes 0x900F, so ALTER_COLLECTION
     * follows it. A new constant needs an unused value.
     */
    private final int id;

    AuditEventId(int id) {
        this.id = id;
    }

    /**
     * getter for id.
     *
     * @return the ID of the audit event
     */
    public int intValue() {
        return this.id;
    }

    /**
     * If true, the event might contain sensitive information
     *
     * @return true if the event may contain sensitive data, false otherwise.
     */
    public boolean hasSensitiveData() {
        // Only link create and alter are flagged here; DROP_LINK is not.
        return this == CREATE_LINK || this == ALTER_LINK;
    }

    /**
     * Determines if the event id is enabled to be audited.
     *
     * @return true if the event id should be logged by the auditor otherwise false.
     */
    public boolean isEnabled() {
        // This returns false for all three link changes, so those ids never report themselves as
        // enabled.
        switch (this) {
            case CREATE_LINK:
            case ALTER_LINK:
            case DROP_LINK:
                return false;
            default:
                return true;
        }
    }
}
