/*
 * Carries a backup or restore statement to the cluster controller and runs it through the normal
 * statement handling. A RESTORE first takes the rebalance read lock without waiting and then the
 * connection write lock, and releases both when handling ends. A BACKUP runs without these locks.
 * Any exception, including a failed rebalance lock, is sent back to the requesting node as a
 * rejection. Start and finish are logged for both operations.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;

import java.util.Map;

import org.apache.asterix.algebra.base.ILangExtension;
import org.apache.asterix.app.message.ExecuteStatementRequestMessage;
import org.apache.asterix.common.api.IRequestReference;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.asterix.translator.ResultProperties;
import org.apache.asterix.translator.SessionConfig;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ExecuteBackupStatementRequestMessage extends ExecuteStatementRequestMessage {
    /**
     * Only RESTORE changes how handle locks; BACKUP is passed straight to the inherited handling.
     */
    public enum Operation {
        BACKUP,
        RESTORE
    }

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LogManager.getLogger();

    private final Operation operation;

    public ExecuteBackupStatementRequestMessage(String requestNodeId, long requestMessageId,
            ILangExtension.Language lang, String statementsText, SessionConfig sessionConfig,
            ResultProperties resultProperties, String clientContextID, String defaultDataverseName, String handleUrl,
            Map<String, String> optionalParameters, Map<String, byte[]> statementParameters, boolean multiStatement,
            IStatementExecutor.Stats.ProfileType profileType, int statementCategoryRestrictionMask,
            IRequestReference requestReference, boolean forceDropDataset, Operation operation) {
        super(requestNodeId, requestMessageId, lang, statementsText, sessionConfig, resultProperties, clientContextID,
                defaultDataverseName, handleUrl, optionalParameters, statementParameters, multiStatement, profileType,
                statementCategoryRestrictionMask, requestReference, forceDropDataset, true);
        this.operation = operation;
    }

    @Override
    public void handle(ICcApplicationContext ccAppCtx) {
        final AnalyticsCcApplicationContext analyticsCcAppCtx = (AnalyticsCcApplicationContext) ccAppCtx;
        try {
            if (operation == Operation.RESTORE) {
                // The lock is taken outside the inner try, so a failed lock never leads to
                // unlocking locks that were not taken; its exception goes to the outer catch.
                lock(analyticsCcAppCtx);
            }
            LOGGER.info("Received {} request message", operation);
            try {
                super.handle(ccAppCtx);
            } finally {
                // This runs in a finally, so a RESTORE releases its locks even when super.handle
                // throws.
                if (operation == Operation.RESTORE) {
                    unlock(analyticsCcAppCtx);
                }
                LOGGER.info("Finished {} request message", operation);
            }
        } catch (Exception e) {
            // The rejection goes to requestNodeId with requestMessageId, so the sender can match
            // it to its request.
            sendRejection(e, getMessageBroker(ccAppCtx), requestMessageId, requestNodeId);
        }
    }

    private void lock(AnalyticsCcApplicationContext ccAppCtx) throws AnalyticsHyracksException {
        LOGGER.info("{} acquiring locks", operation);
        // A rebalance holding the lock makes the restore fail at once with a rebalance error,
        // instead of waiting.
        if (!ccAppCtx.getRebalanceLock().readLock().tryLock()) {
            throw new AnalyticsHyracksException(ErrorCode.OPERATION_CANNOT_BE_PERFORMED_DURING_REBALANCE);
        }
        // Taking the write side blocks until all connection readers, such as DCP state requests,
        // have let go, and keeps new readers out during the restore.
        ccAppCtx.getConnectionLock().writeLock().lock();
        LOGGER.info("{} acquired locks", operation);
    }

    private void unlock(AnalyticsCcApplicationContext ccAppCtx) {
        // Locks are released in the reverse of the order they were taken.
        ccAppCtx.getConnectionLock().writeLock().unlock();
        ccAppCtx.getRebalanceLock().readLock().unlock();
    }
}
