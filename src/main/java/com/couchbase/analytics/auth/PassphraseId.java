/*
 * Wraps a UUID as a passphrase identifier, compared by value on that UUID and written to JSON as a
 * bare UUID string. Serializer writes the UUID's string form and Deserializer parses it back with
 * UUID.fromString, so a round trip gives an equal id. MixIn lets an ObjectMapper turn fields
 * declared as IPassphraseId into this class, but only once it has been registered on that mapper.
 */
package com.couchbase.analytics.auth;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

@JsonSerialize(using = PassphraseId.Serializer.class)
@JsonDeserialize(using = PassphraseId.Deserializer.class)
public class PassphraseId implements IPassphraseId {

    /**
     * Version tag checked during Java serialization of this id.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Must not be null: stringValue, equals, hashCode and the serializer all call methods on it.
     */
    private final UUID uuid;

    public PassphraseId(UUID uuid) {
        this.uuid = uuid;
    }

    public String stringValue() {
        return uuid.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses exact class comparison, so an instance of a subclass never equals a PassphraseId
        // even when the UUIDs match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PassphraseId that = (PassphraseId) o;
        return uuid.equals(that.uuid);
    }

    @Override
    public int hashCode() {
        // Based only on the UUID, which keeps it consistent with equals.
        return Objects.hash(uuid);
    }

    @Override
    public String toString() {
        return "PassphraseId{" + stringValue() + '}';
    }

    static class Serializer extends JsonSerializer<PassphraseId> {
        @Override
        public void serialize(PassphraseId passphraseId, JsonGenerator jsonGenerator,
                SerializerProvider serializerProvider) throws IOException {
            // Writes only the UUID text, not an object wrapper, which is the shape Deserializer
            // expects to read.
            jsonGenerator.writeString(passphraseId.uuid.toString());
        }
    }

    static class Deserializer extends JsonDeserializer<PassphraseId> {
        @Override
        public PassphraseId deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
                throws IOException {
            // Text that is not a valid UUID makes UUID.fromString throw IllegalArgumentException.
            return new PassphraseId(UUID.fromString(jsonParser.getText()));
        }
    }

    /**
     * <p>Deserializable MixIn that allows jackson to deserialize any field declared as {@link IPassphraseId} into
     * an instance of {@link PassphraseId}</p>
     *
     * <p><b>NB:</b> <u>someone must apply this mixin</u> to an {@code ObjectMapper}, e.g. via
     * {@code ObjectMapper#addMixIn}.</p>
     */
    @JsonDeserialize(as = PassphraseId.class, using = Deserializer.class)
    public interface MixIn {
    }
}
