/*
 * Static helpers shared by the temporal evaluators for reading tagged argument bytes and writing
 * tagged results. Readers check the leading type tag byte and report an unusable value with false
 * or null instead of throwing, so callers can turn it into a null result. The writer emits the
 * string type tag followed by UTF-8 text, and the two type tests accept only DATE, TIME and
 * DATETIME.
 */
package com.couchbase.analytics.functions.temporal;

import java.io.DataOutput;
import java.io.IOException;
import java.util.TimeZone;

import org.apache.asterix.om.base.AMutableInt64;
import org.apache.asterix.om.base.temporal.DateTimeFormatUtils;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.hierachy.ATypeHierarchy;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.util.string.UTF8StringWriter;

final class DateFunctionUtils {

    /**
     * Shared by all callers as a fallback value, so it must not be reset or re-pointed.
     */
    static final UTF8StringPointable EMPTY_STR = UTF8StringPointable.generateUTF8Pointable("");

    private static final String[] WEEK_DAYS = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
            "Saturday" };

    /**
     * Returns false without touching outPtr when the tag is not the string tag.
     */
    static boolean readString(IPointable ptr, UTF8StringPointable outPtr) {
        byte[] bytes = ptr.getByteArray();
        int startOffset = ptr.getStartOffset();
        int len = ptr.getLength();
        if (bytes[startOffset] != ATypeTag.SERIALIZED_STRING_TYPE_TAG) {
            return false;
        }
        // Skips the one tag byte, so outPtr covers only the untagged string bytes.
        outPtr.set(bytes, startOffset + 1, len - 1);
        return true;
    }

    /**
     * Integer types are widened to long; a FLOAT or DOUBLE is accepted only when it holds a whole
     * number, and any other tag gives false.
     */
    static boolean readInt64(IPointable ptr, FunctionIdentifier funcId, int argIdx, AMutableInt64 outInt64)
            throws HyracksDataException {
        byte[] bytes = ptr.getByteArray();
        int startOffset = ptr.getStartOffset();

        ATypeTag tt = ATypeTag.VALUE_TYPE_MAPPING[bytes[startOffset]];
        switch (tt) {
            case TINYINT:
            case SMALLINT:
            case INTEGER:
            case BIGINT: {
                long longValue = ATypeHierarchy.getLongValue(funcId.getName(), argIdx, bytes, startOffset);
                outInt64.setValue(longValue);
                return true;
            }
            case FLOAT:
            case DOUBLE: {
                double doubleValue = ATypeHierarchy.getDoubleValue(funcId.getName(), argIdx, bytes, startOffset);
                // Example: 3.0 casts to 3 and compares equal, so 3 is stored; 3.5 casts to 3,
                // which is not equal, so false. NaN casts to 0 and 1e19 casts to Long.MAX_VALUE,
                // and neither compares equal.
                long v = (long) doubleValue;
                if (v == doubleValue) {
                    outInt64.setValue(v);
                    return true;
                } else {
                    return false;
                }
            }
            default:
                return false;
        }
    }

    /**
     * The zone is looked up from the string's UTF-8 content, starting at the char start offset so
     * the length prefix is skipped.
     */
    static TimeZone readTimeZone(IPointable ptr, UTF8StringPointable tmpPtr) {
        return readString(ptr, tmpPtr)
                ? DateTimeFormatUtils.findTimeZone(tmpPtr.getByteArray(), tmpPtr.getCharStartOffset(),
                        tmpPtr.getUTF8Length())
                : null;
    }

    /**
     * weekDay indexes WEEK_DAYS, 0 for Sunday through 6 for Saturday; any other index throws
     * ArrayIndexOutOfBoundsException. IOException from the output is rethrown as
     * HyracksDataException.
     */
    static void writeWeekDay(int weekDay, UTF8StringWriter utf8Writer, DataOutput out) throws HyracksDataException {
        try {
            out.writeByte(ATypeTag.SERIALIZED_STRING_TYPE_TAG);
            utf8Writer.writeUTF8(WEEK_DAYS[weekDay], out);
        } catch (IOException e) {
            throw HyracksDataException.create(e);
        }
    }

    /**
     * DATETIME counts as having both date and time; any tag other than DATE, TIME or DATETIME
     * throws IllegalArgumentException in both methods.
     */
    static boolean hasDate(ATypeTag type) {
        switch (type) {
            case DATE:
            case DATETIME:
                return true;
            case TIME:
                return false;
            default:
                throw new IllegalArgumentException(type.toString());
        }
    }

    static boolean hasTime(ATypeTag type) {
        switch (type) {
            case DATETIME:
            case TIME:
                return true;
            case DATE:
                return false;
            default:
                throw new IllegalArgumentException(type.toString());
        }
    }

    private DateFunctionUtils() {
    }
}
