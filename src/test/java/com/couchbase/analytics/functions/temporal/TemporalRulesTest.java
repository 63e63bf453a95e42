/*
 * Each test builds one temporal evaluator from constant arguments, runs it once and compares what
 * it returns. The helpers convert, format, add, diff and trunc each pair the function's argument
 * factories with an input reader, such as a string or a number in a given zone, and, where the
 * function returns a date, an output writer. eval then reads the type tag at the start of the
 * result and turns the bytes into a String, a Long or null, so the assertions compare plain Java
 * values.
 */
package com.couchbase.analytics.functions.temporal;

import static com.couchbase.analytics.functions.FunctionEval.int64;
import static com.couchbase.analytics.functions.FunctionEval.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.TimeZone;

import org.apache.asterix.om.types.ATypeTag;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.util.string.UTF8StringUtil;
import org.junit.Test;

/**
 * The rules the temporal functions rest on: time zones (a zone in the string, the configured zone
 * with its daylight saving, printing in a zone), sample format strings, date components and
 * durations, run through the evaluators the function descriptors build.
 */
public class TemporalRulesTest {
    /**
     * The one function identifier that every evaluator here is built with.
     */
    private static final FunctionIdentifier FN = new FunctionIdentifier("asterix", "temporal-test", 1);
    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");
    /**
     * Every evaluator gets this null context, and eval passes a null tuple, so all argument values
     * come from the str and int64 factories.
     */
    private static final IEvaluatorContext CTX = null;

    @Test
    public void zoneOfTheStringOrTheConfiguredZoneDecidesTheInstant() throws Exception {
        // str_to_millis: an offset in the string wins over the configured zone
        assertEquals(1577869200000L, convert(str("2020-01-01T10:00:00+01:00"), new DateTimeInputString(NEW_YORK),
                new DateTimeOutputNumber()));
        // without an offset the configured zone applies, daylight saving included
        assertEquals(1593612000000L, convert(str("2020-07-01T10:00:00"), new DateTimeInputString(NEW_YORK),
                new DateTimeOutputNumber()));
        // In January the offset is UTC-5, so 10:00 local is 15:00Z, 1577890800000; the two cases
        // differ by an hour, which shows the zone's rules are applied and not one fixed offset.
        assertEquals(1577890800000L, convert(str("2020-01-01T10:00:00"), new DateTimeInputString(NEW_YORK),
                new DateTimeOutputNumber()));
        // not a date: null
        assertNull(convert(str("2020-13-45"), new DateTimeInputString(NEW_YORK), new DateTimeOutputNumber()));
    }

    @Test
    public void millisArePrintedInTheRequestedZone() throws Exception {
        DateTimeInputNumber utcInput = new DateTimeInputNumber(TimeZone.getTimeZone("UTC"));
        // The July instant from the first test is printed back as 10:00 with -04:00, and the
        // January one as 10:00 with -05:00.
        assertEquals("2020-07-01T10:00:00-04:00",
                convert(int64(1593612000000L), utcInput, new DateTimeOutputStringAsTZ(NEW_YORK)));
        assertEquals("2020-01-01T10:00:00-05:00",
                convert(int64(1577890800000L), utcInput, new DateTimeOutputStringAsTZ(NEW_YORK)));
        // The 250 ms remainder is printed as .250, and UTC is printed as Z and not as +00:00.
        assertEquals("2020-07-01T14:00:00.250Z",
                convert(int64(1593612000250L), utcInput, new DateTimeOutputStringAsUTC()));
        // a string keeps its own offset and separator when it is printed again
        assertEquals("2020-07-01 10:00:00+02:00", convert(str("2020-07-01 10:00:00+02:00"),
                new DateTimeInputString(), new DateTimeOutputStringPreserveTZ()));
    }

    @Test
    public void sampleFormatStringsShapeTheOutput() throws Exception {
        long millis = 1593612000000L; // 2020-07-01T14:00:00Z
        // The digits of the sample mark which fields appear: four and two-digit groups select the
        // date, colon-separated groups the time.
        assertEquals("2020-07-01", format(millis, "1111-11-11"));
        assertEquals("14:00:00", format(millis, "11:11:11"));
        assertEquals("2020-07-01 14:00:00", format(millis, "1111-11-11 11:11:11"));
        assertEquals("2020-07-01T14:00:00Z", format(millis, "1111-11-11T11:11:11+00:00"));
        // an incomplete or unknown format prints everything, with the zone
        assertEquals("2020-07-01T14:00:00Z", format(millis, "1111-11"));
        // A format the code does not recognise falls back to the full form with the zone, the same
        // as the incomplete one above.
        assertEquals("2020-07-01T14:00:00Z", format(millis, "nonsense"));
    }

    @Test
    public void componentsOfDateAddDiffAndTrunc() throws Exception {
        // 2020 is a leap year, so one day after Feb 29 is Mar 1; the time of day and the missing
        // zone are kept because the output preserves the input's form.
        assertEquals("2020-03-01T10:30:00", add(str("2020-02-29T10:30:00"), 1, "day"));
        // 2021 has no Feb 29, so adding a year lands on Feb 28.
        assertEquals("2021-02-28", add(str("2020-02-29"), 1, "year"));
        // One hour back from midnight crosses into the previous year, and the Z of the input stays
        // in the output.
        assertEquals("2019-12-31T23:00:00Z", add(str("2020-01-01T00:00:00Z"), -1, "hour"));
        assertNull(add(str("2020-01-01"), 1, "fortnight"));
        // The first date minus the second: 31 days of January plus 29 of February gives 60.
        assertEquals(60L, diff(str("2020-03-01"), str("2020-01-01"), "day"));
        // 10:00 minus 12:30 is -2.5 hours, which is reported as -2 whole hours.
        assertEquals(-2L, diff(str("2020-01-01T10:00:00"), str("2020-01-01T12:30:00"), "hour"));
        assertEquals("2020-07-01T00:00:00", trunc(str("2020-07-01T14:35:12"), "day"));
        assertEquals("2020-01-01", trunc(str("2020-07-01"), "year"));
        // A number passed where the string reader expects a date gives null.
        assertNull(trunc(int64(5), "day"));
    }

    @Test
    public void durationsReadAndPrintInNanoseconds() throws Exception {
        // 1 h 30 m is 5400 s, which is 5.4 × 10^12 ns.
        assertEquals(5400000000000L, convert(str("1h30m"), new DurationInputString(), new DateTimeOutputNumber()));
        // The same nanosecond count is printed back in seconds only, not as hours and minutes.
        assertEquals("5400s", convert(int64(5400000000000L), DurationInputNumber.INSTANCE, new DurationOutputString()));
        assertNull(convert(str("an hour"), new DurationInputString(), new DateTimeOutputNumber()));
    }

    private static Object convert(IScalarEvaluatorFactory arg, DateTimeInput in, DateTimeOutput out)
            throws Exception {
        return eval(new DateConvertEval(CTX, arg, in, out, FN));
    }

    private static Object format(long millis, String format) throws Exception {
        // The value is read as UTC milliseconds and printed in UTC, so only the format string
        // varies between cases.
        return eval(new DateConvertFormatEval(CTX, int64(millis), str(format),
                new DateTimeInputNumber(TimeZone.getTimeZone("UTC")), new DateTimeOutputStringAsUTC(), FN));
    }

    private static Object add(IScalarEvaluatorFactory date, long count, String part) throws Exception {
        // The count comes in as an int64 and the part name as a string; the output keeps the
        // input's zone and form.
        return eval(new DateAddEval(CTX, date, int64(count), str(part), new DateTimeInputString(),
                new DateTimeOutputStringPreserveTZ(), FN));
    }

    private static Object diff(IScalarEvaluatorFactory a, IScalarEvaluatorFactory b, String part) throws Exception {
        return eval(new DateDiffEval(CTX, a, b, str(part), new DateTimeInputString(), FN));
    }

    private static Object trunc(IScalarEvaluatorFactory date, String part) throws Exception {
        return eval(new DateTruncEval(CTX, date, str(part), new DateTimeInputString(),
                new DateTimeOutputStringPreserveTZ(), FN));
    }

    /** Runs the evaluator once; gives a String, a Long or null. */
    private static Object eval(IScalarEvaluator evaluator) throws Exception {
        // The evaluator points this pointable at its result bytes.
        VoidPointable result = new VoidPointable();
        evaluator.evaluate(null, result);
        byte[] bytes = result.getByteArray();
        int start = result.getStartOffset();
        // The first byte is the type tag, which VALUE_TYPE_MAPPING turns into an ATypeTag.
        switch (ATypeTag.VALUE_TYPE_MAPPING[bytes[start]]) {
            case STRING:
                // The string's bytes start right after the one tag byte.
                return UTF8StringUtil.toString(bytes, start + 1);
            case BIGINT:
                long v = 0;
                // The eight bytes after the tag are read most significant byte first; the & 0xff
                // stops a negative byte from sign-extending over the bits already shifted in.
                for (int i = 1; i <= 8; i++) {
                    v = (v << 8) | (bytes[start + i] & 0xff);
                }
                return v;
            case NULL:
                return null;
            default:
                // Any other result type fails the test and names the tag it found.
                throw new AssertionError(ATypeTag.VALUE_TYPE_MAPPING[bytes[start]]);
        }
    }
}
