/*
 * Evaluates the type-name function one tuple at a time. It runs the argument evaluator into a
 * reused pointable and returns early if the type checker reports the value as missing or null.
 * Otherwise it reads the leading type-tag byte and answers with a prebuilt serialized string from
 * a static map, or with null for tags not in the map. The map is built once at class load, and the
 * factory reaches this class through the two-argument constructor.
 */
package com.couchbase.analytics.functions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.apache.asterix.om.types.ATypeTag;
import org.apache.asterix.runtime.evaluators.functions.PointableHelper;
import org.apache.asterix.runtime.evaluators.staticcodegen.TypeChecker;
import org.apache.hyracks.algebricks.runtime.base.IScalarEvaluator;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.data.std.api.IPointable;
import org.apache.hyracks.data.std.primitive.VoidPointable;
import org.apache.hyracks.dataflow.common.data.accessors.IFrameTupleReference;
import org.apache.hyracks.util.string.UTF8StringWriter;

class TypeNameDescriptor$_EvaluatorGen implements IScalarEvaluator {
   /**
    * The map has twelve keys, and the six numeric tags all map to one shared "number" array.
    * Results point at these arrays directly, so they must not be changed.
    */
   private static final Map<ATypeTag, byte[]> TYPE_NAME_MAP = initTypeNameMap();

   private final IScalarEvaluator eval0;

   private final IPointable arg0Ptr;

   private TypeChecker typeChecker;

   private TypeNameDescriptor$_EvaluatorGen(final IScalarEvaluator eval0) {
      this.arg0Ptr = new VoidPointable();
      this.eval0 = eval0;
      this.typeChecker = new TypeChecker();
   }

   @Override
   public void evaluate(final IFrameTupleReference tuple, final IPointable resultPointable)
         throws HyracksDataException {
      this.eval0.evaluate(tuple, this.arg0Ptr);
      // When either check returns true, evaluate returns without writing a type name itself.
      if (this.typeChecker.isMissing(this.arg0Ptr, resultPointable)) {
         return;
      }
      if (this.typeChecker.isNull(resultPointable)) {
         return;
      }
      byte[] bytes = arg0Ptr.getByteArray();
      int offset = arg0Ptr.getStartOffset();
      // The first byte of the argument's bytes is its type tag. A DOUBLE argument, for example,
      // resolves to the shared "number" array, while DATE, which is absent from the map, yields
      // null. The MISSING and NULL entries are used only when the checks above did not return.
      ATypeTag tt = ATypeTag.VALUE_TYPE_MAPPING[bytes[offset]];
      byte[] resultBytes = TYPE_NAME_MAP.get(tt);
      if (resultBytes != null) {
          resultPointable.set(resultBytes, 0, resultBytes.length);
      } else {
          PointableHelper.setNull(resultPointable);
      }
   }

   private static Map<ATypeTag, byte[]> initTypeNameMap() {
         UTF8StringWriter utf8Writer = new UTF8StringWriter();
         Map<ATypeTag, byte[]> map = new EnumMap<>(ATypeTag.class);
         map.put(ATypeTag.MISSING, toBytes("missing", utf8Writer));
         map.put(ATypeTag.NULL, toBytes("null", utf8Writer));
         map.put(ATypeTag.ARRAY, toBytes("array", utf8Writer));
         map.put(ATypeTag.OBJECT, toBytes("object", utf8Writer));
         map.put(ATypeTag.BOOLEAN, toBytes("boolean", utf8Writer));
         map.put(ATypeTag.STRING, toBytes("string", utf8Writer));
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
    * Returns the string type tag byte followed by the writer's encoding of value, which is the
    * same layout evaluate hands back as its result. The in-memory stream does not throw
    * IOException, so the catch path is not expected to run.
    */
   private static byte[] toBytes(String value, UTF8StringWriter utf8Writer) {
      try {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(baos);
          out.writeByte(ATypeTag.SERIALIZED_STRING_TYPE_TAG);
          utf8Writer.writeUTF8(value, out);
          return baos.toByteArray();
      } catch (IOException e) {
          throw new IllegalStateException(e);
      }
  }

   // Package-visible entry point for the factory; the second argument is unused.
   TypeNameDescriptor$_EvaluatorGen(final IScalarEvaluator eval0, final TypeNameDescriptor$_InnerGen unused) {
      this(eval0);
      this.typeChecker = new TypeChecker();
   }
}
