/*
 * Chooses how to write a date-time value based on whether its type has a time zone. writeDateTime
 * takes the long chronon out of the AInt64, passes zoned values and their offset to the abstract
 * writeDateTimeWithTimeZone, and passes unzoned values to the inherited print. Because
 * writeDateTime is final and the unzoned writer is private, a subclass can only supply the zoned
 * case.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.IOException;

import org.apache.asterix.om.base.AInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;

abstract class AbstractDateTimeOutputStringTZ$_EvaluatorGen1 extends AbstractDateTimeOutputString$_EvaluatorGen1 {
   private final TypeChecker typeChecker;

   AbstractDateTimeOutputStringTZ$_EvaluatorGen1() {
      this.typeChecker = new TypeChecker();
   }

   @Override
   final void writeDateTime(ATypeTag type, boolean typeWithTimeZone, AInt64 aChronon, int timeZoneOffset,
         UTF8StringPointable format, StringBuilder out) throws IOException {
      // A false flag takes the unzoned branch whatever timeZoneOffset holds.
      if ((true == typeWithTimeZone)) {
         this.writeDateTimeWithTimeZone(type, aChronon.getLongValue(), timeZoneOffset, format, out);
      } else {
         this.writeDateTimeWithoutTimeZone(type, aChronon.getLongValue(), format, out);
      }
   }

   private void writeDateTimeWithoutTimeZone(ATypeTag type, long chronon, UTF8StringPointable format, StringBuilder out) throws IOException {
      // The fixed false and 0 replace any offset the caller gave; for example, 60 passed to
      // writeDateTime is ignored here.
      print(type, chronon, false, 0, format, out);
   }

   abstract void writeDateTimeWithTimeZone(ATypeTag type, long chronon, int timeZoneOffset,
         UTF8StringPointable format, StringBuilder out) throws IOException;
}
