/*
 * Defines the units a temporal value can be read, shifted, measured and truncated by. Calendar
 * units carry a span in months, fixed-length units a span in milliseconds, and each unit has one
 * or two byte-encoded names that findByName resolves from a UTF-8 string. getValue, add, diff and
 * trunc first shift a chronon into local time when its type carries a time zone, then do their
 * calendar work through GregorianCalendarSystem. add and trunc convert the local result back with
 * an offset from computeResultTimeZoneOffset, which may switch to a caller-supplied zone through
 * the shared TimeZoneHelper.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.apache.asterix.om.base.AMutableInt32;
import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.base.temporal.DurationArithmeticOperations;
import org.apache.asterix.om.base.temporal.GregorianCalendarSystem;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.util.string.UTF8StringUtil;

/**
 * Units with a nonzero month span use calendar arithmetic, and units with a nonzero millisecond
 * span use fixed-length arithmetic. DAY_OF_YEAR, DAY_OF_WEEK and the three TIMEZONE units have
 * neither span, so getValue is the only operation that handles them.
 */
enum DateComponent {
    MILLENNIUM(12000, 0),
    CENTURY(1200, 0),
    DECADE(120, 0),
    YEAR(12, 0),
    QUARTER(3, 0),
    MONTH(1, 0),
    /**
     * 7 days × 86400000 ms = 604800000 ms.
     */
    WEEK(0, 604800000L),
    DAY(0, 86400000L),
    HOUR(0, 3600000L),
    MINUTE(0, 60000L),
    SECOND(0, 1000L),
    MILLISECOND(0, 1),
    /**
     * The extra name lets findByName resolve "DOY" as well as the constant's own name.
     */
    DAY_OF_YEAR(0, 0, "DOY"),
    DAY_OF_WEEK(0, 0, "DOW"),
    TIMEZONE(0, 0),
    TIMEZONE_HOUR(0, 0),
    TIMEZONE_MINUTE(0, 0);

    /**
     * Cached because each call to values() clones the array, and findByName scans it on every
     * lookup.
     */
    private static final DateComponent[] VALUES = values();

    /**
     * Holds the constant's own name first, then the alternate name if there is one. The arrays
     * have no length header, so findByName compares each one from offset 0 over its full length.
     */
    private final byte[][] names;
    private final int monthsDuration;
    private final long millisDuration;

    DateComponent(int monthsDuration, long millisDuration) {
        this(monthsDuration, millisDuration, null);
    }

    DateComponent(int monthsDuration, long millisDuration, String altName) {
        try {
            byte[] nameBytes = name().getBytes(StandardCharsets.UTF_8.name());
            names = altName == null ? new byte[][] { nameBytes }
                    : new byte[][] { nameBytes, altName.getBytes(StandardCharsets.UTF_8.name()) };
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is guaranteed by the Java platform, so this rethrow only turns the
            // checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
        this.monthsDuration = monthsDuration;
        this.millisDuration = millisDuration;
    }

    /**
     * Scans in declaration order and compares each name in lower case against the string's
     * characters, which start after its length header. The first match wins, so "dow" and
     * "day_of_week" both give DAY_OF_WEEK. Returns null when nothing matches.
     */
    static DateComponent findByName(UTF8StringPointable name) {
        for (DateComponent dp : VALUES) {
            for (byte[] dpName : dp.names) {
                if (UTF8StringUtil.lowerCaseCompareTo(dpName, 0, dpName.length, name.getByteArray(),
                        name.getCharStartOffset(), name.getUTF8Length()) == 0) {
                    return dp;
                }
            }
        }
        return null;
    }

    /**
     * Reads one field of the local-time value. A type that lacks the needed date or time part gets
     * a fixed default instead of an error: 1 for most date ordinals, 0 for YEAR and DECADE, 6 for
     * DAY_OF_WEEK and 0 for clock fields.
     */
    int getValue(ATypeTag type, boolean typeWithTimezone, long chronon, int timeZoneOffset) {
        GregorianCalendarSystem cal = GregorianCalendarSystem.getInstance();
        long chrononAtTz = typeWithTimezone ? cal.adjustChrononByTimezone(chronon, timeZoneOffset) : chronon;
        switch (this) {
            case MILLENNIUM:
            case CENTURY:
                if (!DateFunctionUtils.hasDate(type)) {
                    return 1;
                }
                int year = cal.getYear(chrononAtTz);
                // monthsDuration / 12 gives the years per unit, 1000 or 100, and the count is
                // one-based: year 2024 gives 2024/1000+1 = 3 millennia and 2024/100+1 = 21
                // centuries.
                return year / (monthsDuration / 12) + 1;

            case DECADE:
                if (!DateFunctionUtils.hasDate(type)) {
                    return 0;
                }
                year = cal.getYear(chrononAtTz);
                // Unlike century and millennium, the decade count is zero-based: 2024/10 = 202.
                return year / (monthsDuration / 12);

            case YEAR:
                if (!DateFunctionUtils.hasDate(type)) {
                    return 0;
                }
                return cal.getYear(chrononAtTz);

            case QUARTER:
                if (!DateFunctionUtils.hasDate(type)) {
                    return 1;
                }
                year = cal.getYear(chrononAtTz);
                int month = cal.getMonthOfYear(chrononAtTz, year);
                // Month 8 gives (8-1)/3+1 = 3.
                return (month - 1) / monthsDuration + 1;

            case MONTH:
                if (!DateFunctionUtils.hasDate(type)) {
                    return 1;
                }
                year = cal.getYear(chrononAtTz);
                return cal.getMonthOfYear(chrononAtTz, year);

            case WEEK:
                if (!DateFunctionUtils.hasDate(type)) {
                    return 1;
                }
                year = cal.getYear(chrononAtTz);
                return cal.getWeekOfYear(chrononAtTz, year);

            case DAY:
                if (!DateFunctionUtils.hasDate(type)) {
                    return 1;
                }
                year = cal.getYear(chrononAtTz);
                month = cal.getMonthOfYear(chrononAtTz, year);
                return cal.getDayOfMonthYear(chrononAtTz, year, month);

            case DAY_OF_YEAR:
                if (!DateFunctionUtils.hasDate(type)) {
                    return 1;
                }
                year = cal.getYear(chrononAtTz);
                return cal.getDayOfYear(chrononAtTz, year);

            case DAY_OF_WEEK:
                if (!DateFunctionUtils.hasDate(type)) {
                    return 6;
                }
                return cal.getDayOfWeek(chrononAtTz);

            case HOUR:
                if (!DateFunctionUtils.hasTime(type)) {
                    return 0;
                }
                return cal.getHourOfDay(chrononAtTz);

            case MINUTE:
                if (!DateFunctionUtils.hasTime(type)) {
                    return 0;
                }
                return cal.getMinOfHour(chrononAtTz);

            case SECOND:
                if (!DateFunctionUtils.hasTime(type)) {
                    return 0;
                }
                return cal.getSecOfMin(chrononAtTz);

            case MILLISECOND:
                if (!DateFunctionUtils.hasTime(type)) {
                    return 0;
                }
                return cal.getMillisOfSec(chrononAtTz);

            case TIMEZONE:
                if (!typeWithTimezone) {
                    return 0;
                }
                // The result is in seconds, with the sign flipped from the stored millisecond
                // offset. A stored offset of -19800000 gives 19800.
                return (int) (-timeZoneOffset / 1000L);

            case TIMEZONE_HOUR:
                if (!typeWithTimezone) {
                    return 0;
                }
                return (int) (-timeZoneOffset / 3600000L);

            case TIMEZONE_MINUTE:
                if (!typeWithTimezone) {
                    return 0;
                }
                // Unary minus is applied before %, so the minutes keep the sign of the negated
                // offset. A stored offset of -19800000 gives hour 5 and minute 19800000 % 3600000
                // / 60000 = 30.
                return (int) (-timeZoneOffset % 3600000L / 60000L);

            default:
                // Every constant has a case above, so this fires only for a constant added without
                // one.
                throw new IllegalStateException(toString());
        }
    }

    /**
     * Adds count units in local time. Returns false for units without a span, leaving both outputs
     * untouched. A type lacking the fields a unit needs passes through unchanged.
     * timeZoneOffsetOut is written only when typeWithTimezone is set.
     */
    boolean add(ATypeTag type, boolean typeWithTimezone, long chrononIn, int timeZoneOffset, TimeZone timeZone,
            long count, AMutableInt64 chrononOut, AMutableInt32 timeZoneOffsetOut, TimeZoneHelper tzHelper) {
        GregorianCalendarSystem cal = GregorianCalendarSystem.getInstance();
        long chrononInAtTz = typeWithTimezone ? cal.adjustChrononByTimezone(chrononIn, timeZoneOffset) : chrononIn;
        long result;
        switch (this) {
            case MILLENNIUM:
            case CENTURY:
            case DECADE:
            case YEAR:
            case QUARTER:
            case MONTH:
                result = DateFunctionUtils.hasDate(type) ? DurationArithmeticOperations.addDuration(chrononInAtTz,
                        (int) (monthsDuration * count), 0, false) : chrononInAtTz;
                break;

            case WEEK:
            case DAY:
                result = DateFunctionUtils.hasDate(type) ? DurationArithmeticOperations.addDuration(chrononInAtTz, 0,
                        millisDuration * count, false) : chrononInAtTz;
                break;

            case HOUR:
            case MINUTE:
            case SECOND:
            case MILLISECOND:
                result = DateFunctionUtils.hasTime(type) ? DurationArithmeticOperations.addDuration(chrononInAtTz, 0,
                        millisDuration * count, type == ATypeTag.TIME) : chrononInAtTz;
                break;

            default:
                return false;
        }

        if (typeWithTimezone) {
            // The offset may come from a newly requested zone. The negated offset then undoes the
            // local shift, so the output chronon is on the same base as the input chronon.
            int resultTimeZoneOffset = computeResultTimeZoneOffset(timeZoneOffset, timeZone, result, tzHelper);
            timeZoneOffsetOut.setValue(resultTimeZoneOffset);
            result = cal.adjustChrononByTimezone(result, -resultTimeZoneOffset);
        }

        chrononOut.setValue(result);
        return true;
    }

    /**
     * Both operands must share type and time-zone flag; otherwise the method returns false and
     * durationOut is not written. Each operand is shifted by its own offset, and the result is
     * chronon2 minus chronon1 in whole units.
     */
    boolean diff(ATypeTag chronon1Type, boolean chronon1TypeWithTimezone, long chronon1, int chronon1TimeZoneOffset,
            ATypeTag chronon2Type, boolean chronon2TypeWithTimezone, long chronon2, int chronon2TimeZoneOffset,
            AMutableInt64 durationOut) {
        boolean canDiff = chronon1Type == chronon2Type && chronon1TypeWithTimezone == chronon2TypeWithTimezone;
        if (!canDiff) {
            return false;
        }
        GregorianCalendarSystem cal = GregorianCalendarSystem.getInstance();
        long chronon1AtTz =
                chronon1TypeWithTimezone ? cal.adjustChrononByTimezone(chronon1, chronon1TimeZoneOffset) : chronon1;
        long chronon2AtTz =
                chronon2TypeWithTimezone ? cal.adjustChrononByTimezone(chronon2, chronon2TimeZoneOffset) : chronon2;
        long result;
        switch (this) {
            case MILLENNIUM:
            case CENTURY:
            case DECADE:
            case YEAR:
            case QUARTER:
            case MONTH:
                // Days and times are ignored. Jan 31 to Feb 1 is 1 MONTH, and Nov 2023 to Feb 2024
                // is 24290-24287 = 3 months, which is 1 QUARTER and 0 YEAR. Integer division
                // truncates toward zero for negative spans too.
                result = (getYearMonth(chronon2AtTz) - getYearMonth(chronon1AtTz)) / monthsDuration;
                break;

            case WEEK:
            case DAY:
            case HOUR:
            case MINUTE:
            case SECOND:
            case MILLISECOND:
                // Partial units are dropped: 36 hours measured in DAY gives 1.
                result = (chronon2AtTz - chronon1AtTz) / millisDuration;
                break;

            default:
                return false;
        }

        durationOut.setValue(result);
        return true;
    }

    private int getYearMonth(long chronon) {
        GregorianCalendarSystem cal = GregorianCalendarSystem.getInstance();
        int year = cal.getYear(chronon);
        int month = cal.getMonthOfYear(chronon, year);
        // A running month count. Only differences of it are used, so its base cancels out.
        return year * 12 + month;
    }

    /**
     * Splits the local time into fields, clears every field finer than this unit and rebuilds the
     * chronon with getChronon. WEEK and the span-less units reach the default case and return
     * false.
     */
    boolean trunc(boolean typeWithTimezone, long chrononIn, int timeZoneOffset, TimeZone timeZone,
            AMutableInt64 chrononOut, AMutableInt32 timeZoneOffsetOut, TimeZoneHelper tzHelper) {
        GregorianCalendarSystem cal = GregorianCalendarSystem.getInstance();
        long chrononInAtTz = typeWithTimezone ? cal.adjustChrononByTimezone(chrononIn, timeZoneOffset) : chrononIn;
        int year = cal.getYear(chrononInAtTz);
        int month = cal.getMonthOfYear(chrononInAtTz, year);
        int day = cal.getDayOfMonthYear(chrononInAtTz, year, month);
        int hour = cal.getHourOfDay(chrononInAtTz);
        int minute = cal.getMinOfHour(chrononInAtTz);
        int second = cal.getSecOfMin(chrononInAtTz);
        int millis = cal.getMillisOfSec(chrononInAtTz);

        // The cases deliberately fall through from coarse to fine: each clears its own field and
        // then every finer one. Adding a break or reordering the cases would leave finer fields
        // uncleared.
        switch (this) {
            case MILLENNIUM:
            case CENTURY:
            case DECADE:
                int y = monthsDuration / 12;
                // For CENTURY y = 100, so 2024 becomes 2000. Execution then falls through: month
                // becomes 1, stays 1 through the quarter step, and day, hour, minute, second and
                // millis are cleared.
                year = year / y * y;
            case YEAR:
                month = 1;
            case QUARTER:
                // Moves to the first month of the quarter: month 8 gives (7/3)*3+1 = 7. After YEAR
                // the month is already 1 and stays 1.
                month = (month - 1) / QUARTER.monthsDuration * QUARTER.monthsDuration + 1;
            case MONTH:
                day = 1;
            case DAY:
                hour = 0;
            case HOUR:
                minute = 0;
            case MINUTE:
                second = 0;
            case SECOND:
                millis = 0;
            case MILLISECOND:
                // Nothing to do
                break;

            default:
                return false;
        }

        long result = cal.getChronon(year, month, day, hour, minute, second, millis);
        if (typeWithTimezone) {
            int resultTimeZoneOffset = computeResultTimeZoneOffset(timeZoneOffset, timeZone, result, tzHelper);
            timeZoneOffsetOut.setValue(resultTimeZoneOffset);
            result = cal.adjustChrononByTimezone(result, -resultTimeZoneOffset);
        }

        chrononOut.setValue(result);
        return true;
    }

    /**
     * Changes tzHelper's zone in place, and the zone stays set after the call. Returns the offset
     * to apply to the result.
     */
    private int computeResultTimeZoneOffset(int timeZoneOffset, TimeZone timeZone, long chrononInTz,
            TimeZoneHelper tzHelper) {
        GregorianCalendarSystem cal = GregorianCalendarSystem.getInstance();
        if (timeZone != null) {
            // If a new time zone is given, then it is applied to the result value.
            tzHelper.setTimeZone(timeZone);
            // A given time zone may have daylight saving times in effect. We need to check if DST is in effect for
            // the result value.
            return tzHelper.getTimeZoneOffset(cal.adjustChrononByTimezone(chrononInTz, timeZone.getRawOffset()));
        } else {
            // If a new time zone is not given, then the result value's time zone offset is identical to that
            // of the input value.
            return timeZoneOffset;
        }
    }
}
