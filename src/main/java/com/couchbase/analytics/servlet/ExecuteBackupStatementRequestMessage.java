/*
 * Carries a statement request tagged as BACKUP or RESTORE and handles it on the cluster controller
 * through the inherited statement handling. For RESTORE only, the handling runs while holding the
 * rebalance read lock and the connection write lock. Any exception, including a failure to get the
 * rebalance lock, is sent back as a rejection to the requesting node instead of being thrown.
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

public final class ExecuteBackupStatementRequestMessage extends ExecuteStatementRequestMessage {

    private static final long serialVersionUID = 1L;
    private final Operation operation;

    public enum Operation {
        BACKUP,
        RESTORE
    }

    public ExecuteBackupStatementRequestMessage(String requestNodeId, long requestMessageId, ILangExtension.Language lang,
            String statementsText, SessionConfig sessionConfig, ResultProperties resultProperties,
            String clientContextID, String handleUrl, Map<String, String> optionalParameters,
            Map<String, byte[]> statementParameters, boolean multiStatement,
            IStatementExecutor.Stats.ProfileType profileType, int statementCategoryRestrictionMask,
            IRequestReference requestReference, boolean forceDropDataset, Operation operation) {
        super(requestNodeId, requestMessageId, lang, statementsText, sessionConfig, resultProperties, clientContextID,
                null, handleUrl, optionalParameters, statementParameters, multiStatement, profileType,
                statementCategoryRestrictionMask, requestReference, forceDropDataset, true);
        this.operation = operation;
    }

    @Override
    public void handle(ICcApplicationContext ccAppCtx) {
        AnalyticsCcApplicationContext analyticsCcAppCtx = (AnalyticsCcApplicationContext) ccAppCtx;
        try {
            // Locking happens before the inner try, so if lock() throws, the finally block never
            // runs and never unlocks locks that were not taken.
            if (operation == Operation.RESTORE) {
                lock(analyticsCcAppCtx);
            }
            try {
                super.handle(ccAppCtx);
            } finally {
                if (operation == Operation.RESTORE) {
                    unlock(analyticsCcAppCtx);
                }
            }
        } catch (Exception e) {
            // Errors from locking and from the inherited handling both end here and are reported
            // to the requester by node id and message id.
            ExecuteStatementRequestMessage.sendRejection(e, getMessageBroker(ccAppCtx), requestMessageId, requestNodeId);
        }
    }

    private void lock(AnalyticsCcApplicationContext ccAppCtx) throws AnalyticsHyracksException {
        // If the rebalance read lock is not free at once, the restore fails immediately with the
        // rebalance error and no lock is left held.
        if (!ccAppCtx.getRebalanceLock().readLock().tryLock()) {
            throw new AnalyticsHyracksException(ErrorCode.OPERATION_CANNOT_BE_PERFORMED_DURING_REBALANCE);
        }
        // The write lock waits until all current holders of the connection read lock release it
        // and excludes new readers until unlock.
        ccAppCtx.getConnectionLock().writeLock().lock();
    }

    private void unlock(AnalyticsCcApplicationContext ccAppCtx) {
        // Locks are released in reverse order of acquisition.
        ccAppCtx.getConnectionLock().writeLock().unlock();
        ccAppCtx.getRebalanceLock().readLock().unlock();
    }
}
