/*
 * Writes a datetime as its chronon alone, serialized as a 64-bit integer with the AINT64
 * serializer; the other arguments of writeDateTime are not used.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;

import org.apache.asterix.formats.nontagged.SerializerDeserializerProvider;
import org.apache.asterix.om.base.AInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
import org.apache.hyracks.api.dataflow.value.ISerializerDeserializer;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

class DateTimeOutputNumber$_EvaluatorGen implements DateTimeOutput {

    /**
     * Fetched once per instance and reused for each call.
     */
    private final ISerializerDeserializer int64Serde = SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(BuiltinType.AINT64);

    private final TypeChecker typeChecker = new TypeChecker();

    @Override
    public void writeDateTime(ATypeTag type, boolean typeWithTimeZone, AInt64 chronon, int timeZoneOffset,
            UTF8StringPointable format, DataOutput out) throws HyracksDataException {
        // The bytes depend only on the chronon, so two values with equal chronons and different
        // offsets are written identically.
        int64Serde.serialize(chronon, out);
    }
}
