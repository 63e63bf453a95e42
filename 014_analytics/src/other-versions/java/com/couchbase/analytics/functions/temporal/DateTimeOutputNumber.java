/*
 * Writes a datetime as its raw chronon, serialized as a 64-bit integer by the AINT64 serializer;
 * writeDateTime ignores the type, time-zone flag, offset and format it receives.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;

import org.apache.asterix.formats.nontagged.SerializerDeserializerProvider;
import org.apache.asterix.om.base.AInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.hyracks.api.dataflow.value.ISerializerDeserializer;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

/**
 * Datetime output for a number.
 */
class DateTimeOutputNumber implements DateTimeOutput {
    /**
     * Looked up once per instance and reused for every write.
     */
    final ISerializerDeserializer int64Serde = SerializerDeserializerProvider.INSTANCE
            .getSerializerDeserializer(BuiltinType.AINT64);

    @Override
    public void writeDateTime(ATypeTag type, boolean typeWithTimeZone, AInt64 chronon, int timeZoneOffset,
            UTF8StringPointable format, DataOutput out) throws HyracksDataException {
        int64Serde.serialize(chronon, out);
    }
}
