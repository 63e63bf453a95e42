/*
 * Turns a chronon into text and writes it as a serialized string value. The public writeDateTime
 * clears a reused StringBuilder, has the subclass fill it, then emits the string type tag followed
 * by the UTF-8 text. Subclasses fill the builder through print. print either picks a default
 * layout from the value's type or, when a format string is given, reads that string as a sample
 * timestamp with a small state machine and prints the components the sample shows. The builder,
 * the UTF-8 writer and the parsed-integer holder are instance fields reused on every call, so
 * calls on one instance must not overlap.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;
import java.io.IOException;
import java.util.TimeZone;

import org.apache.asterix.om.base.AInt64;
import org.apache.asterix.om.base.AMutableInt32;
import org.apache.asterix.om.base.temporal.GregorianCalendarSystem;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.util.string.UTF8StringWriter;

abstract class AbstractDateTimeOutputString implements DateTimeOutput {
    /**
     * Placeholder date printed when a format sample has a year but the value's type has no date
     * part. The time then follows it, or it is the whole output when the sample has no hour.
     */
    private static final String MISSING_DATE = "0000-01-01";

    /**
     * Calendar helper that splits the chronon into fields and renders them and the zone offset; it
     * has package visibility.
     */
    final GregorianCalendarSystem cal = GregorianCalendarSystem.getInstance();
    /**
     * Cleared at the start of each public writeDateTime call, then filled by the subclass before
     * being encoded into the output.
     */
    private final StringBuilder sb = new StringBuilder();
    private final UTF8StringWriter utf8Writer = new UTF8StringWriter();

    /**
     * Out-value of match when parseInt is true. It holds the decimal value of the digits just
     * consumed and is read by the month, day, hour, minute and second range checks.
     */
    private final AMutableInt32 aParsedInt = new AMutableInt32(0);

    /**
     * States of the format parser in printWithFormat. MATCH_SEP is a shared state that consumes
     * one separator and then jumps to the state stored in stNext.
     */
    private static final int MATCH_SEP = 0;
    private static final int MATCH_YEAR = 1;
    private static final int MATCH_MONTH = 2;
    private static final int MATCH_DAY = 3;
    private static final int MATCH_HOUR = 4;
    private static final int MATCH_MINUTE = 5;
    private static final int MATCH_SECOND = 6;
    private static final int MATCH_MILLIS = 7;
    private static final int MATCH_TZ = 8;
    private static final int MATCH_TZ_HOUR = 9;
    private static final int MATCH_TZ_MINUTE = 10;
    private static final int MATCH_EOL = 11;

    /**
     * Separators the parser expects: a dash inside the date, a colon inside the time and the
     * offset, and T or a space between date and time.
     */
    private static final char SEP_DASH = '-', SEP_COLON = ':', SEP_T = 'T', SEP_WS = ' ';

    @Override
    public final void writeDateTime(ATypeTag type, boolean typeWithTimeZone, AInt64 aChronon,
            int timeZoneOffset, char dateTimeSeparator, UTF8StringPointable format, DataOutput out)
            throws HyracksDataException {
        try {
            // The builder still holds the previous call's text, so it is emptied before the
            // subclass appends.
            sb.delete(0, sb.length());
            writeDateTime(type, typeWithTimeZone, aChronon, timeZoneOffset, dateTimeSeparator,
                    format, sb);
            // The type tag byte goes before the UTF-8 payload so the output is a complete
            // serialized string value.
            out.writeByte(ATypeTag.SERIALIZED_STRING_TYPE_TAG);
            utf8Writer.writeUTF8(sb, out);
        } catch (IOException e) {
            // Errors from appending or writing to out are rethrown as the engine's checked
            // exception type.
            throw HyracksDataException.create(e);
        }
    }

    /**
     * Subclass hook that appends the text for the chronon to out. AbstractDateTimeOutputStringTZ
     * implements it by dispatching on typeWithTimeZone.
     */
    abstract void writeDateTime(ATypeTag type, boolean typeWithTimeZone, AInt64 aChronon,
            int effectiveTimeZoneOffset, char dateTimeSeparator, UTF8StringPointable format,
            StringBuilder out) throws IOException;

    /**
     * A null format selects the default layout, where dateTimeSeparator applies. With a format,
     * the separator comes from the format sample instead, and the argument is not passed on.
     */
    void print(ATypeTag type, long chronon, boolean printTimeZone, int timeZoneOffset,
            char dateTimeSeparator, UTF8StringPointable format, StringBuilder out)
            throws IOException {
        if (format == null) {
            printWithoutFormat(type, chronon, printTimeZone, timeZoneOffset, dateTimeSeparator, out);
        } else {
            printWithFormat(type, chronon, printTimeZone, timeZoneOffset, format, out);
        }
    }

    private void printWithoutFormat(ATypeTag type, long chronon, boolean printTimeZone,
            int timeZoneOffset, char dateTimeSeparator, StringBuilder out) throws IOException {
        // '\0' means no separator was supplied, so the ISO 'T' is used.
        if (dateTimeSeparator == '\0') {
            dateTimeSeparator = SEP_T;
        }
        GregorianCalendarSystem.Fields startField, endField;
        // A value with a date starts at the year, otherwise at the hour. A value with time ends at
        // seconds when its millisecond part is zero and at milliseconds otherwise; a date-only
        // value ends at the day. For example, a datetime whose millisecond-of-second is 250 prints
        // through milliseconds, while one at 0 stops at seconds.
        startField = DateFunctionUtils.hasDate(type) ? GregorianCalendarSystem.Fields.YEAR
                : GregorianCalendarSystem.Fields.HOUR;
        endField = (DateFunctionUtils.hasTime(type) ? (0 == cal.getMillisOfSec(chronon) ? GregorianCalendarSystem.Fields.SECOND
                : GregorianCalendarSystem.Fields.MILLISECOND) : GregorianCalendarSystem.Fields.DAY);
        cal.getExtendStringRepUntilField(chronon, out, startField, endField, dateTimeSeparator);
        // The zone suffix is added only when the caller asks for it.
        if (printTimeZone) {
            cal.getTimezoneStringRep(timeZoneOffset, out);
        }
        return;
    }

    /*
     * State machine parser for the format string.
     */
    private void printWithFormat(ATypeTag type, long chronon, boolean printTimeZone,
            int timeZoneOffset, UTF8StringPointable format, StringBuilder out) throws IOException {
        // The format is read as a sample timestamp such as 2020-01-31T10:20:30.123+05:30. The
        // parser records which components the sample contains, and those flags, not the sample's
        // digits, decide what is printed. Indexes are byte offsets into the UTF-8 content.
        final int formatUtfLen = format.getUTF8Length();
        int currentByteIndex = 0;
        boolean formatYear = false, formatMonth = false, formatDay = false;
        boolean formatHour = false, formatMinute = false, formatSecond = false,
                formatTimeZone = false;
        boolean formatValid = true;
        // sepChar and sepCharAlt are the separators MATCH_SEP accepts next. When sepCharSave is
        // set, the one actually found is kept in sepCharSaved and later printed between date and
        // time.
        char sepChar = '\0', sepCharAlt = '\0';
        char sepCharSaved = '\0';
        boolean sepCharSave = false;
        // Parsing starts at the year; stNext is the state MATCH_SEP moves to after its separator.
        int st = MATCH_YEAR;
        int stNext = -1;
        while (currentByteIndex < formatUtfLen && formatValid) {
            switch (st) {
                // Tries the primary separator, then the alternative if one is set; anything else
                // makes the whole format invalid.
                case MATCH_SEP: {
                    char sep = sepChar;
                    int nextByteIndex = match(format, currentByteIndex, sep, 1);
                    if (nextByteIndex < 0 && sepCharAlt != '\0') {
                        sep = sepCharAlt;
                        nextByteIndex = match(format, currentByteIndex, sep, 1);
                    }
                    if (nextByteIndex >= 0) {
                        currentByteIndex = nextByteIndex;
                        if (sepCharSave) {
                            sepCharSaved = sep;
                        }
                        st = stNext;
                        break;
                    }
                    formatValid = false;
                    break;
                }
                case MATCH_YEAR: {
                    // The year must be exactly four digits. With fewer, the sample is taken to
                    // start with the time, so the same position is retried as an hour.
                    int nextByteIndex = match(format, currentByteIndex, '0', '9', 4);
                    if (nextByteIndex >= 0) {
                        formatYear = true;
                        currentByteIndex = nextByteIndex;
                        st = MATCH_SEP;
                        stNext = MATCH_MONTH;
                        sepChar = SEP_DASH;
                        sepCharAlt = '\0';
                        sepCharSave = false;
                    } else {
                        st = MATCH_HOUR;
                    }
                    break;
                }
                case MATCH_MONTH: {
                    int nextByteIndex = match(format, currentByteIndex, '0', '9', 2, true);
                    if (nextByteIndex >= 0) {
                        // Range checks are loose: the month must be 1 to 12, and below, the day 1
                        // to 31 whatever the month, the hour at most 23, and minute and second at
                        // most 59. For example, 2020-13-01 fails here.
                        if ((aParsedInt.getIntegerValue() < 1) || (aParsedInt.getIntegerValue() > 12)) {
                            formatValid = false;
                            break;
                        }
                        formatMonth = true;
                        currentByteIndex = nextByteIndex;
                        st = MATCH_SEP;
                        stNext = MATCH_DAY;
                        sepChar = SEP_DASH;
                        sepCharAlt = '\0';
                        sepCharSave = false;
                    } else {
                        formatValid = false;
                    }
                    break;
                }
                case MATCH_DAY: {
                    int nextByteIndex = match(format, currentByteIndex, '0', '9', 2, true);
                    if (nextByteIndex >= 0) {
                        if ((aParsedInt.getIntegerValue() < 1) || (aParsedInt.getIntegerValue() > 31)) {
                            formatValid = false;
                            break;
                        }
                        formatDay = true;
                        currentByteIndex = nextByteIndex;
                        st = MATCH_SEP;
                        // The date-time separator may be T or a space, and whichever appears is
                        // saved so the output uses the same one.
                        stNext = MATCH_HOUR;
                        sepChar = SEP_T;
                        sepCharAlt = SEP_WS;
                        sepCharSave = true;
                    } else {
                        formatValid = false;
                    }
                    break;
                }
                case MATCH_HOUR: {
                    int nextByteIndex = match(format, currentByteIndex, '0', '9', 2, true);
                    if (nextByteIndex >= 0) {
                        if ((aParsedInt.getIntegerValue() > 23)) {
                            formatValid = false;
                            break;
                        }
                        formatHour = true;
                        currentByteIndex = nextByteIndex;
                        st = MATCH_SEP;
                        stNext = MATCH_MINUTE;
                        sepChar = SEP_COLON;
                        sepCharAlt = '\0';
                        sepCharSave = false;
                    } else {
                        formatValid = false;
                    }
                    break;
                }
                case MATCH_MINUTE: {
                    int nextByteIndex = match(format, currentByteIndex, '0', '9', 2, true);
                    if (nextByteIndex >= 0) {
                        if ((aParsedInt.getIntegerValue() > 59)) {
                            formatValid = false;
                            break;
                        }
                        formatMinute = true;
                        currentByteIndex = nextByteIndex;
                        st = MATCH_SEP;
                        stNext = MATCH_SECOND;
                        sepChar = SEP_COLON;
                        sepCharAlt = '\0';
                        sepCharSave = false;
                    } else {
                        formatValid = false;
                    }
                    break;
                }
                case MATCH_SECOND: {
                    // Both counts are 2, so the second must be exactly two digits; a fraction is
                    // handled in the next state.
                    int nextByteIndex = match(format, currentByteIndex, '0', '9', 2, 2, true);
                    if (nextByteIndex >= 0) {
                        if ((aParsedInt.getIntegerValue() > 59)) {
                            formatValid = false;
                            break;
                        }
                        formatSecond = true;
                        currentByteIndex = nextByteIndex;
                        st = MATCH_MILLIS;
                    } else {
                        formatValid = false;
                    }
                    break;
                }
                case MATCH_MILLIS: {
                    // The fraction is optional: without a dot the parser goes straight to the
                    // zone, but a dot must be followed by one to nine digits.
                    int nextByteIndex = match(format, currentByteIndex, '.', 1);
                    if (nextByteIndex >= 0) {
                        currentByteIndex = nextByteIndex;
                        nextByteIndex = match(format, currentByteIndex, '0', '9', 1, 9);
                        if (nextByteIndex >= 0) {
                            currentByteIndex = nextByteIndex;
                        } else {
                            formatValid = false;
                        }
                    }
                    st = MATCH_TZ;
                    break;
                }
                case MATCH_TZ: {
                    // Z sets the zone flag at once, and a sign leads to hh:mm parsing. Anything
                    // else moves to MATCH_EOL, which rejects any remaining characters.
                    int nextByteIndex = match(format, currentByteIndex, 'Z', 1);
                    if (nextByteIndex >= 0) {
                        formatTimeZone = true;
                        currentByteIndex = nextByteIndex;
                    } else {
                        nextByteIndex = match(format, currentByteIndex, '+', 1);
                        if (nextByteIndex < 0) {
                            nextByteIndex = match(format, currentByteIndex, '-', 1);
                        }
                        if (nextByteIndex >= 0) {
                            currentByteIndex = nextByteIndex;
                            st = MATCH_TZ_HOUR;
                            break;
                        }
                    }
                    st = MATCH_EOL;
                    break;
                }
                case MATCH_TZ_HOUR: {
                    // The offset hours are two digits with no range check, followed by a colon and
                    // two minute digits. The zone flag is set only once the minutes are read.
                    int nextByteIndex = match(format, currentByteIndex, '0', '9', 2);
                    if (nextByteIndex >= 0) {
                        currentByteIndex = nextByteIndex;
                        st = MATCH_SEP;
                        stNext = MATCH_TZ_MINUTE;
                        sepChar = SEP_COLON;
                        sepCharAlt = '\0';
                        sepCharSave = false;
                    } else {
                        formatValid = false;
                        break;
                    }
                    break;
                }
                case MATCH_TZ_MINUTE: {
                    int nextByteIndex = match(format, currentByteIndex, '0', '9', 2);
                    if (nextByteIndex >= 0) {
                        formatTimeZone = true;
                        currentByteIndex = nextByteIndex;
                        st = MATCH_EOL;
                        break;
                    } else {
                        formatValid = false;
                        break;
                    }
                }
                // This state is entered only while characters remain, so any trailing text after a
                // complete sample invalidates the format.
                case MATCH_EOL:
                    formatValid = false;
                    break;
                default:
                    throw new IllegalStateException(String.valueOf(st));
            }
        }
        // && binds tighter than ||, so the sample is valid when it has a full date with either no
        // time or a full hh:mm:ss, or a full time alone. For example, 2020-01-31 and 10:20:30
        // pass, while 2020-01 fails because the day is missing and 10:20 fails because the second
        // is.
        formatValid = formatValid && ((formatYear && formatMonth && formatDay)
                && ((!formatHour) || (formatMinute && formatSecond))
                || (formatHour && formatMinute && formatSecond));
        char dateTimeSeparator = SEP_T;
        GregorianCalendarSystem.Fields startField, endField;
        if (formatValid) {
            // A space found between date and time in the sample replaces the default T.
            if (sepCharSaved != '\0') {
                dateTimeSeparator = sepCharSaved;
            }
            if (formatYear) {
                // The sample asks for a date the value lacks, so the placeholder is printed
                // instead. A date-only sample ends there, without a zone suffix.
                if (!DateFunctionUtils.hasDate(type)) {
                    out.append(MISSING_DATE);
                    if (!formatHour) {
                        return;
                    }
                    out.append(dateTimeSeparator);
                    startField = GregorianCalendarSystem.Fields.HOUR;
                } else {
                    startField = GregorianCalendarSystem.Fields.YEAR;
                }
            } else {
                startField = GregorianCalendarSystem.Fields.HOUR;
            }
            // Whether milliseconds are printed depends on the value, not on whether the sample had
            // a fraction. A sample without an hour ends at the day.
            endField = (formatHour ? (0 == cal.getMillisOfSec(chronon) ? GregorianCalendarSystem.Fields.SECOND
                    : GregorianCalendarSystem.Fields.MILLISECOND) : GregorianCalendarSystem.Fields.DAY);
        } else {
            // An invalid sample falls back to the full date and time, with the placeholder date
            // when the value has none, and always with a zone suffix.
            if (!DateFunctionUtils.hasDate(type)) {
                out.append(MISSING_DATE).append(SEP_T);
                startField = GregorianCalendarSystem.Fields.HOUR;
            } else {
                startField = GregorianCalendarSystem.Fields.YEAR;
            }
            endField = (0 == cal.getMillisOfSec(chronon) ? GregorianCalendarSystem.Fields.SECOND
                    : GregorianCalendarSystem.Fields.MILLISECOND);
            formatTimeZone = true;
        }
        // When a zone is to be printed but the caller supplied none, the JVM default zone is used.
        // Values with a date get the offset at that instant, daylight saving included; time-only
        // values get the raw standard offset. getOffset returns milliseconds, so a zone two hours
        // ahead of UTC gives 7200000, stored as -7200000.
        if (formatTimeZone && !printTimeZone) {
            TimeZone tzDefault = TimeZone.getDefault();
            // Time zone offset sign is opposite to the ISO 8601 time zone sign.
            timeZoneOffset = -(DateFunctionUtils.hasDate(type) ? tzDefault.getOffset(chronon) : tzDefault.getRawOffset());
        }
        cal.getExtendStringRepUntilField(chronon, out, startField, endField, dateTimeSeparator);
        if (formatTimeZone) {
            cal.getTimezoneStringRep(timeZoneOffset, out);
        }
    }

    private int match(UTF8StringPointable src, int startByteIndex, char ch, int count) {
        return match(src, startByteIndex, ch, ch, count, count, false);
    }

    private int match(UTF8StringPointable src, int startByteIndex, char minChar, char maxChar,
            int count) {
        return match(src, startByteIndex, minChar, maxChar, count, count, false);
    }

    private int match(UTF8StringPointable src, int startByteIndex, char minChar, char maxChar,
            int count, boolean parseInt) {
        return match(src, startByteIndex, minChar, maxChar, count, count, parseInt);
    }

    private int match(UTF8StringPointable src, int startByteIndex, char minChar, char maxChar,
            int minCount, int maxCount) {
        return match(src, startByteIndex, minChar, maxChar, minCount, maxCount, false);
    }

    /**
     * Consumes characters from startByteIndex while each lies in [minChar, maxChar], up to
     * maxCount of them. It returns the byte index after the last one when at least minCount
     * matched, or -1 otherwise. For example, matching 2 digits at the start of 07:15 returns index
     * 2, the colon, and with parseInt leaves 7 in aParsedInt.
     */
    private int match(UTF8StringPointable src, int startByteIndex, char minChar, char maxChar,
            int minCount, int maxCount, boolean parseInt) {
        int srcUtfLen = src.getUTF8Length();
        // charAt and charSize take absolute offsets, so the metadata length is added, while
        // srcUtfLen and byteIndex count from the start of the content.
        int srcStart = src.getMetaDataLength();
        int byteIndex = startByteIndex;
        int n = 0;
        int intValue = 0;
        while (byteIndex < srcUtfLen && n < maxCount) {
            char c = src.charAt(srcStart + byteIndex);
            boolean charMatch = c >= minChar && c <= maxChar;
            if (!charMatch) {
                break;
            }
            // A non-digit marks the parsed value as invalid (-1).
            if (parseInt) {
                if (Character.isDigit(c)) {
                    if (intValue >= 0)
                        intValue = 10 * intValue + Character.digit(c, 10);
                } else {
                    intValue = -1;
                }
            }
            // Advances by the encoded size of the character, so a multi-byte character is stepped
            // over whole.
            byteIndex += src.charSize(srcStart + byteIndex);
            n++;
        }
        if (parseInt) {
            // This value is written even when the match fails, so callers read it only after a
            // successful match.
            aParsedInt.setValue(intValue);
        }
        return (minCount <= n && n <= maxCount) ? byteIndex : -1;
    }

}
