package com.couchbase.analytics.runtime;

import org.apache.hyracks.api.comm.FrameHelper;
import org.apache.hyracks.api.comm.IFrameWriter;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.primitive.LongPointable;
import org.apache.hyracks.data.std.primitive.ShortPointable;
import org.apache.hyracks.dataflow.common.comm.io.FrameTupleAppender;
import org.apache.hyracks.util.IntSerDeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every frame sent carries one trailing extra tuple: the connector's partial DCP state followed by
 * the bucket sequences.
 */
public class ProgressFrameTupleAppender extends FrameTupleAppender {
    private static final Logger LOGGER = LogManager.getLogger();
    private final DcpBucketSequences dcpSequences;
    private final IHyracksTaskContext ctx;
    private int messageSize;
    private boolean initialized = false;
    private ConnectorSessionDcpState message;

    public ProgressFrameTupleAppender(IHyracksTaskContext ctx, DcpBucketSequences dcpSequences) {
        this.ctx = ctx;
        this.dcpSequences = dcpSequences;
    }

    @Override
    protected boolean canHoldNewTuple(int fieldCount, int dataLength) throws HyracksDataException {
        if (!initialized) {
            init();
        }
        // Space for one more field and messageSize bytes is reserved so the trailing message still
        // fits after this tuple.
        if (hasEnoughSpace(fieldCount + 1, dataLength + messageSize)) {
            return true;
        } else if (tupleCount == 0) {
            frame.ensureFrameSize(FrameHelper.calcAlignedFrameSizeToStore(fieldCount + 1, dataLength + messageSize,
                    frame.getMinSize()));
            reset(frame.getBuffer(), true);
            return true;
        }
        return false;
    }

    protected void init() {
        message = dcpSequences.getConnectorState();
        initialized = true;
        // The message size is computed once and assumed fixed for every later frame: the
        // partition counts, then per partition its id, uuid, snapshot end and seq.
        messageSize = 4 + message.getNumberOfPartitions() * (2 + 8 + 8) + dcpSequences.bytes().length;
    }

    /**
     * Writes the message as raw bytes after the tuple data, so its end offset slot and the tuple
     * count must be set by hand.
     */
    protected void appendMessage() {
        // First the connector's partial DCP state: the partition counts, then the ids, uuids and
        // snapshot ends of its partitions
        int n = message.getNumberOfPartitions();
        int offset = tupleDataEndOffset;
        ShortPointable.setShort(array, offset, message.getNumberOfAllPartitions());
        ShortPointable.setShort(array, offset + 2, (short) n);
        offset += 4;
        for (int i = 0; i < n; i++) {
            ShortPointable.setShort(array, offset + 2 * i, message.getPartitionId(i));
            LongPointable.setLong(array, offset + 2 * n + 8 * i, message.getPartitionUuid(i));
            LongPointable.setLong(array, offset + 10 * n + 8 * i, dcpSequences.snapshotEndSeq(i));
        }
        // Then append the bucket sequences to it
        byte[] seqs = dcpSequences.bytes();
        System.arraycopy(seqs, 0, array, offset + 18 * n, seqs.length);
        // Account for both parts of the message
        tupleDataEndOffset += messageSize;
        // We are writing directly to the frame instead of using tupleBuilder. Thus, the offsets need to be set
        // manually
        IntSerDeUtils.putInt(getBuffer().array(),
                FrameHelper.getTupleCountOffset(frame.getFrameSize()) - 4 * (tupleCount + 1),
                tupleDataEndOffset);
        // increment tupleCount
        tupleCount++;
        // update tuple count in frame
        IntSerDeUtils.putInt(getBuffer().array(), FrameHelper.getTupleCountOffset(frame.getFrameSize()), tupleCount);
    }

    @Override
    public void write(IFrameWriter outWriter, boolean clearFrame) throws HyracksDataException {
        if (!initialized) {
            init();
        }
        // The message is appended before every forward, so even a frame with no data tuples
        // carries the DCP state.
        if (hasEnoughSpace(0, messageSize)) {
            appendMessage();
            forward(outWriter);
        } else if (tupleCount == 0) {
            frame.ensureFrameSize(FrameHelper.calcAlignedFrameSizeToStore(0, messageSize, frame.getMinSize()));
            reset(frame.getBuffer(), true);
            appendMessage();
            forward(outWriter);
        } else {
            throw new IllegalStateException("Frame doesn't have enough space for DCP state");
        }
    }

    /**
     * Zeroes the cbas flags (the high half of the vbucket field, at the given offset) of the tuple
     * just appended.
     */
    public void clearCbasFlags(int vbucketFieldOffsetInTuple, int tupleLength) {
        int offset = tupleDataEndOffset - tupleLength + vbucketFieldOffsetInTuple;
        array[offset] = 0;
        array[offset + 1] = 0;
    }

    @Override
    public int getTupleCount() {
        return tupleCount + 1;
    }

    private void forward(IFrameWriter outWriter) throws HyracksDataException {
        // Position and limit are reset before handing the buffer on; the frame is then reused
        // empty.
        getBuffer().clear();
        outWriter.nextFrame(getBuffer());
        frame.reset();
        reset(getBuffer(), true);
    }

    @Override
    public void flush(IFrameWriter writer) throws HyracksDataException {
        if (!initialized) {
            init();
        }
        write(writer, true);
        writer.flush();
    }
}
