/*
 * Supplies a three-argument scalar function that finds search inside string starting at a given
 * code point position. The factory builds one evaluator per context. Each call to evaluate runs
 * the three argument evaluators into reused pointables and passes missing or null straight
 * through. It then checks the type tags and reads start as a long. The search itself is handed to
 * LocateDescriptor.locate, and the int it returns is serialized as the result.
 */
package com.couchbase.analytics.functions;

import com.couchbase.analytics.common.CBExtension;

import java.io.DataOutput;

import org.apache.asterix.common.annotations.MissingNullInOutFunction;
import org.apache.asterix.formats.nontagged.SerializerDeserializerProvider;
import org.apache.asterix.om.base.AMutableInt32;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.om.types.BuiltinType;
import org.apache.asterix.om.types.hierachy.ATypeHierarchy;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.dataflow.value.ISerializerDeserializer;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.UTF8StringPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.data.std.util.ArrayBackedValueStorage;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;

/**
 * locate(search, string, start): like locate(search, string), searching from the 1-based code
 * point position start. A string argument of another type, or a start that is not an integer,
 * gives null.
 */
@MissingNullInOutFunction
public class LocateWithOffsetDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = 1L;
    public static final IFunctionDescriptorFactory FACTORY = LocateWithOffsetDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                // The argument evaluators are created once per evaluator context, in the order
                // search, string, start.
                final IScalarEvaluator eval0 = args[0].createScalarEvaluator(ctx);
                final IScalarEvaluator eval1 = args[1].createScalarEvaluator(ctx);
                final IScalarEvaluator eval2 = args[2].createScalarEvaluator(ctx);
                return new IScalarEvaluator() {
                    // These buffers are allocated once per evaluator and reused for every tuple,
                    // so evaluate allocates no new objects per call.
                    private final IPointable argPtr0 = new VoidPointable();
                    private final IPointable argPtr1 = new VoidPointable();
                    private final IPointable argPtr2 = new VoidPointable();
                    private final UTF8StringPointable search = new UTF8StringPointable();
                    private final UTF8StringPointable string = new UTF8StringPointable();
                    // A reusable int holder; its value is overwritten before each serialization.
                    private final AMutableInt32 position = new AMutableInt32(0);
                    private final ArrayBackedValueStorage resultStorage = new ArrayBackedValueStorage();
                    private final DataOutput out = resultStorage.getDataOutput();
                    @SuppressWarnings("unchecked")
                    private final ISerializerDeserializer<AMutableInt32> int32Serde =
                            SerializerDeserializerProvider.INSTANCE.getSerializerDeserializer(BuiltinType.AINT32);

                    @Override
                    public void evaluate(IFrameTupleReference tuple, IPointable result) throws HyracksDataException {
                        // All three arguments are evaluated first so that the missing-or-null
                        // check can inspect them together.
                        eval0.evaluate(tuple, argPtr0);
                        eval1.evaluate(tuple, argPtr1);
                        eval2.evaluate(tuple, argPtr2);
                        // When any argument is missing or null, the helper has already written the
                        // result, so evaluation ends here.
                        if (PointableHelper.checkAndSetMissingOrNull(result, argPtr0, argPtr1, argPtr2)) {
                            return;
                        }
                        // The first byte of each serialized argument is its type tag; start is
                        // type-checked through this tag.
                        byte[] startBytes = argPtr2.getByteArray();
                        int startOffset = argPtr2.getStartOffset();
                        // A non-string search or string, or a start whose type cannot be promoted
                        // to BIGINT, yields null rather than an error.
                        if (!readString(argPtr0, search) || !readString(argPtr1, string)
                                || !ATypeHierarchy.canPromote(ATypeTag.VALUE_TYPE_MAPPING[startBytes[startOffset]],
                                        ATypeTag.BIGINT)) {
                            PointableHelper.setNull(result);
                            return;
                        }
                        // Reads any promotable integer width as a long; the function name and
                        // argument index 2 identify this argument to the reader.
                        long start = ATypeHierarchy.getLongValue(getIdentifier().getName(), 2, startBytes,
                                startOffset);
                        // Example: search "b", string "abcb", start 3. Two code points are
                        // skipped, "b" is found at offset 1 of the rest, and the result is 2 + 1 +
                        // 1 = 4.
                        position.setValue(LocateDescriptor.locate(search, string, start));
                        // The storage must be cleared before each write because it is shared by
                        // every tuple this evaluator handles.
                        resultStorage.reset();
                        int32Serde.serialize(position, out);
                        result.set(resultStorage);
                    }
                };
            }
        };
    }

    /**
     * Reports whether the argument is a string and, only if it is, points strPtr at its bytes; on
     * false, strPtr is left unchanged.
     */
    private static boolean readString(IPointable ptr, UTF8StringPointable strPtr) {
        byte[] bytes = ptr.getByteArray();
        int start = ptr.getStartOffset();
        if (bytes[start] != ATypeTag.SERIALIZED_STRING_TYPE_TAG) {
            return false;
        }
        // Skips the one-byte tag and drops it from the length, so strPtr covers only the string's
        // own serialized form.
        strPtr.set(bytes, start + 1, ptr.getLength() - 1);
        return true;
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBExtension.LOCATE_WITH_OFFSET;
    }
}
