/*
 * Wraps a raw record whose payload is a Netty ByteBuf together with its metadata types, record
 * type and primary-key layout, passing all six constructor arguments straight to
 * RecordWithMetadataAndPK.
 */
package com.couchbase.analytics.input;

import com.couchbase.client.core.deps.io.netty.buffer.ByteBuf;

import org.apache.asterix.external.api.IRawRecord;
import org.apache.asterix.external.input.record.RecordWithMetadataAndPK;
import org.apache.asterix.om.types.ARecordType;
import org.apache.asterix.om.types.IAType;

public class DcpRecord extends RecordWithMetadataAndPK<ByteBuf> {
    public DcpRecord(IRawRecord<ByteBuf> record, IAType[] metaTypes, ARecordType recordType, int[] keyIndicator,
            int[] pkIndexes, IAType[] keyTypes) {
        super(record, metaTypes, recordType, keyIndicator, pkIndexes, keyTypes);
    }
}
