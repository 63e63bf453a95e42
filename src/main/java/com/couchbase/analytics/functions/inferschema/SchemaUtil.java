/*
 * Static helpers for schema inference. They widen input type tags to a small set of builtin types,
 * pick the input record type and parameter type out of the function's argument types, and name
 * types with JSON type names. They also order raw byte values, build type-mismatch errors and
 * print temporal values as short strings with a zero timezone offset. getIAType and getTypeName
 * fit together: every type getIAType can return has a name in getTypeName, while narrower tags
 * such as TINYINT or FLOAT would reach its error branch.
 */
package com.couchbase.analytics.functions.inferschema;

import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.util.CBConstants;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import org.apache.asterix.om.base.ADate;
import org.apache.asterix.om.base.ADateTime;
import org.apache.asterix.om.base.ADayTimeDuration;
import org.apache.asterix.om.base.ADuration;
import org.apache.asterix.om.base.ATime;
import org.apache.asterix.om.base.AYearMonthDuration;
import org.apache.asterix.om.base.temporal.GregorianCalendarSystem;
import org.apache.asterix.om.base.temporal.GregorianCalendarSystem.Fields;
import org.apache.asterix.om.exceptions.ExceptionUtil;
import org.apache.asterix.om.types.AOrderedListType;
import org.apache.asterix.om.types.ARecordType;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.AUnorderedListType;
import org.apache.asterix.om.types.AbstractCollectionType;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.asterix.om.types.IAType;
import org.apache.asterix.om.utils.RecordUtil;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.api.exceptions.SourceLocation;
import org.apache.hyracks.data.std.util.ByteArrayAccessibleOutputStream;

class SchemaUtil {
    static final int MAX_SAMPLE_LEN = 5;
    static final String NUM_DOC_STRING = "#docs";
    static final String PERCENT_DOC_STRING = "%docs";
    static final String FLAVOR_STRING = "Flavor";
    static final String PROPERTIES_STRING = "properties";
    static final String TYPE_STRING = "type";
    static final String MAXITEMS_STRING = "maxItems";
    static final String MINITEMS_STRING = "minItems";
    static final String SAMPLES_STRING = "samples";
    static final String ITEMS_STRING = "items";
    static final String HASHTAG_SCHEMA_STRING = "#schema";
    static final String FIELDTYPE_STRING = "FieldType";

    /**
     * Byte limit that SchemaPool.checkMemory compares against the counted size of newly created
     * value storages.
     */
    static final int MAX_BUFFER_POOL_SIZE = 20000000;

    static final String NUMBER_STRING = "number";
    private static final String BOOLEAN_STRING = "boolean";
    private static final String STRING_STRING = "string";
    private static final String NULL_STRING = "null";
    /**
     * Same text as ARRAY_STRING, so multisets and ordered arrays are reported under one name.
     */
    private static final String MULTISET_STRING = "array";
    static final String ARRAY_STRING = "array";
    static final String OBJECT_STRING = "object";

    private SchemaUtil() {
    }

    /**
     * Get an IAType based on a ATypeTag enum.
     * @param tag ATypeTag value
     * @param context IEvaluatorContext needed for exception
     * @param sourceLocation SourceLocation needed for exception
     * @return IAType
     */
    static IAType getIAType(byte tag, IEvaluatorContext context, SourceLocation sourceLocation) {
        // The byte is used directly as an index into the tag table, so it must be a valid
        // serialized tag value.
        ATypeTag typeTag = ATypeTag.VALUE_TYPE_MAPPING[tag];
        switch (typeTag) {
            // All integer widths collapse to a 64-bit integer and both floating types to double.
            // For example, a SMALLINT value and a BIGINT value yield the same type, and so compare
            // equal in SchemaType.equals.
            case TINYINT:
            case SMALLINT:
            case INTEGER:
            case BIGINT:
            case UINT8:
            case UINT16:
            case UINT32:
            case UINT64:
                return BuiltinType.AINT64;
            case FLOAT:
            case DOUBLE:
                return BuiltinType.ADOUBLE;
            case STRING:
                return BuiltinType.ASTRING;
            case BOOLEAN:
                return BuiltinType.ABOOLEAN;
            case ARRAY:
                return AOrderedListType.FULL_OPEN_ORDEREDLIST_TYPE;
            case OBJECT:
                return RecordUtil.FULLY_OPEN_RECORD_TYPE;
            case NULL:
                return BuiltinType.ANULL;
            case MULTISET:
                return AUnorderedListType.FULLY_OPEN_UNORDEREDLIST_TYPE;
            case DATETIME:
                return BuiltinType.ADATETIME;
            case DATE:
                return BuiltinType.ADATE;
            case TIME:
                return BuiltinType.ATIME;
            case DURATION:
                return BuiltinType.ADURATION;
            case YEARMONTHDURATION:
                return BuiltinType.AYEARMONTHDURATION;
            case DAYTIMEDURATION:
                return BuiltinType.ADAYTIMEDURATION;
            default:
                // Unsupported tags only raise a warning through the context and yield null, so
                // callers must handle a null type rather than an exception.
                ExceptionUtil.warnUnsupportedType(context, sourceLocation, CBConstants.INFER.getName(), typeTag);
                return null;
        }
    }

    /**
     * Reads the first argument type. For an array or multiset whose item type is an object, that
     * record type is returned; for an object, the object type itself; for anything else, such as
     * an array of strings, the fully open record type.
     */
    static ARecordType getTypeInferDataArgument(Object... states) {
        IAType firstArgType = (IAType) states[0];
        IAType itemType;

        if (firstArgType.getTypeTag().isListType()
                && (itemType = ((AbstractCollectionType) firstArgType).getItemType()).getTypeTag() == ATypeTag.OBJECT) {
            return (ARecordType) itemType;
        } else if (firstArgType.getTypeTag() == ATypeTag.OBJECT) {
            return (ARecordType) firstArgType;
        }

        return RecordUtil.FULLY_OPEN_RECORD_TYPE;
    }

    static IAType getTypeInferParamArgument(Object... states) {
        // The parameter type is optional; with only one argument type, the fully open record type
        // is used instead.
        if (states.length > 1) {
            return (IAType) states[1];
        }
        return RecordUtil.FULLY_OPEN_RECORD_TYPE;
    }

    /**
     * Clean up type names to one of {@value NUMBER_STRING}, {@value BOOLEAN_STRING}, {@value STRING_STRING},
     * {@value NULL_STRING}, {@value MULTISET_STRING}, {@value ARRAY_STRING}, {@value OBJECT_STRING}
     * @param tag ATypeTag type
     * @return clean up name for tag
     */
    static String getTypeName(ATypeTag tag) {
        // Only INTEGER, BIGINT and DOUBLE get the number name, so tags that getIAType widens away,
        // such as FLOAT, fall through to the exception. Temporal types are all named string.
        switch (tag) {
            case INTEGER:
            case BIGINT:
                return NUMBER_STRING;
            case DOUBLE:
                return NUMBER_STRING;
            case STRING:
            case DATETIME:
            case DATE:
            case TIME:
            case DURATION:
            case YEARMONTHDURATION:
            case DAYTIMEDURATION:
                return STRING_STRING;
            case BOOLEAN:
                return BOOLEAN_STRING;
            case ARRAY:
                return ARRAY_STRING;
            case OBJECT:
                return OBJECT_STRING;
            case NULL:
                return NULL_STRING;
            case MULTISET:
                return MULTISET_STRING;
            default:
                throw new RuntimeException("Invalid TypeName");
        }
    }

    /**
     * Compares unsigned byte by byte and returns the difference of the first differing bytes, else
     * the length difference. For example, {1, 0xFF} against {1, 2} gives 255 - 2 = 253, and {1, 2}
     * against {1, 2, 3} gives -1, so a prefix sorts first.
     */
    static int byteArrayComparator(byte[] left, byte[] right) {
        int j = 0;
        for (int i = 0; i < left.length && j < right.length; i++, j++) {
            int leftValue = left[i] & 0xff;
            int rightValue = right[j] & 0xff;
            if (leftValue != rightValue) {
                return leftValue - rightValue;
            }
        }
        return left.length - right.length;
    }

    /**
     * Orders the streams as unsigned bytes, so 0x80 sorts after 0x7F, and when one content is a
     * prefix of the other the shorter sorts first; only the sign of the result carries meaning.
     */
    static int baosComparator(ByteArrayAccessibleOutputStream left, ByteArrayAccessibleOutputStream right) {
        // Compares only the bytes written so far, up to each stream's size.
        return Arrays.compareUnsigned(left.getByteArray(), 0, left.size(), right.getByteArray(), 0, right.size());
    }

    /**
     * Generate an exception for type mismatch.
     * @param errorCode ErrorCode for exception
     * @param sourceLocation SourceLocation
     * @param functionName String of function name where exception occurred
     * @param fieldName String of field name where exception occurred
     * @param actualTypeTag ATypeTag of encountered type
     * @param expectedTypeTags ATypeTag of expected types
     * @return AnalyticsHyracksException
     */
    public static AnalyticsHyracksException createTypeMismatchException(ErrorCode errorCode, SourceLocation sourceLocation,
            String functionName, String fieldName, ATypeTag actualTypeTag, ATypeTag... expectedTypeTags) {
        // Builds the exception but does not throw it, so callers throw it themselves; the expected
        // tags are turned into one string before being packed with the other arguments.
        return new AnalyticsHyracksException(errorCode, null, sourceLocation, new Serializable[] { functionName,
                fieldName, ExceptionUtil.toExpectedTypeString(expectedTypeTags), actualTypeTag });
    }

    /*
     * Helper methods to get simplified strings from AsterixDB types.
     */
    public static void getSimpleString(ADateTime dateTimeValue, StringBuilder sbder) {
        try {
            // Writes year through millisecond, then the timezone part for offset 0, so no local
            // offset is applied.
            GregorianCalendarSystem.getInstance().getExtendStringRepUntilField(dateTimeValue.getChrononTime(), sbder,
                    Fields.YEAR, Fields.MILLISECOND);
            GregorianCalendarSystem.getInstance().getTimezoneStringRep(0, sbder);
        } catch (IOException e) {
            // The calendar methods declare IOException; it is rethrown unchecked so these helpers
            // need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    public static void getSimpleString(ADate dateValue, StringBuilder sbder) {
        // milliseconds per day
        long millis = 86400000L * dateValue.getChrononTimeInDays();
        try {
            GregorianCalendarSystem.getInstance().getExtendStringRepUntilField(millis, sbder, Fields.YEAR, Fields.DAY);
            GregorianCalendarSystem.getInstance().getTimezoneStringRep(0, sbder);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void getSimpleString(ATime timeValue, StringBuilder sbder) {
        try {
            // Only hour through millisecond are written, since a time has no date part.
            GregorianCalendarSystem.getInstance().getExtendStringRepUntilField(timeValue.getChrononTime(), sbder,
                    Fields.HOUR, Fields.MILLISECOND);
            GregorianCalendarSystem.getInstance().getTimezoneStringRep(0, sbder);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void getSimpleString(ADuration durationValue, StringBuilder sbder) {
        GregorianCalendarSystem.getInstance().getDurationExtendStringRepWithTimezoneUntilField(
                durationValue.getMilliseconds(), durationValue.getMonths(), sbder);
    }

    public static void getSimpleString(AYearMonthDuration yearMonthDurationValue, StringBuilder sbder) {
        // Year-month durations have no millisecond part, so 0 is passed here. The day-time case
        // below passes 0 months instead, while a full duration passes both.
        GregorianCalendarSystem.getInstance().getDurationExtendStringRepWithTimezoneUntilField(0L,
                yearMonthDurationValue.getMonths(), sbder);
    }

    public static void getSimpleString(ADayTimeDuration dayTimeDurationValue, StringBuilder sbder) {
        GregorianCalendarSystem.getInstance().getDurationExtendStringRepWithTimezoneUntilField(
                dayTimeDurationValue.getMilliseconds(), 0, sbder);
    }
}
