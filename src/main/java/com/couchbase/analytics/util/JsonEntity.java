/*
 * Adapts a Jackson JsonNode into an Apache HttpClient entity that serializes the node with a
 * shared ObjectMapper whenever content is requested or written, so nothing is cached between
 * calls.
 */
package com.couchbase.analytics.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

public class JsonEntity extends AbstractHttpEntity {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private final JsonNode value;

    public JsonEntity(JsonNode value) {
        this.value = value;
    }

    @Override
    public boolean isRepeatable() {
        // Repeatable because each read serializes the same node again.
        return true;
    }

    @Override
    public long getContentLength() {
        // Returns -1 because the serialized size is unknown until the node is written.
        return -1;
    }

    @Override
    public InputStream getContent() throws IOException, UnsupportedOperationException {
        // Buffers the whole serialized JSON in memory before returning a stream over it.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeTo(baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    @Override
    public void writeTo(OutputStream outStream) throws IOException {
        OBJECT_MAPPER.writeValue(outStream, value);
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
