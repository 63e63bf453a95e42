/*
 * Rewrites a call to the zero-argument dcp-ingestion-failure-report function into a scan over
 * DcpIngestionFailureReporterDatasource. Before building the data source, it registers the
 * function for authorization when the function is in the set of functions that need it.
 */
package com.couchbase.analytics.functions.datasource;

import com.couchbase.analytics.common.CBExtension;
import com.couchbase.analytics.metadata.CBMetadataProvider;

import org.apache.asterix.app.function.FunctionRewriter;
import org.apache.asterix.metadata.declared.FunctionDataSource;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.core.algebra.base.IOptimizationContext;
import org.apache.hyracks.algebricks.core.algebra.expressions.AbstractFunctionCallExpression;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;

public class DcpIngestionFailureReporterRewriter extends FunctionRewriter {
    /**
     * Namespace asterix, arity 0: the function takes no arguments.
     */
    public static final FunctionIdentifier DCP_INGESTION_FAILURE_REPORTER =
            new FunctionIdentifier("asterix", "dcp-ingestion-failure-report", 0);
    /**
     * Single shared instance; the constructor is private.
     */
    public static final DcpIngestionFailureReporterRewriter INSTANCE =
            new DcpIngestionFailureReporterRewriter(DCP_INGESTION_FAILURE_REPORTER);

    private DcpIngestionFailureReporterRewriter(FunctionIdentifier functionId) {
        super(functionId);
    }

    @Override
    protected FunctionDataSource toDatasource(IOptimizationContext context, AbstractFunctionCallExpression function)
            throws AlgebricksException {
        // recorded for the authorization check before the job runs
        if (CBExtension.FUNCTIONS_TO_AUTHORIZE.contains(function.getFunctionIdentifier())) {
            ((CBMetadataProvider) context.getMetadataProvider())
                    .addAccessedFunctionToAuthorize(function.getFunctionIdentifier());
        }
        // The data source spans the optimizer's computation node domain. The cast above requires
        // the metadata provider to be a CBMetadataProvider whenever the function needs
        // authorization.
        return new DcpIngestionFailureReporterDatasource(context.getComputationNodeDomain());
    }
}
