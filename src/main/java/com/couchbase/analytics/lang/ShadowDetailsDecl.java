package com.couchbase.analytics.lang;

import java.util.Collections;
import java.util.List;

import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.lang.common.clause.WhereClause;
import org.apache.asterix.lang.common.statement.InternalDetailsDecl;

public class ShadowDetailsDecl extends InternalDetailsDecl {
    /**
     * Key source indicator 1 takes the key field from the meta record rather than the document
     * body, matching the meta type that ShadowDatasetDecl sets.
     */
    private static final Integer META_INDEX = 1;
    private static final boolean AUTO_GENERATED = false;
    /**
     * One key with a one-element path, so the key is the top-level field "id".
     */
    private static final List<List<String>> PARTITIONING_EXPR =
            Collections.singletonList(Collections.singletonList("id"));
    private static final List<Integer> KEY_SRC_INDICATOR = Collections.singletonList(META_INDEX);

    private final DataverseName linkDataverseName;
    private final String linkName;
    private final String bucketName;
    private final String scopeName;
    private final String collectionName;
    private final WhereClause whereClause;
    private final String whereClauseExpressionBody;

    public ShadowDetailsDecl(DataverseName linkDataverseName, String linkName, String bucketName, String scopeName, String collectionName,
            WhereClause whereClause, String whereClauseExpressionBody) throws CompilationException {
        // Every instance shares this same key layout; only the source fields set below differ
        // between instances.
        super(PARTITIONING_EXPR, KEY_SRC_INDICATOR, AUTO_GENERATED, null, null);
        // A null link name becomes "Local". The bucket name and the where clause with its text are
        // kept as given, including null.
        this.linkDataverseName = linkDataverseName;
        this.linkName = linkName == null ? "Local" : linkName;
        this.bucketName = bucketName;
        this.scopeName = scopeName;
        this.collectionName = collectionName;
        this.whereClause = whereClause;
        this.whereClauseExpressionBody = whereClauseExpressionBody;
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

    public DataverseName getLinkDataverseName() {
        return linkDataverseName;
    }

    public String getLinkName() {
        return linkName;
    }

    public WhereClause getWhereClause() {
        return whereClause;
    }

    public String getWhereClauseExpressionBody() {
        return whereClauseExpressionBody;
    }
}
