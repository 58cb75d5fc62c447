/*
 * JsonCodec converts between JSON and typed values and wraps one codec in another. map and
 * validate each return an anonymous codec that delegates to the one they were called on. In map
 * the encode direction runs the encoder first, then the inner codec, then the decoder on the inner
 * codec's result. The text and file helpers parse through StrictJson and decode at the root path
 * "$". A private read turns parse and validation failures into IOExceptions whose messages start
 * with a source prefix.
 */
package net.albevia.turtlecore.data.json;

import com.google.gson.JsonElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Function;

import net.albevia.turtlecore.data.StrictJson;

/**
 * Two-way conversion between JSON and a value. decode reports problems at the given path;
 * encodeValue returns the JSON together with the value that JSON decodes to.
 */
public interface JsonCodec<T> {
    T decode(JsonElement json, String path);

    JsonElement encode(T value);

    Encoded<T> encodeValue(T value);

    record Encoded<T>(JsonElement json, T value) {}

    default T decode(JsonElement json) {
        return decode(json, "$");
    }

    /**
     * An IllegalArgumentException from either function becomes a validation error at the path
     * being read (decode) or at "$" (encode).
     */
    default <U> JsonCodec<U> map(Function<? super T, ? extends U> decoder, Function<? super U, ? extends T> encoder) {
        // Captures the outer codec under its own name, because inside the anonymous class below
        // `this` means the new codec.
        JsonCodec<T> codec = this;
        return new JsonCodec<>() {
            @Override
            public U decode(JsonElement json, String path) {
                T value = codec.decode(json, path);
                try {
                    return decoder.apply(value);
                } catch (IllegalArgumentException invalid) {
                    throw new JsonValidationException(path, String.valueOf(invalid.getMessage()));
                }
            }

            @Override
            public JsonElement encode(U value) {
                // Goes through encodeValue, so the null check and both conversions run the same
                // way for plain encoding.
                return encodeValue(value).json();
            }

            @Override
            public Encoded<U> encodeValue(U value) {
                // Null is rejected here, so the encoder function is never called with null.
                if (value == null) throw new JsonValidationException("$", "value cannot be null; omit optional fields instead");
                T raw;
                try {
                    raw = encoder.apply(value);
                } catch (IllegalArgumentException invalid) {
                    throw new JsonValidationException("$", String.valueOf(invalid.getMessage()));
                }
                // The inner codec encodes the raw value, and the decoder is applied to the value
                // that codec reports. The returned value is therefore what the JSON decodes back
                // to, not necessarily the value passed in.
                Encoded<T> encoded = codec.encodeValue(raw);
                try {
                    return new Encoded<>(encoded.json(), decoder.apply(encoded.value()));
                } catch (IllegalArgumentException invalid) {
                    throw new JsonValidationException("$", String.valueOf(invalid.getMessage()));
                }
            }
        };
    }

    /**
     * Runs the check after decoding and after encoding. Validation errors thrown by the check use
     * paths relative to the checked value ("$..."), and are re-rooted at the path being read.
     */
    default JsonCodec<T> validate(Consumer<? super T> check) {
        JsonCodec<T> codec = this;
        return new JsonCodec<>() {
            @Override
            public T decode(JsonElement json, String path) {
                return checked(codec.decode(json, path), path);
            }

            @Override
            public JsonElement encode(T value) {
                return encodeValue(value).json();
            }

            @Override
            public Encoded<T> encodeValue(T value) {
                // The check sees the inner codec's encoded value rather than the caller's input,
                // so encoding and decoding validate the same value.
                Encoded<T> encoded = codec.encodeValue(value);
                checked(encoded.value(), "$");
                return encoded;
            }

            private T checked(T value, String path) {
                try {
                    check.accept(value);
                } catch (JsonValidationException invalid) {
                    // A failure while checking at the root already carries root paths and is
                    // rethrown as is.
                    throw path.equals("$") ? invalid : invalid.at(path);
                } catch (IllegalArgumentException invalid) {
                    throw new JsonValidationException(path, String.valueOf(invalid.getMessage()));
                }
                return value;
            }
        };
    }

    default T readText(String text) throws IOException {
        return readTextValue(text).value();
    }

    default Encoded<T> readTextValue(String text) throws IOException {
        // An empty source adds no prefix, so text errors read as the bare message, such as "$.x:
        // reason".
        return read(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "");
    }

    default String writeText(T value) throws IOException {
        JsonElement json;
        try {
            json = encode(value);
        } catch (JsonValidationException | IllegalArgumentException invalid) {
            // Validation problems become IOExceptions, so callers of the text and file helpers
            // handle a single checked exception type.
            throw new IOException(invalid.getMessage(), invalid);
        }
        return StrictJson.writeDocument(json);
    }

    default T readFile(Path file) throws IOException {
        try (InputStream stream = Files.newInputStream(file)) {
            // The file path and a space start every parse or validation message for this file.
            return read(stream, file + " ").value();
        }
    }

    /** Encodes first, so an invalid value never replaces the file. Missing folders are created. */
    default void writeFile(Path file, T value) throws IOException {
        String text = writeText(value);
        // getParent is null for a bare file name, and then there is no folder to create.
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        // The text is written with a trailing line separator.
        Files.writeString(file, text + System.lineSeparator(), StandardCharsets.UTF_8);
    }

    private Encoded<T> read(InputStream stream, String source) throws IOException {
        JsonElement json;
        try {
            json = StrictJson.readDocument(stream);
        } catch (IOException invalid) {
            throw new IOException(source + invalid.getMessage(), invalid);
        }
        try {
            // Pairs the parsed JSON with the decoded value. readText and readFile keep only the
            // value.
            return new Encoded<>(json, decode(json, "$"));
        } catch (JsonValidationException | IllegalArgumentException invalid) {
            throw new IOException(source + invalid.getMessage(), invalid);
        }
    }
}
