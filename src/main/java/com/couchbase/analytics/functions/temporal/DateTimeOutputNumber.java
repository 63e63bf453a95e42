/*
 * Writes a datetime result as a bare 64-bit integer chronon through the AINT64 serializer. The
 * type, offset, separator and format arguments are ignored, so no zone information reaches the
 * output.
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

class DateTimeOutputNumber implements DateTimeOutput {
    /**
     * Looked up once per instance and reused for every write.
     */
    private final ISerializerDeserializer int64Serde =
            SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(BuiltinType.AINT64);

    @Override
    public void writeDateTime(ATypeTag type, boolean typeWithTimeZone, AInt64 chronon, int timeZoneOffset,
            char dateTimeSeparator, UTF8StringPointable format, DataOutput out) throws HyracksDataException {
        // The chronon is written as given, so an offset the caller computed never changes the
        // number.
        int64Serde.serialize(chronon, out);
    }
}
