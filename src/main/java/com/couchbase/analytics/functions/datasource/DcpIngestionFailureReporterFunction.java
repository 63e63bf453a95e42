/*
 * Creates, for each partition, a reader over the ingestion-failure log in the log directory of the
 * node running that partition.
 */
package com.couchbase.analytics.functions.datasource;

import org.apache.asterix.external.api.IRecordReader;
import org.apache.asterix.metadata.declared.AbstractDatasourceFunction;
import org.apache.hyracks.algebricks.common.constraints.AlgebricksAbsolutePartitionConstraint;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.control.nc.Task;

public class DcpIngestionFailureReporterFunction extends AbstractDatasourceFunction {
    private static final long serialVersionUID = 1L;

    DcpIngestionFailureReporterFunction(AlgebricksAbsolutePartitionConstraint locations) {
        super(locations);
    }

    @Override
    public IRecordReader<char[]> createRecordReader(IHyracksTaskContext ctx, int partition)
            throws HyracksDataException {
        // The cast requires the task context to be a Task, since it exposes the node controller
        // service whose configuration names the log directory.
        Task task = (Task) ctx;
        String path = task.getNodeControllerService().getConfiguration().getLogDir();
        return new DcpIngestionFailureReporterReader(partition, path);
    }
}
