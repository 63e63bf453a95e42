/*
 * Registers extension classes, a data-source function named "dcp", and a set of temporal and JSON
 * functions with the builtin function registry, and builds the runtime function collection. The
 * static initializer runs once when the class is first initialized: it records each function
 * identifier with its result type computer, flags the unnest functions, and maps alias names onto
 * registered names. Because createFunctionCollection is a static method of this class, calling it
 * also triggers that initializer first. The registrations supply compile-time typing, while
 * createFunctionCollection adds the evaluator descriptor factories to the default collection.
 */
package com.couchbase.analytics;

import com.couchbase.analytics.functions.DecodeJsonDescriptor;
import com.couchbase.analytics.functions.temporal.DateAddMillisDescriptor;
import com.couchbase.analytics.functions.temporal.DateAddStrDescriptor;
import com.couchbase.analytics.functions.temporal.DateDiffMillisDescriptor;
import com.couchbase.analytics.functions.temporal.DateDiffStrDescriptor;
import com.couchbase.analytics.functions.temporal.DateFormatStrDescriptor;
import com.couchbase.analytics.functions.temporal.DatePartMillisDescriptor;
import com.couchbase.analytics.functions.temporal.DatePartStrDescriptor;
import com.couchbase.analytics.functions.temporal.DateRangeMillisDescriptor;
import com.couchbase.analytics.functions.temporal.DateRangeMillisStepDescriptor;
import com.couchbase.analytics.functions.temporal.DateRangeStrDescriptor;
import com.couchbase.analytics.functions.temporal.DateRangeStrStepDescriptor;
import com.couchbase.analytics.functions.temporal.DateTruncMillisDescriptor;
import com.couchbase.analytics.functions.temporal.DateTruncStrDescriptor;
import com.couchbase.analytics.functions.temporal.DurationToStrDescriptor;
import com.couchbase.analytics.functions.temporal.MillisToLocalDescriptor;
import com.couchbase.analytics.functions.temporal.MillisToLocalFormatDescriptor;
import com.couchbase.analytics.functions.temporal.MillisToUtcDescriptor;
import com.couchbase.analytics.functions.temporal.MillisToUtcFormatDescriptor;
import com.couchbase.analytics.functions.temporal.NowLocalDescriptor;
import com.couchbase.analytics.functions.temporal.NowLocalFormatDescriptor;
import com.couchbase.analytics.functions.temporal.NowMillisDescriptor;
import com.couchbase.analytics.functions.temporal.NowUtcDescriptor;
import com.couchbase.analytics.functions.temporal.NowUtcFormatDescriptor;
import com.couchbase.analytics.functions.temporal.StrToDurationDescriptor;
import com.couchbase.analytics.functions.temporal.StrToMillisDescriptor;
import com.couchbase.analytics.functions.temporal.StrToUtcDescriptor;
import com.couchbase.analytics.functions.temporal.WeekdayMillisDescriptor;
import com.couchbase.analytics.functions.temporal.WeekdayStrDescriptor;
import com.couchbase.analytics.lang.CBLangExtension;
import com.couchbase.analytics.lang.CBQueryTranslatorExtension;
import com.couchbase.analytics.metadata.CBMetadataExtension;
import com.couchbase.analytics.optimizer.rules.BucketRewriter;

import java.util.Arrays;
import java.util.List;

import org.apache.asterix.common.config.AsterixExtension;
import org.apache.asterix.common.functions.FunctionConstants;
import org.apache.asterix.common.functions.FunctionSignature;
import org.apache.asterix.lang.common.util.CommonFunctionMapUtil;
import org.apache.asterix.om.functions.BuiltinFunctions;
import org.apache.asterix.om.typecomputer.base.AbstractResultTypeComputer;
import org.apache.asterix.om.typecomputer.base.IResultTypeComputer;
import org.apache.asterix.om.typecomputer.impl.AInt64TypeComputer;
import org.apache.asterix.om.typecomputer.impl.AStringTypeComputer;
import org.apache.asterix.om.typecomputer.impl.AnyTypeComputer;
import org.apache.asterix.om.types.AUnionType;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.asterix.om.types.IAType;
import org.apache.asterix.om.utils.RecordUtil;
import org.apache.asterix.runtime.functions.FunctionCollection;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.core.algebra.base.ILogicalExpression;
import org.apache.hyracks.algebricks.core.algebra.expressions.IVariableTypeEnvironment;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.core.algebra.metadata.IMetadataProvider;

/**
 * Constant values
 */
public class CBConstants {

    /**
     * Each extension is identified by the fully qualified name of its class, so renaming or moving
     * one of these classes changes the string stored here. Arrays.asList yields a fixed-size list,
     * and calling add or remove on it throws UnsupportedOperationException.
     */
    public static final List<AsterixExtension> CB_EXTENSIONS =
            Arrays.asList(new AsterixExtension(CBLangExtension.class.getName()),
                    new AsterixExtension(CBMetadataExtension.class.getName()),
                    new AsterixExtension(CBQueryTranslatorExtension.class.getName())
            );

    /**
     * This is a compile-time String constant, so code elsewhere that reads it gets the value
     * inlined and does not run this class's static initializer.
     */
    public static final String DCP_SOURCE_FUNCTION_NAME = "dcp";
    /**
     * The signature is fixed at arity 2 in the ASTERIX_DV dataverse, while DCP_FUNCTION_ID below
     * uses the same name under "asterix" with VARARGS. The two values are not interchangeable.
     */
    public static final FunctionSignature DCP_SOURCE_FID = new FunctionSignature(FunctionConstants.ASTERIX_DV, DCP_SOURCE_FUNCTION_NAME, 2);
    public static final FunctionIdentifier DCP_FUNCTION_ID =
            new FunctionIdentifier("asterix", DCP_SOURCE_FUNCTION_NAME, FunctionIdentifier.VARARGS);

    /**
     * Only the identifier with VARARGS arity is registered below with this computer; the signature
     * above is not.
     */
    public static final IResultTypeComputer DCP_RESULT_TYPE_COMPUTER = new IResultTypeComputer() {
        @Override
        public IAType computeType(ILogicalExpression expression, IVariableTypeEnvironment env,
                IMetadataProvider<?, ?> mp) throws AlgebricksException {
            // Ignores the expression and argument types, so every dcp call is typed as a fully
            // open record whatever arguments it receives.
            return RecordUtil.FULLY_OPEN_RECORD_TYPE;
        }
    };

//  TEMPORAL
    public static final FunctionIdentifier DATE_ADD_MILLIS = new FunctionIdentifier("asterix", "date-add-millis", 3);
    /**
     * Each identifier pairs a name with an arity. Several entries below reuse one name with
     * different arities, and they stay distinct registrations.
     */
    public static final FunctionIdentifier DATE_ADD_STR = new FunctionIdentifier("asterix", "date-add-str", 3);
    public static final FunctionIdentifier DATE_DIFF_MILLIS = new FunctionIdentifier("asterix", "date-diff-millis", 3);
    public static final FunctionIdentifier DATE_DIFF_STR = new FunctionIdentifier("asterix", "date-diff-str", 3);
    public static final FunctionIdentifier DATE_FORMAT_STR = new FunctionIdentifier("asterix", "date-format-str", 2);
    public static final FunctionIdentifier DATE_PART_MILLIS = new FunctionIdentifier("asterix", "date-part-millis", 2);
    public static final FunctionIdentifier DATE_PART_STR = new FunctionIdentifier("asterix", "date-part-str", 2);
    /**
     * Shares the name "date-range-millis" with DATE_RANGE_MILLIS_STEP; only the arity, 3 versus 4,
     * separates the plain form from the stepped form.
     */
    public static final FunctionIdentifier DATE_RANGE_MILLIS =
            new FunctionIdentifier("asterix", "date-range-millis", 3);
    public static final FunctionIdentifier DATE_RANGE_MILLIS_STEP =
            new FunctionIdentifier("asterix", "date-range-millis", 4);
    public static final FunctionIdentifier DATE_RANGE_STR = new FunctionIdentifier("asterix", "date-range-str", 3);
    public static final FunctionIdentifier DATE_RANGE_STR_STEP = new FunctionIdentifier("asterix", "date-range-str", 4);
    public static final FunctionIdentifier DATE_TRUNC_MILLIS =
            new FunctionIdentifier("asterix", "date-trunc-millis", 2);
    public static final FunctionIdentifier DATE_TRUNC_STR = new FunctionIdentifier("asterix", "date-trunc-str", 2);
    public static final FunctionIdentifier DECODE_JSON = new FunctionIdentifier("asterix", "decode-json", 1);
    public static final FunctionIdentifier DURATION_TO_STR = new FunctionIdentifier("asterix", "duration-to-str", 1);
    public static final FunctionIdentifier MILLIS_TO_LOCAL = new FunctionIdentifier("asterix", "millis-to-local", 1);
    /**
     * Same name as MILLIS_TO_LOCAL, with arity 2 instead of 1, so the format-taking call is
     * registered separately.
     */
    public static final FunctionIdentifier MILLIS_TO_LOCAL_FORMAT =
            new FunctionIdentifier("asterix", "millis-to-local", 2);
    public static final FunctionIdentifier MILLIS_TO_UTC = new FunctionIdentifier("asterix", "millis-to-utc", 1);
    public static final FunctionIdentifier MILLIS_TO_UTC_FORMAT = new FunctionIdentifier("asterix", "millis-to-utc", 2);
    /**
     * NOW_LOCAL and NOW_LOCAL_FORMAT share "now-local" with arities 0 and 1. The now-utc pair
     * below follows the same pattern.
     */
    public static final FunctionIdentifier NOW_LOCAL = new FunctionIdentifier("asterix", "now-local", 0);
    public static final FunctionIdentifier NOW_LOCAL_FORMAT = new FunctionIdentifier("asterix", "now-local", 1);
    public static final FunctionIdentifier NOW_MILLIS = new FunctionIdentifier("asterix", "now-millis", 0);
    public static final FunctionIdentifier NOW_UTC = new FunctionIdentifier("asterix", "now-utc", 0);
    public static final FunctionIdentifier NOW_UTC_FORMAT = new FunctionIdentifier("asterix", "now-utc", 1);
    public static final FunctionIdentifier STR_TO_DURATION = new FunctionIdentifier("asterix", "str-to-duration", 1);
    public static final FunctionIdentifier STR_TO_MILLIS = new FunctionIdentifier("asterix", "str-to-millis", 1);
    public static final FunctionIdentifier STR_TO_UTC = new FunctionIdentifier("asterix", "str-to-utc", 1);
    public static final FunctionIdentifier WEEKDAY_MILLIS = new FunctionIdentifier("asterix", "weekday-millis", 1);
    public static final FunctionIdentifier WEEKDAY_STR = new FunctionIdentifier("asterix", "weekday-str", 1);

    /**
     * Never instantiated; all members are static and the static block does the registration work.
     */
    private CBConstants() {
    }

    static {
        // All three dcp registrations use the same VARARGS identifier, so dcp is typed as a
        // private function, flagged as an unnest function with false, and linked to
        // BucketRewriter.INSTANCE as its data-source handler.
        BuiltinFunctions.addPrivateFunction(DCP_FUNCTION_ID, DCP_RESULT_TYPE_COMPUTER, true);
        BuiltinFunctions.addUnnestFun(DCP_FUNCTION_ID, false);
        BuiltinFunctions.addDatasourceFunction(DCP_FUNCTION_ID, BucketRewriter.INSTANCE);

        // These three computers are shared by every registration that names them. Each one wraps
        // its base type in a union with null, so for example int64 becomes nullable int64 in the
        // compiled plan's types.
        IResultTypeComputer int32NullableTypeComputer = createNullableTypeComputer(BuiltinType.AINT32);
        IResultTypeComputer int64NullableTypeComputer = createNullableTypeComputer(BuiltinType.AINT64);
        IResultTypeComputer stringNullableTypeComputer = createNullableTypeComputer(BuiltinType.ASTRING);

        BuiltinFunctions.addFunction(DATE_ADD_MILLIS, int64NullableTypeComputer, false);
        BuiltinFunctions.addFunction(DATE_ADD_STR, stringNullableTypeComputer, false);
        BuiltinFunctions.addFunction(DATE_DIFF_MILLIS, int64NullableTypeComputer, false);
        BuiltinFunctions.addFunction(DATE_DIFF_STR, int64NullableTypeComputer, false);
        BuiltinFunctions.addFunction(DATE_FORMAT_STR, stringNullableTypeComputer, false);
        BuiltinFunctions.addFunction(DATE_PART_MILLIS, int32NullableTypeComputer, false);
        BuiltinFunctions.addFunction(DATE_PART_STR, int32NullableTypeComputer, false);
        // The four date-range variants use the non-nullable int64 and string computers and are
        // flagged as unnest functions with true, unlike dcp. Their result type therefore describes
        // each unnested item rather than a collection.
        BuiltinFunctions.addFunction(DATE_RANGE_MILLIS, AInt64TypeComputer.INSTANCE, false);
        BuiltinFunctions.addUnnestFun(DATE_RANGE_MILLIS, true);
        BuiltinFunctions.addFunction(DATE_RANGE_MILLIS_STEP, AInt64TypeComputer.INSTANCE, false);
        BuiltinFunctions.addUnnestFun(DATE_RANGE_MILLIS_STEP, true);
        BuiltinFunctions.addFunction(DATE_RANGE_STR, AStringTypeComputer.INSTANCE, false);
        BuiltinFunctions.addUnnestFun(DATE_RANGE_STR, true);
        BuiltinFunctions.addFunction(DATE_RANGE_STR_STEP, AStringTypeComputer.INSTANCE, false);
        BuiltinFunctions.addUnnestFun(DATE_RANGE_STR_STEP, true);
        BuiltinFunctions.addFunction(DATE_TRUNC_MILLIS, int64NullableTypeComputer, false);
        BuiltinFunctions.addFunction(DATE_TRUNC_STR, stringNullableTypeComputer, false);
        // DURATION_TO_STR and STR_TO_DURATION are the only functions in this block that pass true
        // as the third argument; every other addFunction call here passes false.
        BuiltinFunctions.addFunction(DURATION_TO_STR, stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(MILLIS_TO_LOCAL, stringNullableTypeComputer, false);
        BuiltinFunctions.addFunction(MILLIS_TO_LOCAL_FORMAT, stringNullableTypeComputer, false);
        BuiltinFunctions.addFunction(MILLIS_TO_UTC, stringNullableTypeComputer, false);
        BuiltinFunctions.addFunction(MILLIS_TO_UTC_FORMAT, stringNullableTypeComputer, false);
        // The zero-argument "now" forms still go through the nullable computer, which ignores
        // argument types, so now-local() and now-local(fmt) are both typed as nullable string.
        BuiltinFunctions.addFunction(NOW_LOCAL, stringNullableTypeComputer, false);
        BuiltinFunctions.addFunction(NOW_LOCAL_FORMAT, stringNullableTypeComputer, false);
        BuiltinFunctions.addFunction(NOW_MILLIS, int64NullableTypeComputer, false);
        BuiltinFunctions.addFunction(NOW_UTC, stringNullableTypeComputer, false);
        BuiltinFunctions.addFunction(NOW_UTC_FORMAT, stringNullableTypeComputer, false);
        BuiltinFunctions.addFunction(STR_TO_DURATION, int64NullableTypeComputer, true);
        BuiltinFunctions.addFunction(STR_TO_MILLIS, int64NullableTypeComputer, false);
        BuiltinFunctions.addFunction(STR_TO_UTC, stringNullableTypeComputer, false);
        // Both weekday functions are typed as nullable string, while date-part results are typed
        // as nullable int32.
        BuiltinFunctions.addFunction(WEEKDAY_MILLIS, stringNullableTypeComputer, false);
        BuiltinFunctions.addFunction(WEEKDAY_STR, stringNullableTypeComputer, false);
        // The any-type computer is used here because decoding JSON gives a result whose type is
        // not fixed by the argument types.
        BuiltinFunctions.addFunction(DECODE_JSON, AnyTypeComputer.INSTANCE, false);

        // Each alias maps to a name only, never to an arity. When several identifiers share a
        // name, the call's argument count picks between them. For example, clock_local() reaches
        // NOW_LOCAL with arity 0, and clock_local(fmt) reaches NOW_LOCAL_FORMAT with arity 1.
        CommonFunctionMapUtil.addFunctionMapping("clock_millis", NOW_MILLIS.getName());
        CommonFunctionMapUtil.addFunctionMapping("clock_local", NOW_LOCAL.getName());
        // clock_str, clock_local and now_str all resolve to the same registered name, "now-local".
        CommonFunctionMapUtil.addFunctionMapping("clock_str", NOW_LOCAL.getName());
        CommonFunctionMapUtil.addFunctionMapping("clock_utc", NOW_UTC.getName());
        CommonFunctionMapUtil.addFunctionMapping("decode_json", DECODE_JSON.getName());
        CommonFunctionMapUtil.addFunctionMapping("now_str", NOW_LOCAL.getName());
        // Alias "millis" resolves to str-to-millis, and "millis_to_str" resolves to
        // millis-to-local. So millis_to_str(t, fmt) reaches the arity-2 MILLIS_TO_LOCAL_FORMAT
        // identifier.
        CommonFunctionMapUtil.addFunctionMapping("millis", STR_TO_MILLIS.getName());
        CommonFunctionMapUtil.addFunctionMapping("millis_to_str", MILLIS_TO_LOCAL.getName());
    }

    /**
     * Calling this static method first runs the static initializer, so the type registrations
     * above are in place before any factory is added. The result holds the default collection's
     * entries plus the temporal and JSON descriptor factories added below.
     */
    public static FunctionCollection createFunctionCollection() {
        // Starts from the default function collection, so these factories are added on top of the
        // built-in evaluators rather than replacing them.
        FunctionCollection fc = FunctionCollection.createDefaultFunctionCollection();
        fc.add(DateAddMillisDescriptor.FACTORY);
        fc.add(DateAddStrDescriptor.FACTORY);
        fc.add(DateDiffMillisDescriptor.FACTORY);
        fc.add(DateDiffStrDescriptor.FACTORY);
        fc.add(DateFormatStrDescriptor.FACTORY);
        fc.add(DatePartMillisDescriptor.FACTORY);
        fc.add(DatePartStrDescriptor.FACTORY);
        fc.add(DateRangeMillisDescriptor.FACTORY);
        fc.add(DateRangeMillisStepDescriptor.FACTORY);
        fc.add(DateRangeStrDescriptor.FACTORY);
        fc.add(DateRangeStrStepDescriptor.FACTORY);
        fc.add(DateTruncMillisDescriptor.FACTORY);
        fc.add(DateTruncStrDescriptor.FACTORY);
        fc.add(DurationToStrDescriptor.FACTORY);
        fc.add(StrToDurationDescriptor.FACTORY);
        fc.add(StrToMillisDescriptor.FACTORY);
        fc.add(StrToUtcDescriptor.FACTORY);
        fc.add(MillisToLocalDescriptor.FACTORY);
        fc.add(MillisToLocalFormatDescriptor.FACTORY);
        fc.add(MillisToUtcDescriptor.FACTORY);
        fc.add(MillisToUtcFormatDescriptor.FACTORY);
        fc.add(NowLocalDescriptor.FACTORY);
        fc.add(NowLocalFormatDescriptor.FACTORY);
        fc.add(NowMillisDescriptor.FACTORY);
        fc.add(NowUtcDescriptor.FACTORY);
        fc.add(NowUtcFormatDescriptor.FACTORY);
        fc.add(WeekdayMillisDescriptor.FACTORY);
        fc.add(WeekdayStrDescriptor.FACTORY);

        // The JSON decoding factory is added after all the temporal factories and before the
        // collection is returned.
        fc.add(DecodeJsonDescriptor.FACTORY);

        return fc;
    }

    /*
     * Temporal functions
     */
    private static AbstractResultTypeComputer createNullableTypeComputer(final IAType type) {
        // Anonymous subclass that captures the given base type. Each call creates a separate
        // computer, and the static block builds three: int32, int64 and string.
        return new AbstractResultTypeComputer() {
            @Override
            protected IAType getResultType(ILogicalExpression expr, IAType... strippedInputTypes) {
                // Ignores the expression and input types, so for example
                // createNullableTypeComputer(BuiltinType.AINT32) always yields the union of int32
                // and null.
                return AUnionType.createNullableType(type);
            }
        };
    }
}
