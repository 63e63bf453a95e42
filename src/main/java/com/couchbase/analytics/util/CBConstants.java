/*
 * Registers extra query functions with the AsterixDB function tables and supplies their runtime
 * factories. Loading the class runs the static block, which creates each FunctionIdentifier and
 * registers it with BuiltinFunctions along with a result type computer. The block also adds alias
 * names through CommonFunctionMapUtil, wires the schema-inference aggregates into their local,
 * intermediate, global and scalar forms, and sets argument-cast checkers for nvl and nvl2.
 * createFunctionCollection then adds a descriptor factory for each of these functions to the
 * collection built by CBExtension. The class cannot be instantiated, so registration happens as a
 * side effect of first touching any static member, and calling createFunctionCollection already
 * does that.
 */
package com.couchbase.analytics.util;

import com.couchbase.analytics.common.CBExtension;
import com.couchbase.analytics.functions.DecodeJsonDescriptor;
import com.couchbase.analytics.functions.EncodeJsonDescriptor;
import com.couchbase.analytics.functions.EncodedSizeDescriptor;
import com.couchbase.analytics.functions.Nvl2Descriptor;
import com.couchbase.analytics.functions.NvlDescriptor;
import com.couchbase.analytics.functions.TypeNameDescriptor;
import com.couchbase.analytics.functions.inferschema.GlobalInferAggregateDescriptor;
import com.couchbase.analytics.functions.inferschema.GlobalInferSimArgAggregateDescriptor;
import com.couchbase.analytics.functions.inferschema.GlobalSqlInferAggregateDescriptor;
import com.couchbase.analytics.functions.inferschema.GlobalSqlInferSimArgAggregateDescriptor;
import com.couchbase.analytics.functions.inferschema.InferAggregateDescriptor;
import com.couchbase.analytics.functions.inferschema.InferAggregateSimArgDescriptor;
import com.couchbase.analytics.functions.inferschema.InferSchemaTypeComputer;
import com.couchbase.analytics.functions.inferschema.ScalarInferAggregateDescriptor;
import com.couchbase.analytics.functions.inferschema.ScalarInferSimArgAggregateDescriptor;
import com.couchbase.analytics.functions.inferschema.ScalarSqlInferAggregateDescriptor;
import com.couchbase.analytics.functions.inferschema.ScalarSqlInferSimArgAggregateDescriptor;
import com.couchbase.analytics.functions.inferschema.SqlInferAggregateDescriptor;
import com.couchbase.analytics.functions.inferschema.SqlInferSimArgAggregateDescriptor;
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
import com.couchbase.analytics.functions.typecomputers.NvlTypeComputer;
import com.couchbase.analytics.lang.CBLangExtension;
import com.couchbase.analytics.lang.CBQueryTranslatorExtension;
import com.couchbase.analytics.metadata.CBMetadataExtension;
import com.couchbase.analytics.optimizer.rules.DcpFunctionRewriter;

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
import org.apache.asterix.optimizer.rules.InjectTypeCastForFunctionArgumentsRule;
import org.apache.asterix.runtime.functions.FunctionCollection;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.algebricks.core.algebra.base.ILogicalExpression;
import org.apache.hyracks.algebricks.core.algebra.expressions.IVariableTypeEnvironment;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.core.algebra.metadata.IMetadataProvider;

/**
 * Holds only static state. The identifier fields are blank finals that the static block assigns,
 * so every one is set by the time any other code can read it through this class.
 */
public class CBConstants {

    /**
     * Names the three extension classes by their fully qualified class names rather than by
     * instances. Arrays.asList gives a fixed-size list, so callers can replace entries but not add
     * or remove them.
     */
    public static final List<AsterixExtension> CB_EXTENSIONS = Arrays.asList(
            new AsterixExtension(CBLangExtension.class.getName()),
            new AsterixExtension(CBMetadataExtension.class.getName()),
            new AsterixExtension(CBQueryTranslatorExtension.class.getName()));

    public static final String DCP_SOURCE_FUNCTION_NAME = "dcp";
    /**
     * A separate signature for the same "dcp" name, using the FunctionConstants.ASTERIX_DV
     * dataverse and a fixed arity of 2. The identifier registered in the static block uses the
     * "asterix" namespace and arity -1 instead.
     */
    public static final FunctionSignature DCP_SOURCE_FID = new FunctionSignature(
            FunctionConstants.ASTERIX_DV, DCP_SOURCE_FUNCTION_NAME, 2);

    /**
     * Assigned in the static block. It is the one identifier that gets a private registration, an
     * unnest registration and a data-source rewriter, and createFunctionCollection adds no runtime
     * factory for it.
     */
    public static final FunctionIdentifier DCP_FUNCTION_ID;
    // always returns a fully open record type.
    public static final IResultTypeComputer DCP_RESULT_TYPE_COMPUTER = new IResultTypeComputer() {
        // Ignores the expression, the type environment and the metadata provider. Whatever
        // arguments a dcp call carries, the optimizer sees a record with no declared fields.
        @Override
        public IAType computeType(ILogicalExpression expression, IVariableTypeEnvironment env,
                IMetadataProvider<?, ?> mp) throws AlgebricksException {
            return RecordUtil.FULLY_OPEN_RECORD_TYPE;
        }
    };
    /**
     * Each identifier pairs a name with an arity. Fields that share a name differ only in arity,
     * so they are overloads of one function: for example, DATE_PART_MILLIS takes 2 arguments and
     * DATE_PART_MILLIS_TZ takes 3, both under "date-part-millis".
     */
    public static final FunctionIdentifier DATE_ADD_MILLIS;
    public static final FunctionIdentifier DATE_ADD_STR;
    public static final FunctionIdentifier DATE_DIFF_MILLIS;
    public static final FunctionIdentifier DATE_DIFF_STR;
    public static final FunctionIdentifier DATE_FORMAT_STR;
    public static final FunctionIdentifier DATE_PART_MILLIS;
    public static final FunctionIdentifier DATE_PART_MILLIS_TZ;
    public static final FunctionIdentifier DATE_PART_STR;
    public static final FunctionIdentifier DATE_RANGE_MILLIS;
    public static final FunctionIdentifier DATE_RANGE_MILLIS_STEP;
    public static final FunctionIdentifier DATE_RANGE_STR;
    public static final FunctionIdentifier DATE_RANGE_STR_STEP;
    public static final FunctionIdentifier DATE_TRUNC_MILLIS;
    public static final FunctionIdentifier DATE_TRUNC_STR;
    public static final FunctionIdentifier DECODE_JSON;
    public static final FunctionIdentifier DURATION_TO_STR;
    public static final FunctionIdentifier ENCODE_JSON;
    public static final FunctionIdentifier ENCODED_SIZE;
    public static final FunctionIdentifier MILLIS_TO_LOCAL;
    public static final FunctionIdentifier MILLIS_TO_LOCAL_FORMAT;
    public static final FunctionIdentifier MILLIS_TO_TZ;
    public static final FunctionIdentifier MILLIS_TO_TZ_FORMAT;
    public static final FunctionIdentifier MILLIS_TO_UTC;
    public static final FunctionIdentifier MILLIS_TO_UTC_FORMAT;
    public static final FunctionIdentifier NOW_LOCAL;
    public static final FunctionIdentifier NOW_LOCAL_FORMAT;
    public static final FunctionIdentifier NOW_TZ;
    public static final FunctionIdentifier NOW_TZ_FORMAT;
    public static final FunctionIdentifier NOW_MILLIS;
    public static final FunctionIdentifier NOW_UTC;
    public static final FunctionIdentifier NOW_UTC_FORMAT;
    public static final FunctionIdentifier STR_TO_DURATION;
    public static final FunctionIdentifier STR_TO_MILLIS;
    public static final FunctionIdentifier STR_TO_TZ;
    public static final FunctionIdentifier STR_TO_UTC;
    public static final FunctionIdentifier TYPENAME;
    public static final FunctionIdentifier WEEKDAY_MILLIS;
    public static final FunctionIdentifier WEEKDAY_MILLIS_TZ;
    public static final FunctionIdentifier WEEKDAY_STR;
    /**
     * Twelve schema-inference identifiers, each with a one-argument form and a two-argument SIMARG
     * form. They come in regular and SQL-compatible families, each with aggregate, scalar and
     * global variants, and the static block links them into aggregation pipelines.
     */
    public static final FunctionIdentifier INFER;
    public static final FunctionIdentifier INFER_SIMARG;
    public static final FunctionIdentifier SCALAR_INFER;
    public static final FunctionIdentifier SCALAR_INFER_SIMARG;
    public static final FunctionIdentifier SQL_INFER_SIMARG;
    public static final FunctionIdentifier SQL_INFER;
    public static final FunctionIdentifier SCALAR_SQL_INFER;
    public static final FunctionIdentifier SCALAR_SQL_INFER_SIMARG;
    public static final FunctionIdentifier GLOBAL_INFER;
    public static final FunctionIdentifier GLOBAL_INFER_SIMARG;
    public static final FunctionIdentifier GLOBAL_SQL_INFER;
    public static final FunctionIdentifier GLOBAL_SQL_INFER_SIMARG;
    /**
     * Assigned and registered at the end of the static block, which also gives these two
     * identifiers argument-cast checkers.
     */
    public static final FunctionIdentifier NVL;
    public static final FunctionIdentifier NVL2;

    static {
        // DCP
        DCP_FUNCTION_ID = new FunctionIdentifier("asterix", DCP_SOURCE_FUNCTION_NAME, -1);
        // The arity of -1 assigned just above is the Algebricks variable-arity marker, so this
        // identifier does not fix an argument count. It goes in through addPrivateFunction rather
        // than addFunction like every other identifier here. It reuses DCP_RESULT_TYPE_COMPUTER,
        // whose field initializer runs before this block because it appears earlier in the class
        // text.
        BuiltinFunctions.addPrivateFunction(DCP_FUNCTION_ID, DCP_RESULT_TYPE_COMPUTER, true);
        // Also registered as an unnest function, so a dcp call can appear where the plan expects a
        // stream of values rather than a single value.
        BuiltinFunctions.addUnnestFun(DCP_FUNCTION_ID, false);
        // Binding the identifier to DcpFunctionRewriter is what lets the optimizer replace a dcp
        // call (as IngestionJobUtil builds it) with a data-source access.
        BuiltinFunctions.addDatasourceFunction(DCP_FUNCTION_ID, DcpFunctionRewriter.INSTANCE);

        // Built once and shared by many registrations below, so they must come before the first
        // addFunction call. Only the typename computer passes false for the propagation flag; the
        // other three pass true.
        IResultTypeComputer int32NullableTypeComputer = createNullableTypeComputer(BuiltinType.AINT32, true);
        IResultTypeComputer int64NullableTypeComputer = createNullableTypeComputer(BuiltinType.AINT64, true);
        IResultTypeComputer stringNullableTypeComputer = createNullableTypeComputer(BuiltinType.ASTRING, true);
        IResultTypeComputer typenameTypeComputer = createNullableTypeComputer(BuiltinType.ASTRING, false);

        // Temporal
        DATE_ADD_MILLIS =
                new FunctionIdentifier("asterix", "date-add-millis", 3);
        // Each registration pairs an identifier with a result type computer. The millis-based
        // functions mostly get the nullable int64 computer and the string-based ones the nullable
        // string computer. For date-add-millis the declared type is therefore the union of int64
        // and null, whatever the argument types are.
        BuiltinFunctions.addFunction(DATE_ADD_MILLIS, int64NullableTypeComputer, true);
        DATE_ADD_STR = new FunctionIdentifier("asterix", "date-add-str", 3);
        BuiltinFunctions.addFunction(DATE_ADD_STR, stringNullableTypeComputer, true);
        DATE_DIFF_MILLIS =
                new FunctionIdentifier("asterix", "date-diff-millis", 3);
        BuiltinFunctions.addFunction(DATE_DIFF_MILLIS, int64NullableTypeComputer, true);
        DATE_DIFF_STR = new FunctionIdentifier("asterix", "date-diff-str", 3);
        // Takes its inputs as strings but, like date-diff-millis, is typed as nullable int64,
        // since the difference is a number.
        BuiltinFunctions.addFunction(DATE_DIFF_STR, int64NullableTypeComputer, true);
        DATE_FORMAT_STR =
                new FunctionIdentifier("asterix", "date-format-str", 2);
        BuiltinFunctions.addFunction(DATE_FORMAT_STR, stringNullableTypeComputer, true);
        DATE_PART_MILLIS =
                new FunctionIdentifier("asterix", "date-part-millis", 2);
        // The date-part variants are the only ones here typed as nullable int32. All three arities
        // and forms share int32NullableTypeComputer.
        BuiltinFunctions.addFunction(DATE_PART_MILLIS, int32NullableTypeComputer, true);
        DATE_PART_MILLIS_TZ = new FunctionIdentifier("asterix", "date-part-millis", 3);
        BuiltinFunctions.addFunction(DATE_PART_MILLIS_TZ, int32NullableTypeComputer, true);
        DATE_PART_STR =
                new FunctionIdentifier("asterix", "date-part-str", 2);
        BuiltinFunctions.addFunction(DATE_PART_STR, int32NullableTypeComputer, true);
        DATE_RANGE_MILLIS =
                new FunctionIdentifier("asterix", "date-range-millis", 3);
        // The four date-range registrations use the plain AInt64 and AString computers instead of
        // the nullable ones. Each is also added as an unnest function, so a call expands into a
        // sequence of values. The millis pair yields int64 values and the str pair yields strings.
        BuiltinFunctions.addFunction(DATE_RANGE_MILLIS, AInt64TypeComputer.INSTANCE, true);
        BuiltinFunctions.addUnnestFun(DATE_RANGE_MILLIS, true);
        DATE_RANGE_MILLIS_STEP = new FunctionIdentifier("asterix", "date-range-millis", 4);
        BuiltinFunctions.addFunction(DATE_RANGE_MILLIS_STEP, AInt64TypeComputer.INSTANCE, true);
        BuiltinFunctions.addUnnestFun(DATE_RANGE_MILLIS_STEP, true);
        DATE_RANGE_STR = new FunctionIdentifier("asterix", "date-range-str", 3);
        BuiltinFunctions.addFunction(DATE_RANGE_STR, AStringTypeComputer.INSTANCE, true);
        BuiltinFunctions.addUnnestFun(DATE_RANGE_STR, true);
        DATE_RANGE_STR_STEP = new FunctionIdentifier("asterix", "date-range-str", 4);
        BuiltinFunctions.addFunction(DATE_RANGE_STR_STEP, AStringTypeComputer.INSTANCE, true);
        BuiltinFunctions.addUnnestFun(DATE_RANGE_STR_STEP, true);
        DATE_TRUNC_MILLIS =
                new FunctionIdentifier("asterix", "date-trunc-millis", 2);
        BuiltinFunctions.addFunction(DATE_TRUNC_MILLIS, int64NullableTypeComputer, true);
        DATE_TRUNC_STR = new FunctionIdentifier("asterix", "date-trunc-str", 2);
        BuiltinFunctions.addFunction(DATE_TRUNC_STR, stringNullableTypeComputer, true);

        DECODE_JSON = new FunctionIdentifier("asterix", "decode-json", 1);
        // Typed with AnyTypeComputer, because decoding JSON can produce a value of any type. Its
        // flag is false, as for the now functions below, while the conversion functions around it
        // pass true.
        BuiltinFunctions.addFunction(DECODE_JSON, AnyTypeComputer.INSTANCE, false);
        DURATION_TO_STR =
                new FunctionIdentifier("asterix", "duration-to-str", 1);
        BuiltinFunctions.addFunction(DURATION_TO_STR, stringNullableTypeComputer, true);
        ENCODE_JSON = new FunctionIdentifier("asterix", "encode-json", 1);
        // encode-json and encoded-size get the non-nullable string and int64 computers
        // respectively, unlike the nullable ones used by the temporal conversions.
        BuiltinFunctions.addFunction(ENCODE_JSON, AStringTypeComputer.INSTANCE, true);
        ENCODED_SIZE =
                new FunctionIdentifier("asterix", "encoded-size", 1);
        BuiltinFunctions.addFunction(ENCODED_SIZE, AInt64TypeComputer.INSTANCE, true);
        MILLIS_TO_LOCAL =
                new FunctionIdentifier("asterix", "millis-to-local", 1);
        BuiltinFunctions.addFunction(MILLIS_TO_LOCAL, stringNullableTypeComputer, true);
        MILLIS_TO_LOCAL_FORMAT = new FunctionIdentifier("asterix", "millis-to-local",
                2);
        BuiltinFunctions.addFunction(MILLIS_TO_LOCAL_FORMAT, stringNullableTypeComputer, true);
        MILLIS_TO_TZ = new FunctionIdentifier("asterix", "millis-to-tz", 2);
        BuiltinFunctions.addFunction(MILLIS_TO_TZ, stringNullableTypeComputer, true);
        MILLIS_TO_TZ_FORMAT = new FunctionIdentifier("asterix", "millis-to-tz", 3);
        BuiltinFunctions.addFunction(MILLIS_TO_TZ_FORMAT, stringNullableTypeComputer, true);
        MILLIS_TO_UTC = new FunctionIdentifier("asterix", "millis-to-utc", 1);
        BuiltinFunctions.addFunction(MILLIS_TO_UTC, stringNullableTypeComputer, true);
        MILLIS_TO_UTC_FORMAT =
                new FunctionIdentifier("asterix", "millis-to-utc", 2);
        BuiltinFunctions.addFunction(MILLIS_TO_UTC_FORMAT, stringNullableTypeComputer, true);
        NOW_LOCAL = new FunctionIdentifier("asterix", "now-local", 0);
        // All seven now-* registrations pass false as the third argument, unlike the
        // argument-driven conversions, which pass true. Their result depends on when they run, not
        // only on their inputs.
        BuiltinFunctions.addFunction(NOW_LOCAL, stringNullableTypeComputer, false);
        NOW_LOCAL_FORMAT =
                new FunctionIdentifier("asterix", "now-local", 1);
        BuiltinFunctions.addFunction(NOW_LOCAL_FORMAT, stringNullableTypeComputer, false);
        NOW_MILLIS = new FunctionIdentifier("asterix", "now-millis", 0);
        BuiltinFunctions.addFunction(NOW_MILLIS, int64NullableTypeComputer, false);
        NOW_TZ = new FunctionIdentifier("asterix", "now-tz", 1);
        BuiltinFunctions.addFunction(NOW_TZ, stringNullableTypeComputer, false);
        NOW_TZ_FORMAT = new FunctionIdentifier("asterix", "now-tz", 2);
        BuiltinFunctions.addFunction(NOW_TZ_FORMAT, stringNullableTypeComputer, false);
        NOW_UTC = new FunctionIdentifier("asterix", "now-utc", 0);
        BuiltinFunctions.addFunction(NOW_UTC, stringNullableTypeComputer, false);
        NOW_UTC_FORMAT = new FunctionIdentifier("asterix", "now-utc", 1);
        BuiltinFunctions.addFunction(NOW_UTC_FORMAT, stringNullableTypeComputer, false);
        STR_TO_DURATION =
                new FunctionIdentifier("asterix", "str-to-duration", 1);
        BuiltinFunctions.addFunction(STR_TO_DURATION, int64NullableTypeComputer, true);
        STR_TO_MILLIS =
                new FunctionIdentifier("asterix", "str-to-millis", 1);
        BuiltinFunctions.addFunction(STR_TO_MILLIS, int64NullableTypeComputer, true);
        STR_TO_TZ = new FunctionIdentifier("asterix", "str-to-tz", 2);
        BuiltinFunctions.addFunction(STR_TO_TZ, stringNullableTypeComputer, true);
        STR_TO_UTC = new FunctionIdentifier("asterix", "str-to-utc", 1);
        BuiltinFunctions.addFunction(STR_TO_UTC, stringNullableTypeComputer, true);
        TYPENAME = new FunctionIdentifier("asterix", "typename", 1);
        // The only registration using the computer built with propagation turned off. Its declared
        // type is still the nullable string union.
        BuiltinFunctions.addFunction(TYPENAME, typenameTypeComputer, true);
        WEEKDAY_MILLIS =
                new FunctionIdentifier("asterix", "weekday-millis", 1);
        BuiltinFunctions.addFunction(WEEKDAY_MILLIS, stringNullableTypeComputer, true);
        WEEKDAY_MILLIS_TZ = new FunctionIdentifier("asterix", "weekday-millis", 2);
        BuiltinFunctions.addFunction(WEEKDAY_MILLIS_TZ, stringNullableTypeComputer, true);
        WEEKDAY_STR =
                new FunctionIdentifier("asterix", "weekday-str", 1);
        BuiltinFunctions.addFunction(WEEKDAY_STR, stringNullableTypeComputer, true);

        BuiltinFunctions.addFunction(DECODE_JSON, AnyTypeComputer.INSTANCE, false);

        // Each mapping links an alias, given first, to the registered function name. getName()
        // returns only the name, with no arity, so an alias such as clock_local reaches
        // "now-local", which both NOW_LOCAL (0 arguments) and NOW_LOCAL_FORMAT (1 argument) share.
        // These lines must follow the assignments above, because they read the identifier fields.
        CommonFunctionMapUtil.addFunctionMapping("clock_millis", NOW_MILLIS.getName());
        CommonFunctionMapUtil.addFunctionMapping("clock_local", NOW_LOCAL.getName());
        // clock_local, clock_str and now_str all map to the same "now-local" target, so all three
        // behave identically.
        CommonFunctionMapUtil.addFunctionMapping("clock_str", NOW_LOCAL.getName());
        CommonFunctionMapUtil.addFunctionMapping("clock_tz", NOW_TZ.getName());
        CommonFunctionMapUtil.addFunctionMapping("clock_utc", NOW_UTC.getName());
        CommonFunctionMapUtil.addFunctionMapping("decode_json",
                DECODE_JSON.getName());
        CommonFunctionMapUtil.addFunctionMapping("now_str", NOW_LOCAL.getName());

        // Math
        CommonFunctionMapUtil.addFunctionMapping("mean", BuiltinFunctions.SCALAR_AVG.getName());

        // Aliases can target any arity group. For example, millis_to_str maps to
        // "millis-to-local", which covers both the one-argument form and the two-argument format
        // form.
        CommonFunctionMapUtil.addFunctionMapping("millis", STR_TO_MILLIS.getName());
        CommonFunctionMapUtil.addFunctionMapping("millis_to_str", MILLIS_TO_LOCAL.getName());
        CommonFunctionMapUtil.addFunctionMapping("millis_to_zone_name", MILLIS_TO_TZ.getName());
        CommonFunctionMapUtil.addFunctionMapping("str_to_zone_name", STR_TO_TZ.getName());
        // Maps the alias "type" onto "typename", so a query calling type(x) resolves to the
        // function registered with typenameTypeComputer.
        CommonFunctionMapUtil.addFunctionMapping("type", TYPENAME.getName());

        // Schema infer functions - begin

        // aggregate functions
        INFER = new FunctionIdentifier("asterix", "agg-infer_schema", 1);
        // All twelve inference identifiers share InferSchemaTypeComputer.INSTANCE and pass true as
        // the flag. Only the argument count separates each plain form from its SIMARG form: 1
        // versus 2.
        BuiltinFunctions.addFunction(INFER, InferSchemaTypeComputer.INSTANCE, true);
        INFER_SIMARG = new FunctionIdentifier("asterix", "agg-infer_schema", 2);
        BuiltinFunctions.addFunction(INFER_SIMARG, InferSchemaTypeComputer.INSTANCE, true);

        // scalar functions
        SCALAR_INFER = new FunctionIdentifier("asterix", "infer_schema", 1);
        BuiltinFunctions.addFunction(SCALAR_INFER, InferSchemaTypeComputer.INSTANCE, true);
        SCALAR_INFER_SIMARG = new FunctionIdentifier("asterix", "infer_schema", 2);
        BuiltinFunctions.addFunction(SCALAR_INFER_SIMARG, InferSchemaTypeComputer.INSTANCE, true);

        // global functions
        GLOBAL_INFER = new FunctionIdentifier("asterix", "agg-global-infer_schema", 1);
        BuiltinFunctions.addFunction(GLOBAL_INFER, InferSchemaTypeComputer.INSTANCE, true);
        GLOBAL_INFER_SIMARG = new FunctionIdentifier("asterix", "agg-global-infer_schema", 2);
        BuiltinFunctions.addFunction(GLOBAL_INFER_SIMARG, InferSchemaTypeComputer.INSTANCE, true);

        // aggregate SQL compat functions
        SQL_INFER = new FunctionIdentifier("asterix", "agg-sql-infer_schema", 1);
        BuiltinFunctions.addFunction(SQL_INFER, InferSchemaTypeComputer.INSTANCE, true);
        SQL_INFER_SIMARG = new FunctionIdentifier("asterix", "agg-sql-infer_schema", 2);
        BuiltinFunctions.addFunction(SQL_INFER_SIMARG, InferSchemaTypeComputer.INSTANCE, true);

        // scalar SQL compat functions
        SCALAR_SQL_INFER = new FunctionIdentifier("asterix", "sql-infer_schema", 1);
        BuiltinFunctions.addFunction(SCALAR_SQL_INFER, InferSchemaTypeComputer.INSTANCE, true);
        SCALAR_SQL_INFER_SIMARG = new FunctionIdentifier("asterix", "sql-infer_schema", 2);
        BuiltinFunctions.addFunction(SCALAR_SQL_INFER_SIMARG, InferSchemaTypeComputer.INSTANCE, true);

        // global SQL compat functions
        GLOBAL_SQL_INFER = new FunctionIdentifier("asterix", "agg-global-sql-infer_schema", 1);
        BuiltinFunctions.addFunction(GLOBAL_SQL_INFER, InferSchemaTypeComputer.INSTANCE, true);
        GLOBAL_SQL_INFER_SIMARG = new FunctionIdentifier("asterix", "agg-global-sql-infer_schema", 2);
        BuiltinFunctions.addFunction(GLOBAL_SQL_INFER_SIMARG, InferSchemaTypeComputer.INSTANCE, true);


        // Marks both the user-facing aggregates and their global counterparts as aggregate
        // functions. The lookups registered next then resolve from the user-facing identifier.
        BuiltinFunctions.addAgg(INFER);
        BuiltinFunctions.addAgg(INFER_SIMARG);
        BuiltinFunctions.addAgg(GLOBAL_INFER);
        BuiltinFunctions.addAgg(GLOBAL_INFER_SIMARG);
        // The local step reuses the same function. For a partitioned input, agg-infer_schema runs
        // on each partition, and the addIntermediateAgg and addGlobalAgg mappings below route the
        // partial results through agg-global-infer_schema to merge them.
        BuiltinFunctions.addLocalAgg(INFER, INFER);
        BuiltinFunctions.addLocalAgg(INFER_SIMARG, INFER_SIMARG);
        // The intermediate and global steps both map to the GLOBAL identifier of the matching
        // arity. A merge of partial schemas therefore uses the same function whether it happens at
        // a middle stage or the last one.
        BuiltinFunctions.addIntermediateAgg(INFER, GLOBAL_INFER);
        BuiltinFunctions.addIntermediateAgg(INFER_SIMARG, GLOBAL_INFER_SIMARG);
        BuiltinFunctions.addGlobalAgg(INFER, GLOBAL_INFER);
        BuiltinFunctions.addGlobalAgg(INFER_SIMARG, GLOBAL_INFER_SIMARG);
        // Links each aggregate to its scalar form: agg-infer_schema to infer_schema, and the
        // two-argument SIMARG aggregate to the two-argument scalar. The scalar form is used when
        // the function is applied to a collection value instead of grouped input.
        BuiltinFunctions.addScalarAgg(INFER, SCALAR_INFER);
        BuiltinFunctions.addScalarAgg(INFER_SIMARG, SCALAR_INFER_SIMARG);

        // Repeats the wiring above for the SQL-compatible family. Each SQL aggregate is its own
        // local step, GLOBAL_SQL identifiers handle the intermediate and global steps, and
        // SCALAR_SQL identifiers are the scalar forms. The arities must line up pairwise, just as
        // for the regular family.
        BuiltinFunctions.addAgg(SQL_INFER);
        BuiltinFunctions.addAgg(SQL_INFER_SIMARG);
        BuiltinFunctions.addAgg(GLOBAL_SQL_INFER);
        BuiltinFunctions.addAgg(GLOBAL_SQL_INFER_SIMARG);
        BuiltinFunctions.addLocalAgg(SQL_INFER, SQL_INFER);
        BuiltinFunctions.addLocalAgg(SQL_INFER_SIMARG, SQL_INFER_SIMARG);
        BuiltinFunctions.addIntermediateAgg(SQL_INFER, GLOBAL_SQL_INFER);
        BuiltinFunctions.addIntermediateAgg(SQL_INFER_SIMARG, GLOBAL_SQL_INFER_SIMARG);
        BuiltinFunctions.addGlobalAgg(SQL_INFER, GLOBAL_SQL_INFER);
        BuiltinFunctions.addGlobalAgg(SQL_INFER_SIMARG, GLOBAL_SQL_INFER_SIMARG);
        BuiltinFunctions.addScalarAgg(SQL_INFER, SCALAR_SQL_INFER);
        BuiltinFunctions.addScalarAgg(SQL_INFER_SIMARG, SCALAR_SQL_INFER_SIMARG);

        // Schema infer functions - end

        // nvl functions
        NVL = new FunctionIdentifier("asterix", "nvl", 2);
        // NVL and NVL2 use two distinct computer instances from NvlTypeComputer, with arities 2
        // and 3.
        BuiltinFunctions.addFunction(NVL, NvlTypeComputer.INSTANCE_NVL, true);
        NVL2 = new FunctionIdentifier("asterix", "nvl2", 3);
        BuiltinFunctions.addFunction(NVL2, NvlTypeComputer.INSTANCE_NVL2, true);
        // Registers NVL with the cast rule with a null checker. NVL2 gets a lambda instead.
        InjectTypeCastForFunctionArgumentsRule.addFunctionAndArgChecker(NVL, null);
        // The lambda receives an argument index and the argument count. For nvl2(x, a, b) with 3
        // arguments, index 0 yields false and indexes 1 and 2 yield true, so the first argument is
        // never selected, while the two arguments that can become the result are.
        InjectTypeCastForFunctionArgumentsRule.addFunctionAndArgChecker(NVL2, (argIndex, numArgs) -> argIndex != 0);
    }

    /**
     * This starts from CBExtension's collection (the default one with every function CBExtension
     * registers) and adds a runtime descriptor factory for each function registered in the static
     * block, except dcp. A new function needs both the registration there and a factory here.
     */
    public static FunctionCollection createFunctionCollection() {
        // Calling this static method first triggers class initialization if it has not happened
        // yet, so the static registrations are always in place before the factories are added.
        // Starting from CBExtension's collection keeps every function it supplies.
        FunctionCollection fc = CBExtension.createFunctionCollection();
        // Adds 53 factories, matching the 53 identifier fields declared after DCP_FUNCTION_ID.
        fc.add(DateAddMillisDescriptor.FACTORY);
        fc.add(DateAddStrDescriptor.FACTORY);
        fc.add(DateDiffMillisDescriptor.FACTORY);
        fc.add(DateDiffStrDescriptor.FACTORY);
        fc.add(DateFormatStrDescriptor.FACTORY);
        fc.add(DatePartMillisDescriptor.FACTORY);
        fc.add(DatePartMillisTzDescriptor.FACTORY);
        fc.add(DatePartStrDescriptor.FACTORY);
        fc.add(DateRangeMillisDescriptor.FACTORY);
        fc.add(DateRangeMillisStepDescriptor.FACTORY);
        fc.add(DateRangeStrDescriptor.FACTORY);
        fc.add(DateRangeStrStepDescriptor.FACTORY);
        fc.add(DateTruncMillisDescriptor.FACTORY);
        fc.add(DateTruncStrDescriptor.FACTORY);
        fc.add(DecodeJsonDescriptor.FACTORY);
        fc.add(DurationToStrDescriptor.FACTORY);
        fc.add(EncodeJsonDescriptor.FACTORY);
        fc.add(EncodedSizeDescriptor.FACTORY);
        fc.add(MillisToLocalDescriptor.FACTORY);
        fc.add(MillisToLocalFormatDescriptor.FACTORY);
        fc.add(MillisToTzDescriptor.FACTORY);
        fc.add(MillisToTzFormatDescriptor.FACTORY);
        fc.add(MillisToUtcDescriptor.FACTORY);
        fc.add(MillisToUtcFormatDescriptor.FACTORY);
        fc.add(NowLocalDescriptor.FACTORY);
        fc.add(NowLocalFormatDescriptor.FACTORY);
        fc.add(NowMillisDescriptor.FACTORY);
        fc.add(NowTzDescriptor.FACTORY);
        fc.add(NowTzFormatDescriptor.FACTORY);
        fc.add(NowUtcDescriptor.FACTORY);
        fc.add(NowUtcFormatDescriptor.FACTORY);
        fc.add(StrToDurationDescriptor.FACTORY);
        fc.add(StrToMillisDescriptor.FACTORY);
        fc.add(StrToTzDescriptor.FACTORY);
        fc.add(StrToUtcDescriptor.FACTORY);
        fc.add(TypeNameDescriptor.FACTORY);
        fc.add(WeekdayMillisDescriptor.FACTORY);
        fc.add(WeekdayMillisTzDescriptor.FACTORY);
        fc.add(WeekdayStrDescriptor.FACTORY);
        fc.add(InferAggregateDescriptor.FACTORY);
        fc.add(InferAggregateSimArgDescriptor.FACTORY);
        fc.add(ScalarInferAggregateDescriptor.FACTORY);
        fc.add(ScalarInferSimArgAggregateDescriptor.FACTORY);
        fc.add(SqlInferAggregateDescriptor.FACTORY);
        fc.add(SqlInferSimArgAggregateDescriptor.FACTORY);
        fc.add(ScalarSqlInferAggregateDescriptor.FACTORY);
        fc.add(ScalarSqlInferSimArgAggregateDescriptor.FACTORY);
        fc.add(GlobalInferAggregateDescriptor.FACTORY);
        fc.add(GlobalInferSimArgAggregateDescriptor.FACTORY);
        fc.add(GlobalSqlInferAggregateDescriptor.FACTORY);
        fc.add(GlobalSqlInferSimArgAggregateDescriptor.FACTORY);
        fc.add(NvlDescriptor.FACTORY);
        fc.add(Nvl2Descriptor.FACTORY);
        // Returns the collection built from CBExtension plus the 53 additions.
        return fc;
    }

    /**
     * Builds a type computer that ignores its inputs and always declares the given type as
     * nullable. The propagateUnknown flag reaches the base class through propagateNullAndMissing.
     */
    private static AbstractResultTypeComputer createNullableTypeComputer(final IAType type,
            final boolean propagateUnknown) {
        // Each call creates a new anonymous subclass instance capturing type and propagateUnknown.
        // The static block makes four of them and shares each across several registrations.
        return new AbstractResultTypeComputer() {
            // Produce nullable as result will either be missing, null or value.
            @Override
            protected IAType getResultType(ILogicalExpression expr, IAType... strippedInputTypes) {
                // strippedInputTypes is not consulted. With BuiltinType.AINT64, for example, the
                // result is always the union of int64 and null, for one argument or three.
                return AUnionType.createNullableType(type);
            }

            @Override
            protected boolean propagateNullAndMissing() {
                // Returns the captured flag unchanged. In the static block it is true for the
                // int32, int64 and string computers and false only for typenameTypeComputer.
                return propagateUnknown;
            }
        };
    }

    /**
     * Private and empty, so the class is used only through its static members and its static block
     * runs at most once per class loader.
     */
    private CBConstants() {
    }
}
