/*
 * Declares how a datetime argument is decoded: readDateTime fills whichever out-holders are
 * non-null and returns whether the read succeeded, and setTimeZone optionally gives an
 * implementation a zone to use.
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

/**
 * Abstraction for datetime input.
 */
interface DateTimeInput {
    boolean readDateTime(IPointable ptr, Mutable<ATypeTag> typeOut, Mutable<Boolean> typeWithTimeZoneOut,
            AMutableInt64 chrononOut, AMutableInt32 timeZoneOffsetOut, Mutable<TimeZone> timeZoneOut,
            FunctionIdentifier funcId, int argIdx) throws HyracksDataException;

    /**
     * Implementations that keep no zone inherit this and throw, so a zone may be set only on
     * implementations that override it.
     */
    default void setTimeZone(TimeZone tz) {
        throw new UnsupportedOperationException();
    }
}
