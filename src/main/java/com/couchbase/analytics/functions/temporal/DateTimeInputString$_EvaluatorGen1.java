/*
 * Reads a temporal value from a UTF-8 string argument and produces a chronon, a type tag and time
 * zone details from it. readDateTime points the reused utf8Ptr at the argument through
 * DateFunctionUtils.readString, and parseDateTime then selects one of nine fixed patterns by
 * finding a colon, a dot and a zone marker before giving the bytes to DateTimeFormatUtils. Input
 * without its own zone is shifted by a default zone's offset when setTimeZone has supplied one,
 * and the outputs then name that zone. Every result is written into the caller's mutable holders,
 * and the return value only says whether parsing succeeded.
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
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

class DateTimeInputString$_EvaluatorGen1 implements DateTimeInput {

    private static final Charset ENCODING = StandardCharsets.UTF_8;

    private static final String DATE = "YYYY-MM-DD";
    private static final String TIME_SECONDS = "hh:mm:ss";
    private static final String TIME_MILLIS = "hh:mm:ss.n";
    private static final String TIME_SECONDS_TZ = "hh:mm:ssz";
    private static final String TIME_MILLIS_TZ = "hh:mm:ss.nz";
    /**
     * Datetime patterns append a literal T and a time pattern to the date pattern, so
     * 2021-03-04T05:06:07+01:00 is matched against DATETIME_SECONDS_TZ.
     */
    private static final String DATETIME_SECONDS = DATE + "Thh:mm:ss";
    private static final String DATETIME_MILLIS = DATE + "Thh:mm:ss.n";
    private static final String DATETIME_SECONDS_TZ = DATE + "Thh:mm:ssz";
    private static final String DATETIME_MILLIS_TZ = DATE + "Thh:mm:ss.nz";
    /**
     * Encoded once when the class loads, because the parser works on UTF-8 bytes for both pattern
     * and input.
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
     * Single-character needles for UTF8StringPointable.find, used only to classify the input
     * before parsing.
     */
    private static final UTF8StringPointable COLON = UTF8StringPointable.generateUTF8Pointable(":");
    private static final UTF8StringPointable DOT = UTF8StringPointable.generateUTF8Pointable(".");
    private static final UTF8StringPointable Z = UTF8StringPointable.generateUTF8Pointable("Z");
    private static final UTF8StringPointable PLUS = UTF8StringPointable.generateUTF8Pointable("+");
    private static final UTF8StringPointable MINUS = UTF8StringPointable.generateUTF8Pointable("-");

    /**
     * Shared calendar used to shift a chronon by the default zone's offset.
     */
    private static final GregorianCalendarSystem CAL = GregorianCalendarSystem.getInstance();

    /**
     * Re-pointed by readDateTime at each argument, so its content holds for one call only and an
     * instance must not handle two arguments at once.
     */
    private final UTF8StringPointable utf8Ptr = new UTF8StringPointable();
    private final DateTimeFormatUtils parser = DateTimeFormatUtils.getInstance();
    /**
     * Keeps the default zone applied to inputs that carry no zone of their own.
     */
    private final TimeZoneHelper tzHelper = new TimeZoneHelper();

    private TypeChecker typeChecker;

    /**
     * Delegates to the zone constructor with null, so no default zone is set.
     */
    DateTimeInputString$_EvaluatorGen1() {
        this(null);
        typeChecker = new TypeChecker();
    }

    /**
     * A null zone skips setTimeZone, leaving the helper as it is when newly created.
     */
    DateTimeInputString$_EvaluatorGen1(TimeZone tz) {
        if (tz != null) {
            setTimeZone(tz);
        }
        typeChecker = new TypeChecker();
    }

    @Override
    public void setTimeZone(TimeZone tz) {
        tzHelper.setTimeZone(tz);
    }

    @Override
    public boolean readDateTime(IPointable ptr, Mutable<ATypeTag> typeOut, Mutable<Boolean> typeWithTimeZoneOut,
            AMutableInt64 chrononOut, AMutableInt32 timeZoneOffsetOut, Mutable<TimeZone> timeZoneOut,
            FunctionIdentifier funcId, int argIdx) {

        // An argument that readString cannot read as a string ends the && early, and none of the
        // output holders is written.
        return DateFunctionUtils.readString(ptr, utf8Ptr)
                && parseDateTime(utf8Ptr, typeOut, typeWithTimeZoneOut, chrononOut, timeZoneOffsetOut, timeZoneOut);
    }

    private boolean parseDateTime(UTF8StringPointable inputString, Mutable<ATypeTag> typeOut,
            Mutable<Boolean> typeWithTimeZoneOut, AMutableInt64 chrononOut, AMutableInt32 timeZoneOffsetOut,
            Mutable<TimeZone> timeZoneOut) {

        // identify date, time, dateTime
        DateTimeParseMode parseMode;
        byte[] parseFormat;
        boolean hasTimeZone = false;
        // The first colon decides the form: none means a date, any colon means the input has a
        // time part.
        int colonPos = inputString.find(COLON, false);
        if (colonPos >= 0) {
            // time or datetime
            int dotPos = UTF8StringPointable.find(inputString, DOT, false, colonPos);
            boolean hasMillis = dotPos >= 0;
            // Zone markers are searched for only after the colon, or after the dot if one exists.
            // 2021-03-04T10:00:00 therefore gives false because its minus signs all come before
            // position 13, and 10:00:00.25+02:00 finds the plus after the dot and gives true.
            int tzSearchPos = Math.max(colonPos, dotPos);
            hasTimeZone = UTF8StringPointable.find(inputString, Z, false, tzSearchPos) >= 0
                    || UTF8StringPointable.find(inputString, PLUS, false, tzSearchPos) >= 0
                    || UTF8StringPointable.find(inputString, MINUS, false, tzSearchPos) >= 0;
            // A bare time's first colon sits at position 2 (12:30:00), while a datetime's follows
            // YYYY-MM-DDThh at position 13 for 2021-03-04T12:30:00.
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
            // The parser writes the chronon, zone flag and zone offset straight into the caller's
            // holders, and its boolean is returned unchanged; nothing below runs when it is false.
            boolean success = parser.parseDateTime(chrononOut, typeWithTimeZoneOut, timeZoneOffsetOut,
                    inputString.getByteArray(), inputString.getCharStartOffset(), inputString.getUTF8Length(),
                    parseFormat, 0, parseFormat.length, parseMode, false, (byte) ' ');
            if (success) {
                if (typeOut != null) {
                    typeOut.setValue(toTypeTag(parseMode));
                }
                // no time zone object unless the default time zone is applied below
                if (timeZoneOut != null) {
                    // Reset on each successful parse so a zone a previous call left in this holder
                    // does not describe this value.
                    timeZoneOut.setValue(null);
                }
                // convert to default time zone, if exists
                if (!hasTimeZone && tzHelper.getTimeZone() != null) {
                    long chronon = chrononOut.getLongValue();
                    // The helper's offset for the parsed chronon is negated before use. A helper
                    // result of 3600000 adjusts the chronon by -3600000 and also writes -3600000
                    // to timeZoneOffsetOut.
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
            // The checked parse exception is rethrown as an unchecked IllegalStateException, so
            // parser rejections that throw never show up as a false return.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Maps the mode chosen above to the tag written to typeOut; an enum constant outside the three
     * handled cases throws.
     */
    private ATypeTag toTypeTag(DateTimeParseMode parseMode) {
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
