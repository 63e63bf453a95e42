/*
 * Assembles the ordered list of logical rewrite stages for plan optimization, each stage pairing a
 * rule controller with a rule collection. getLogicalRewrites builds a fresh list on every call,
 * appending stages in the order they are listed. Three controller instances are shared by all
 * stages: one that applies its rules once, and two fixpoint controllers that differ only in their
 * constructor flag. Normalization comes from CBRuleCollections, and every other collection comes
 * from RuleCollections.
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

/**
 * It assembles the logical rules rewrite-rules for CB plan optimization.
 */
public class CBRuleSetFactory extends DefaultRuleSetFactory {

    @Override
    public List<Pair<AbstractRuleController, List<IAlgebraicRewriteRule>>>
            getLogicalRewrites(ICcApplicationContext appCtx) {
        List<Pair<AbstractRuleController, List<IAlgebraicRewriteRule>>> defaultLogicalRewrites =
                new ArrayList<Pair<AbstractRuleController, List<IAlgebraicRewriteRule>>>();
        // The controllers are created once per call and reused by several pairs, so stages that
        // share a controller differ only by their rule collection.
        SequentialFixpointRuleController seqCtrlNoDfs = new SequentialFixpointRuleController(false);
        SequentialFixpointRuleController seqCtrlFullDfs = new SequentialFixpointRuleController(true);
        SequentialOnceRuleController seqOnceCtrl = new SequentialOnceRuleController(true);
        defaultLogicalRewrites.add(new Pair<>(seqOnceCtrl, RuleCollections.buildInitialTranslationRuleCollection()));
        defaultLogicalRewrites.add(new Pair<>(seqOnceCtrl, RuleCollections.buildTypeInferenceRuleCollection()));
        defaultLogicalRewrites.add(new Pair<>(seqOnceCtrl, RuleCollections.buildAutogenerateIDRuleCollection()));
        // Normalization uses CBRuleCollections and takes appCtx, unlike the translation, type
        // inference and ID stages before it.
        defaultLogicalRewrites.add(new Pair<>(seqCtrlFullDfs, CBRuleCollections.buildNormalizationRuleCollection(appCtx)));
        defaultLogicalRewrites
                .add(new Pair<>(seqCtrlNoDfs, RuleCollections.buildCondPushDownAndJoinInferenceRuleCollection()));
        defaultLogicalRewrites.add(new Pair<>(seqCtrlFullDfs, RuleCollections.buildLoadFieldsRuleCollection(appCtx)));
        defaultLogicalRewrites.add(new Pair<>(seqCtrlFullDfs, RuleCollections.buildFuzzyJoinRuleCollection()));
        // Normalization, condition push-down and field loading are appended a second time after
        // the fuzzy-join stage, so the plan produced by that stage also passes through them.
        defaultLogicalRewrites.add(new Pair<>(seqCtrlFullDfs, CBRuleCollections.buildNormalizationRuleCollection(appCtx)));
        defaultLogicalRewrites
                .add(new Pair<>(seqCtrlNoDfs, RuleCollections.buildCondPushDownAndJoinInferenceRuleCollection()));
        defaultLogicalRewrites.add(new Pair<>(seqCtrlFullDfs, RuleCollections.buildLoadFieldsRuleCollection(appCtx)));
        // From here on each stage appears once: data exchange under the once controller, then
        // consolidation, access methods and cleanup under the controller built with false.
        defaultLogicalRewrites.add(new Pair<>(seqOnceCtrl, RuleCollections.buildDataExchangeRuleCollection()));
        defaultLogicalRewrites.add(new Pair<>(seqCtrlNoDfs, RuleCollections.buildConsolidationRuleCollection()));
        defaultLogicalRewrites.add(new Pair<>(seqCtrlNoDfs, RuleCollections.buildAccessMethodRuleCollection()));
        defaultLogicalRewrites.add(new Pair<>(seqCtrlNoDfs, RuleCollections.buildPlanCleanupRuleCollection()));
        return defaultLogicalRewrites;
    }
}
