/*
 * Runs a DDL operation on one link while holding metadata locks and inside a metadata transaction.
 * The inherited handle first takes the rebalance and connection read locks, then calls doHandle
 * here. doHandle resolves the dataverse and takes a dataverse read lock and an extension write
 * lock on the link's qualified name. It then runs the subclass's doOperation in a transaction that
 * commits on success and aborts on any throwable. ACID or RMI failures during that work halt the
 * process instead of being returned to the caller.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.metadata.Link;

import java.rmi.RemoteException;

import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.ACIDException;
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.lang.common.visitor.base.ILangVisitor;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.translator.IRequestParameters;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.util.ExitUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class LinkDdlStatement extends FailDuringRebalanceStatement {
    private static final Logger LOGGER = LogManager.getLogger();
    protected String dataverseName;
    protected final String linkName;

    /**
     * dataverseName may be replaced by doHandle, which is why that field is not final while
     * linkName is.
     */
    public LinkDdlStatement(String dataverseName, String linkName) {
        this.dataverseName = dataverseName;
        this.linkName = linkName;
    }

    @Override
    public final byte getCategory() {
        // DDL category
        return 4;
    }

    @Override
    public <R, T> R accept(ILangVisitor<R, T> visitor, T arg) throws CompilationException {
        return null;
    }

    @Override
    public void doHandle(IHyracksClientConnection hcc, IStatementExecutor statementExecutor,
            IRequestParameters requestParameters, MetadataProvider metadataProvider, int resultSetId)
            throws HyracksDataException, AlgebricksException {
        // The name is resolved against the active dataverse before any lock is taken, so the lock
        // name and the link's qualified name use the resolved value and not the one parsed from
        // the statement.
        dataverseName = statementExecutor.getActiveDataverseName(dataverseName);
        ICcApplicationContext appCtx = metadataProvider.getApplicationContext();
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        // Both locks are recorded in the provider's lock list, and the single unlock in the
        // finally block releases them together, even when the operation fails.
        lockManager.acquireDataverseReadLock(metadataProvider.getLocks(), dataverseName);
        lockManager.acquireExtensionWriteLock(metadataProvider.getLocks(),
                "CouchbaseMetadataExtension", Link.getFullyQualifiedName(dataverseName, linkName));
        try {
            doHandle(appCtx, metadataProvider);
        } finally {
            metadataProvider.getLocks().unlock();
        }
    }

    private void doHandle(ICcApplicationContext appCtx, MetadataProvider metadataProvider)
            throws AlgebricksException, HyracksDataException {
        try {
            transactionallyHandle(appCtx, metadataProvider);
        } catch (ACIDException | RemoteException e) {
            LOGGER.error("Exception trying to handle " + getClass().getSimpleName(), e);
            // Halting with status 101 ends the process, so no exception reaches the caller and no
            // later statement runs.
            ExitUtil.halt(101);
        }
    }

    private void transactionallyHandle(ICcApplicationContext appCtx, MetadataProvider metadataProvider)
            throws RemoteException, HyracksDataException, AlgebricksException {
        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        try {
            metadataProvider.setMetadataTxnContext(mdTxnCtx);
            doOperation(appCtx, metadataProvider);
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
        } catch (Throwable th) {
            MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            throw th;
        }
    }

    /**
     * Runs with the transaction context already set on metadataProvider; the caller commits or
     * aborts it, so implementations should not.
     */
    protected abstract void doOperation(ICcApplicationContext appCtx, MetadataProvider metadataProvider)
            throws RemoteException, HyracksDataException, AlgebricksException;
}
