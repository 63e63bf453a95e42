/*
 * Sends the tuples of one ingestion stream to the consumer partitions and tracks how far each
 * vbucket has been handed on. doOpen must run first: it reads the session and stream states from
 * the task context, builds dcpSequences, and only then creates the per-partition writers and
 * ProgressFrameTupleAppenders that share it. doNextFrame then reads each tuple's vbucket field and
 * sequence from the meta record, drops tuples of other streams, appends the rest, and clears the
 * cbas flags in the copy it stored. close and fail both rely on the failed flag and the isOpen
 * array that the other methods keep up to date.
 */
package com.couchbase.analytics.runtime;

import com.couchbase.analytics.lang.IngestionJobUtil;
import com.couchbase.analytics.metadata.CBMetadataRecordTypes;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.asterix.om.pointables.nonvisitor.ARecordPointable;
import org.apache.hyracks.api.comm.IFrameWriter;
import org.apache.hyracks.api.comm.IPartitionWriterFactory;
import org.apache.hyracks.api.comm.VSizeFrame;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.dataflow.value.ITuplePartitionComputer;
import org.apache.hyracks.api.dataflow.value.RecordDescriptor;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.util.ExceptionUtils;
import org.apache.hyracks.data.std.primitive.IntegerPointable;
import org.apache.hyracks.data.std.primitive.LongPointable;
import org.apache.hyracks.dataflow.common.comm.io.FrameTupleAccessor;
import org.apache.hyracks.dataflow.common.comm.io.FrameTupleAppender;
import org.apache.hyracks.dataflow.common.comm.util.FrameUtils;
import org.apache.hyracks.dataflow.common.utils.TaskUtil;
import org.apache.hyracks.util.trace.ITracer;

/**
 * Routes each incoming tuple of its DCP stream to one consumer partition and records the tuple's
 * vbucket sequence in dcpSequences once it has been handed to that partition's appender. When the
 * connector reads several streams (one per shadow dataset), tuples of the other streams are left
 * out: they belong to other datasets.
 */
public class ProgressPartitionDataWriter implements IFrameWriter {
    /**
     * Tuple field that holds the closed meta record; FIELD_VBUCKET_INDEX and FIELD_SEQ_INDEX are
     * closed-field positions inside that record.
     */
    private static final int META_RECORD_INDEX = 1;
    private static final int FIELD_VBUCKET_INDEX = 1;
    private static final int FIELD_SEQ_INDEX = 2;
    private final int consumerPartitionCount;
    private final IFrameWriter[] pWriters;
    private final boolean[] isOpen;
    private final FrameTupleAppender[] appenders;
    private final FrameTupleAccessor tupleAccessor;
    private final ITuplePartitionComputer tpc;
    private final IHyracksTaskContext ctx;
    /**
     * One entry per consumer partition, set once that partition's appender has been given a fresh
     * frame.
     */
    private boolean[] allocatedFrames;
    /**
     * Set by any throwing constructor, open, nextFrame or fail; close then skips the flush and
     * only closes the writers.
     */
    private boolean failed = false;
    private final ARecordPointable recordPointable;
    private final IPartitionWriterFactory pwFactory;
    private DcpBucketSequences dcpSequences;
    private final ITracer tracer;
    private final long cat;
    private final int streamId;
    /**
     * Set in doOpen; when true, the stream-id check in doNextFrame is skipped.
     */
    private boolean singleStream;
    /** Offset of the last read vbucket field within its tuple. */
    private int vbucketFieldOffsetInTuple;

    /**
     * Any throwable in setup marks the writer failed before it is rethrown.
     */
    @SuppressWarnings("resource")
    public ProgressPartitionDataWriter(IHyracksTaskContext ctx, int consumerPartitionCount,
            IPartitionWriterFactory pwFactory, RecordDescriptor recordDescriptor, ITuplePartitionComputer tpc,
            int numOfBucketPartitions, int streamId) throws HyracksDataException {
        try {
            this.ctx = ctx;
            this.tpc = tpc;
            this.consumerPartitionCount = consumerPartitionCount;
            pWriters = new IFrameWriter[consumerPartitionCount];
            isOpen = new boolean[consumerPartitionCount];
            allocatedFrames = new boolean[consumerPartitionCount];
            appenders = new FrameTupleAppender[consumerPartitionCount];
            tupleAccessor = new FrameTupleAccessor(recordDescriptor);
            this.pwFactory = pwFactory;
            this.streamId = streamId;
            recordPointable = ARecordPointable.FACTORY.createPointable();
            tracer = ctx.getJobletContext().getServiceContext().getTracer();
            // Tracer category under which the write and flush events of this writer are recorded.
            cat = tracer.getRegistry().get("Ingestion");
        } catch (Throwable th) {
            failed = true;
            throw th;
        }
    }

    /**
     * Resets appender i onto a new variable-size frame, clearing whatever it held.
     */
    protected void allocateFrames(int i) throws HyracksDataException {
        appenders[i].reset(new VSizeFrame(ctx), true);
        allocatedFrames[i] = true;
    }

    @Override
    public void open() throws HyracksDataException {
        try {
            doOpen();
        } catch (Throwable th) {
            failed = true;
            throw th;
        }
    }

    private void doOpen() throws HyracksDataException {
        // Both objects must already be stored in the task context under these keys before open is
        // called.
        ConnectorSessionDcpState message = (ConnectorSessionDcpState) TaskUtil.get("HYX:MSG", ctx);
        ConnectorStreamDcpState[] streams = (ConnectorStreamDcpState[]) TaskUtil.get("CBAS:SS", ctx);
        // with a single stream, every tuple belongs to it
        singleStream = streams.length == 1;
        // Stream ids count from 1, so streamId 3 selects streams[2]; a single stream is always at
        // index 0.
        dcpSequences = new DcpBucketSequences(message, streams[singleStream ? 0 : streamId - 1]);

        // This must follow the creation of dcpSequences, because each ProgressFrameTupleAppender
        // is built around that object.
        initializeAppenders(pwFactory);

        for (int i = 0; i < pWriters.length; i++) {
            // The flag is set before open() so that close and fail still reach this writer if its
            // open throws.
            isOpen[i] = true;
            pWriters[i].open();
        }
    }

    /**
     * Creates a frame writer and an appender for each partition, then gives every appender its
     * first frame; an IOException from the factory is wrapped as a HyracksDataException.
     */
    private void initializeAppenders(IPartitionWriterFactory pwFactory) throws HyracksDataException {
        for (int i = 0; i < consumerPartitionCount; ++i) {
            try {
                pWriters[i] = pwFactory.createFrameWriter(i);
                appenders[i] = createTupleAppender(ctx);
            } catch (IOException e) {
                throw HyracksDataException.create(e);
            }
        }
        for (int j = 0; j < consumerPartitionCount; ++j) {
            allocateFrames(j);
        }
    }

    private FrameTupleAppender createTupleAppender(IHyracksTaskContext ctx) {
        return new ProgressFrameTupleAppender(ctx, dcpSequences);
    }

    @Override
    public void nextFrame(ByteBuffer buffer) throws HyracksDataException {
        try {
            doNextFrame(buffer);
        } catch (Throwable th) {
            failed = true;
            throw th;
        }
    }

    /**
     * For each tuple, the steps run in this order: read the vbucket field, skip it if it belongs
     * to another stream, pick a partition, read the sequence, append the tuple, clear the flags in
     * the stored copy, and record the sequence. appendToWriter pushes the appender's frame to the
     * writer first when the frame is full.
     */
    private void doNextFrame(ByteBuffer buffer) throws HyracksDataException {
        tupleAccessor.reset(buffer);
        int tupleCount = tupleAccessor.getTupleCount();
        for (int i = 0; i < tupleCount; ++i) {
            int vbucketField = getBucketPartitionField(tupleAccessor, i);
            // The high half of the field holds the cbas flags, whose low 14 bits are the stream id.
            if (!singleStream && ((vbucketField >>> 16) & IngestionJobUtil.CBAS_OPAQUE_MASK_STREAM_ID) != streamId) {
                continue;
            }
            int h = tpc.partition(tupleAccessor, i, consumerPartitionCount);
            // get seq
            short vbid = (short) vbucketField;
            long seq = getBucketPartitionSequence(tupleAccessor, i);
            FrameUtils.appendToWriter(pWriters[h], appenders[h], tupleAccessor, i, tracer, "Write-Network-Ingestion-To-Store", cat, null);
            // the stored vbucket field keeps the vbucket alone
            ((ProgressFrameTupleAppender) appenders[h]).clearCbasFlags(vbucketFieldOffsetInTuple,
                    tupleAccessor.getTupleLength(i));
            // The sequence is recorded only after the tuple has been appended; skipped tuples of
            // other streams never reach this line.
            dcpSequences.seq(vbid, seq);
        }
    }

    /**
     * Flushes only when nothing has failed. If the flush throws, each open writer is failed and
     * then closed. Every open writer is closed in any case, and each later error is added as
     * suppressed to the first one, which is thrown at the end.
     */
    @Override
    public void close() throws HyracksDataException {
        Throwable closeException = null;
        if (!failed) {
            try {
                flush();
            } catch (Exception e) {
                closeException = HyracksDataException.create(e);
            }
        }
        for (int i = 0; i < pWriters.length; ++i) {
            if (isOpen[i]) {
                if (closeException != null) {
                    try {
                        pWriters[i].fail();
                    } catch (Throwable th) {
                        closeException = ExceptionUtils.suppress(closeException, th);
                    }
                }
                try {
                    pWriters[i].close();
                } catch (Throwable th) {
                    closeException = ExceptionUtils.suppress(closeException, th);
                }
            }
        }
        if (closeException != null) {
            throw HyracksDataException.create(closeException);
        }
    }

    /**
     * Pushes the partly filled frame of each open partition to its writer.
     */
    @Override
    public void flush() throws HyracksDataException {
        for (int i = 0; i < consumerPartitionCount; ++i) {
            if (isOpen[i]) {
                appenders[i].flush(pWriters[i], tracer, "Flush-Network-Ingestion-To-Store", cat, null);
            }
        }
    }

    /**
     * Points recordPointable at the meta record, finds the vbucket field's absolute offset in the
     * frame's array, and keeps that offset relative to the tuple start for clearCbasFlags. It
     * returns the 4-byte value, which still carries the flags.
     */
    private int getBucketPartitionField(FrameTupleAccessor tupleAccessor, int tupleIndex) {
        byte[] buffer = tupleAccessor.getBuffer().array();
        int absoluteFieldStart = tupleAccessor.getAbsoluteFieldStartOffset(tupleIndex, META_RECORD_INDEX);
        int fieldLength = tupleAccessor.getFieldLength(tupleIndex, META_RECORD_INDEX);
        recordPointable.set(buffer, absoluteFieldStart, fieldLength);
        int vbOffset = recordPointable.getClosedFieldOffset(CBMetadataRecordTypes.CB_META_RECORD_TYPE,
                FIELD_VBUCKET_INDEX);
        vbucketFieldOffsetInTuple = vbOffset - tupleAccessor.getTupleStartOffset(tupleIndex);
        return IntegerPointable.getInteger(buffer, vbOffset);
    }

    /**
     * Reads the 8-byte sequence field of the same meta record in the same way, without touching
     * vbucketFieldOffsetInTuple.
     */
    private long getBucketPartitionSequence(FrameTupleAccessor tupleAccessor, int tupleIndex) {
        byte[] buffer = tupleAccessor.getBuffer().array();
        int absoluteFieldStart = tupleAccessor.getAbsoluteFieldStartOffset(tupleIndex, META_RECORD_INDEX);
        int fieldLength = tupleAccessor.getFieldLength(tupleIndex, META_RECORD_INDEX);
        recordPointable.set(buffer, absoluteFieldStart, fieldLength);
        int seqOffset = recordPointable.getClosedFieldOffset(CBMetadataRecordTypes.CB_META_RECORD_TYPE,
                FIELD_SEQ_INDEX);
        return LongPointable.getLong(buffer, seqOffset);
    }

    /**
     * Marks the writer failed so a later close skips the flush, then fails each open partition
     * writer. All exceptions are gathered and thrown together.
     */
    @Override
    public void fail() throws HyracksDataException {
        failed = true;
        Throwable failException = null;
        for (int i = 0; i < appenders.length; ++i) {
            if (isOpen[i]) {
                try {
                    pWriters[i].fail();
                } catch (Exception ex) {
                    failException = ExceptionUtils.suppress(failException, ex);
                }
            }
        }
        if (failException != null) {
            throw HyracksDataException.create(failException);
        }
    }
}
