/*
 * Exposes the zero-argument report function as a query data source. The data source id is derived
 * from the function identifier. When a job is built, this data source hands out a
 * DcpIngestionFailureReporterFunction bound to the partition locations it is given.
 */
package com.couchbase.analytics.functions.datasource;

import org.apache.asterix.metadata.api.IDatasourceFunction;
import org.apache.asterix.metadata.declared.DataSourceId;
import org.apache.asterix.metadata.declared.FunctionDataSource;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.hyracks.algebricks.common.constraints.AlgebricksAbsolutePartitionConstraint;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.core.algebra.properties.INodeDomain;

public class DcpIngestionFailureReporterDatasource extends FunctionDataSource {

    /**
     * One id shared by every instance, derived from the same identifier the rewriter matches.
     */
    private static final DataSourceId DCP_INGESTION_FAILURE_REPORTER_DATASOURCE_ID =
            createDataSourceId(DcpIngestionFailureReporterRewriter.DCP_INGESTION_FAILURE_REPORTER);

    DcpIngestionFailureReporterDatasource(INodeDomain domain) throws AlgebricksException {
        super(DCP_INGESTION_FAILURE_REPORTER_DATASOURCE_ID,
                DcpIngestionFailureReporterRewriter.DCP_INGESTION_FAILURE_REPORTER, domain);
    }

    @Override
    protected IDatasourceFunction createFunction(MetadataProvider metadataProvider,
            AlgebricksAbsolutePartitionConstraint locations) {
        // Each call yields a new function object carrying the given locations, and that object
        // later creates one reader per partition.
        return new DcpIngestionFailureReporterFunction(locations);
    }
}
