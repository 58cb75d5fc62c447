/*
 * Wraps one Gson element with the JSON path it was found at, so decoders can step into object
 * members and pass each codec the path its errors should carry. Every path it builds comes from
 * JsonIssue.child, and any step into a member first requires the wrapped value to be a JSON
 * object.
 */
package net.albevia.turtlecore.data.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A JSON element together with its path, for hand-written decoders. */
public final class JsonInput {
    private final JsonElement value;
    private final String path;

    public JsonInput(JsonElement value, String path) {
        this.value = value;
        this.path = path;
    }

    public JsonElement value() {
        return value;
    }

    public String path() {
        return path;
    }

    /** A missing member gives an input holding null, which codecs report as a missing field. */
    public JsonInput field(String name) {
        // Gson gives a Java null here only when the member is absent, so the child path is still
        // built and reported by whatever codec reads it.
        return new JsonInput(object().get(name), JsonIssue.child(path, name));
    }

    public String readString() {
        return JsonCodecs.STRING.decode(value, path);
    }

    public <T> T readField(String name, JsonCodec<T> codec, T fallback) {
        JsonInput field = field(name);
        // An explicit JSON null is a JsonNull element rather than a Java null, so it reaches the
        // codec instead of taking the fallback.
        return field.value == null ? fallback : codec.decode(field.value, field.path);
    }

    /** Members in document order. */
    public Set<Map.Entry<String, JsonInput>> getMembers() {
        Set<Map.Entry<String, JsonInput>> members = new LinkedHashSet<>();
        for (Map.Entry<String, JsonElement> entry : object().entrySet()) {
            members.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(),
                    new JsonInput(entry.getValue(), JsonIssue.child(path, entry.getKey()))));
        }
        // Callers get a read-only view, and each entry is immutable as well.
        return Collections.unmodifiableSet(members);
    }

    private JsonObject object() {
        // A Java null value, as left by field() for an absent member, fails here the same way as a
        // non-object does.
        if (value == null || !value.isJsonObject()) throw JsonCodecs.expected(path, "an object", value);
        return value.getAsJsonObject();
    }
}
