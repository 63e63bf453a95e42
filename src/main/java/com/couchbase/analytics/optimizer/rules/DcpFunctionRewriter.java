/*
 * Rewrites an unnest over a DCP function call into a scan of a bucket collection. rewrite reads
 * seven constant arguments from the call, loads the bucket's metadata, and builds a
 * BucketDatasource that carries key-access expressions for the "id" key. It then replaces the
 * unnest in place with a DataSourceScanOperator that takes over the unnest's inputs. The shared
 * INSTANCE holds no state.
 */
package com.couchbase.analytics.optimizer.rules;

import com.couchbase.analytics.lang.BucketDatasource;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.CBMetadataUtil;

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

public class DcpFunctionRewriter implements IFunctionToDataSourceRewriter {
    public static final DcpFunctionRewriter INSTANCE = new DcpFunctionRewriter();

    /**
     * Private so that callers use the shared INSTANCE.
     */
    private DcpFunctionRewriter() {
    }

    @Override
    public boolean rewrite(Mutable<ILogicalOperator> opRef, IOptimizationContext context) throws AlgebricksException {
        // Assumes opRef holds an UnnestOperator; any other operator fails this cast.
        UnnestOperator unnestOp = (UnnestOperator) opRef.getValue();
        SourceLocation sourceLoc = unnestOp.getSourceLocation();

        // The scan built below has no output slot for a position variable, so such a query is
        // rejected rather than rewritten.
        if (unnestOp.getPositionalVariable() != null) {
            throw new CompilationException(ErrorCode.COMPILATION_ERROR, sourceLoc,
                    "No positional variables are allowed over DCP.");
        }

        // A null result means the unnest expression is not a function call, which this rewriter
        // treats as an illegal compiler state.
        AbstractFunctionCallExpression functionCallExpr = UnnestToDataScanRule.getFunctionCall(opRef);
        if (functionCallExpr == null) {
            throw new CompilationException(ErrorCode.COMPILATION_ILLEGAL_STATE, sourceLoc);
        }
        // Arguments are read by fixed position: 0 canonical dataverse name, 1 link, 2 to 4 bucket,
        // scope and collection, 5 int collection id, 6 long manifest uid.
        DataverseName dataverseName = DataverseName
                .createFromCanonicalForm(ConstantExpressionUtil.getStringArgument(functionCallExpr, 0));
        String linkName = ConstantExpressionUtil.getStringArgument(functionCallExpr, 1);

        String bucketName = ConstantExpressionUtil.getStringArgument(functionCallExpr, 2);
        String scopeName = ConstantExpressionUtil.getStringArgument(functionCallExpr, 3);
        String collectionName = ConstantExpressionUtil.getStringArgument(functionCallExpr, 4);
        int collectionId = ConstantExpressionUtil.getIntArgument(functionCallExpr, 5);
        long manifestUid = ConstantExpressionUtil.getLongArgument(functionCallExpr, 6);

        MetadataProvider metadataProvider = (MetadataProvider) context.getMetadataProvider();
        // The data source id pairs the bucket name with a two-part scope and collection path, for
        // example bucket "b" with {"s", "c"}.
        DataSourceId asid = new DataSourceId(dataverseName, bucketName, new String[] { scopeName, collectionName });
        ArrayList<LogicalVariable> outputVars = new ArrayList<>();

        List<LogicalVariable> pkVars = new ArrayList<>();
        List<Mutable<ILogicalExpression>> keyAccessExpression = new ArrayList<>();
        List<ScalarFunctionCallExpression> keyAccessScalarFunctionCallExpression = new ArrayList<>();
        List<String> key = Collections.singletonList("id");
        // Fills keyAccessExpression and pkVars from the unnest variable, one entry per key part,
        // so the single key "id" yields one expression and one key variable.
        PlanTranslationUtil.prepareMetaKeyAccessExpression(key, unnestOp.getVariable(), keyAccessExpression, pkVars,
                null, context, sourceLoc);
        // Each key-access expression is expected to be a scalar function call; any other kind
        // fails the cast.
        keyAccessExpression
                .forEach(expr -> keyAccessScalarFunctionCallExpression.add((ScalarFunctionCallExpression) expr.getValue()));

        Bucket bucket = CBMetadataUtil.getBucket(metadataProvider.getMetadataTxnContext(), dataverseName, linkName,
                bucketName);
        BucketDatasource collectionDatasource = new BucketDatasource(
                metadataProvider.getApplicationContext().getClusterStateManager(),
                asid, context.getComputationNodeDomain(), bucket, scopeName, collectionName, collectionId, manifestUid,
                keyAccessScalarFunctionCallExpression);

        // The unnest variable stays the first output, so operators above the scan still refer to
        // the same record variable; a fresh variable follows, then the key variables.
        outputVars.add(unnestOp.getVariable());
        outputVars.add(context.newVar());
        outputVars.addAll(pkVars);

        DataSourceScanOperator scan = new DataSourceScanOperator(outputVars, collectionDatasource);
        scan.setSourceLocation(sourceLoc);
        List<Mutable<ILogicalOperator>> scanInpList = scan.getInputs();
        // The scan inherits the unnest's inputs before it takes the unnest's place in opRef.
        scanInpList.addAll(unnestOp.getInputs());
        opRef.setValue(scan);
        // The new operator needs its own type environment. Returning true reports that the plan
        // changed.
        context.computeAndSetTypeEnvironmentForOperator(scan);
        return true;
    }
}
