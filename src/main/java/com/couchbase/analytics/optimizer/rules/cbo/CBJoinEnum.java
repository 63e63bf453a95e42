package com.couchbase.analytics.optimizer.rules.cbo;

import com.couchbase.analytics.optimizer.cost.CBCost;
import com.couchbase.analytics.optimizer.cost.CBCostMethods;

import java.util.ArrayList;
import java.util.List;

import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.metadata.declared.DataSource;
import org.apache.asterix.metadata.declared.DataSourceId;
import org.apache.asterix.metadata.declared.DatasetDataSource;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.declared.SampleDataSource;
import org.apache.asterix.metadata.entities.Index;
import org.apache.asterix.om.base.AInt64;
import org.apache.asterix.om.base.IAObject;
import org.apache.asterix.optimizer.rules.cbo.JoinCondition;
import org.apache.asterix.optimizer.rules.cbo.JoinEnum;
import org.apache.asterix.optimizer.rules.cbo.PlanNode;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.core.algebra.base.ILogicalExpression;
import org.apache.hyracks.algebricks.core.algebra.base.ILogicalOperator;
import org.apache.hyracks.algebricks.core.algebra.base.IOptimizationContext;
import org.apache.hyracks.algebricks.core.algebra.base.LogicalExpressionTag;
import org.apache.hyracks.algebricks.core.algebra.base.LogicalOperatorTag;
import org.apache.hyracks.algebricks.core.algebra.base.LogicalVariable;
import org.apache.hyracks.algebricks.core.algebra.expressions.AbstractFunctionCallExpression;
import org.apache.hyracks.algebricks.core.algebra.expressions.PredicateCardinalityAnnotation;
import org.apache.hyracks.algebricks.core.algebra.operators.logical.DataSourceScanOperator;
import org.apache.hyracks.algebricks.core.algebra.operators.logical.EmptyTupleSourceOperator;
import org.apache.hyracks.algebricks.core.algebra.operators.logical.SelectOperator;
import org.apache.hyracks.algebricks.core.algebra.util.OperatorManipulationUtil;
import org.apache.hyracks.api.exceptions.IWarningCollector;
import org.apache.hyracks.api.exceptions.Warning;

/**  Cost-based join enumeration that estimates predicate cardinalities from dataset samples */

public class CBJoinEnum extends JoinEnum {

    public void initCostHandleAndJoinNodes(IOptimizationContext ctx) {
        cost  = new CBCost();
        costMethods = new CBCostMethods(ctx);
        stats = new CBStats(optCtx, this);
        // One join node per value from 0 to 2^numberOfTerms - 1, so 3 terms give 8 nodes.
        // Base-level nodes sit at 1..numberOfTerms.
        jnArraySize = (int)Math.pow(2, numberOfTerms);
        jnArray = new CBJoinNode[jnArraySize];
        for (int i = 0; i < jnArraySize; i++) {
            jnArray[i] = new CBJoinNode(i, this);
        }
    }
    
    @Override
    public CBJoinNode[] getJnArray() {
        // This cast holds only after initCostHandleAndJoinNodes has filled jnArray with a
        // CBJoinNode[] array.
        return (CBJoinNode[])jnArray;
    }
    
    @Override
    public CBCost   getCostHandle()   { return (CBCost)cost; }
    @Override
    public CBCostMethods getCostMethodsHandle() { return (CBCostMethods)costMethods; }
    @Override
    public CBStats  getStatsHandle()  { return (CBStats)stats; }
    
    // does this expression have a PredicateCardinalityAnnotation annotation?
    protected boolean isPredicateCardinalityAnnotationPresent(ILogicalExpression leExpr)  {
        if (leExpr.getExpressionTag().equals(LogicalExpressionTag.FUNCTION_CALL)) {
            AbstractFunctionCallExpression afcExpr = (AbstractFunctionCallExpression) leExpr;
            PredicateCardinalityAnnotation pca =
                (PredicateCardinalityAnnotation) afcExpr.getAnnotation(PredicateCardinalityAnnotation.class);
            if (pca != null) {
                return true;
            }
        }
        return false;
    }

    // given op, find the operator directly above the dataScan op below it
    protected ILogicalOperator findDataSourceScanOperatorParent(ILogicalOperator op) {
        // parent starts as op itself, so if op is already the scan, op is returned rather than the
        // operator above it.
        ILogicalOperator parent = op;
        while (op != null && !op.getOperatorTag().equals(LogicalOperatorTag.EMPTYTUPLESOURCE)) {
            if (op.getOperatorTag().equals(LogicalOperatorTag.DATASOURCESCAN)) {
                return parent;
            }
            parent = op;
            // Only input 0 is followed, so a scan on any other branch is not found.
            op = ((Mutable<ILogicalOperator>) op.getInputs().get(0)).getValue();
        }
        return null;
    }
    
    // given a dataset, find its corresponding sample
    protected SampleDataSource getSampleDataSource(DataSourceScanOperator scanOp)
        throws AlgebricksException {
        Index index;
        DataverseName dataverseName = stats.findDataverseName(scanOp);
        DataSource ds = (DataSource)scanOp.getDataSource();
        DataSourceId dsid = (DataSourceId)ds.getId();
        MetadataProvider mdp = (MetadataProvider)optCtx.getMetadataProvider();
        // Callers check that a sample index exists before calling; a null index here would fail at
        // getIndexName.
        index = mdp.findSampleIndex(dataverseName, dsid.getDatasourceName());
        DatasetDataSource dds = (DatasetDataSource) ds;  // ds is DataSource
        SampleDataSource sds = new SampleDataSource(dds.getDataset(), index.getIndexName(), ds.getItemType(),
                ds.getMetaItemType(), ds.getDomain());
        return sds;
    }
    
    // given op, find first Select operator down the tree
    protected ILogicalOperator findASelectOp(ILogicalOperator op) {
        while (op != null && !op.getOperatorTag().equals(LogicalOperatorTag.EMPTYTUPLESOURCE)) {
            if (op.getOperatorTag() == LogicalOperatorTag.SELECT) {
                return op;
            }
            op = ((Mutable<ILogicalOperator>) op.getInputs().get(0)).getValue();
        }
        return null;
    }

    /*
      The base class findJoinConditions collects single dataset 
      predicates in singledatasetPreds (for all datasets as one big list).
      We need to count the predicate selectivity only on the relevant dataset's sample.
      For example, if singledatasetPreds is
      {P1(A), P1(B), P1(C), P2(A), P2(C), P2(D)}
      P1(A) needs to be run only against A's sample
    */
    
    @Override
    protected void findJoinConditions() throws AlgebricksException {

        super.findJoinConditions();
        // singleDatasetPreds is kept as one big global list of all predicates
        // now we'll break it up by its dataset
        for (ILogicalExpression exp : singleDatasetPreds) {
            // Annotated predicates are skipped, so each predicate's sample query runs at most
            // once.
            if (isPredicateCardinalityAnnotationPresent(exp)) {  // already been done
                continue;
            }
            List<LogicalVariable> vars = new ArrayList<LogicalVariable>();
            exp.getUsedVariables(vars);
            // Only predicates over exactly one variable are sampled; multi-variable ones keep the
            // base-class estimate.
            if ( vars.size() == 1 ) {  // it has a predicate and that predicate can be pushed down 
                ILogicalOperator leafInput = findLeafInput(vars);
                ILogicalOperator parent = findDataSourceScanOperatorParent(leafInput);
                DataSourceScanOperator scanOp = (DataSourceScanOperator) parent.getInputs().get(0).getValue();
                // find the corresponding sample
                if (scanOp == null) {
                    continue;
                }
                Index index = getStatsHandle().findSampleIndex(scanOp, optCtx);
                if (index == null) {
                    continue;
                }
                
                Index.SampleIndexDetails idxDetails = (Index.SampleIndexDetails)index.getIndexDetails();
                // The sample cannot hold more rows than the source. For example, a target of 1063
                // with a source of 500 gives a sampleCard of 500.
                double origDatasetCard = idxDetails.getSourceCardinality();
                // use this sample for the query instead of the full collection
                double sampleCard = Math.min(idxDetails.getSampleCardinalityTarget(),
                                             origDatasetCard);
                // An empty source gives sampleCard 0; raising it to 1 avoids dividing by zero when
                // the selectivity is computed.
                if (sampleCard == 0.0) {
                    sampleCard = 1.0;  // Don't want to keep it 0
                    IWarningCollector warningCollector = optCtx.getWarningCollector();
                    if (warningCollector.shouldWarn()) {
                        warningCollector.warn(Warning.of(scanOp.getSourceLocation(),
                                                    ErrorCode.SAMPLE_HAS_ZERO_ROWS));
                    }
                }
                
                // The copy is what gets its data source switched, so the original scanOp stays
                // unchanged and can be put back into parent afterwards.
                SampleDataSource sampledatasource = getSampleDataSource(scanOp); // Heavy duty
                // make a complete deep copy first
                DataSourceScanOperator deepCopyofScan = (DataSourceScanOperator)
                    OperatorManipulationUtil.bottomUpCopyOperators(scanOp);
                // now change dataScan to a sampleScan, attach the select operator
                // to run the query, and replace again
                deepCopyofScan.setDataSource(sampledatasource);
                ((Mutable<ILogicalOperator>)parent.getInputs().get(0)).setValue(deepCopyofScan);  // sample scan in place of the full one

                // Create a select operator with the predicate expr as the condition
                // attach it above the leaf input
                SelectOperator selOp = new SelectOperator(new MutableObject<ILogicalExpression>(exp));
                // The select reads from leafInput, whose scan now reads the sample, so the query
                // counts sample rows that pass exp.
                List<Mutable<ILogicalOperator>> selInputList = (List<Mutable<ILogicalOperator>>) selOp.getInputs();
                selInputList.add(new MutableObject<ILogicalOperator>(leafInput));

                List<List<IAObject>> result = ((CBStats)stats).runSamplingQuery(optCtx, selOp);
                // The sampling query returns one row with one AInt64 count.
                double predicateCardinality = ((AInt64)result.get(0).get(0)).getLongValue();
                // A zero count becomes a small nonzero estimate. A target of 1000 gives 0.1 rows,
                // so the predicate looks very selective but not impossible.
                if (predicateCardinality == 0.0) {
                    // setting it to almost zero might make sense - to say try this first
                    predicateCardinality = 0.0001 * idxDetails.getSampleCardinalityTarget();
                }

                // put the true selectivity as an annotation; attach it to the corresponding expr
                PredicateCardinalityAnnotation anno =
                    new PredicateCardinalityAnnotation(predicateCardinality / sampleCard);
                // The selectivity is the count over the sample size: 25 of 1000 gives 0.025. It is
                // stored on exp itself, and the original scan is then restored so the plan is left
                // as it was.
                AbstractFunctionCallExpression afce = (AbstractFunctionCallExpression) exp;
                afce.putAnnotation(anno);
                ((Mutable<ILogicalOperator>)parent.getInputs().get(0)).setValue(scanOp);  // put back the original scan
            }
        }

        // Join selectivities are recomputed only when there are single-dataset predicates whose
        // annotations could change them.
        if (singleDatasetPreds.size() > 0) {
            // recompute join selectivities from the annotations
            for (JoinCondition jc : joinConditions) {
                jc.selectivity =
                    ((CBStats)stats).getSelectivityFromAnnotationMain(jc.getJoinCondition(), false);
            }
        }
    }
    
    // find the first Select operator below op
    protected SelectOperator selectFound (ILogicalOperator op) {
        // Unlike findASelectOp, this does not stop on a null operator; the walk must reach an
        // EMPTYTUPLESOURCE or a SELECT along input 0.
        while (op.getOperatorTag() !=  LogicalOperatorTag.EMPTYTUPLESOURCE) {
            if (op.getOperatorTag() == LogicalOperatorTag.SELECT) {
                SelectOperator selOper = (SelectOperator) op;
                return selOper;
            }
            op = ((Mutable<ILogicalOperator>) op.getInputs().get(0)).getValue();
        }
        return null;
    }

    // build the base level join nodes, taking local predicates into account (cardinality reduction)
    protected int enumerateBaseLevelJoinNodes() throws AlgebricksException {
        // A NO_PLAN from the base class stops enumeration before any sampling is done.
        int lastBaseLevelJnNum = super.initializeBaseLevelJoinNodes();
        if (lastBaseLevelJnNum == PlanNode.NO_PLAN) {
            return PlanNode.NO_PLAN;
        }
        int dataScanPlan = PlanNode.NO_PLAN;
        // joinLeafInputsHashMap has key:EmptyTupleSource
        // emptyTupleAndDataSourceOps holds the EmptyTupleSource and dataScan pairs
        CBJoinNode[] jnArray = getJnArray();
        for (int i = 1; i <= numberOfTerms; i++) {
            CBJoinNode jn = jnArray[i];
            Index.SampleIndexDetails idxDetails = jn.getIdxDetails();
            if (idxDetails != null) {   // there's a sample
                // find the corresponding dataSourceScanOp
                EmptyTupleSourceOperator ets = emptyTupleAndDataSourceOps.get(i - 1).getFirst();
                ILogicalOperator leafInput = joinLeafInputsHashMap.get(ets);
                ILogicalOperator parent = findDataSourceScanOperatorParent(leafInput);
                DataSourceScanOperator scanOp = emptyTupleAndDataSourceOps.get(i - 1).getSecond();
                // scanOp changes to a sampleOp, attach everything above
                if (scanOp != null) {
                    double origDatasetCard;
                    double finalDatasetCard = origDatasetCard = idxDetails.getSourceCardinality();
                    SelectOperator selop = (SelectOperator) findASelectOp(leafInput);
                    // Sampling happens only when the node's cardinality has not already been
                    // changed from its original value and there is a select to measure.
                    if (jn.getCardinality() == jn.getOrigCardinality() && selop != null) {
                        SampleDataSource sampledatasource = getSampleDataSource(scanOp); // heavy duty 
                        // make a complete deep copy first
                        DataSourceScanOperator deepCopyofScan = (DataSourceScanOperator)
                            OperatorManipulationUtil.bottomUpCopyOperators(scanOp);
                        // now change dataScan to a sampleScan, attach the select operator
                        // to run the query, and replace again
                        deepCopyofScan.setDataSource(sampledatasource);
                        ((Mutable<ILogicalOperator>)parent.getInputs().get(0)).setValue(deepCopyofScan);  // sample scan in place of the full one

                        // The whole leafInput, with all its selects, runs against the sample, so
                        // the count reflects the combined local predicates.
                        List<List<IAObject>> result = ((CBStats)stats).runSamplingQuery(optCtx, leafInput);
                        // the result is expected as an AINT64
                        double predicateCardinality = ((AInt64)result.get(0).get(0)).getLongValue();
                        if (predicateCardinality == 0.0) {
                            // setting it to almost zero might make sense - to say try this first
                            predicateCardinality = 0.0001 * idxDetails.getSampleCardinalityTarget();
                        }
                        // use this sample for the query instead of the full collection
                        double sampleCard = Math.min(idxDetails.getSampleCardinalityTarget(),
                                                     origDatasetCard);
                        if (sampleCard == 0.0) {
                            sampleCard = 1.0;  // Don't want to keep it 0
                            IWarningCollector warningCollector = optCtx.getWarningCollector();
                            if (warningCollector.shouldWarn()) {
                                warningCollector.warn(Warning.of(scanOp.getSourceLocation(),
                                                      ErrorCode.SAMPLE_HAS_ZERO_ROWS));
                            }
                        }
                        // The source cardinality is scaled by the sampled pass rate. A source of
                        // 1,000,000 with 20 of 1000 sample rows passing gives 20,000.
                        finalDatasetCard *= predicateCardinality / sampleCard;
                        ((Mutable<ILogicalOperator>)parent.getInputs().get(0)).setValue(scanOp); 
                        jn.setCardinality(finalDatasetCard);  // and this is the final value
                    }
                    // Single-dataset plans are added whether or not sampling ran; NO_PLAN from any
                    // node aborts the whole enumeration.
                    dataScanPlan = jn.addSingleDatasetPlans();
                    if (dataScanPlan == PlanNode.NO_PLAN) {
                        return PlanNode.NO_PLAN;
                    }
                    jn.addIndexAccessPlans(leafInput);
                }
            }
        }
        
        // The last base-level node number equals numberOfTerms, because base nodes occupy slots
        // 1..numberOfTerms.
        return numberOfTerms;
    }
}
