/*
 * Reads a temporal value from a UTF-8 string argument and turns it into a chronon, a type tag and
 * time zone details. readDateTime extracts the string into the reused utf8Ptr through
 * DateFunctionUtils.readString, then parseDateTime picks one of nine fixed patterns by looking for
 * a colon, a dot and a zone marker, and hands the bytes to DateTimeFormatUtils. When the text has
 * no zone of its own and setTimeZone has supplied a default zone, the parsed chronon is shifted by
 * that zone's offset and the outputs report the zone. Results go into the caller's mutable
 * holders, and the return value only says whether parsing succeeded.
 */
package com.couchbase.analytics.functions.temporal;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.apache.asterix.om.base.AMutableInt32;
import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.base.temporal.AsterixTemporalTypeParseException;
import org.apache.asterix.om.base.temporal.DateTimeFormatUtils;
import org.apache.asterix.om.base.temporal.DateTimeFormatUtils.DateTimeParseMode;
import org.apache.asterix.om.base.temporal.GregorianCalendarSystem;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

class DateTimeInputString implements DateTimeInput {

    /**
     * Encodes the pattern strings below into the byte arrays the parser takes.
     */
    static final Charset ENCODING = StandardCharsets.UTF_8;

    private static final String DATE = "YYYY-MM-DD";
    private static final String TIME_SECONDS = "hh:mm:ss";
    private static final String TIME_MILLIS = "hh:mm:ss.n";
    private static final String TIME_SECONDS_TZ = "hh:mm:ssz";
    private static final String TIME_MILLIS_TZ = "hh:mm:ss.nz";
    /**
     * The datetime patterns join the date pattern to a time pattern with a literal T, so an input
     * such as 2021-03-04T05:06:07 is matched against DATETIME_SECONDS.
     */
    private static final String DATETIME_SECONDS = DATE + "Thh:mm:ss";
    private static final String DATETIME_MILLIS = DATE + "Thh:mm:ss.n";
    private static final String DATETIME_SECONDS_TZ = DATE + "Thh:mm:ssz";
    private static final String DATETIME_MILLIS_TZ = DATE + "Thh:mm:ss.nz";
    /**
     * Encoded once when the class loads, so no parse call has to allocate a pattern.
     */
    static final byte[] DATE_BYTES = DATE.getBytes(ENCODING);
    static final byte[] TIME_SECONDS_BYTES = TIME_SECONDS.getBytes(ENCODING);
    static final byte[] TIME_MILLIS_BYTES = TIME_MILLIS.getBytes(ENCODING);
    static final byte[] TIME_SECONDS_TZ_BYTES = TIME_SECONDS_TZ.getBytes(ENCODING);
    static final byte[] TIME_MILLIS_TZ_BYTES = TIME_MILLIS_TZ.getBytes(ENCODING);
    static final byte[] DATETIME_SECONDS_BYTES = DATETIME_SECONDS.getBytes(ENCODING);
    static final byte[] DATETIME_MILLIS_BYTES = DATETIME_MILLIS.getBytes(ENCODING);
    static final byte[] DATETIME_SECONDS_TZ_BYTES = DATETIME_SECONDS_TZ.getBytes(ENCODING);
    static final byte[] DATETIME_MILLIS_TZ_BYTES = DATETIME_MILLIS_TZ.getBytes(ENCODING);
    /**
     * Single-character needles for UTF8StringPointable.find, used to classify the input before it
     * is parsed.
     */
    static final UTF8StringPointable COLON = UTF8StringPointable.generateUTF8Pointable(":");
    static final UTF8StringPointable DOT = UTF8StringPointable.generateUTF8Pointable(".");
    static final UTF8StringPointable Z = UTF8StringPointable.generateUTF8Pointable("Z");
    static final UTF8StringPointable PLUS = UTF8StringPointable.generateUTF8Pointable("+");
    static final UTF8StringPointable MINUS = UTF8StringPointable.generateUTF8Pointable("-");

    static final GregorianCalendarSystem CAL = GregorianCalendarSystem.getInstance();

    /**
     * Shared by every call because readDateTime points it at the current argument, so its content
     * holds only for one call and one instance must not parse two arguments at once.
     */
    final UTF8StringPointable utf8Ptr = new UTF8StringPointable();
    final DateTimeFormatUtils parser = DateTimeFormatUtils.getInstance();
    final TimeZoneHelper tzHelper = new TimeZoneHelper();

    DateTimeInputString() {
        this(null);
    }

    /**
     * A null zone skips setTimeZone entirely, so the helper keeps the state it has when freshly
     * created.
     */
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
            FunctionIdentifier funcId, int argIdx) {

        // If the argument cannot be read as a string, the false from readString short-circuits the
        // && and no output holder is touched.
        return DateFunctionUtils.readString(ptr, utf8Ptr) && parseDateTime(utf8Ptr, typeOut, typeWithTimeZoneOut,
                chrononOut, timeZoneOffsetOut, timeZoneOut);
    }

    final boolean parseDateTime(UTF8StringPointable inputString, Mutable<ATypeTag> typeOut,
            Mutable<Boolean> typeWithTimeZoneOut, AMutableInt64 chrononOut, AMutableInt32 timeZoneOffsetOut,
            Mutable<TimeZone> timeZoneOut) {

        // identify date, time, dateTime
        DateTimeParseMode parseMode;
        byte[] parseFormat;
        boolean hasTimeZone = false;
        // The first colon decides the shape: no colon means a plain date, and any colon means
        // there is a time part.
        int colonPos = inputString.find(COLON, false);
        if (colonPos >= 0) {
            // time or datetime
            int dotPos = UTF8StringPointable.find(inputString, DOT, false, colonPos);
            boolean hasMillis = dotPos >= 0;
            // Zone markers are searched for only after the colon, or after the dot if there is
            // one, so the minus signs in 2021-03-04T10:00:00 are not taken for a negative offset
            // and hasTimeZone stays false, while 10:00:00-05:00 finds the minus at position 8 and
            // sets it true.
            int tzSearchPos = Math.max(colonPos, dotPos);
            hasTimeZone = UTF8StringPointable.find(inputString, Z, false, tzSearchPos) >= 0
                    || UTF8StringPointable.find(inputString, PLUS, false, tzSearchPos) >= 0
                    || UTF8StringPointable.find(inputString, MINUS, false, tzSearchPos) >= 0;
            // A bare time has two hour digits, which puts its first colon at position 2
            // (12:30:00). A datetime's first colon comes after the YYYY-MM-DDThh part, at position
            // 13 for 2021-03-04T12:30:00.
            if (colonPos < 3) {
                // time
                parseMode = DateTimeParseMode.TIME_ONLY;
                if (hasMillis) {
                    parseFormat = hasTimeZone ? TIME_MILLIS_TZ_BYTES : TIME_MILLIS_BYTES;
                } else {
                    parseFormat = hasTimeZone ? TIME_SECONDS_TZ_BYTES : TIME_SECONDS_BYTES;
                }
            } else {
                // datetime
                parseMode = DateTimeParseMode.DATETIME;
                if (hasMillis) {
                    parseFormat = hasTimeZone ? DATETIME_MILLIS_TZ_BYTES : DATETIME_MILLIS_BYTES;
                } else {
                    parseFormat = hasTimeZone ? DATETIME_SECONDS_TZ_BYTES : DATETIME_SECONDS_BYTES;
                }
            }
        } else {
            // date
            parseMode = DateTimeParseMode.DATE_ONLY;
            parseFormat = DATE_BYTES;
        }

        // parse
        try {
            // The parser writes the chronon, the zone flag and the zone offset straight into the
            // caller's holders, and its boolean is returned unchanged; nothing below runs when it
            // is false.
            boolean success = parser.parseDateTime(chrononOut, typeWithTimeZoneOut, timeZoneOffsetOut,
                    inputString.getByteArray(), inputString.getCharStartOffset(), inputString.getUTF8Length(),
                    parseFormat, 0, parseFormat.length, parseMode, false, (byte) ' ');
            if (success) {
                if (typeOut != null) {
                    typeOut.setValue(toTypeTag(parseMode));
                }
                // no time zone object unless the default time zone is applied below
                if (timeZoneOut != null) {
                    // Cleared on each successful parse, so a zone left in the same holder by an
                    // earlier call is not reported for this value.
                    timeZoneOut.setValue(null);
                }
                // convert to default time zone, if exists
                if (!hasTimeZone && tzHelper.getTimeZone() != null) {
                    long chronon = chrononOut.getLongValue();
                    // The offset is looked up for the parsed chronon itself and then negated. If
                    // the helper returns 3600000 for that chronon, the chronon is adjusted by
                    // -3600000 and the same -3600000 is reported in timeZoneOffsetOut.
                    int tzOffset = -tzHelper.getTimeZoneOffset(chronon);
                    chronon = CAL.adjustChrononByTimezone(chronon, tzOffset);
                    chrononOut.setValue(chronon);
                    if (typeWithTimeZoneOut != null) {
                        typeWithTimeZoneOut.setValue(Boolean.TRUE);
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
        } catch (AsterixTemporalTypeParseException e) {
            // The checked parse exception is rethrown unchecked, so anything the parser rejects by
            // throwing reaches callers as an IllegalStateException rather than as a false result.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives the type tag reported in typeOut for the mode chosen above; any other enum constant
     * throws.
     */
    final ATypeTag toTypeTag(DateTimeParseMode parseMode) {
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
