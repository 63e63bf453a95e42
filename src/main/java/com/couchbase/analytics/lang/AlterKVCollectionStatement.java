/*
 * Holds the parsed parts of an alter on a key-value collection: the bucket, scope and collection
 * names, the analytics-enabled flag, and a record constructor. It reports itself as a DDL
 * statement named after COLLECTION_ALTER. handle passes the statement to
 * CBStatementExecutor.handleAlterKVCollectionStatement, so it runs only under that executor. The
 * visitor hook does nothing.
 */
package com.couchbase.analytics.lang;

import org.apache.asterix.algebra.extension.ExtensionStatement;
import org.apache.asterix.lang.common.expression.RecordConstructor;
import org.apache.asterix.lang.common.visitor.base.ILangVisitor;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.translator.IRequestParameters;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.hyracks.api.client.IHyracksClientConnection;

public final class AlterKVCollectionStatement extends ExtensionStatement {

    private final String bucketName;
    private final String scopeName;
    private final String collectionName;
    private final boolean enableAnalytics;
    /**
     * Kept unevaluated; the executor reads it through getWithRecord.
     */
    private final RecordConstructor withRecord;

    public AlterKVCollectionStatement(String bucketName, String scopeName, String collectionName,
            boolean enableAnalytics, RecordConstructor withRecord) {
        this.bucketName = bucketName;
        this.scopeName = scopeName;
        this.collectionName = collectionName;
        this.enableAnalytics = enableAnalytics;
        this.withRecord = withRecord;
    }

    @Override
    public String getName() {
        // The name comes from the enum constant, so renaming that constant changes this string.
        return CbasStatement.COLLECTION_ALTER.name();
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getScopeName() {
        return scopeName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public boolean isEnableAnalytics() {
        return enableAnalytics;
    }

    public RecordConstructor getWithRecord() {
        return withRecord;
    }

    @Override
    public byte getCategory() {
        return Category.DDL;
    }

    @Override
    public <R, T> R accept(ILangVisitor<R, T> visitor, T arg) {
        // Do nothing...
        return null;
    }

    @Override
    public void handle(IHyracksClientConnection hcc, IStatementExecutor statementExecutor,
            IRequestParameters requestParameters, MetadataProvider metadataProvider, int resultSetId) throws Exception {
        ((CBStatementExecutor) statementExecutor).handleAlterKVCollectionStatement(metadataProvider, this, hcc,
                requestParameters);
    }
}
