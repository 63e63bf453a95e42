/*
 * Assembles the ordered list of logical rewrite passes for the query optimizer, each pass pairing
 * a rule controller with a rule collection. The list order is the pass order: translation, type
 * inference and ID generation come first, then two rounds of normalization, condition push-down
 * and field loading, then data exchange, consolidation, access methods and plan cleanup. Only the
 * normalization collection comes from CBRuleCollections; every other collection is the stock one
 * from RuleCollections. The three controllers are created once per call and shared by several
 * passes.
 */
package com.couchbase.analytics.compiler.provider;

import com.couchbase.analytics.optimizer.CBRuleCollections;

import java.util.ArrayList;
import java.util.List;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.compiler.provider.DefaultRuleSetFactory;
import org.apache.asterix.optimizer.base.RuleCollections;
import org.apache.hyracks.algebricks.common.utils.Pair;
import org.apache.hyracks.algebricks.compiler.rewriter.rulecontrollers.SequentialFixpointRuleController;
import org.apache.hyracks.algebricks.compiler.rewriter.rulecontrollers.SequentialOnceRuleController;
import org.apache.hyracks.algebricks.core.rewriter.base.AbstractRuleController;
import org.apache.hyracks.algebricks.core.rewriter.base.IAlgebraicRewriteRule;

public class CBRuleSetFactory extends DefaultRuleSetFactory {
    @Override
    public List<Pair<AbstractRuleController, List<IAlgebraicRewriteRule>>> getLogicalRewrites(
            ICcApplicationContext appCtx) {
        // A fresh list is built on every call, so a caller may modify the returned list without
        // affecting later calls.
        List<Pair<AbstractRuleController, List<IAlgebraicRewriteRule>>> defaultLogicalRewrites = new ArrayList<>();
        // The two fixpoint controllers differ only in the boolean given to their constructor, and
        // each collection keeps the same controller in both rounds below.
        SequentialFixpointRuleController seqCtrlNoDfs = new SequentialFixpointRuleController(false);
        SequentialFixpointRuleController seqCtrlFullDfs = new SequentialFixpointRuleController(true);
        // Passes under this controller apply their rules a single time rather than until the plan
        // stops changing.
        SequentialOnceRuleController seqOnceCtrl = new SequentialOnceRuleController(true);

        defaultLogicalRewrites.add(new Pair<>(seqOnceCtrl, RuleCollections.buildInitialTranslationRuleCollection()));
        defaultLogicalRewrites.add(new Pair<>(seqOnceCtrl, RuleCollections.buildTypeInferenceRuleCollection()));
        defaultLogicalRewrites.add(new Pair<>(seqOnceCtrl, RuleCollections.buildAutogenerateIDRuleCollection()));
        // Normalization, condition push-down and field loading run twice in sequence
        defaultLogicalRewrites
                .add(new Pair<>(seqCtrlFullDfs, CBRuleCollections.buildNormalizationRuleCollection(appCtx)));
        defaultLogicalRewrites
                .add(new Pair<>(seqCtrlNoDfs, RuleCollections.buildCondPushDownAndJoinInferenceRuleCollection()));
        defaultLogicalRewrites.add(new Pair<>(seqCtrlFullDfs, RuleCollections.buildLoadFieldsRuleCollection(appCtx)));
        // The second round runs on the plan left by the first round's push-down and field loading.
        defaultLogicalRewrites
                .add(new Pair<>(seqCtrlFullDfs, CBRuleCollections.buildNormalizationRuleCollection(appCtx)));
        defaultLogicalRewrites
                .add(new Pair<>(seqCtrlNoDfs, RuleCollections.buildCondPushDownAndJoinInferenceRuleCollection()));
        defaultLogicalRewrites.add(new Pair<>(seqCtrlFullDfs, RuleCollections.buildLoadFieldsRuleCollection(appCtx)));
        // Data exchange runs after both normalization rounds and before consolidation,
        // access-method selection and cleanup; moving it changes the plan those later passes
        // receive.
        defaultLogicalRewrites.add(new Pair<>(seqOnceCtrl, RuleCollections.buildDataExchangeRuleCollection()));
        defaultLogicalRewrites.add(new Pair<>(seqCtrlNoDfs, RuleCollections.buildConsolidationRuleCollection()));
        defaultLogicalRewrites.add(new Pair<>(seqCtrlNoDfs, RuleCollections.buildAccessMethodRuleCollection()));
        defaultLogicalRewrites.add(new Pair<>(seqCtrlNoDfs, RuleCollections.buildPlanCleanupRuleCollection()));
        return defaultLogicalRewrites;
    }
}
