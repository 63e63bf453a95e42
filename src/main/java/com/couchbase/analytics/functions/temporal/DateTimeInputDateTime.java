/*
 * Reads a tagged datetime, date or time value from a pointable and turns it into a datetime
 * chronon written to chrononOut, returning false for any other type tag. Dates are scaled from
 * days, and times are placed on the current day. Only the chronon, result type and time-zone flag
 * are filled in; the offset, zone and separator outputs are left as they were.
 */
package com.couchbase.analytics.functions.temporal;

import java.util.TimeZone;

import org.apache.asterix.dataflow.data.nontagged.serde.ADateSerializerDeserializer;
import org.apache.asterix.dataflow.data.nontagged.serde.ADateTimeSerializerDeserializer;
import org.apache.asterix.dataflow.data.nontagged.serde.ATimeSerializerDeserializer;
import org.apache.asterix.om.base.AMutableInt32;
import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.base.temporal.GregorianCalendarSystem;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;

public class DateTimeInputDateTime implements DateTimeInput {

    /**
     * Used only by the TIME case, to turn the current wall-clock milliseconds into a day count.
     */
    private final GregorianCalendarSystem cal = GregorianCalendarSystem.getInstance();

    DateTimeInputDateTime() {
    }

    @Override
    public boolean readDateTime(IPointable ptr, Mutable<ATypeTag> typeOut, Mutable<Boolean> typeWithTimeZoneOut,
            AMutableInt64 chrononOut, AMutableInt32 timeZoneOffsetOut, Mutable<TimeZone> timeZoneOut,
            Mutable<Character> dateTimeSeparatorOut, FunctionIdentifier funcId, int argIdx)
            throws HyracksDataException {
        byte[] bytes = ptr.getByteArray();
        int ptrStartOffset = ptr.getStartOffset();
        // The first byte is the type tag, so each deserializer below reads its payload from the
        // byte after it.
        ATypeTag tt = ATypeTag.VALUE_TYPE_MAPPING[bytes[ptrStartOffset]];
        switch (tt) {
            case DATETIME: {
                long longValue = ADateTimeSerializerDeserializer.getChronon(bytes, ptrStartOffset + 1);
                chrononOut.setValue(longValue);
                break;
            }
            case DATE: {
                int chrononInDays = ADateSerializerDeserializer.getChronon(bytes, ptrStartOffset + 1);
                // The date chronon counts days, so it is widened to long before scaling to avoid
                // int overflow; for example, day 2 becomes 2 * CHRONON_OF_DAY.
                long longValue = ((long) chrononInDays) * GregorianCalendarSystem.CHRONON_OF_DAY;
                chrononOut.setValue(longValue);
                break;
            }
            case TIME: {
                // A time value carries no date, so today's day from the system clock is added, and
                // the result depends on when the call runs.
                int dateChrononAdjusted = cal.getChrononInDays(System.currentTimeMillis());
                long longValue = ((long) dateChrononAdjusted) * GregorianCalendarSystem.CHRONON_OF_DAY
                        + ATimeSerializerDeserializer.getChronon(bytes, ptrStartOffset + 1);
                chrononOut.setValue(longValue);
                break;
            }
            default: {
                // An unsupported tag returns before any output is written.
                return false;
            }
        }

        // Both type outputs are optional; a null holder is skipped.
        if (typeOut != null) {
            typeOut.setValue(ATypeTag.DATETIME);
        }
        if (typeWithTimeZoneOut != null) {
            typeWithTimeZoneOut.setValue(false);
        }
        return true;
    }
}
