/*
 * Defines the contract for writing a truncated datetime to a DataOutput: its type, chronon,
 * offset, separator and an optional format. Configuring a zone is optional; unless an
 * implementation overrides setTimeZone, calling it throws UnsupportedOperationException.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;
import java.util.TimeZone;

import org.apache.asterix.om.base.AInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

interface DateTimeOutput {
    void writeDateTime(ATypeTag type, boolean typeWithTimeZone, AInt64 chronon, int timeZoneOffset,
            char dateTimeSeparator, UTF8StringPointable format, DataOutput out) throws HyracksDataException;

    default void setTimeZone(TimeZone tz) {
        throw new UnsupportedOperationException();
    }
}
