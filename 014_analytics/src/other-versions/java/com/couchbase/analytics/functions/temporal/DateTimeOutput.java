/*
 * Declares how a datetime is written to a DataOutput from its type tag, time-zone flag, chronon,
 * offset and format; setTimeZone is optional and throws unless an implementation overrides it.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;
import java.util.TimeZone;

import org.apache.asterix.om.base.AInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

/**
 * Abstraction for datetime output.
 */
interface DateTimeOutput {
    void writeDateTime(ATypeTag type, boolean typeWithTimeZone, AInt64 chronon, int timeZoneOffset,
            UTF8StringPointable format, DataOutput out) throws HyracksDataException;

    default void setTimeZone(TimeZone tz) {
        throw new UnsupportedOperationException();
    }
}
