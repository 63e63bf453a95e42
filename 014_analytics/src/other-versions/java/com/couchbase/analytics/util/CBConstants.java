/*
 * Declares the identifiers, extension list and result-type rules for this extension's query
 * functions, and registers them with the AsterixDB engine. Loading the class runs a static block.
 * That block registers each identifier with BuiltinFunctions along with its result type computer,
 * marks dcp and the date-range functions as unnest functions, and adds snake_case aliases through
 * CommonFunctionMapUtil. createFunctionCollection then adds runtime descriptor factories on top of
 * the engine's default collection. Since any use of the class first runs the static block, the
 * compile-time registrations exist before the factories are added.
 */
package com.couchbase.analytics.util;

import com.couchbase.analytics.functions.DecodeJsonDescriptor;
import com.couchbase.analytics.functions.EncodeJsonDescriptor;
import com.couchbase.analytics.functions.EncodedSizeDescriptor;
import com.couchbase.analytics.functions.TypeNameDescriptor;
import com.couchbase.analytics.functions.temporal.DateAddMillisDescriptor;
import com.couchbase.analytics.functions.temporal.DateAddStrDescriptor;
import com.couchbase.analytics.functions.temporal.DateDiffMillisDescriptor;
import com.couchbase.analytics.functions.temporal.DateDiffStrDescriptor;
import com.couchbase.analytics.functions.temporal.DateFormatStrDescriptor;
import com.couchbase.analytics.functions.temporal.DatePartMillisDescriptor;
import com.couchbase.analytics.functions.temporal.DatePartMillisTzDescriptor;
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
import com.couchbase.analytics.functions.temporal.MillisToTzDescriptor;
import com.couchbase.analytics.functions.temporal.MillisToTzFormatDescriptor;
import com.couchbase.analytics.functions.temporal.MillisToUtcDescriptor;
import com.couchbase.analytics.functions.temporal.MillisToUtcFormatDescriptor;
import com.couchbase.analytics.functions.temporal.NowLocalDescriptor;
import com.couchbase.analytics.functions.temporal.NowLocalFormatDescriptor;
import com.couchbase.analytics.functions.temporal.NowMillisDescriptor;
import com.couchbase.analytics.functions.temporal.NowTzDescriptor;
import com.couchbase.analytics.functions.temporal.NowTzFormatDescriptor;
import com.couchbase.analytics.functions.temporal.NowUtcDescriptor;
import com.couchbase.analytics.functions.temporal.NowUtcFormatDescriptor;
import com.couchbase.analytics.functions.temporal.StrToDurationDescriptor;
import com.couchbase.analytics.functions.temporal.StrToMillisDescriptor;
import com.couchbase.analytics.functions.temporal.StrToTzDescriptor;
import com.couchbase.analytics.functions.temporal.StrToUtcDescriptor;
import com.couchbase.analytics.functions.temporal.WeekdayMillisDescriptor;
import com.couchbase.analytics.functions.temporal.WeekdayMillisTzDescriptor;
import com.couchbase.analytics.functions.temporal.WeekdayStrDescriptor;
import com.couchbase.analytics.lang.CBLangExtension;
import com.couchbase.analytics.lang.CBQueryTranslatorExtension;
import com.couchbase.analytics.metadata.CBMetadataExtension;
import com.couchbase.analytics.optimizer.rules.BucketRewriter;

import java.util.Arrays;
import java.util.List;

import org.apache.asterix.common.config.AsterixExtension;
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
 * CBConstants sets the required constants for couchbase integration. Also in
 * charge of registering all the required functions.
 */
public class CBConstants {

    /**
     * Each AsterixExtension wraps only a class name: those of the language, metadata and
     * query-translator extension classes. Arrays.asList gives a fixed-size list, so callers can
     * read or replace entries, but adding or removing entries throws
     * UnsupportedOperationException.
     */
    public static final List<AsterixExtension> CB_EXTENSIONS =
            Arrays.asList(new AsterixExtension(CBLangExtension.class.getName()),
                    new AsterixExtension(CBMetadataExtension.class.getName()),
                    new AsterixExtension(CBQueryTranslatorExtension.class.getName()));
    /**
     * Both dcp identifiers below are built from this one name, so the signature and the identifier
     * cannot drift apart by name.
     */
    public static final String DCP_SOURCE_FUNCTION_NAME = "dcp";
    /**
     * The signature pins dcp to exactly two arguments, whereas DCP_FUNCTION_ID below is VARARGS,
     * so the two are not interchangeable wherever arity is compared.
     */
    public static final FunctionSignature DCP_SOURCE_FID = new FunctionSignature("asterix",
            DCP_SOURCE_FUNCTION_NAME, 2);
    /**
     * The static block registers this identifier in three ways: as a private builtin typed by
     * DCP_RESULT_TYPE_COMPUTER, as an unnest function, and as a datasource function handled by
     * BucketRewriter.INSTANCE. Because the arity is VARARGS, these registrations cover dcp calls
     * with any number of arguments.
     */
    public static final FunctionIdentifier DCP_FUNCTION_ID =
            new FunctionIdentifier("asterix", DCP_SOURCE_FUNCTION_NAME, FunctionIdentifier.VARARGS);
    /**
     * Ignores the expression, its environment and the metadata provider, and always reports a
     * fully open record, so dcp results carry no fixed field list at compile time.
     */
    public static final IResultTypeComputer DCP_RESULT_TYPE_COMPUTER = new IResultTypeComputer() {
        @Override
        public IAType computeType(ILogicalExpression expression, IVariableTypeEnvironment env,
                IMetadataProvider<?, ?> mp) throws AlgebricksException {
            return RecordUtil.FULLY_OPEN_RECORD_TYPE;
        }
    };
    // Common
    public static final FunctionIdentifier DATE_ADD_MILLIS =
            new FunctionIdentifier("asterix", "date-add-millis", 3);
    public static final FunctionIdentifier DATE_ADD_STR =
            new FunctionIdentifier("asterix", "date-add-str", 3);
    public static final FunctionIdentifier DATE_DIFF_MILLIS =
            new FunctionIdentifier("asterix", "date-diff-millis", 3);
    public static final FunctionIdentifier DATE_DIFF_STR =
            new FunctionIdentifier("asterix", "date-diff-str", 3);
    public static final FunctionIdentifier DATE_FORMAT_STR =
            new FunctionIdentifier("asterix", "date-format-str", 2);
    public static final FunctionIdentifier DATE_PART_MILLIS =
            new FunctionIdentifier("asterix", "date-part-millis", 2);
    /**
     * Shares the name date-part-millis with DATE_PART_MILLIS and differs only in arity. A call
     * with 2 arguments resolves to DATE_PART_MILLIS and one with 3 resolves to this identifier;
     * the static block types both as nullable int32. The same name-plus-arity pairing separates
     * the step, format and tz variants that follow.
     */
    public static final FunctionIdentifier DATE_PART_MILLIS_TZ =
            new FunctionIdentifier("asterix", "date-part-millis", 3);
    public static final FunctionIdentifier DATE_PART_STR =
            new FunctionIdentifier("asterix", "date-part-str", 2);
    public static final FunctionIdentifier DATE_RANGE_MILLIS =
            new FunctionIdentifier("asterix", "date-range-millis", 3);
    /**
     * Four arguments instead of three select this stepped date-range-millis; DATE_RANGE_STR_STEP
     * pairs with DATE_RANGE_STR the same way.
     */
    public static final FunctionIdentifier DATE_RANGE_MILLIS_STEP =
            new FunctionIdentifier("asterix", "date-range-millis", 4);
    public static final FunctionIdentifier DATE_RANGE_STR =
            new FunctionIdentifier("asterix", "date-range-str", 3);
    public static final FunctionIdentifier DATE_RANGE_STR_STEP =
            new FunctionIdentifier("asterix", "date-range-str", 4);
    public static final FunctionIdentifier DATE_TRUNC_MILLIS =
            new FunctionIdentifier("asterix", "date-trunc-millis", 2);
    public static final FunctionIdentifier DATE_TRUNC_STR =
            new FunctionIdentifier("asterix", "date-trunc-str", 2);

    /**
     * decode-json is the only identifier here typed by AnyTypeComputer, so its compile-time result
     * type is not narrowed to a specific builtin type.
     */
    public static final FunctionIdentifier DECODE_JSON =
            new FunctionIdentifier("asterix", "decode-json", 1);
    public static final FunctionIdentifier DURATION_TO_STR =
            new FunctionIdentifier("asterix", "duration-to-str", 1);
    public static final FunctionIdentifier ENCODE_JSON =
            new FunctionIdentifier("asterix", "encode-json", 1);
    public static final FunctionIdentifier ENCODED_SIZE =
            new FunctionIdentifier("asterix", "encoded-size", 1);

    public static final FunctionIdentifier MILLIS_TO_LOCAL =
            new FunctionIdentifier("asterix", "millis-to-local", 1);
    public static final FunctionIdentifier MILLIS_TO_LOCAL_FORMAT =
            new FunctionIdentifier("asterix", "millis-to-local", 2);
    public static final FunctionIdentifier MILLIS_TO_TZ =
            new FunctionIdentifier("asterix", "millis-to-tz", 2);
    public static final FunctionIdentifier MILLIS_TO_TZ_FORMAT =
            new FunctionIdentifier("asterix", "millis-to-tz", 3);
    public static final FunctionIdentifier MILLIS_TO_UTC =
            new FunctionIdentifier("asterix", "millis-to-utc", 1);
    public static final FunctionIdentifier MILLIS_TO_UTC_FORMAT =
            new FunctionIdentifier("asterix", "millis-to-utc", 2);
    /**
     * now-local takes zero arguments, or one for NOW_LOCAL_FORMAT. NOW_MILLIS and NOW_UTC also
     * start at zero arguments, while NOW_TZ needs one and NOW_TZ_FORMAT needs two.
     */
    public static final FunctionIdentifier NOW_LOCAL =
            new FunctionIdentifier("asterix", "now-local", 0);
    public static final FunctionIdentifier NOW_LOCAL_FORMAT =
            new FunctionIdentifier("asterix", "now-local", 1);
    public static final FunctionIdentifier NOW_TZ =
            new FunctionIdentifier("asterix", "now-tz", 1);
    public static final FunctionIdentifier NOW_TZ_FORMAT =
            new FunctionIdentifier("asterix", "now-tz", 2);
    public static final FunctionIdentifier NOW_MILLIS =
            new FunctionIdentifier("asterix", "now-millis", 0);
    public static final FunctionIdentifier NOW_UTC =
            new FunctionIdentifier("asterix", "now-utc", 0);
    public static final FunctionIdentifier NOW_UTC_FORMAT =
            new FunctionIdentifier("asterix", "now-utc", 1);

    public static final FunctionIdentifier STR_TO_DURATION =
            new FunctionIdentifier("asterix", "str-to-duration", 1);
    public static final FunctionIdentifier STR_TO_MILLIS =
            new FunctionIdentifier("asterix", "str-to-millis", 1);
    public static final FunctionIdentifier STR_TO_TZ =
            new FunctionIdentifier("asterix", "str-to-tz", 2);
    public static final FunctionIdentifier STR_TO_UTC =
            new FunctionIdentifier("asterix", "str-to-utc", 1);

    public static final FunctionIdentifier TYPENAME =
            new FunctionIdentifier("asterix", "typename", 1);

    /**
     * weekday-millis takes one argument, or two for the tz variant. weekday-str takes one.
     */
    public static final FunctionIdentifier WEEKDAY_MILLIS =
            new FunctionIdentifier("asterix", "weekday-millis", 1);
    public static final FunctionIdentifier WEEKDAY_MILLIS_TZ =
            new FunctionIdentifier("asterix", "weekday-millis", 2);
    public static final FunctionIdentifier WEEKDAY_STR =
            new FunctionIdentifier("asterix", "weekday-str", 1);

    static {
        // Register core Builtin Asterix Functions
        BuiltinFunctions.addPrivateFunction(DCP_FUNCTION_ID,
                DCP_RESULT_TYPE_COMPUTER, true);

        // Add as an unnest functions
        BuiltinFunctions.addUnnestFun(DCP_FUNCTION_ID, false);

        // Add as a datasource function
        BuiltinFunctions.addDatasourceFunction(DCP_FUNCTION_ID,
                BucketRewriter.INSTANCE);

        // Common functions.
        IResultTypeComputer int32NullableTypeComputer =
                createNullableTypeComputer(BuiltinType.AINT32);
        // Each nullable computer is built once and shared by every function registered with it.
        // Its result is the given builtin type unioned with null, whatever the argument types are.
        IResultTypeComputer int64NullableTypeComputer =
                createNullableTypeComputer(BuiltinType.AINT64);
        IResultTypeComputer stringNullableTypeComputer =
                createNullableTypeComputer(BuiltinType.ASTRING);

        // The last argument of addFunction is AsterixDB's isFunctional flag. This block passes
        // true for every identifier except decode-json and the seven now identifiers, which pass
        // false.
        BuiltinFunctions.addFunction(DATE_ADD_MILLIS,
                int64NullableTypeComputer, true);
        BuiltinFunctions.addFunction(DATE_ADD_STR, stringNullableTypeComputer,
                true);
        BuiltinFunctions.addFunction(DATE_DIFF_MILLIS,
                int64NullableTypeComputer, true);
        BuiltinFunctions.addFunction(DATE_DIFF_STR, int64NullableTypeComputer,
                true);
        BuiltinFunctions.addFunction(DATE_FORMAT_STR,
                stringNullableTypeComputer, true);
        // The date-part functions report int32, whereas the millisecond and diff results above
        // report int64. Both arities of date-part-millis share one computer.
        BuiltinFunctions.addFunction(DATE_PART_MILLIS,
                int32NullableTypeComputer, true);
        BuiltinFunctions.addFunction(DATE_PART_MILLIS_TZ,
                int32NullableTypeComputer, true);
        BuiltinFunctions.addFunction(DATE_PART_STR, int32NullableTypeComputer,
                true);

        // Each of the four date-range identifiers gets two calls: first a function registration
        // with a non-nullable int64 or string computer, then an unnest registration. These pass
        // true as the second argument of addUnnestFun, whereas dcp passes false.
        BuiltinFunctions.addFunction(DATE_RANGE_MILLIS,
                AInt64TypeComputer.INSTANCE, true);
        BuiltinFunctions.addUnnestFun(DATE_RANGE_MILLIS, true);

        BuiltinFunctions.addFunction(DATE_RANGE_MILLIS_STEP,
                AInt64TypeComputer.INSTANCE, true);
        BuiltinFunctions.addUnnestFun(DATE_RANGE_MILLIS_STEP, true);

        BuiltinFunctions.addFunction(DATE_RANGE_STR,
                AStringTypeComputer.INSTANCE, true);
        BuiltinFunctions.addUnnestFun(DATE_RANGE_STR, true);

        BuiltinFunctions.addFunction(DATE_RANGE_STR_STEP,
                AStringTypeComputer.INSTANCE, true);
        BuiltinFunctions.addUnnestFun(DATE_RANGE_STR_STEP, true);

        BuiltinFunctions.addFunction(DATE_TRUNC_MILLIS,
                int64NullableTypeComputer, true);
        BuiltinFunctions.addFunction(DATE_TRUNC_STR, stringNullableTypeComputer,
                true);

        BuiltinFunctions.addFunction(DECODE_JSON, AnyTypeComputer.INSTANCE,
                false);

        BuiltinFunctions.addFunction(DURATION_TO_STR,
                stringNullableTypeComputer, true);

        // encode-json and encoded-size use the non-nullable string and int64 computers, not the
        // shared nullable ones, so their declared results exclude null.
        BuiltinFunctions.addFunction(ENCODE_JSON, AStringTypeComputer.INSTANCE,
                true);
        BuiltinFunctions.addFunction(ENCODED_SIZE,
                AInt64TypeComputer.INSTANCE, true);

        BuiltinFunctions.addFunction(MILLIS_TO_LOCAL,
                stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(MILLIS_TO_LOCAL_FORMAT,
                stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(MILLIS_TO_TZ,
                stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(MILLIS_TO_TZ_FORMAT,
                stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(MILLIS_TO_UTC,
                stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(MILLIS_TO_UTC_FORMAT,
                stringNullableTypeComputer, true);

        // Every now identifier, with or without a format argument, is registered with false for
        // the isFunctional flag, unlike the conversions above.
        BuiltinFunctions.addFunction(NOW_LOCAL, stringNullableTypeComputer,
                false);
        BuiltinFunctions.addFunction(NOW_LOCAL_FORMAT,
                stringNullableTypeComputer, false);
        BuiltinFunctions.addFunction(NOW_MILLIS, int64NullableTypeComputer,
                false);
        BuiltinFunctions.addFunction(NOW_TZ, stringNullableTypeComputer, false);
        BuiltinFunctions.addFunction(NOW_TZ_FORMAT, stringNullableTypeComputer,
                false);
        BuiltinFunctions.addFunction(NOW_UTC, stringNullableTypeComputer,
                false);
        BuiltinFunctions.addFunction(NOW_UTC_FORMAT,
                stringNullableTypeComputer, false);

        // str-to-duration and str-to-millis are typed as nullable int64. str-to-tz and str-to-utc
        // are typed as nullable string.
        BuiltinFunctions.addFunction(STR_TO_DURATION,
                int64NullableTypeComputer, true);
        BuiltinFunctions.addFunction(STR_TO_MILLIS, int64NullableTypeComputer,
                true);
        BuiltinFunctions.addFunction(STR_TO_TZ, stringNullableTypeComputer,
                true);
        BuiltinFunctions.addFunction(STR_TO_UTC, stringNullableTypeComputer,
                true);

        BuiltinFunctions.addFunction(TYPENAME, stringNullableTypeComputer,
                true);

        // Both weekday-millis arities and weekday-str are typed as nullable string rather than as
        // a numeric type.
        BuiltinFunctions.addFunction(WEEKDAY_MILLIS,
                stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(WEEKDAY_MILLIS_TZ,
                stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(WEEKDAY_STR, stringNullableTypeComputer,
                true);

        BuiltinFunctions.addFunction(DECODE_JSON, AnyTypeComputer.INSTANCE,
                false);

        // Aliases for the registered functions
        CommonFunctionMapUtil.addFunctionMapping("clock_millis",
                NOW_MILLIS.getName());
        // Each alias maps to a bare function name, because getName drops the arity, so the number
        // of arguments at the call still selects the overload. Several aliases can share one
        // target: clock_local, clock_str and now_str all lead to now-local.
        CommonFunctionMapUtil.addFunctionMapping("clock_local",
                NOW_LOCAL.getName());
        CommonFunctionMapUtil.addFunctionMapping("clock_str",
                NOW_LOCAL.getName());
        CommonFunctionMapUtil.addFunctionMapping("clock_tz", NOW_TZ.getName());
        CommonFunctionMapUtil.addFunctionMapping("clock_utc",
                NOW_UTC.getName());
        CommonFunctionMapUtil.addFunctionMapping("decode_json",
                DECODE_JSON.getName());
        CommonFunctionMapUtil.addFunctionMapping("now_str",
                NOW_LOCAL.getName());
        CommonFunctionMapUtil.addFunctionMapping("millis",
                STR_TO_MILLIS.getName());
        // For example, millis_to_str with one argument resolves to millis-to-local of arity 1
        // (MILLIS_TO_LOCAL), and with two arguments to MILLIS_TO_LOCAL_FORMAT.
        CommonFunctionMapUtil.addFunctionMapping("millis_to_str",
                MILLIS_TO_LOCAL.getName());
        CommonFunctionMapUtil.addFunctionMapping("millis_to_zone_name",
                MILLIS_TO_TZ.getName());
        CommonFunctionMapUtil.addFunctionMapping("str_to_zone_name",
                STR_TO_TZ.getName());
        // type is an alias for typename, the one-argument function registered above with a
        // nullable string result.
        CommonFunctionMapUtil.addFunctionMapping("type", TYPENAME.getName());
    }

    /**
     * Starts from the engine's default collection and adds 39 descriptor factories, one named
     * after each identifier declared above except dcp. Calling this method first triggers the
     * static block, so the BuiltinFunctions entries for these names are already in place.
     */
    public static FunctionCollection createFunctionCollection() {
        FunctionCollection fc =
                FunctionCollection.createDefaultFunctionCollection();

        // addGenerated and add are split by descriptor, not by group. Keep each factory on the
        // method it uses now when editing this list.
        fc.addGenerated(DateAddMillisDescriptor.FACTORY);
        fc.addGenerated(DateAddStrDescriptor.FACTORY);
        fc.addGenerated(DateDiffMillisDescriptor.FACTORY);
        fc.addGenerated(DateDiffStrDescriptor.FACTORY);
        fc.addGenerated(DateFormatStrDescriptor.FACTORY);
        fc.addGenerated(DatePartMillisDescriptor.FACTORY);
        fc.addGenerated(DatePartMillisTzDescriptor.FACTORY);
        fc.addGenerated(DatePartStrDescriptor.FACTORY);
        // The four date-range factories use add; they match the four range identifiers that the
        // static block also registers as unnest functions.
        fc.add(DateRangeMillisDescriptor.FACTORY);
        fc.add(DateRangeMillisStepDescriptor.FACTORY);
        fc.add(DateRangeStrDescriptor.FACTORY);
        fc.add(DateRangeStrStepDescriptor.FACTORY);
        fc.addGenerated(DateTruncMillisDescriptor.FACTORY);
        fc.addGenerated(DateTruncStrDescriptor.FACTORY);

        fc.addGenerated(DecodeJsonDescriptor.FACTORY);
        fc.addGenerated(DurationToStrDescriptor.FACTORY);
        // In this group, decode-json and duration-to-str go through addGenerated, while
        // encode-json and encoded-size go through add.
        fc.add(EncodeJsonDescriptor.FACTORY);
        fc.add(EncodedSizeDescriptor.FACTORY);

        fc.addGenerated(MillisToLocalDescriptor.FACTORY);
        fc.addGenerated(MillisToLocalFormatDescriptor.FACTORY);
        fc.addGenerated(MillisToTzDescriptor.FACTORY);
        fc.addGenerated(MillisToTzFormatDescriptor.FACTORY);
        fc.addGenerated(MillisToUtcDescriptor.FACTORY);
        fc.addGenerated(MillisToUtcFormatDescriptor.FACTORY);

        // In the now group, the zero-argument now-local, now-millis and now-utc use add, while
        // their format variants and both now-tz factories use addGenerated.
        fc.add(NowLocalDescriptor.FACTORY);
        fc.addGenerated(NowLocalFormatDescriptor.FACTORY);
        fc.add(NowMillisDescriptor.FACTORY);
        fc.addGenerated(NowTzDescriptor.FACTORY);
        fc.addGenerated(NowTzFormatDescriptor.FACTORY);
        fc.add(NowUtcDescriptor.FACTORY);
        fc.addGenerated(NowUtcFormatDescriptor.FACTORY);

        fc.addGenerated(StrToDurationDescriptor.FACTORY);
        fc.addGenerated(StrToMillisDescriptor.FACTORY);
        fc.addGenerated(StrToTzDescriptor.FACTORY);
        fc.addGenerated(StrToUtcDescriptor.FACTORY);

        // typename is the only single-function group here that uses add; the str-to and weekday
        // groups use addGenerated throughout.
        fc.add(TypeNameDescriptor.FACTORY);

        fc.addGenerated(WeekdayMillisDescriptor.FACTORY);
        fc.addGenerated(WeekdayMillisTzDescriptor.FACTORY);
        fc.addGenerated(WeekdayStrDescriptor.FACTORY);

        // The caller receives the default functions plus every extension factory added above, in
        // this order.
        return fc;
    }

    /**
     * Turns a builtin type into a type computer whose result is always that type made nullable.
     * For example, createNullableTypeComputer(BuiltinType.AINT64) gives date-add-millis,
     * date-diff-millis, date-trunc-millis and the other int64 functions a result of int64-or-null.
     */
    private static AbstractResultTypeComputer createNullableTypeComputer(
            final IAType type) {
        return new AbstractResultTypeComputer() {
            @Override
            protected IAType getResultType(ILogicalExpression expr,
                    IAType... strippedInputTypes) {
                // The captured type is the only input used; strippedInputTypes is ignored, so
                // calls with different argument types get the same result.
                return AUnionType.createNullableType(type);
            }
        };
    }

    /**
     * The private constructor blocks instantiation from outside; all state and behavior is static.
     */
    private CBConstants() {
    }
}
