/*
 * Turns a temporal value (a chronon, its type tag and an optional time zone offset) into a
 * serialized string value, either in a default extended form or shaped after a format string. The
 * DataOutput overload of writeDateTime clears the reused buffer, lets a subclass fill it through
 * the abstract StringBuilder overload, then writes a string type tag and the UTF-8 text. print
 * picks printWithoutFormat when the format is null and printWithFormat otherwise. printWithFormat
 * walks the format with a small state machine built on the match helpers, which leave parsed
 * numbers in the shared aParsedInt, and from the fields it finds decides which fields, separator
 * and zone to print.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;
import java.io.IOException;
import java.util.TimeZone;

import org.apache.asterix.om.base.AInt64;
import org.apache.asterix.om.base.AMutableInt32;
import org.apache.asterix.om.base.temporal.GregorianCalendarSystem;
import org.apache.asterix.om.base.temporal.GregorianCalendarSystem.Fields;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.util.string.UTF8StringWriter;

abstract class AbstractDateTimeOutputString$_EvaluatorGen implements DateTimeOutput {
   private static final String MISSING_DATE = "0000-01-01";

   /**
    * Calendar instance that splits chronons into fields and renders the extended text for both
    * print paths.
    */
   final GregorianCalendarSystem cal;

   /**
    * Reused text buffer; its contents are only valid until the next call to writeDateTime on this
    * instance.
    */
   private final StringBuilder sb;

   private final UTF8StringWriter utf8Writer;

   /**
    * Scratch result slot: the getInt form of match stores the decimal value it read here, and
    * printWithFormat reads it right after each such call to range-check month, day, hour, minute
    * and second.
    */
   private final AMutableInt32 aParsedInt;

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

   private final TypeChecker typeChecker;

   AbstractDateTimeOutputString$_EvaluatorGen() {
      this.cal = GregorianCalendarSystem.getInstance();
      this.sb = new StringBuilder();
      this.utf8Writer = new UTF8StringWriter();
      this.aParsedInt = new AMutableInt32(0);
      this.typeChecker = new TypeChecker();
   }

   /**
    * Builds the whole text in sb first, so that the type tag and the encoded string are only
    * written once the subclass has finished; any IOException is rethrown as a
    * HyracksDataException.
    */
   public final void writeDateTime(ATypeTag type, boolean hasTimeZone, AInt64 aChronon, int timeZoneOffsetInMillis, UTF8StringPointable format, DataOutput out) throws HyracksDataException {
      try {
         // Clearing is required because sb is shared across calls; without it the previous result
         // would prefix this one.
         this.sb.delete(0, this.sb.length());
         this.writeDateTime(type, hasTimeZone, aChronon, timeZoneOffsetInMillis, format, this.sb);
         // The tag byte must come before the UTF-8 payload so readers see a string value.
         out.writeByte(ATypeTag.SERIALIZED_STRING_TYPE_TAG);
         this.utf8Writer.writeUTF8(this.sb, out);
      } catch (IOException e) {
         throw HyracksDataException.create(e);
      }
   }

   /**
    * Subclass hook that appends the text for one value to out; writeDateTime always passes the
    * freshly cleared sb.
    */
   abstract void writeDateTime(ATypeTag type, boolean hasTimeZone, AInt64 aChronon, int timeZoneOffsetInMillis, UTF8StringPointable format, StringBuilder out) throws IOException;

   /**
    * A null format selects the default rendering; any non-null format, even an empty one, goes
    * through format analysis.
    */
   void print(ATypeTag type, long chronon, boolean hasTimeZone, int timeZoneOffsetInMillis, UTF8StringPointable format, StringBuilder out) throws IOException {
      if (format == null) {
         this.printWithoutFormat(type, chronon, hasTimeZone, timeZoneOffsetInMillis, out);
      } else {
         this.printWithFormat(type, chronon, hasTimeZone, timeZoneOffsetInMillis, format, out);
      }

   }

   /**
    * Prints from YEAR when the type carries a date, otherwise from HOUR, and prints the zone only
    * when hasTimeZone is set.
    */
   private void printWithoutFormat(ATypeTag type, long chronon, boolean hasTimeZone, int timeZoneOffsetInMillis, StringBuilder out) throws IOException {
      Fields startField = DateFunctionUtils.hasDate(type) ? Fields.YEAR : Fields.HOUR;
      Fields endField;
      if (DateFunctionUtils.hasTime(type)) {
         // Milliseconds are right-truncated: a chronon whose millisecond-of-second is 0 stops at
         // SECOND, any other stops at MILLISECOND; types without a time stop at DAY.
         endField = this.cal.getMillisOfSec(chronon) == 0 ? Fields.SECOND : Fields.MILLISECOND;
      } else {
         endField = Fields.DAY;
      }

      this.cal.getExtendStringRepUntilField(chronon, timeZoneOffsetInMillis, out, startField, endField, hasTimeZone);
   }

   /**
    * Reads the format only to learn its shape (which fields, which date-time separator, whether a
    * zone is shown) and then prints the chronon in that shape; a format whose shape is not
    * recognized falls back to a full date-time with a zone.
    */
   private void printWithFormat(ATypeTag type, long chronon, boolean hasTimeZone, int timeZoneOffsetInMillis, UTF8StringPointable format, StringBuilder out) throws IOException {
      int formatUtfLen = format.getUTF8Length();
      int i = 0;
      boolean yearPresent = false;
      boolean monthPresent = false;
      boolean dayPresent = false;
      boolean hourPresent = false;
      boolean minutePresent = false;
      boolean secondPresent = false;
      boolean tzPresent = false;
      // Cleared as soon as any step fails; the loop stops on that, and the final check can clear
      // it too.
      boolean isParsableWithUtc = true;
      char sepChar = 0;
      char sepCharAlt = 0;
      // Set only by the separator after the day, so it ends up as 'T', ' ' or 0 when no date-time
      // separator was seen.
      char sepCharActual = 0;
      boolean computeSepCharActual = false;
      // Starts in the year state (MATCH_YEAR = 1); the separator state 0 then moves to whatever
      // stNext the previous field set.
      int st = 1;
      int stNext = -1;

      // The loop also ends when the format is used up, so a format may stop after any complete
      // field; completeness is judged afterwards at the combined presence check.
      while(i < formatUtfLen && isParsableWithUtc) {
         int nMatch;
         boolean sepMatched;
         switch (st) {
            // Separator state: tries sepChar first and then sepCharAlt when one is set, consuming
            // exactly one character.
            case 0:
               sepMatched = false;
               char sep = sepChar;
               nMatch = this.match(format, i, sepChar, 1);
               if (nMatch < 0 && sepCharAlt != 0) {
                  sep = sepCharAlt;
                  nMatch = this.match(format, i, sepCharAlt, 1);
               }

               if (nMatch >= 0) {
                  i = nMatch;
                  sepMatched = true;
               }

               if (sepMatched) {
                  // Only after the day is the matched character remembered, so the output can
                  // reuse 'T' or a space between date and time.
                  if (computeSepCharActual) {
                     sepCharActual = sep;
                  }

                  st = stNext;
               } else {
                  isParsableWithUtc = false;
               }
               break;
            // Year state: exactly four digits, with no numeric range check.
            case 1:
               nMatch = this.match(format, i, '0', '9', 4);
               if (nMatch >= 0) {
                  yearPresent = true;
                  i = nMatch;
                  st = 0;
                  stNext = 2;
                  sepChar = '-';
                  sepCharAlt = 0;
                  computeSepCharActual = false;
               } else {
                  // No four-digit year at the start, so the same position is read again as an
                  // hour, which allows time-only formats such as "10:20:30".
                  st = 4;
               }
               break;
            // Month must be two digits with a value from 1 to 12; "00" and "13" both fail here.
            case 2:
               nMatch = this.match(format, i, '0', '9', 2, true);
               if (nMatch < 0 || this.aParsedInt.getIntegerValue() < 1 || this.aParsedInt.getIntegerValue() > 12) {
                  isParsableWithUtc = false;
                  break;
               }

               monthPresent = true;
               i = nMatch;
               st = 0;
               stNext = 3;
               sepChar = '-';
               sepCharAlt = 0;
               computeSepCharActual = false;
               break;
            // Day is two digits in 1..31, with no check against the month length.
            case 3:
               nMatch = this.match(format, i, '0', '9', 2, true);
               if (nMatch < 0 || this.aParsedInt.getIntegerValue() < 1 || this.aParsedInt.getIntegerValue() > 31) {
                  isParsableWithUtc = false;
                  break;
               }

               dayPresent = true;
               i = nMatch;
               st = 0;
               stNext = 4;
               // After the day either 'T' or a space may lead into the hour; if the format ends
               // right after the day the date alone is accepted.
               sepChar = 'T';
               sepCharAlt = ' ';
               computeSepCharActual = true;
               break;
            // Hour is two digits in 0..23; minutes and seconds below use 0..59.
            case 4:
               nMatch = this.match(format, i, '0', '9', 2, true);
               if (nMatch < 0 || this.aParsedInt.getIntegerValue() > 23) {
                  isParsableWithUtc = false;
                  break;
               }

               hourPresent = true;
               i = nMatch;
               st = 0;
               stNext = 5;
               sepChar = ':';
               sepCharAlt = 0;
               computeSepCharActual = false;
               break;
            case 5:
               nMatch = this.match(format, i, '0', '9', 2, true);
               if (nMatch < 0 || this.aParsedInt.getIntegerValue() > 59) {
                  isParsableWithUtc = false;
                  break;
               }

               minutePresent = true;
               i = nMatch;
               st = 0;
               stNext = 6;
               sepChar = ':';
               sepCharAlt = 0;
               computeSepCharActual = false;
               break;
            // Seconds need exactly two digits; passing 2 as both bounds picks the getInt overload
            // with explicit limits.
            case 6:
               nMatch = this.match(format, i, '0', '9', 2, 2, true);
               if (nMatch >= 0 && this.aParsedInt.getIntegerValue() <= 59) {
                  secondPresent = true;
                  i = nMatch;
                  st = 7;
               } else {
                  isParsableWithUtc = false;
               }
               break;
            // Optional fraction: a '.' must be followed by 1 to 9 digits, otherwise the format is
            // rejected; without a '.' the state moves on without consuming anything.
            case 7:
               nMatch = this.match(format, i, '.', 1);
               if (nMatch >= 0) {
                  i = nMatch;
                  nMatch = this.match(format, i, '0', '9', 1, 9);
                  if (nMatch >= 0) {
                     i = nMatch;
                  } else {
                     isParsableWithUtc = false;
                  }
               }

               st = 8;
               break;
            // Zone state: 'Z' completes the zone at once, while '+' or '-' needs two hour digits,
            // a colon and two minute digits.
            case 8:
               nMatch = this.match(format, i, 'Z', 1);
               if (nMatch >= 0) {
                  tzPresent = true;
                  i = nMatch;
                  st = 11;
                  break;
               }

               nMatch = this.match(format, i, '+', 1);
               if (nMatch < 0) {
                  nMatch = this.match(format, i, '-', 1);
               }

               if (nMatch >= 0) {
                  i = nMatch;
                  st = 9;
                  break;
               }

               // Nothing zone-like here, so only the end of the format is acceptable from now on.
               st = 11;
               break;
            // Zone hours are two digits with no range check; the colon is then required before the
            // zone minutes.
            case 9:
               nMatch = this.match(format, i, '0', '9', 2);
               if (nMatch >= 0) {
                  i = nMatch;
                  st = 0;
                  stNext = 10;
                  sepChar = ':';
                  sepCharAlt = 0;
                  computeSepCharActual = false;
               } else {
                  isParsableWithUtc = false;
               }
               break;
            // Only a complete signed offset sets tzPresent.
            case 10:
               nMatch = this.match(format, i, '0', '9', 2);
               if (nMatch >= 0) {
                  tzPresent = true;
                  i = nMatch;
                  st = 11;
               } else {
                  isParsableWithUtc = false;
               }
               break;
            // Any character left after the last recognized field makes the format unparsable.
            case 11:
               isParsableWithUtc = false;
               break;
            default:
               throw new IllegalStateException("" + st);
         }
      }

      // Because && binds tighter than ||, this keeps the flag only when the format had a full date
      // (with, if an hour appears, minutes and seconds too) or a full time. For example "10:20"
      // has no seconds and is rejected, while a date with no time passes.
      isParsableWithUtc &= yearPresent && monthPresent && dayPresent && (!hourPresent || minutePresent && secondPresent) || hourPresent && minutePresent && secondPresent;
      char dateTimeSeparator;
      if (isParsableWithUtc) {
         // Defaults to 'T' when no separator was seen, as in time-only formats.
         if (sepCharActual != 0) {
            dateTimeSeparator = sepCharActual;
         } else {
            dateTimeSeparator = 'T';
         }

         Fields startField;
         if (yearPresent) {
            if (DateFunctionUtils.hasDate(type)) {
               startField = Fields.YEAR;
            } else {
               // The format has a date but the value has none, so a placeholder date is printed;
               // with no hour in the format the placeholder is the whole output.
               out.append("0000-01-01");
               if (!hourPresent) {
                  return;
               }

               out.append(dateTimeSeparator);
               startField = Fields.HOUR;
            }
         } else {
            startField = Fields.HOUR;
         }

         Fields endField;
         if (hourPresent) {
            // Same millisecond truncation as printWithoutFormat, but driven by whether the format
            // shows an hour rather than by the value's type.
            endField = this.cal.getMillisOfSec(chronon) == 0 ? Fields.SECOND : Fields.MILLISECOND;
         } else {
            endField = Fields.DAY;
         }

         // The format shows a zone but the value has none, so the offset is taken from the JVM
         // default zone and negated. Date types use getOffset at the chronon, which applies
         // daylight saving rules, while time-only types use the raw offset.
         if (tzPresent && !hasTimeZone) {
            TimeZone tzDefault = TimeZone.getDefault();
            timeZoneOffsetInMillis = -(DateFunctionUtils.hasDate(type) ? tzDefault.getOffset(chronon) : tzDefault.getRawOffset());
         }

         this.cal.getExtendStringRepUntilField(chronon, timeZoneOffsetInMillis, out, startField, endField, tzPresent, dateTimeSeparator);
      } else {
         // Unrecognized format: prints the full value from YEAR (or the placeholder date and 'T'
         // for time-only types) through seconds or milliseconds.
         Fields startField;
         if (DateFunctionUtils.hasDate(type)) {
            startField = Fields.YEAR;
         } else {
            out.append("0000-01-01").append('T');
            startField = Fields.HOUR;
         }

         Fields endField = this.cal.getMillisOfSec(chronon) == 0 ? Fields.SECOND : Fields.MILLISECOND;

         // Forcing the zone on means the default-zone offset below is used whenever the value
         // itself carries none.
         tzPresent = true;
         if (tzPresent && !hasTimeZone) {
            TimeZone tzDefault = TimeZone.getDefault();
            timeZoneOffsetInMillis = -(DateFunctionUtils.hasDate(type) ? tzDefault.getOffset(chronon) : tzDefault.getRawOffset());
         }

         this.cal.getExtendStringRepUntilField(chronon, timeZoneOffsetInMillis, out, startField, endField, tzPresent, 'T');
      }

   }

   /**
    * Matches exactly atLeast copies of the single character ch.
    */
   private int match(UTF8StringPointable src, int i0, char ch, int atLeast) {
      return this.match(src, i0, ch, ch, atLeast, atLeast, false);
   }

   private int match(UTF8StringPointable src, int i0, char lower, char upper, int atLeast) {
      return this.match(src, i0, lower, upper, atLeast, atLeast, false);
   }

   private int match(UTF8StringPointable src, int i0, char lower, char upper, int atLeast, boolean getInt) {
      return this.match(src, i0, lower, upper, atLeast, atLeast, getInt);
   }

   private int match(UTF8StringPointable src, int i0, char lower, char upper, int atLeast, int atMost) {
      return this.match(src, i0, lower, upper, atLeast, atMost, false);
   }

   /**
    * Scans the format from byte offset i0, counting characters that lie within lower..upper, and
    * stops at the first one outside, at the end, or after atMost of them. It returns the byte
    * offset just after the matched run when the count is between atLeast and atMost, else -1. With
    * getInt the run's decimal value goes into aParsedInt, so for "12" the value goes 1 then 12.
    */
   private int match(UTF8StringPointable src, int i0, char lower, char upper, int atLeast, int atMost, boolean getInt) {
      int srcLen = src.getUTF8Length();
      int srcStart = src.getMetaDataLength();
      int intVal = 0;
      int i = i0;
      int n = 0;

      // srcStart skips the length prefix, so i and srcLen are offsets within the UTF-8 content
      // only.
      for(; i < srcLen && n < atMost; ++n) {
         char ch = src.charAt(srcStart + i);
         if (ch < lower || ch > upper) {
            break;
         }

         // A non-digit inside the range sets the value to -1, and it then stays -1 for the rest of
         // the run, so callers' range checks reject it.
         if (getInt) {
            if (Character.isDigit(ch)) {
               if (intVal >= 0) {
                  intVal = intVal * 10 + Character.digit(ch, 10);
               }
            } else {
               intVal = -1;
            }
         }

         // Advances by the encoded size of the character, so multi-byte characters in the format
         // are counted once.
         i += src.charSize(srcStart + i);
      }

      if (getInt) {
         this.aParsedInt.setValue(intVal);
      }

      // A run that stops short of atLeast, such as a single month digit, gives -1 and the offset
      // is not advanced.
      return atLeast <= n && n <= atMost ? i : -1;
   }
}
