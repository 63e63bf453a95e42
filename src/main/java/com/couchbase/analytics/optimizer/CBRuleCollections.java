package com.couchbase.analytics.optimizer;

import java.util.List;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.optimizer.base.RuleCollections;
import org.apache.hyracks.algebricks.core.rewriter.base.IAlgebraicRewriteRule;

/**
 * The rule collections of the logical rewrites that CBRuleSetFactory orders.
 */
public final class CBRuleCollections {

    private CBRuleCollections() {
    }

    /**
     * The normalization rules. The bucket data sources are brought in by function-to-datasource
     * rewriters (see the function collection), not by rules of their own, so this is the library's
     * normalization collection.
     */
    public static List<IAlgebraicRewriteRule> buildNormalizationRuleCollection(ICcApplicationContext appCtx) {
        return RuleCollections.buildNormalizationRuleCollection(appCtx);
    }
}
