/*
 * Implements a one-argument scalar function that returns a name for the type of its argument's
 * value, as a serialized string. All six numeric tags give "number"; missing, null, array, object,
 * boolean and string values give their own names; any other tag gives null. FACTORY creates
 * descriptors, and createEvaluatorFactory wraps the argument's evaluator factory so that each task
 * gets its own TypeNameEval. evaluate runs the argument evaluator into a reused pointable, reads
 * the value's leading type-tag byte, and looks that tag up in a static map built once when the
 * class loads.
 */
package com.couchbase.analytics.functions;

import com.couchbase.analytics.util.CBConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.apache.asterix.om.functions.IFunctionDescriptor;
import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.context.IHyracksTaskContext;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;
import org.apache.hyracks.util.string.UTF8StringWriter;

public class TypeNameDescriptor extends AbstractScalarFunctionDynamicDescriptor {

    private static final long serialVersionUID = -9002815574074800844L;

    /**
     * Each call returns a new descriptor instance, and nothing is shared between the instances it
     * creates.
     */
    public static final IFunctionDescriptorFactory FACTORY = new IFunctionDescriptorFactory() {
        @Override
        public IFunctionDescriptor createFunctionDescriptor() {
            return new TypeNameDescriptor();
        }
    };

    /**
     * Only args[0] is read, so the function needs at least one argument. An empty array throws
     * ArrayIndexOutOfBoundsException when an evaluator is created, not here.
     */
    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(final IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(final IHyracksTaskContext ctx) throws HyracksDataException {
                // Each task context gets its own argument evaluator and its own TypeNameEval, so
                // the mutable pointable inside one evaluator is not shared between calls to this
                // method.
                return new TypeNameEval(args[0].createScalarEvaluator(ctx));
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.TYPENAME;
    }

    static class TypeNameEval implements IScalarEvaluator {
        /**
         * Built once at class load and never written afterwards. The byte arrays are handed out by
         * reference, so callers must not modify the result bytes.
         */
        static final Map<ATypeTag, byte[]> TYPE_NAME_MAP = initTypeNameMap();
        final IScalarEvaluator eval0;
        /**
         * Reused on every evaluate call to point into the argument's bytes, without copying them.
         */
        final IPointable arg0Ptr = new VoidPointable();

        TypeNameEval(IScalarEvaluator eval0) {
            this.eval0 = eval0;
        }

        @Override
        public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
            eval0.evaluate(tuple, arg0Ptr);
            byte[] bytes = arg0Ptr.getByteArray();
            int offset = arg0Ptr.getStartOffset();
            // The first byte of a serialized value is its type tag, and it is mapped here to the
            // enum. For a BIGINT argument, the lookup finds the shared "number" array.
            ATypeTag tt = ATypeTag.VALUE_TYPE_MAPPING[bytes[offset]];
            byte[] resultBytes = TYPE_NAME_MAP.get(tt);
            if (resultBytes != null) {
                resultPointable.set(resultBytes, 0, resultBytes.length);
            } else {
                // Tags that are not among the twelve keys built below, for example DATE, give a
                // null result instead of a name.
                PointableHelper.setNull(resultPointable);
            }
        }

        /**
         * A single UTF8StringWriter is reused for every entry. This works because static
         * initialization runs on one thread.
         */
        static Map<ATypeTag, byte[]> initTypeNameMap() {
            UTF8StringWriter utf8Writer = new UTF8StringWriter();
            Map<ATypeTag, byte[]> map = new EnumMap<>(ATypeTag.class);
            map.put(ATypeTag.MISSING, toBytes("missing", utf8Writer));
            map.put(ATypeTag.NULL, toBytes("null", utf8Writer));
            map.put(ATypeTag.ARRAY, toBytes("array", utf8Writer));
            map.put(ATypeTag.OBJECT, toBytes("object", utf8Writer));
            map.put(ATypeTag.BOOLEAN, toBytes("boolean", utf8Writer));
            map.put(ATypeTag.STRING, toBytes("string", utf8Writer));
            // One array is shared by all six numeric tags, so every integer and floating-point
            // type reports the same name.
            byte[] strNumber = toBytes("number", utf8Writer);
            map.put(ATypeTag.TINYINT, strNumber);
            map.put(ATypeTag.SMALLINT, strNumber);
            map.put(ATypeTag.INTEGER, strNumber);
            map.put(ATypeTag.BIGINT, strNumber);
            map.put(ATypeTag.FLOAT, strNumber);
            map.put(ATypeTag.DOUBLE, strNumber);
            return map;
        }

        /**
         * Produces the serialized form that evaluate returns as its result: the string type tag
         * byte, followed by the writer's UTF-8 encoding of value.
         */
        static byte[] toBytes(String value, UTF8StringWriter utf8Writer) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(baos);
                out.writeByte(ATypeTag.SERIALIZED_STRING_TYPE_TAG);
                utf8Writer.writeUTF8(value, out);
                return baos.toByteArray();
            } catch (IOException e) {
                // Writes go to an in-memory ByteArrayOutputStream, which does not throw
                // IOException, so the checked exception is wrapped rather than declared.
                throw new IllegalStateException(e);
            }
        }
    }
}
