/*
 * Reads or writes exactly one JSON document and keeps Gson's tree types as the in-memory form.
 * readDocument decodes the stream as strict UTF-8, hands the token stream to the recursive read,
 * then insists the input ends there. writeDocument walks a tree through the recursive write into
 * one compact string. Both walks share the MAX_DEPTH limit, and both turn Gson's unchecked errors
 * into IOException, so callers handle a single exception type.
 */
package net.albevia.turtlecore.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Reads and writes one JSON document under strict rules: UTF-8 only, no comments, NaN or other
 * lenient syntax, no duplicate keys, nothing after the document, and bounded nesting.
 */
public final class StrictJson {
    /**
     * The root is depth 0 and each object or array level adds one, so any value at depth 513 is
     * refused; this also bounds the recursion in read and write.
     */
    private static final int MAX_DEPTH = 512;

    /**
     * Throwing here means even a reflective call cannot create an instance.
     */
    private StrictJson() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static JsonElement readDocument(InputStream stream) throws IOException {
        // With REPORT, invalid UTF-8 bytes raise a CharacterCodingException, which is an
        // IOException, instead of being silently replaced.
        var decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        // Closing the JsonReader closes the InputStreamReader and with it the caller's stream.
        try (JsonReader reader = new JsonReader(new InputStreamReader(stream, decoder))) {
            reader.setLenient(false);
            JsonElement document = read(reader, 0);
            // A second top-level value or trailing junk fails here, or earlier inside peek as a
            // malformed-JSON error caught below.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("Unexpected content after the JSON document at " + reader.getPath());
            }
            return document;
        } catch (MalformedJsonException error) {
            // String.valueOf keeps a null message from throwing; the rewrite drops Gson's advice
            // to switch on lenient mode.
            throw new IOException(String.valueOf(error.getMessage()).replace(
                    "Use JsonReader.setLenient(true) to accept malformed JSON", "Malformed JSON"), error);
        } catch (IllegalStateException | NumberFormatException error) {
            // Gson reports some syntax errors as unchecked exceptions.
            throw new IOException(error.getMessage(), error);
        }
    }

    /** Writes compact JSON; NaN and infinite numbers are refused. */
    public static String writeDocument(JsonElement document) throws IOException {
        // setSerializeNulls makes members holding JsonNull appear as "key":null rather than being
        // dropped; the strict writer throws IllegalArgumentException on NaN or infinity, which the
        // catch turns into IOException.
        StringWriter text = new StringWriter();
        try (JsonWriter writer = new JsonWriter(text)) {
            writer.setLenient(false);
            writer.setSerializeNulls(true);
            write(writer, document, 0);
        } catch (IllegalArgumentException | IllegalStateException error) {
            throw new IOException(error.getMessage(), error);
        }
        return text.toString();
    }

    private static JsonElement read(JsonReader reader, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("JSON nesting exceeds " + MAX_DEPTH + " levels");
        switch (reader.peek()) {
            case BEGIN_OBJECT -> {
                JsonObject object = new JsonObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    // The check must come before add, because JsonObject.add would replace the
                    // earlier value and let the last duplicate win.
                    if (object.has(key)) throw new IOException("Duplicate key at " + reader.getPath());
                    object.add(key, read(reader, depth + 1));
                }
                reader.endObject();
                return object;
            }
            case BEGIN_ARRAY -> {
                JsonArray array = new JsonArray();
                reader.beginArray();
                while (reader.hasNext()) array.add(read(reader, depth + 1));
                reader.endArray();
                return array;
            }
            case STRING -> {
                return new JsonPrimitive(reader.nextString());
            }
            case NUMBER -> {
                // The raw number text goes straight into BigDecimal, so 12345678901234567890 or
                // 0.1000000000000000055 stay exact instead of being rounded through double.
                return new JsonPrimitive(new BigDecimal(reader.nextString()));
            }
            case BOOLEAN -> {
                return new JsonPrimitive(reader.nextBoolean());
            }
            case NULL -> {
                reader.nextNull();
                return JsonNull.INSTANCE;
            }
            // Reached for tokens that cannot start a value, such as a name or end marker.
            default -> throw new IOException("Unexpected JSON token at " + reader.getPath());
        }
    }

    private static void write(JsonWriter writer, JsonElement element, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("JSON nesting exceeds " + MAX_DEPTH + " levels");
        // A Java null element is written the same way as JsonNull.
        if (element == null || element.isJsonNull()) {
            writer.nullValue();
        } else if (element.isJsonObject()) {
            writer.beginObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                writer.name(entry.getKey());
                write(writer, entry.getValue(), depth + 1);
            }
            writer.endObject();
        } else if (element.isJsonArray()) {
            writer.beginArray();
            for (JsonElement item : element.getAsJsonArray()) write(writer, item, depth + 1);
            writer.endArray();
        } else {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            // Numbers go through writer.value(Number), where strict mode refuses NaN and
            // infinities; anything else that is not a boolean or number is written as its string
            // form.
            if (primitive.isBoolean()) writer.value(primitive.getAsBoolean());
            else if (primitive.isNumber()) writer.value(primitive.getAsNumber());
            else writer.value(primitive.getAsString());
        }
    }
}
