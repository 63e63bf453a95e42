/*
 * Turns an UNNEST over a bucket function call into a DataSourceScanOperator that reads a
 * BucketDatasource. The call's first three constant string arguments give the dataverse in
 * canonical form, the link and the bucket; the bucket is looked up in metadata and meta-key access
 * expressions for a single key "id" are built from the unnest variable. The scan takes over the
 * unnest's inputs and replaces it in the plan, and the rewriter is used through one shared
 * instance.
 */
package com.couchbase.analytics.optimizer.rules;

import com.couchbase.analytics.lang.BucketDatasource;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.CBMetadataUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.metadata.declared.DataSourceId;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.om.functions.IFunctionToDataSourceRewriter;
import org.apache.asterix.om.utils.ConstantExpressionUtil;
import org.apache.asterix.optimizer.rules.UnnestToDataScanRule;
import org.apache.asterix.translator.util.PlanTranslationUtil;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.core.algebra.base.ILogicalExpression;
import org.apache.hyracks.algebricks.core.algebra.base.ILogicalOperator;
import org.apache.hyracks.algebricks.core.algebra.base.IOptimizationContext;
import org.apache.hyracks.algebricks.core.algebra.base.LogicalVariable;
import org.apache.hyracks.algebricks.core.algebra.expressions.AbstractFunctionCallExpression;
import org.apache.hyracks.algebricks.core.algebra.expressions.ScalarFunctionCallExpression;
import org.apache.hyracks.algebricks.core.algebra.operators.logical.DataSourceScanOperator;
import org.apache.hyracks.algebricks.core.algebra.operators.logical.UnnestOperator;
import org.apache.hyracks.api.exceptions.SourceLocation;

/**
 * This rewriter aims at substituting an unnest operator and a bucket function call with a
 * DataSourceScanOperator.
 */
public class BucketRewriter implements IFunctionToDataSourceRewriter {

    /**
     * Holds no state, so one shared instance serves every rewrite.
     */
    public static final BucketRewriter INSTANCE = new BucketRewriter();

    private BucketRewriter() {
    }

    @Override
    public boolean rewrite(Mutable<ILogicalOperator> opRef, IOptimizationContext context)
            throws AlgebricksException {
        // opRef must hold an UnnestOperator over a function call; the next line casts it without
        // checking.
        AbstractFunctionCallExpression functionCallExpr = UnnestToDataScanRule.getFunctionCall(opRef);
        UnnestOperator unnestOp = (UnnestOperator) opRef.getValue();
        SourceLocation sourceLoc = unnestOp.getSourceLocation();
        // An unnest with a positional variable fails compilation with the unnest's source location
        // instead of being rewritten.
        if (unnestOp.getPositionalVariable() != null) {
            throw new CompilationException(ErrorCode.COMPILATION_ERROR, sourceLoc,
                    new Serializable[] { "No positional variables are allowed over DCP." });
        }
        // get bucket info
        DataverseName dataverseName =
                DataverseName.createFromCanonicalForm(ConstantExpressionUtil.getStringArgument(functionCallExpr, 0));
        String linkName = ConstantExpressionUtil.getStringArgument(functionCallExpr, 1);
        String bucketName = ConstantExpressionUtil.getStringArgument(functionCallExpr, 2);
        MetadataProvider mp = (MetadataProvider) context.getMetadataProvider();
        // The data source id combines the dataverse and bucket name only; the link is left out.
        DataSourceId asid = new DataSourceId(dataverseName, bucketName);

        ArrayList<LogicalVariable> outputVars = new ArrayList<>();
        List<LogicalVariable> pkVars = new ArrayList<>();
        List<Mutable<ILogicalExpression>> keyAccessExpression = new ArrayList<>();
        List<ScalarFunctionCallExpression> keyAccessScalarFunctionCallExpression = new ArrayList<>();
        List<String> key = Collections.singletonList("id"); //Meta key is hard-coded.
        // Fills the keyAccessExpression and pkVars lists passed in, building key access from the
        // unnest variable for the single key field.
        PlanTranslationUtil.prepareMetaKeyAccessExpression(key, unnestOp.getVariable(), keyAccessExpression, pkVars,
                null, context, sourceLoc);
        // The datasource takes the key access expressions as scalar function calls, so each one is
        // cast here.
        keyAccessExpression.forEach(expr -> keyAccessScalarFunctionCallExpression.add((ScalarFunctionCallExpression) expr.getValue()));
        Bucket bucket = CBMetadataUtil.getBucket(mp.getMetadataTxnContext(), dataverseName, linkName, bucketName);
        BucketDatasource bucketDatasource = new BucketDatasource(
                mp.getApplicationContext().getClusterStateManager(), asid, context.getComputationNodeDomain(), bucket, keyAccessScalarFunctionCallExpression);
        //Output vars = unnest var, a new var and pk vars
        outputVars.add(unnestOp.getVariable());
        // Output order is the unnest variable, then a fresh variable, then the key variables; with
        // one key variable that gives three outputs, such as [$rec, $new, $id].
        outputVars.add(context.newVar());
        outputVars.addAll(pkVars);
        DataSourceScanOperator scan = new DataSourceScanOperator(outputVars, bucketDatasource);
        scan.setSourceLocation(sourceLoc);
        List<Mutable<ILogicalOperator>> scanInpList = scan.getInputs();
        // Moving the unnest's inputs to the scan keeps the subplan below intact once opRef points
        // to the scan.
        scanInpList.addAll(unnestOp.getInputs());
        opRef.setValue(scan);
        // The type environment must be recomputed because the scan's outputs differ from the
        // unnest's; returning true reports that the plan changed.
        context.computeAndSetTypeEnvironmentForOperator(scan);
        return true;
    }
}
