/*
 * Abstracts decoding of a temporal argument so that DateRangeEval and DatePartTzEval can accept
 * either numbers or strings through one interface.
 */
package com.couchbase.analytics.functions.temporal;

import java.util.TimeZone;

import org.apache.asterix.om.base.AMutableInt32;
import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;

interface DateTimeInput {

    /**
     * Throws by default. DatePartTzEval calls this before every read, so any implementation used
     * there must override it.
     */
    default void setTimeZone(TimeZone tz) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns false when the argument cannot be decoded, which callers turn into null or an empty
     * range. The zone and separator holders may be null when they are not needed.
     */
    boolean readDateTime(IPointable argPointable, Mutable<ATypeTag> dateTimeType,
            Mutable<Boolean> typeWithTimeZone, AMutableInt64 chronon, AMutableInt32 timeZoneOffset,
            Mutable<TimeZone> timeZone, Mutable<Character> dateTimeSeparator, FunctionIdentifier funcId, int argIndex)
            throws HyracksDataException;
}
