/*
 * Turns one date or datetime argument into its weekday, written as a UTF-8 string, after a
 * TypeChecker has screened it. evaluate runs the argument evaluator, returns early when the
 * checker reports it missing or null, and otherwise decodes it with DateTimeInput. A failed decode
 * sets a null result; a successful one passes type, time-zone flag, chronon and offset to
 * DateComponent.DAY_OF_WEEK and writes the weekday into a reused buffer. Fields are shared across
 * calls, so calls must not overlap.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;

import org.apache.asterix.om.base.AMutableInt32;
import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;
import org.apache.hyracks.util.string.UTF8StringWriter;

class WeekdayEval$_EvaluatorGen1 implements IScalarEvaluator {

  private final IScalarEvaluator dateEval;
  private final IPointable dateArgPtr = new VoidPointable();
  private final Mutable<ATypeTag> aType = new MutableObject();
  private final Mutable<Boolean> aTypeWithTimeZone = new MutableObject();
  private final AMutableInt64 aChronon = new AMutableInt64(0);
  private final AMutableInt32 aTimeZoneOffset = new AMutableInt32(0);
  private final DateTimeInput dateTimeInput;
  private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
  private final DataOutput out = resultStorage.getDataOutput();
  private final UTF8StringWriter utf8Writer = new UTF8StringWriter();
  private final FunctionIdentifier funcId;
  /**
   * Queried twice per call, isMissing then isNull; isNull sees only the result pointable, so that
   * order must hold.
   */
  private final TypeChecker typeChecker;

  WeekdayEval$_EvaluatorGen1(IHyracksTaskContext ctx, IScalarEvaluatorFactory dateEvalFactory, DateTimeInput dateTimeInput, FunctionIdentifier funcId) throws HyracksDataException {
    // Built once and reused for every tuple.
    dateEval = dateEvalFactory.createScalarEvaluator(ctx);

    this.dateTimeInput = dateTimeInput;
    this.funcId = funcId;
    typeChecker = new TypeChecker();
  }

  @Override
  public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
    dateEval.evaluate(tuple, dateArgPtr);

    // A missing argument ends the call here, with resultPointable as the checker left it.
    if (typeChecker.isMissing(dateArgPtr, resultPointable)) {
      return;
    }

    // Reached only when the argument is not missing; a true answer ends the call before decoding.
    if (typeChecker.isNull(resultPointable)) {
      return;
    }


    // Null and decoded results are written by the two branches, so each path sets resultPointable
    // exactly once.
    if (!dateTimeInput.readDateTime(dateArgPtr, aType, aTypeWithTimeZone, aChronon, aTimeZoneOffset, null, funcId, 0)) {
      PointableHelper.setNull(resultPointable);
    } else {
      // Uses the offset decoded with the value itself, so the weekday is taken at that value's own
      // offset.
      int weekday = DateComponent.DAY_OF_WEEK.getValue((ATypeTag) aType.getValue(), (Boolean) aTypeWithTimeZone.getValue(), aChronon.getLongValue(), aTimeZoneOffset.getIntegerValue());
      // Clearing the buffer keeps the previous tuple's string from staying in front of this one.
      resultStorage.reset();
      DateFunctionUtils.writeWeekDay(weekday, utf8Writer, out);
      resultPointable.set(resultStorage);
    }

  }
}
