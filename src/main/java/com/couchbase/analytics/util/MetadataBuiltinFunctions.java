/*
 * Registers the DCP ingestion failure reporter as a builtin function once, in the static block,
 * when the class is loaded. It types its result as a fully open record and marks it as an unnest
 * function. It also registers it as a data source function handled by the rewriter instance, with
 * no extra properties.
 */
package com.couchbase.analytics.util;

import com.couchbase.analytics.functions.datasource.DcpIngestionFailureReporterRewriter;

import org.apache.asterix.om.functions.BuiltinFunctions;
import org.apache.asterix.om.utils.RecordUtil;

public class MetadataBuiltinFunctions {
    static {
        BuiltinFunctions.addFunction(DcpIngestionFailureReporterRewriter.DCP_INGESTION_FAILURE_REPORTER,
                (expression, env, mp) -> RecordUtil.FULLY_OPEN_RECORD_TYPE, true);
        BuiltinFunctions.addUnnestFun(DcpIngestionFailureReporterRewriter.DCP_INGESTION_FAILURE_REPORTER, true);
        BuiltinFunctions.addDatasourceFunction(DcpIngestionFailureReporterRewriter.DCP_INGESTION_FAILURE_REPORTER,
                DcpIngestionFailureReporterRewriter.INSTANCE, new BuiltinFunctions.DataSourceFunctionProperty[0]);
    }

    private MetadataBuiltinFunctions() {
    }

    /**
     * The body is empty. Calling it forces the class to load, which runs the registration block
     * exactly once per class loader.
     */
    public static void init() {
    }
}
