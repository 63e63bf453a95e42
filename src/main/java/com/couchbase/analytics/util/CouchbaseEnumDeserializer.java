/*
 * Jackson deserializer that maps JSON text back to the enum constant whose single @JsonValue
 * method returns that text. The constructor finds the annotated method among the public methods,
 * invokes it on each constant and fills valueMap once; deserialize then reads one tree node and
 * looks its text up in that map.
 */
package com.couchbase.analytics.util;

import com.couchbase.client.deps.com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CouchbaseEnumDeserializer<T> extends StdDeserializer<T> {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, T> valueMap = new HashMap<>();

    public CouchbaseEnumDeserializer(Class<T> valueClass) {
        super(valueClass);
        List<Method> valueMethods = Stream.of(valueClass.getMethods())
                .filter(m -> m.getAnnotation(JsonValue.class) != null).collect(Collectors.toList());
        // Exactly one annotated public method is accepted; none or several throw
        // IllegalArgumentException.
        if (valueMethods.size() > 1) {
            throw new IllegalArgumentException(
                    "ambiguous @" + JsonValue.class.getName() + " annotated method for " + valueClass.getName());
        } else if (valueMethods.isEmpty()) {
            throw new IllegalArgumentException(
                    "did not find @" + JsonValue.class.getName() + " annotated method for " + valueClass.getName());
        }
        final T[] values = valueClass.getEnumConstants();
        Stream.of(values).forEach(jsonValue -> {
            try {
                // The method must return a String. Constants are visited in declaration order, so
                // if A and B both return "x", "x" maps to B.
                valueMap.put((String) valueMethods.get(0).invoke(jsonValue), jsonValue);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        final JsonNode node = p.getCodec().readTree(p);
        // Text with no matching constant yields null rather than an error; a numeric node such as
        // 5 is looked up as "5".
        return valueMap.get(node.asText());
    }

    /**
     * Blocks Java serialization of this deserializer.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        throw new UnsupportedOperationException("do not serialize");
    }

}
