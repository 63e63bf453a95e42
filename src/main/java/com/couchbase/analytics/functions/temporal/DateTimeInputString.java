/*
 * Parses a string argument into a chronon. It picks a date, time or datetime pattern, with or
 * without milliseconds and a zone suffix, by scanning for ':', '.' and the zone markers 'Z', '+'
 * and '-'. readDateTime first binds the argument to the reused utf8Ptr through
 * DateFunctionUtils.readString, then parseDateTime chooses the pattern and mode, runs
 * DateTimeFormatUtils and reports the resulting type. When the text has no zone and a zone is
 * configured, the parsed value is shifted by that zone's offset and the zone is reported as well.
 */
package com.couchbase.analytics.functions.temporal;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.apache.asterix.om.base.AMutableInt32;
import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.base.temporal.AsterixTemporalTypeParseException;
import org.apache.asterix.om.base.temporal.DateTimeFormatUtils;
import org.apache.asterix.om.base.temporal.GregorianCalendarSystem;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

class DateTimeInputString implements DateTimeInput {
    private static final Charset ENCODING = StandardCharsets.UTF_8;
    /**
     * The text patterns are combined into nine variants; only their UTF-8 byte forms below are
     * passed to the parser.
     */
    private static final String DATE = "YYYY-MM-DD";
    private static final String TIME_SECONDS = "hh:mm:ss";
    private static final String TIME_MILLIS = TIME_SECONDS + ".n";
    private static final String TIME_SECONDS_TZ = TIME_SECONDS + 'z';
    private static final String TIME_MILLIS_TZ = TIME_MILLIS + 'z';
    private static final String DATETIME_SECONDS = DATE + 'T' + TIME_SECONDS;
    private static final String DATETIME_MILLIS = DATETIME_SECONDS + ".n";
    private static final String DATETIME_SECONDS_TZ = DATETIME_SECONDS + 'z';
    private static final String DATETIME_MILLIS_TZ = DATETIME_MILLIS + 'z';
    /**
     * Encoded once per class so every parse reuses the same pattern byte arrays.
     */
    private static final byte[] DATE_BYTES = DATE.getBytes(ENCODING);
    private static final byte[] TIME_SECONDS_BYTES = TIME_SECONDS.getBytes(ENCODING);
    private static final byte[] TIME_MILLIS_BYTES = TIME_MILLIS.getBytes(ENCODING);
    private static final byte[] TIME_SECONDS_TZ_BYTES = TIME_SECONDS_TZ.getBytes(ENCODING);
    private static final byte[] TIME_MILLIS_TZ_BYTES = TIME_MILLIS_TZ.getBytes(ENCODING);
    private static final byte[] DATETIME_SECONDS_BYTES = DATETIME_SECONDS.getBytes(ENCODING);
    private static final byte[] DATETIME_MILLIS_BYTES = DATETIME_MILLIS.getBytes(ENCODING);
    private static final byte[] DATETIME_SECONDS_TZ_BYTES = DATETIME_SECONDS_TZ.getBytes(ENCODING);
    private static final byte[] DATETIME_MILLIS_TZ_BYTES = DATETIME_MILLIS_TZ.getBytes(ENCODING);
    /**
     * One-character needles for UTF8StringPointable.find, shared by all instances.
     */
    private static final UTF8StringPointable COLON = UTF8StringPointable.generateUTF8Pointable(":");
    private static final UTF8StringPointable DOT = UTF8StringPointable.generateUTF8Pointable(".");
    private static final UTF8StringPointable Z = UTF8StringPointable.generateUTF8Pointable("Z");
    private static final UTF8StringPointable PLUS = UTF8StringPointable.generateUTF8Pointable("+");
    private static final UTF8StringPointable MINUS = UTF8StringPointable.generateUTF8Pointable("-");
    private static final GregorianCalendarSystem CAL = GregorianCalendarSystem.getInstance();
    /**
     * Rebound to the argument on each readDateTime call, so it only ever refers to the most recent
     * input.
     */
    private final UTF8StringPointable utf8Ptr = new UTF8StringPointable();
    private final DateTimeFormatUtils parser = DateTimeFormatUtils.getInstance();
    private final TimeZoneHelper tzHelper = new TimeZoneHelper();

    /**
     * Leaves the zone helper at its default, because the one-argument constructor skips
     * setTimeZone for null.
     */
    DateTimeInputString() {
        this(null);
    }

    DateTimeInputString(TimeZone tz) {
        if (tz != null) {
            setTimeZone(tz);
        }
    }

    @Override
    public void setTimeZone(TimeZone tz) {
        tzHelper.setTimeZone(tz);
    }

    @Override
    public boolean readDateTime(IPointable ptr, Mutable<ATypeTag> typeOut, Mutable<Boolean> typeWithTimeZoneOut,
            AMutableInt64 chrononOut, AMutableInt32 timeZoneOffsetOut, Mutable<TimeZone> timeZoneOut,
            Mutable<Character> dateTimeSeparatorOut, FunctionIdentifier funcId, int argIdx) {
        // Short-circuits: if the argument is not read as a string, parsing is skipped and false is
        // returned.
        return DateFunctionUtils.readString(ptr, utf8Ptr)
                && parseDateTime(utf8Ptr, typeOut, typeWithTimeZoneOut, chrononOut, timeZoneOffsetOut, timeZoneOut,
                        dateTimeSeparatorOut);
    }

    private boolean parseDateTime(UTF8StringPointable inputString, Mutable<ATypeTag> typeOut,
            Mutable<Boolean> typeWithTimeZoneOut, AMutableInt64 chrononOut, AMutableInt32 timeZoneOffsetOut,
            Mutable<TimeZone> timeZoneOut, Mutable<Character> dateTimeSeparatorOut) {
        boolean hasTimeZone = false;
        DateTimeFormatUtils.DateTimeParseMode parseMode;
        byte[] parseFormat;
        // Any colon means a time part is present; with none the input is treated as a bare date
        // using the YYYY-MM-DD pattern.
        int colonPos = inputString.find(COLON, false);
        if (colonPos >= 0) {
            // The dot is searched for only after the first colon, so only a fractional-seconds dot
            // sets hasMillis.
            int dotPos = UTF8StringPointable.find(inputString, DOT, false, colonPos);
            boolean hasMillis = dotPos >= 0;
            // Zone markers are searched for only after the later of the colon and the dot, so the
            // date's '-' separators are not taken as a negative offset. With no dot, dotPos is -1
            // and the colon position is used. In a value shaped like YYYY-MM-DDThh:mm:ss-hh:mm,
            // only the dash after the seconds counts.
            int tzSearchPos = Math.max(colonPos, dotPos);
            hasTimeZone = UTF8StringPointable.find(inputString, Z, false, tzSearchPos) >= 0
                    || UTF8StringPointable.find(inputString, PLUS, false, tzSearchPos) >= 0
                    || UTF8StringPointable.find(inputString, MINUS, false, tzSearchPos) >= 0;
            // A first colon before index 3 means the text starts with hh:, so it is a time alone.
            // For example, hh:mm:ss has its colon at 2 and is parsed as TIME_ONLY.
            // YYYY-MM-DDThh:mm:ss has its first colon at 13 and is parsed as DATETIME.
            if (colonPos < 3) {
                parseMode = DateTimeFormatUtils.DateTimeParseMode.TIME_ONLY;
                if (hasMillis) {
                    parseFormat = hasTimeZone ? TIME_MILLIS_TZ_BYTES : TIME_MILLIS_BYTES;
                } else {
                    parseFormat = hasTimeZone ? TIME_SECONDS_TZ_BYTES : TIME_SECONDS_BYTES;
                }
            } else {
                parseMode = DateTimeFormatUtils.DateTimeParseMode.DATETIME;
                if (hasMillis) {
                    parseFormat = hasTimeZone ? DATETIME_MILLIS_TZ_BYTES : DATETIME_MILLIS_BYTES;
                } else {
                    parseFormat = hasTimeZone ? DATETIME_SECONDS_TZ_BYTES : DATETIME_SECONDS_BYTES;
                }
            }
        } else {
            parseMode = DateTimeFormatUtils.DateTimeParseMode.DATE_ONLY;
            parseFormat = DATE_BYTES;
        }
        boolean success;
        try {
            success = parser.parseDateTime(chrononOut, typeWithTimeZoneOut, timeZoneOffsetOut, dateTimeSeparatorOut,
                    inputString.getByteArray(), inputString.getCharStartOffset(), inputString.getUTF8Length(),
                    parseFormat, 0, parseFormat.length, parseMode, false, ' ', true);
        } catch (AsterixTemporalTypeParseException e) {
            // A parse exception is rethrown unchecked, so it escapes readDateTime instead of
            // turning into a false result.
            throw new IllegalStateException(e);
        }
        // The type is derived from the chosen mode, not from the parser.
        if (success) {
            if (typeOut != null) {
                typeOut.setValue(toTypeTag(parseMode));
            }
            if (timeZoneOut != null) {
                // Cleared first so a zone from an earlier call, in a holder the caller reuses,
                // does not carry over. Text with an explicit zone therefore reports only an offset
                // and no TimeZone.
                timeZoneOut.setValue(null);
            }
            // Text without a zone is read as local time in the configured zone. The zone's offset
            // at the parsed value is negated and applied through adjustChrononByTimezone, and the
            // result is then flagged as zoned. For a zone offset of X, the shift passed is -X.
            if (!hasTimeZone && tzHelper.getTimeZone() != null) {
                // adjust chronon to the configured time zone
                long chronon = chrononOut.getLongValue();
                int tzOffset = -tzHelper.getTimeZoneOffset(chronon);
                chronon = CAL.adjustChrononByTimezone(chronon, tzOffset);
                chrononOut.setValue(chronon);
                if (typeWithTimeZoneOut != null) {
                    typeWithTimeZoneOut.setValue(true);
                }
                if (timeZoneOffsetOut != null) {
                    timeZoneOffsetOut.setValue(tzOffset);
                }
                if (timeZoneOut != null) {
                    timeZoneOut.setValue(tzHelper.getTimeZone());
                }
            }
        }
        return success;
    }

    /**
     * Maps each parse mode chosen above to its type tag; any other mode throws.
     */
    private ATypeTag toTypeTag(DateTimeFormatUtils.DateTimeParseMode parseMode) {
        switch (parseMode) {
            case DATE_ONLY:
                return ATypeTag.DATE;
            case TIME_ONLY:
                return ATypeTag.TIME;
            case DATETIME:
                return ATypeTag.DATETIME;
            default:
                throw new IllegalStateException(String.valueOf(parseMode));
        }
    }
}
