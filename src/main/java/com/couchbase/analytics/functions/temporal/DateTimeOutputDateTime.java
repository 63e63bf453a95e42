/*
 * Writes a chronon out as a serialized datetime value. Only the chronon value and the output
 * stream are used; the type, zone offset, separator and format arguments are ignored.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;

import org.apache.asterix.formats.nontagged.SerializerDeserializerProvider;
import org.apache.asterix.om.base.ADateTime;
import org.apache.asterix.om.base.AInt64;
import org.apache.asterix.om.base.AMutableDateTime;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.hyracks.api.dataflow.value.ISerializerDeserializer;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

public class DateTimeOutputDateTime implements DateTimeOutput {

    /**
     * This single holder is reused, so each call overwrites the previous value before serializing.
     */
    private final AMutableDateTime aDateTime = new AMutableDateTime(0);

    /**
     * Fetched once at construction and reused for every write.
     */
    private final ISerializerDeserializer<ADateTime> dateTimeSerde =
            SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(BuiltinType.ADATETIME);

    @Override
    public void writeDateTime(ATypeTag type, boolean typeWithTimeZone, AInt64 chronon, int timeZoneOffset,
            char dateTimeSeparator, UTF8StringPointable format, DataOutput out) throws HyracksDataException {
        aDateTime.setValue(chronon.getLongValue());
        dateTimeSerde.serialize(aDateTime, out);
    }
}
