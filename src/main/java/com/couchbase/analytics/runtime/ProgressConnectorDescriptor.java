/*
 * Builds an M-to-N partitioning connector that gives each producer a ProgressPartitionDataWriter.
 * Each writer gets the consumer count, writer factory and record descriptor, plus the bucket's
 * partition count and the stream id held by this descriptor.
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

/**
 * Partitioning connector whose per-producer writers are ProgressPartitionDataWriter, for the shadow
 * dataset fed by the given DCP stream of the bucket's connector.
 */
public class ProgressConnectorDescriptor extends MToNPartitioningConnectorDescriptor {

    private static final long serialVersionUID = 1L;
    /**
     * Both values are serialized with the descriptor and passed to every writer created for a
     * producer.
     */
    private final int numOfBucketPartitions;
    private final int streamId;

    public ProgressConnectorDescriptor(IConnectorDescriptorRegistry spec, ITuplePartitionComputerFactory tpcf,
            int numOfBucketPartitions, int streamId) {
        super(spec, tpcf);
        this.numOfBucketPartitions = numOfBucketPartitions;
        this.streamId = streamId;
    }

    @Override
    public IFrameWriter createPartitioner(IHyracksTaskContext ctx, RecordDescriptor recordDesc,
            IPartitionWriterFactory edwFactory, int index, int nProducerPartitions, int nConsumerPartitions)
            throws HyracksDataException {
        // A new partition computer is created from the factory for each producer task.
        return new ProgressPartitionDataWriter(ctx, nConsumerPartitions, edwFactory, recordDesc,
                tpcf.createPartitioner(ctx), numOfBucketPartitions, streamId);
    }
}
