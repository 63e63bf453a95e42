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
    final GregorianCalendarSystem cal = GregorianCalendarSystem.getInstance();
    final StringBuilder sb = new StringBuilder();
    final UTF8StringWriter utf8Writer = new UTF8StringWriter();
    final AMutableInt32 aParsedInt = new AMutableInt32(0);

    private static final String MISSING_DATE = "0000-01-01";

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

    private static final char SEP_DASH = '-';
    private static final char SEP_COLON = ':';
    private static final char SEP_T = 'T';
    private static final char SEP_WS = ' ';

    @Override
    public final void writeDateTime(ATypeTag type, boolean hasTimeZone, AInt64 aChronon, int timeZoneOffsetInMillis,
            UTF8StringPointable format, DataOutput out) throws HyracksDataException {
        try {
            sb.delete(0, sb.length());
            writeDateTime(type, hasTimeZone, aChronon, timeZoneOffsetInMillis, format, sb);
            out.writeByte(ATypeTag.SERIALIZED_STRING_TYPE_TAG);
            utf8Writer.writeUTF8(sb, out);
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    abstract void writeDateTime(ATypeTag type, boolean hasTimeZone, AInt64 aChronon, int timeZoneOffsetInMillis,
            UTF8StringPointable format, StringBuilder out) throws IOException;

    void print(ATypeTag type, long chronon, boolean hasTimeZone, int timeZoneOffsetInMillis,
            UTF8StringPointable format, StringBuilder out) throws IOException {
        if (format == null) {
            printWithoutFormat(type, chronon, hasTimeZone, timeZoneOffsetInMillis, out);
        } else {
            printWithFormat(type, chronon, hasTimeZone, timeZoneOffsetInMillis, format, out);
        }
    }

    final void printWithoutFormat(ATypeTag type, long chronon, boolean hasTimeZone, int timeZoneOffsetInMillis,
            StringBuilder out) throws IOException {
        // right-truncate extra fields,
        GregorianCalendarSystem.Fields startField = DateFunctionUtils.hasDate(type)
                ? GregorianCalendarSystem.Fields.YEAR : GregorianCalendarSystem.Fields.HOUR;
        GregorianCalendarSystem.Fields endField;
        if (DateFunctionUtils.hasTime(type)) {
            endField = cal.getMillisOfSec(chronon) == 0 ? GregorianCalendarSystem.Fields.SECOND
                    : GregorianCalendarSystem.Fields.MILLISECOND;
        } else {
            endField = GregorianCalendarSystem.Fields.DAY;
        }
        cal.getExtendStringRepUntilField(chronon, timeZoneOffsetInMillis, out, startField, endField, hasTimeZone);
    }

    final void printWithFormat(ATypeTag type, long chronon, boolean hasTimeZone, int timeZoneOffsetInMillis,
            UTF8StringPointable format, StringBuilder out) throws IOException {
        final int formatUtfLen = format.getUTF8Length();
        int i = 0;

        boolean yearPresent = false;
        boolean monthPresent = false;
        boolean dayPresent = false;
        boolean hourPresent = false;
        boolean minutePresent = false;
        boolean secondPresent = false;
        boolean tzPresent = false;

        boolean isParsableWithUtc = true;

        char sepChar = '\u0000';
        char sepCharAlt = '\u0000';
        char sepCharActual = '\u0000';
        boolean computeSepCharActual = false;
        int st = MATCH_YEAR;
        int stNext = -1;
        boolean sepMatched;
        while (i < formatUtfLen && isParsableWithUtc) {
            switch (st) {
                case MATCH_SEP:
                    sepMatched = false;
                    char sep = sepChar;
                    int nMatch = match(format, i, sep, 1);
                    if (nMatch < 0 && sepCharAlt != '\u0000') {
                        sep = sepCharAlt;
                        nMatch = match(format, i, sep, 1);
                    }
                    if (nMatch >= 0) {
                        i = nMatch;
                        sepMatched = true;
                    }

                    if (sepMatched) {
                        if (computeSepCharActual) {
                            sepCharActual = sep;
                        }
                        st = stNext;
                    } else {
                        isParsableWithUtc = false;
                    }
                    break;

                case MATCH_YEAR:
                    nMatch = match(format, i, '0', '9', 4);
                    if (nMatch >= 0) {
                        yearPresent = true;
                        i = nMatch;
                        st = MATCH_SEP;
                        stNext = MATCH_MONTH;
                        sepChar = SEP_DASH;
                        sepCharAlt = '\u0000';
                        computeSepCharActual = false;
                    } else {
                        st = MATCH_HOUR;
                    }
                    break;

                case MATCH_MONTH:
                    nMatch = match(format, i, '0', '9', 2, true);
                    if (nMatch >= 0 && aParsedInt.getIntegerValue() >= 1 && aParsedInt.getIntegerValue() <= 12) {
                        monthPresent = true;
                        i = nMatch;
                        st = MATCH_SEP;
                        stNext = MATCH_DAY;
                        sepChar = SEP_DASH;
                        sepCharAlt = '\u0000';
                        computeSepCharActual = false;
                    } else {
                        isParsableWithUtc = false;
                    }
                    break;

                case MATCH_DAY:
                    nMatch = match(format, i, '0', '9', 2, true);
                    if (nMatch >= 0 && aParsedInt.getIntegerValue() >= 1 && aParsedInt.getIntegerValue() <= 31) {
                        dayPresent = true;
                        i = nMatch;
                        st = MATCH_SEP;
                        stNext = MATCH_HOUR;
                        sepChar = SEP_T;
                        sepCharAlt = SEP_WS;
                        computeSepCharActual = true;
                    } else {
                        isParsableWithUtc = false;
                    }
                    break;

                case MATCH_HOUR:
                    nMatch = match(format, i, '0', '9', 2, true);
                    if (nMatch >= 0 && aParsedInt.getIntegerValue() <= 23) {
                        hourPresent = true;
                        i = nMatch;
                        st = MATCH_SEP;
                        stNext = MATCH_MINUTE;
                        sepChar = SEP_COLON;
                        sepCharAlt = '\u0000';
                        computeSepCharActual = false;
                    } else {
                        isParsableWithUtc = false;
                    }
                    break;

                case MATCH_MINUTE:
                    nMatch = match(format, i, '0', '9', 2, true);
                    if (nMatch >= 0 && aParsedInt.getIntegerValue() <= 59) {
                        minutePresent = true;
                        i = nMatch;
                        st = MATCH_SEP;
                        stNext = MATCH_SECOND;
                        sepChar = SEP_COLON;
                        sepCharAlt = '\u0000';
                        computeSepCharActual = false;
                    } else {
                        isParsableWithUtc = false;
                    }
                    break;

                case MATCH_SECOND:
                    // ss
                    nMatch = match(format, i, '0', '9', 2, 2, true);
                    if (nMatch >= 0 && aParsedInt.getIntegerValue() <= 59) {
                        secondPresent = true;
                        i = nMatch;
                        st = MATCH_MILLIS;
                    } else {
                        isParsableWithUtc = false;
                    }
                    break;

                case MATCH_MILLIS:
                    // millisecond field is optional
                    nMatch = match(format, i, '.', 1);
                    if (nMatch >= 0) {
                        i = nMatch;
                        nMatch = match(format, i, '0', '9', 1, 9);
                        if (nMatch >= 0) {
                            i = nMatch;
                        } else {
                            isParsableWithUtc = false;
                        }
                    }
                    st = MATCH_TZ;
                    break;

                case MATCH_TZ: // Z, +HH:mm, or -HH:mm
                    nMatch = match(format, i, 'Z', 1);
                    if (nMatch >= 0) {
                        // matched, tz is Z
                        tzPresent = true;
                        i = nMatch;
                        st = MATCH_EOL;
                        break;
                    }
                    nMatch = match(format, i, '+', 1);
                    if (nMatch < 0) {
                        nMatch = match(format, i, '-', 1);
                    }
                    if (nMatch >= 0) {
                        // partially matched
                        // tz is of the form of either +HH:mm or -HH:mm
                        i = nMatch;
                        st = MATCH_TZ_HOUR;
                        break;
                    }
                    // no tz
                    st = MATCH_EOL;
                    break;

                case MATCH_TZ_HOUR:
                    nMatch = match(format, i, '0', '9', 2);
                    if (nMatch >= 0) {
                        i = nMatch;
                        st = MATCH_SEP;
                        stNext = MATCH_TZ_MINUTE;
                        sepChar = SEP_COLON;
                        sepCharAlt = '\u0000';
                        computeSepCharActual = false;
                    } else {
                        isParsableWithUtc = false;
                    }
                    break;

                case MATCH_TZ_MINUTE:
                    nMatch = match(format, i, '0', '9', 2);
                    if (nMatch >= 0) {
                        tzPresent = true;
                        i = nMatch;
                        st = MATCH_EOL;
                    } else {
                        isParsableWithUtc = false;
                    }
                    break;

                case MATCH_EOL:
                    // expect to be at end of format string
                    isParsableWithUtc = false;
                    break;

                default:
                    throw new IllegalStateException("" + st);
            }
        }

        // a full date, a full time, or both must be present, otherwise not parsable
        isParsableWithUtc &= yearPresent && monthPresent && dayPresent && (!hourPresent || minutePresent && secondPresent)
                || hourPresent && minutePresent && secondPresent;
        final char dateTimeSeparator;
        if (isParsableWithUtc) {
            if (sepCharActual != '\u0000') {
                dateTimeSeparator = sepCharActual;
            } else {
                // default output separator per ISO-8601
                dateTimeSeparator = SEP_T;
            }
            GregorianCalendarSystem.Fields startField;
            if (yearPresent) {
                if (DateFunctionUtils.hasDate(type)) {
                    startField = GregorianCalendarSystem.Fields.YEAR;
                } else {
                    out.append(MISSING_DATE);
                    if (hourPresent) {
                        out.append(dateTimeSeparator);
                        startField = GregorianCalendarSystem.Fields.HOUR;
                    } else {
                        return;
                    }
                }
            } else {
                startField = GregorianCalendarSystem.Fields.HOUR;
            }

            // right-truncate extra fields,
            GregorianCalendarSystem.Fields lastField;
            if (hourPresent) {
                lastField = cal.getMillisOfSec(chronon) == 0 ? GregorianCalendarSystem.Fields.SECOND
                        : GregorianCalendarSystem.Fields.MILLISECOND;
            } else {
                lastField = GregorianCalendarSystem.Fields.DAY;
            }
            // no time zone in the value: derive the offset from the default time zone
            if (tzPresent && !hasTimeZone) {
                TimeZone tzDefault = TimeZone.getDefault();
                timeZoneOffsetInMillis =
                        -(DateFunctionUtils.hasDate(type) ? tzDefault.getOffset(chronon) : tzDefault.getRawOffset());
            }
            cal.getExtendStringRepUntilField(chronon, timeZoneOffsetInMillis, out, startField, lastField, tzPresent,
                    dateTimeSeparator);
        } else {
            final GregorianCalendarSystem.Fields startField;
            if (DateFunctionUtils.hasDate(type)) {
                startField = GregorianCalendarSystem.Fields.YEAR;
            } else {
                out.append(MISSING_DATE).append(SEP_T);
                startField = GregorianCalendarSystem.Fields.HOUR;
            }
            // right-truncate extra fields
            GregorianCalendarSystem.Fields endField = cal.getMillisOfSec(chronon) == 0
                    ? GregorianCalendarSystem.Fields.SECOND : GregorianCalendarSystem.Fields.MILLISECOND;
            tzPresent = true; // always print tz
            // no time zone in the value: derive the offset from the default time zone
            if (tzPresent && !hasTimeZone) {
                TimeZone tzDefault = TimeZone.getDefault();
                timeZoneOffsetInMillis =
                        -(DateFunctionUtils.hasDate(type) ? tzDefault.getOffset(chronon) : tzDefault.getRawOffset());
            }
            cal.getExtendStringRepUntilField(chronon, timeZoneOffsetInMillis, out, startField, endField, tzPresent,
                    SEP_T);
        }
    }

    final int match(UTF8StringPointable src, int i0, char ch, int atLeast) {
        return match(src, i0, ch, ch, atLeast, atLeast, false);
    }

    final int match(UTF8StringPointable src, int i0, char lower, char upper, int atLeast) {
        return match(src, i0, lower, upper, atLeast, atLeast, false);
    }

    private int match(UTF8StringPointable src, int i0, char lower, char upper, int n1, boolean getInt) {
        return match(src, i0, lower, upper, n1, n1, getInt);
    }

    private int match(UTF8StringPointable src, int i0, char lower, char upper, int atLeast, int atMost) {
        return match(src, i0, lower, upper, atLeast, atMost, false);
    }

    final int match(UTF8StringPointable src, int i0, char lower, char upper, int atLeast, int atMost, boolean getInt) {
        final int srcLen = src.getUTF8Length();
        final int srcStart = src.getMetaDataLength();
        int intVal = 0;
        int i = i0;
        int n = 0;
        while (i < srcLen && n < atMost) {
            char ch = src.charAt(srcStart + i);
            if (ch < lower || ch > upper) {
                break;
            }
            if (getInt) {
                if (Character.isDigit(ch)) {
                    if (intVal >= 0) {
                        intVal = intVal * 10 + Character.digit(ch, 10);
                    }
                } else {
                    intVal = -1;
                }
            }
            i += src.charSize(srcStart + i);
            n++;
        }
        if (getInt) {
            aParsedInt.setValue(intVal);
        }
        return atLeast <= n && n <= atMost ? i : -1;
    }
}
