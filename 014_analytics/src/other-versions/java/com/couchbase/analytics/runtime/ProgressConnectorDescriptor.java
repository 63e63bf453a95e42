/*
 * An M-to-N partitioning connector whose sending side writes through a ProgressPartitionDataWriter
 * instead of the standard partition writer. Tuples are still routed by the partition computer
 * built from the factory, and the writer also receives the bucket partition count stored in this
 * descriptor.
 */
package com.couchbase.analytics.runtime;

import org.apache.hyracks.api.comm.IFrameWriter;
import org.apache.hyracks.api.comm.IPartitionWriterFactory;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.dataflow.value.ITuplePartitionComputerFactory;
import org.apache.hyracks.api.dataflow.value.RecordDescriptor;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.job.IConnectorDescriptorRegistry;
import org.apache.hyracks.dataflow.std.connectors.MToNPartitioningConnectorDescriptor;

public class ProgressConnectorDescriptor extends MToNPartitioningConnectorDescriptor {

    private static final long serialVersionUID = 1L;
    /**
     * Serialized with the descriptor and handed to every writer the connector creates.
     */
    private final int numOfBucketPartitions;

    public ProgressConnectorDescriptor(IConnectorDescriptorRegistry spec, ITuplePartitionComputerFactory tpcf,
            int numOfBucketPartitions) {
        super(spec, tpcf);
        this.numOfBucketPartitions = numOfBucketPartitions;
    }

    /**
     * Each call builds a new tuple partitioner from the factory; the producer index and the
     * producer count are not passed to the writer.
     */
    @Override
    public IFrameWriter createPartitioner(IHyracksTaskContext ctx, RecordDescriptor recordDesc,
            IPartitionWriterFactory edwFactory, int index, int nProducerPartitions, int nConsumerPartitions)
            throws HyracksDataException {
        return new ProgressPartitionDataWriter(ctx, nConsumerPartitions, edwFactory, recordDesc,
                tpcf.createPartitioner(), numOfBucketPartitions);
    }
}
