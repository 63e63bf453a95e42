package com.couchbase.analytics.audit;

import com.couchbase.analytics.auth.IUser;

import java.io.Closeable;

import org.apache.hyracks.api.exceptions.HyracksDataException;

/**
 * Source of audit settings and sink for audit events. isEnabled(IUser, AuditEventId) answers both
 * checks at once. waitForUpdate blocks until a configuration change and can be interrupted.
 * Subscribers are plain Runnables, so they learn only that an update happened, not what changed.
 * As a Closeable, an instance should be closed by whoever owns it.
 */
public interface IAuditor extends Closeable {

    /**
     * Checks global status of auditing
     *
     * @return true if auditing is enabled
     */
    boolean isSystemEnabled() throws HyracksDataException;

    /**
     * Checks if the event id should be logged
     *
     * @param event
     * @return true if auditing is enabled and event id is enabled, false otherwise
     */
    boolean isEnabled(AuditEventId event) throws HyracksDataException;

    /**
     * Checks if the user should be logged
     *
     * @return true if the user should be logged, false otherwise
     */
    boolean isEnabled(IUser user) throws HyracksDataException;

    /**
     * Checks both user and event id should be logged
     *
     * @param user
     * @param eventId
     * @return true if auditing is enabled and the user and the event id should be logged, false otherwise
     */
    boolean isEnabled(IUser user, AuditEventId eventId) throws HyracksDataException;

    /**
     * Offer a new audit event that needs to be logged
     *
     * @param event
     */
    void offerAuditEvent(IAuditEvent event) throws HyracksDataException;

    /**
     * Waits for updates from auditd configuration
     *
     * @throws InterruptedException if an exception happens during waiting for updates
     */
    void waitForUpdate() throws InterruptedException;

    /**
     * Subscribe a runnable to be notified once the auditd configuration gets updated
     *
     * @param subscriber
     */
    void subscribe(Runnable subscriber);

    /**
     * Unsubscribe from auditd configuration updates
     *
     * @param subscriber
     */
    void unsubscribe(Runnable subscriber);
}
