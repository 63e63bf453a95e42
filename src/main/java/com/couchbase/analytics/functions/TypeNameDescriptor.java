/*
 * Defines a scalar function that returns the name of its argument's runtime type as a string. The
 * evaluator reads the leading type-tag byte of the argument and looks it up in a static table of
 * pre-serialized string values, built once when TypeNameEval is loaded. Missing, null, array,
 * object, boolean and string each get their own name, the six numeric tags all map to number, and
 * any other tag yields NULL.
 */
package com.couchbase.analytics.functions;

import com.couchbase.analytics.util.CBConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.apache.asterix.om.functions.IFunctionDescriptorFactory;
import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.base.AbstractScalarFunctionDynamicDescriptor;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.hyracks.algebricks.core.algebra.functions.FunctionIdentifier;
import org.apache.hyracks.algebricks.runtime.base.IEvaluatorContext;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluatorFactory;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;
import org.apache.hyracks.util.string.UTF8StringWriter;

public class TypeNameDescriptor extends AbstractScalarFunctionDynamicDescriptor {
    private static final long serialVersionUID = -9002815574074800844L;

    /**
     * The descriptor takes no immutable state, so the no-argument constructor is enough for the
     * factory.
     */
    public static final IFunctionDescriptorFactory FACTORY = TypeNameDescriptor::new;

    @Override
    public IScalarEvaluatorFactory createEvaluatorFactory(IScalarEvaluatorFactory[] args) {
        return new IScalarEvaluatorFactory() {
            private static final long serialVersionUID = 1L;

            @Override
            public IScalarEvaluator createScalarEvaluator(IEvaluatorContext ctx) throws HyracksDataException {
                return new TypeNameEval(args[0].createScalarEvaluator(ctx));
            }
        };
    }

    @Override
    public FunctionIdentifier getIdentifier() {
        return CBConstants.TYPENAME;
    }

    private static class TypeNameEval implements IScalarEvaluator {
        /**
         * Shared by every evaluator; its byte arrays are handed out directly as results, so they
         * must never be written to.
         */
        private static final Map<ATypeTag, byte[]> TYPE_NAME_MAP = initTypeNameMap();

        private final IScalarEvaluator argEval;

        private final IPointable argPointable = new VoidPointable();

        private TypeNameEval(IScalarEvaluator argEval) {
            this.argEval = argEval;
        }

        @Override
        public void evaluate(IFrameTupleReference tuple, IPointable resultPointable) throws HyracksDataException {
            argEval.evaluate(tuple, argPointable);
            byte[] bytes = argPointable.getByteArray();
            int offset = argPointable.getStartOffset();
            // The first byte of every serialized value is its type tag; VALUE_TYPE_MAPPING turns
            // that byte into the ATypeTag used as the map key.
            ATypeTag typeTag = ATypeTag.VALUE_TYPE_MAPPING[bytes[offset]];

            // For example an INTEGER argument finds the shared number entry, while a tag absent
            // from the map, such as a date, gets null here and leads to a NULL result.
            byte[] resultBytes = TYPE_NAME_MAP.get(typeTag);
            if (resultBytes != null) {
                // The result points straight at the cached array, so no bytes are copied per
                // tuple.
                resultPointable.set(resultBytes, 0, resultBytes.length);
            } else {
                PointableHelper.setNull(resultPointable);
            }
        }

        private static Map<ATypeTag, byte[]> initTypeNameMap() {
            UTF8StringWriter utf8Writer = new UTF8StringWriter();
            // An EnumMap keyed by ATypeTag gives a lookup indexed by the enum ordinal.
            Map<ATypeTag, byte[]> map = new EnumMap<>(ATypeTag.class);
            map.put(ATypeTag.MISSING, toBytes("missing", utf8Writer));
            map.put(ATypeTag.NULL, toBytes("null", utf8Writer));
            map.put(ATypeTag.ARRAY, toBytes("array", utf8Writer));
            map.put(ATypeTag.OBJECT, toBytes("object", utf8Writer));
            map.put(ATypeTag.BOOLEAN, toBytes("boolean", utf8Writer));
            map.put(ATypeTag.STRING, toBytes("string", utf8Writer));

            // "number" type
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
         * Produces a complete serialized string value: the string type-tag byte followed by the
         * UTF-8 writer's length-prefixed encoding of the text.
         */
        private static byte[] toBytes(String value, UTF8StringWriter utf8Writer) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(baos);
                out.writeByte(ATypeTag.SERIALIZED_STRING_TYPE_TAG);
                utf8Writer.writeUTF8(value, out);
                return baos.toByteArray();
            } catch (IOException e) {
                // ByteArrayOutputStream does not throw IOException, so this catch only satisfies
                // the checked signature, rethrowing unchecked from the static initializer.
                throw new IllegalStateException(e);
            }
        }
    }
}
