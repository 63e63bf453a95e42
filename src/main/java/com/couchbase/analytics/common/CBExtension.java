/*
 * Adds this module's query functions to the AsterixDB engine, and its extensions to the engine's
 * extension list. The identifier constants name each function by namespace, name and arity. The
 * static initializer registers them in the shared BuiltinFunctions tables with result type
 * computers, unnest and datasource roles, aggregate wiring and cast-injection checkers, and adds
 * name aliases through CommonFunctionMapUtil. createFunctionCollection supplies the runtime
 * descriptor factories for those functions, and combine appends this module's extension classes to
 * a caller's list. The registrations happen once, when the class is first initialized, so a call
 * to either public method has already filled the shared tables before it runs.
 */
package com.couchbase.analytics.common;

import com.couchbase.analytics.functions.Concat2Descriptor;
import com.couchbase.analytics.functions.DecodeDescriptor;
import com.couchbase.analytics.functions.DecodeJsonDescriptor;
import com.couchbase.analytics.functions.EncodeJsonDescriptor;
import com.couchbase.analytics.functions.EncodedSizeDescriptor;
import com.couchbase.analytics.functions.LocateDescriptor;
import com.couchbase.analytics.functions.LocateWithOffsetDescriptor;
import com.couchbase.analytics.functions.Nvl2Descriptor;
import com.couchbase.analytics.functions.NvlDescriptor;
import com.couchbase.analytics.functions.TypeNameDescriptor;
import com.couchbase.analytics.functions.datasource.DcpIngestionFailureReporterRewriter;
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
import com.couchbase.analytics.functions.temporal.TimeStampAddDescriptor;
import com.couchbase.analytics.functions.temporal.TimeStampDiffDescriptor;
import com.couchbase.analytics.functions.temporal.WeekdayMillisDescriptor;
import com.couchbase.analytics.functions.temporal.WeekdayMillisTzDescriptor;
import com.couchbase.analytics.functions.temporal.WeekdayStrDescriptor;
import com.couchbase.analytics.functions.typecomputers.Concat2TypeComputer;
import com.couchbase.analytics.functions.typecomputers.NvlTypeComputer;
import com.couchbase.analytics.lang.CBLangExtension;
import com.couchbase.analytics.lang.CBQueryTranslatorExtension;
import com.couchbase.analytics.metadata.CBMetadataExtension;
import com.couchbase.analytics.optimizer.rules.DcpFunctionRewriter;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.asterix.common.config.AsterixExtension;
import org.apache.asterix.lang.common.util.CommonFunctionMapUtil;
import org.apache.asterix.om.functions.BuiltinFunctions;
import org.apache.asterix.om.typecomputer.base.AbstractResultTypeComputer;
import org.apache.asterix.om.typecomputer.base.IResultTypeComputer;
import org.apache.asterix.om.typecomputer.impl.AInt64TypeComputer;
import org.apache.asterix.om.typecomputer.impl.AStringTypeComputer;
import org.apache.asterix.om.typecomputer.impl.AnyTypeComputer;
import org.apache.asterix.om.typecomputer.impl.SwitchCaseComputer;
import org.apache.asterix.om.types.AUnionType;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.asterix.om.types.IAType;
import org.apache.asterix.om.utils.RecordUtil;
import org.apache.asterix.optimizer.rules.InjectTypeCastForFunctionArgumentsRule;
import org.apache.asterix.runtime.functions.FunctionCollection;
import org.apache.hyracks.algebricks.core.algebra.base.ILogicalExpression;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;

/**
 * Define CB extensions
 */
public class CBExtension {
    /**
     * Holds the three extensions that combine appends, each identified only by its implementing
     * class name. Arrays.asList makes this list fixed-size; it is only read here, never changed.
     */
    private static final List<AsterixExtension> CB_EXTENSIONS =
            Arrays.asList(new AsterixExtension(CBLangExtension.class.getName()),
                    new AsterixExtension(CBMetadataExtension.class.getName()),
                    new AsterixExtension(CBQueryTranslatorExtension.class.getName()));

    /**
     * Each identifier is the namespace "asterix", a function name and an arity. The arity is part
     * of the identity, so identifiers that share a name, such as the two- and three-argument
     * date-part-millis, are separate registrations, each with its own entry in the static block.
     * VARARGS, used here and for concat2 and decode, lets one identifier accept any argument
     * count. The dcp identifier has no descriptor factory in createFunctionCollection; the static
     * block registers it with DcpFunctionRewriter as a datasource function instead.
     */
    public static final FunctionIdentifier DCP_FUNCTION_ID =
            new FunctionIdentifier("asterix", "dcp", FunctionIdentifier.VARARGS);
    public static final FunctionIdentifier CONCAT2 = new FunctionIdentifier(
            "asterix", "concat2", FunctionIdentifier.VARARGS);
    public static final FunctionIdentifier DATE_ADD_MILLIS = new FunctionIdentifier(
            "asterix",
            "date-add-millis", 3);
    public static final FunctionIdentifier DATE_ADD_STR = new FunctionIdentifier(
            "asterix", "date-add-str", 3);
    /**
     * timestampadd takes three arguments, like the date-add pair above, but the static block types
     * it as nullable datetime rather than nullable int64 or string.
     */
    public static final FunctionIdentifier TIMESTAMPADD = new FunctionIdentifier(
            "asterix", "timestampadd",
            3);
    public static final FunctionIdentifier DATE_DIFF_MILLIS = new FunctionIdentifier(
            "asterix",
            "date-diff-millis", 3);
    public static final FunctionIdentifier DATE_DIFF_STR = new FunctionIdentifier(
            "asterix", "date-diff-str",
            3);
    public static final FunctionIdentifier TIMESTAMPDIFF = new FunctionIdentifier(
            "asterix", "timestampdiff",
            3);
    public static final FunctionIdentifier DATE_FORMAT_STR = new FunctionIdentifier(
            "asterix", "date-format-str",
            2);
    public static final FunctionIdentifier DATE_PART_MILLIS = new FunctionIdentifier(
            "asterix",
            "date-part-millis", 2);
    /**
     * Same name as DATE_PART_MILLIS but arity 3, so the number of arguments in a call tells the
     * two apart.
     */
    public static final FunctionIdentifier DATE_PART_MILLIS_TZ = new FunctionIdentifier(
            "asterix",
            "date-part-millis", 3);
    public static final FunctionIdentifier DATE_PART_STR = new FunctionIdentifier(
            "asterix", "date-part-str",
            2);
    public static final FunctionIdentifier DATE_RANGE_MILLIS = new FunctionIdentifier(
            "asterix",
            "date-range-millis", 3);
    /**
     * Four-argument overload of date-range-millis; DATE_RANGE_STR_STEP pairs with DATE_RANGE_STR
     * the same way, with one argument more than the plain form.
     */
    public static final FunctionIdentifier DATE_RANGE_MILLIS_STEP = new FunctionIdentifier(
            "asterix",
            "date-range-millis", 4);
    public static final FunctionIdentifier DATE_RANGE_STR = new FunctionIdentifier(
            "asterix",
            "date-range-str", 3);
    public static final FunctionIdentifier DATE_RANGE_STR_STEP = new FunctionIdentifier(
            "asterix",
            "date-range-str", 4);
    public static final FunctionIdentifier DATE_TRUNC_MILLIS = new FunctionIdentifier(
            "asterix",
            "date-trunc-millis", 2);
    public static final FunctionIdentifier DATE_TRUNC_STR = new FunctionIdentifier(
            "asterix", "date-trunc-str",
            2);
    public static final FunctionIdentifier DECODE_JSON = new FunctionIdentifier(
            "asterix", "decode-json",
            1);
    public static final FunctionIdentifier DURATION_TO_STR = new FunctionIdentifier(
            "asterix", "duration-to-str",
            1);
    public static final FunctionIdentifier ENCODE_JSON = new FunctionIdentifier(
            "asterix", "encode-json",
            1);
    public static final FunctionIdentifier ENCODED_SIZE = new FunctionIdentifier(
            "asterix", "encoded-size",
            1);
    public static final FunctionIdentifier LOCATE = new FunctionIdentifier(
            "asterix", "locate", 2);
    /**
     * Three-argument locate; the two-argument form is LOCATE, under the same name.
     */
    public static final FunctionIdentifier LOCATE_WITH_OFFSET = new FunctionIdentifier(
            "asterix", "locate", 3);
    public static final FunctionIdentifier MILLIS_TO_LOCAL = new FunctionIdentifier(
            "asterix",
            "millis-to-local", 1);
    /**
     * Each *_FORMAT identifier has one argument more than the plain identifier with the same name:
     * millis-to-local takes 1 or 2, millis-to-tz 2 or 3, now-utc 0 or 1, now-tz 1 or 2.
     */
    public static final FunctionIdentifier MILLIS_TO_LOCAL_FORMAT = new FunctionIdentifier(
            "asterix",
            "millis-to-local", 2);
    public static final FunctionIdentifier MILLIS_TO_TZ = new FunctionIdentifier(
            "asterix", "millis-to-tz",
            2);
    public static final FunctionIdentifier MILLIS_TO_TZ_FORMAT = new FunctionIdentifier(
            "asterix", "millis-to-tz",
            3);
    public static final FunctionIdentifier MILLIS_TO_UTC = new FunctionIdentifier(
            "asterix", "millis-to-utc",
            1);
    public static final FunctionIdentifier MILLIS_TO_UTC_FORMAT = new FunctionIdentifier(
            "asterix", "millis-to-utc",
            2);
    public static final FunctionIdentifier NOW_LOCAL = new FunctionIdentifier(
            "asterix", "now-local", 0);
    public static final FunctionIdentifier NOW_LOCAL_FORMAT = new FunctionIdentifier(
            "asterix", "now-local", 1);
    public static final FunctionIdentifier NOW_TZ = new FunctionIdentifier(
            "asterix", "now-tz", 1);
    public static final FunctionIdentifier NOW_TZ_FORMAT = new FunctionIdentifier(
            "asterix", "now-tz", 2);
    public static final FunctionIdentifier NOW_MILLIS = new FunctionIdentifier(
            "asterix", "now-millis", 0);
    public static final FunctionIdentifier NOW_UTC = new FunctionIdentifier(
            "asterix", "now-utc", 0);
    public static final FunctionIdentifier NOW_UTC_FORMAT = new FunctionIdentifier(
            "asterix", "now-utc", 1);
    public static final FunctionIdentifier STR_TO_DURATION = new FunctionIdentifier(
            "asterix",
            "str-to-duration", 1);
    public static final FunctionIdentifier STR_TO_MILLIS = new FunctionIdentifier(
            "asterix", "str-to-millis",
            1);
    public static final FunctionIdentifier STR_TO_TZ = new FunctionIdentifier(
            "asterix", "str-to-tz", 2);
    public static final FunctionIdentifier STR_TO_UTC = new FunctionIdentifier(
            "asterix", "str-to-utc", 1);
    public static final FunctionIdentifier TYPENAME = new FunctionIdentifier(
            "asterix", "typename", 1);
    public static final FunctionIdentifier WEEKDAY_MILLIS = new FunctionIdentifier(
            "asterix",
            "weekday-millis", 1);
    public static final FunctionIdentifier WEEKDAY_MILLIS_TZ = new FunctionIdentifier(
            "asterix",
            "weekday-millis", 2);
    public static final FunctionIdentifier WEEKDAY_STR = new FunctionIdentifier(
            "asterix", "weekday-str", 1);
    /**
     * The infer-schema identifiers form two families, plain and sql. Within each family, agg-*
     * names the aggregate, agg-global-* the partner that the static block assigns to the
     * intermediate and global steps, and the name without the agg- prefix the scalar form. Every
     * form exists at arity 1 and, as *_SIMARG, at arity 2.
     */
    public static final FunctionIdentifier INFER = new FunctionIdentifier(
            "asterix", "agg-infer_schema", 1);
    public static final FunctionIdentifier INFER_SIMARG = new FunctionIdentifier(
            "asterix", "agg-infer_schema", 2);
    public static final FunctionIdentifier SCALAR_INFER = new FunctionIdentifier(
            "asterix",
            "infer_schema", 1);
    public static final FunctionIdentifier SCALAR_INFER_SIMARG = new FunctionIdentifier(
            "asterix",
            "infer_schema", 2);
    public static final FunctionIdentifier SQL_INFER_SIMARG = new FunctionIdentifier(
            "asterix",
            "agg-sql-infer_schema", 2);
    public static final FunctionIdentifier SQL_INFER = new FunctionIdentifier(
            "asterix", "agg-sql-infer_schema", 1);
    public static final FunctionIdentifier SCALAR_SQL_INFER = new FunctionIdentifier(
            "asterix",
            "sql-infer_schema", 1);
    public static final FunctionIdentifier SCALAR_SQL_INFER_SIMARG = new FunctionIdentifier(
            "asterix",
            "sql-infer_schema", 2);
    public static final FunctionIdentifier GLOBAL_INFER = new FunctionIdentifier(
            "asterix",
            "agg-global-infer_schema", 1);
    public static final FunctionIdentifier GLOBAL_INFER_SIMARG = new FunctionIdentifier(
            "asterix",
            "agg-global-infer_schema", 2);
    public static final FunctionIdentifier GLOBAL_SQL_INFER = new FunctionIdentifier(
            "asterix",
            "agg-global-sql-infer_schema", 1);
    public static final FunctionIdentifier GLOBAL_SQL_INFER_SIMARG = new FunctionIdentifier(
            "asterix",
            "agg-global-sql-infer_schema", 2);
    /**
     * NVL takes 2 arguments and NVL2 takes 3. The static block gives each its own type computer
     * instance and a different cast-injection checker.
     */
    public static final FunctionIdentifier NVL = new FunctionIdentifier(
            "asterix", "nvl", 2);
    public static final FunctionIdentifier NVL2 = new FunctionIdentifier(
            "asterix", "nvl2", 3);
    /**
     * decode accepts any number of arguments and is typed in the static block through the
     * library's switch-case computer.
     */
    public static final FunctionIdentifier DECODE = new FunctionIdentifier(
            "asterix", "decode",
            FunctionIdentifier.VARARGS);

    // functions that are authorized manually
    public static Set<FunctionIdentifier> FUNCTIONS_TO_AUTHORIZE =
            ImmutableSet.of(DcpIngestionFailureReporterRewriter.DCP_INGESTION_FAILURE_REPORTER);

    /**
     * Private, so the class is never instantiated; every member is static.
     */
    private CBExtension() {
    }

    /**
     * Starts from the library's default function collection and adds one descriptor factory per
     * line for the functions declared above. A new function needs both a factory here and a
     * registration in the static block, which gives its identifier a type. Calling this static
     * method initializes the class first, so the static block has already run when the collection
     * is built.
     */
    public static FunctionCollection createFunctionCollection() {
        FunctionCollection fc = FunctionCollection.createDefaultFunctionCollection();
        fc.add(Concat2Descriptor.FACTORY);
        fc.add(DateAddMillisDescriptor.FACTORY);
        fc.add(DateAddStrDescriptor.FACTORY);
        fc.add(TimeStampAddDescriptor.FACTORY);
        fc.add(DateDiffMillisDescriptor.FACTORY);
        fc.add(DateDiffStrDescriptor.FACTORY);
        fc.add(TimeStampDiffDescriptor.FACTORY);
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
        fc.add(LocateDescriptor.FACTORY);
        fc.add(LocateWithOffsetDescriptor.FACTORY);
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
        fc.add(DecodeDescriptor.FACTORY);
        return fc;
    }

    static {
        // the dcp function produces fully open records
        IResultTypeComputer dcpFunctionTypeComputer =
                (expression, env, mp) -> RecordUtil.FULLY_OPEN_RECORD_TYPE;
        // Java runs static initializers in textual order, so this block runs after the field
        // initializers above and every identifier it registers is already set. Moving the block
        // above the fields would register nulls. The dcp type computer ignores the expression,
        // environment and metadata provider and always answers with the fully open record type.
        BuiltinFunctions.addPrivateFunction(DCP_FUNCTION_ID, dcpFunctionTypeComputer, true);
        // Beyond being registered as a private function, dcp is also registered as an unnest
        // function with flag false, unlike the date-range functions below, which pass true. It is
        // then registered as a datasource function whose rewriting is delegated to
        // DcpFunctionRewriter.
        BuiltinFunctions.addUnnestFun(DCP_FUNCTION_ID, false);
        BuiltinFunctions.addDatasourceFunction(DCP_FUNCTION_ID, DcpFunctionRewriter.INSTANCE);

        // These computers ignore argument types. For example, date-add-millis is typed as nullable
        // int64 whatever its arguments are. Only the TYPENAME computer passes false for
        // propagateUnknown, which turns off the base class's null-and-missing propagation for that
        // one function.
        IResultTypeComputer int32NullableTypeComputer = createNullableTypeComputer(BuiltinType.AINT32, true);
        IResultTypeComputer int64NullableTypeComputer = createNullableTypeComputer(BuiltinType.AINT64, true);
        IResultTypeComputer stringNullableTypeComputer = createNullableTypeComputer(BuiltinType.ASTRING, true);
        IResultTypeComputer typenameTypeComputer = createNullableTypeComputer(BuiltinType.ASTRING, false);
        IResultTypeComputer dateTimeTypeComputer = createNullableTypeComputer(BuiltinType.ADATETIME, true);

        // add built-in functions
        BuiltinFunctions.addFunction(CONCAT2, Concat2TypeComputer.INSTANCE, true);
        // Each call pairs an identifier with the computer that gives its static result type. In
        // this group the third argument is false only for DECODE_JSON and the seven now-*
        // identifiers; every other function passes true.
        BuiltinFunctions.addFunction(DATE_ADD_MILLIS, int64NullableTypeComputer, true);
        BuiltinFunctions.addFunction(DATE_ADD_STR, stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(TIMESTAMPADD, dateTimeTypeComputer, true);
        BuiltinFunctions.addFunction(DATE_DIFF_MILLIS, int64NullableTypeComputer, true);
        BuiltinFunctions.addFunction(DATE_DIFF_STR, int64NullableTypeComputer, true);
        BuiltinFunctions.addFunction(TIMESTAMPDIFF, int64NullableTypeComputer, true);
        BuiltinFunctions.addFunction(DATE_FORMAT_STR, stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(DATE_PART_MILLIS, int32NullableTypeComputer, true);
        BuiltinFunctions.addFunction(DATE_PART_MILLIS_TZ, int32NullableTypeComputer, true);
        BuiltinFunctions.addFunction(DATE_PART_STR, int32NullableTypeComputer, true);
        // The four date-range identifiers use non-nullable int64 or string computers from the
        // library rather than the nullable ones above. They are the only ones in this group that
        // are also registered as unnest functions.
        BuiltinFunctions.addFunction(DATE_RANGE_MILLIS, AInt64TypeComputer.INSTANCE, true);
        BuiltinFunctions.addUnnestFun(DATE_RANGE_MILLIS, true);
        BuiltinFunctions.addFunction(DATE_RANGE_MILLIS_STEP, AInt64TypeComputer.INSTANCE, true);
        BuiltinFunctions.addUnnestFun(DATE_RANGE_MILLIS_STEP, true);
        BuiltinFunctions.addFunction(DATE_RANGE_STR, AStringTypeComputer.INSTANCE, true);
        BuiltinFunctions.addUnnestFun(DATE_RANGE_STR, true);
        BuiltinFunctions.addFunction(DATE_RANGE_STR_STEP, AStringTypeComputer.INSTANCE, true);
        BuiltinFunctions.addUnnestFun(DATE_RANGE_STR_STEP, true);
        BuiltinFunctions.addFunction(DATE_TRUNC_MILLIS, int64NullableTypeComputer, true);
        BuiltinFunctions.addFunction(DATE_TRUNC_STR, stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(DECODE_JSON, AnyTypeComputer.INSTANCE, false);
        BuiltinFunctions.addFunction(DURATION_TO_STR, stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(ENCODE_JSON, AStringTypeComputer.INSTANCE, true);
        BuiltinFunctions.addFunction(ENCODED_SIZE, AInt64TypeComputer.INSTANCE, true);
        BuiltinFunctions.addFunction(LOCATE, int32NullableTypeComputer, true);
        BuiltinFunctions.addFunction(LOCATE_WITH_OFFSET, int32NullableTypeComputer, true);
        BuiltinFunctions.addFunction(MILLIS_TO_LOCAL, stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(MILLIS_TO_LOCAL_FORMAT, stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(MILLIS_TO_TZ, stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(MILLIS_TO_TZ_FORMAT, stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(MILLIS_TO_UTC, stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(MILLIS_TO_UTC_FORMAT, stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(NOW_LOCAL, stringNullableTypeComputer, false);
        BuiltinFunctions.addFunction(NOW_LOCAL_FORMAT, stringNullableTypeComputer, false);
        BuiltinFunctions.addFunction(NOW_MILLIS, int64NullableTypeComputer, false);
        BuiltinFunctions.addFunction(NOW_TZ, stringNullableTypeComputer, false);
        BuiltinFunctions.addFunction(NOW_TZ_FORMAT, stringNullableTypeComputer, false);
        BuiltinFunctions.addFunction(NOW_UTC, stringNullableTypeComputer, false);
        BuiltinFunctions.addFunction(NOW_UTC_FORMAT, stringNullableTypeComputer, false);
        BuiltinFunctions.addFunction(STR_TO_DURATION, int64NullableTypeComputer, true);
        BuiltinFunctions.addFunction(STR_TO_MILLIS, int64NullableTypeComputer, true);
        BuiltinFunctions.addFunction(STR_TO_TZ, stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(STR_TO_UTC, stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(TYPENAME, typenameTypeComputer, true);
        BuiltinFunctions.addFunction(WEEKDAY_MILLIS, stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(WEEKDAY_MILLIS_TZ, stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(WEEKDAY_STR, stringNullableTypeComputer, true);
        BuiltinFunctions.addFunction(DECODE_JSON, AnyTypeComputer.INSTANCE, false);

        // add function mapping
        CommonFunctionMapUtil.addFunctionMapping("clock_millis", NOW_MILLIS.getName());
        // Only names are mapped, not arities, so an alias covers every identifier registered under
        // its target name. For example, millis_to_str becomes millis-to-local, the name shared by
        // MILLIS_TO_LOCAL and MILLIS_TO_LOCAL_FORMAT. clock_local, clock_str and now_str all lead
        // to the same target, now-local.
        CommonFunctionMapUtil.addFunctionMapping("clock_local", NOW_LOCAL.getName());
        CommonFunctionMapUtil.addFunctionMapping("clock_str", NOW_LOCAL.getName());
        CommonFunctionMapUtil.addFunctionMapping("clock_tz", NOW_TZ.getName());
        CommonFunctionMapUtil.addFunctionMapping("clock_utc", NOW_UTC.getName());
        CommonFunctionMapUtil.addFunctionMapping("decode_json", DECODE_JSON.getName());
        CommonFunctionMapUtil.addFunctionMapping("now_str", NOW_LOCAL.getName());
        // mean maps to the library's scalar average rather than to a function declared in this
        // class.
        CommonFunctionMapUtil.addFunctionMapping("mean", BuiltinFunctions.SCALAR_AVG.getName());
        CommonFunctionMapUtil.addFunctionMapping("millis", STR_TO_MILLIS.getName());
        CommonFunctionMapUtil.addFunctionMapping("millis_to_str", MILLIS_TO_LOCAL.getName());
        CommonFunctionMapUtil.addFunctionMapping("millis_to_zone_name", MILLIS_TO_TZ.getName());
        CommonFunctionMapUtil.addFunctionMapping("str_to_zone_name", STR_TO_TZ.getName());
        CommonFunctionMapUtil.addFunctionMapping("type", TYPENAME.getName());

        // add the infer schema aggregates to builtins
        BuiltinFunctions.addFunction(INFER, InferSchemaTypeComputer.INSTANCE, true);
        // Every infer-schema identifier, whether aggregate, global or scalar, shares the single
        // InferSchemaTypeComputer instance, so all forms report the same result type.
        BuiltinFunctions.addFunction(INFER_SIMARG, InferSchemaTypeComputer.INSTANCE, true);
        BuiltinFunctions.addFunction(SCALAR_INFER, InferSchemaTypeComputer.INSTANCE, true);
        BuiltinFunctions.addFunction(SCALAR_INFER_SIMARG, InferSchemaTypeComputer.INSTANCE, true);
        BuiltinFunctions.addFunction(GLOBAL_INFER, InferSchemaTypeComputer.INSTANCE, true);
        BuiltinFunctions.addFunction(GLOBAL_INFER_SIMARG, InferSchemaTypeComputer.INSTANCE, true);
        BuiltinFunctions.addFunction(SQL_INFER, InferSchemaTypeComputer.INSTANCE, true);
        BuiltinFunctions.addFunction(SQL_INFER_SIMARG, InferSchemaTypeComputer.INSTANCE, true);
        BuiltinFunctions.addFunction(SCALAR_SQL_INFER, InferSchemaTypeComputer.INSTANCE, true);
        BuiltinFunctions.addFunction(SCALAR_SQL_INFER_SIMARG, InferSchemaTypeComputer.INSTANCE, true);
        BuiltinFunctions.addFunction(GLOBAL_SQL_INFER, InferSchemaTypeComputer.INSTANCE, true);
        BuiltinFunctions.addFunction(GLOBAL_SQL_INFER_SIMARG, InferSchemaTypeComputer.INSTANCE, true);

        // addAgg marks the agg-* and agg-global-* identifiers as aggregates; the scalar forms are
        // not passed to it. The local step maps INFER to itself, the intermediate and global steps
        // map it to GLOBAL_INFER, and the scalar form is SCALAR_INFER. A split aggregation
        // therefore runs agg-infer_schema first and agg-global-infer_schema afterwards. Every
        // pairing keeps the arity: INFER (1) goes with GLOBAL_INFER (1) and SCALAR_INFER (1), and
        // INFER_SIMARG (2) with the arity-2 forms. Mixing them would pair a one-argument aggregate
        // with a two-argument partner.
        BuiltinFunctions.addAgg(INFER);
        BuiltinFunctions.addAgg(INFER_SIMARG);
        BuiltinFunctions.addAgg(GLOBAL_INFER);
        BuiltinFunctions.addAgg(GLOBAL_INFER_SIMARG);
        BuiltinFunctions.addLocalAgg(INFER, INFER);
        BuiltinFunctions.addLocalAgg(INFER_SIMARG, INFER_SIMARG);
        BuiltinFunctions.addIntermediateAgg(INFER, GLOBAL_INFER);
        BuiltinFunctions.addIntermediateAgg(INFER_SIMARG, GLOBAL_INFER_SIMARG);
        BuiltinFunctions.addGlobalAgg(INFER, GLOBAL_INFER);
        BuiltinFunctions.addGlobalAgg(INFER_SIMARG, GLOBAL_INFER_SIMARG);
        BuiltinFunctions.addScalarAgg(INFER, SCALAR_INFER);
        BuiltinFunctions.addScalarAgg(INFER_SIMARG, SCALAR_INFER_SIMARG);

        // The sql family repeats the same aggregate, local, intermediate, global and scalar wiring
        // with its own identifiers. No sql identifier is ever paired with one from the plain
        // family, and the arities match as they do above.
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

        // NVL and NVL2 use two separate instances, INSTANCE_NVL and INSTANCE_NVL2, from the same
        // computer class.
        BuiltinFunctions.addFunction(NVL, NvlTypeComputer.INSTANCE_NVL, true);
        BuiltinFunctions.addFunction(NVL2, NvlTypeComputer.INSTANCE_NVL2, true);
        // NVL is registered for cast injection with a null argument checker, so no per-argument
        // rule is supplied for it.
        InjectTypeCastForFunctionArgumentsRule.addFunctionAndArgChecker(NVL, null);
        // The checker receives an argument index and an argument count, and selects every index
        // above 0. For nvl2(a, b, c) it answers false for a and true for b and c, the two possible
        // results, so the tested value a is left out.
        InjectTypeCastForFunctionArgumentsRule.addFunctionAndArgChecker(NVL2, (argIndex, numArgs) -> argIndex > 0);

        // DECODE takes its result type from the library's SwitchCaseComputer and its
        // cast-injection choice from the library's switchResultArg. Both its typing and the casts
        // on its arguments therefore follow the library's switch-case handling.
        BuiltinFunctions.addFunction(DECODE, SwitchCaseComputer.INSTANCE, true);
        InjectTypeCastForFunctionArgumentsRule.addFunctionAndArgChecker(DECODE,
                InjectTypeCastForFunctionArgumentsRule::switchResultArg);
    }

    /**
     * Returns a new anonymous computer that captures both arguments. Each call builds a separate
     * instance.
     */
    private static AbstractResultTypeComputer createNullableTypeComputer(IAType type, boolean propagateUnknown) {
        return new AbstractResultTypeComputer() {
            @Override
            protected IAType getResultType(ILogicalExpression expr, IAType... strippedInputTypes) {
                // The answer never depends on the expression or on the stripped input types; for
                // example, BuiltinType.ASTRING always gives the nullable union of string.
                return AUnionType.createNullableType(type);
            }

            @Override
            protected boolean propagateNullAndMissing() {
                // The base class reads this flag to decide whether null or missing inputs are
                // propagated; it is fixed by the value passed to createNullableTypeComputer.
                return propagateUnknown;
            }
        };
    }

    /**
     * Returns a new list holding the caller's extensions followed by this module's three. For
     * example, two originals give five entries, with this module's extensions last. original
     * itself is not changed, because the ArrayList copy constructor copies its elements; a null
     * original makes that constructor throw NullPointerException. Duplicates are not removed, so
     * passing this method's output back in appends the three extensions a second time.
     */
    public static List<AsterixExtension> combine(List<AsterixExtension> original) {
        ArrayList<AsterixExtension> extensions = new ArrayList<>(original);
        extensions.addAll(CB_EXTENSIONS);
        return extensions;
    }
}
