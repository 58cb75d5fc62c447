/*
 * Builds `JsonCodec` instances that turn Gson trees into Java values and back, reporting failures
 * as `JsonValidationException`s tied to a field path rooted at "$". Each encode returns an
 * `Encoded` pair: the JSON plus the canonical value, obtained either by decoding the produced JSON
 * again or by rebuilding the value from its encoded parts. List, dictionary and free-form payload
 * decoders keep going after a bad element and collect issues, stopping once 64 have been gathered,
 * while the encoders stop at the first error and re-anchor it under the element's path. Free-form
 * payloads become immutable `PayloadMap`/`PayloadList` trees that cache a `Shape`, so
 * `copyFiniteObject` and `copyTypedObject` can reuse them without walking them again.
 */
package net.albevia.turtlecore.data.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.albevia.turtlecore.data.json.JsonCodec.Encoded;

/**
 * Field conversions with path-aware validation.
 */
public final class JsonCodecs {
    /**
     * Payload reading, writing and copying start at depth 0 and reject any depth above 32, so 33
     * levels fit.
     */
    private static final int MAX_PAYLOAD_DEPTH = 32;
    /**
     * Checked against the array or object size before any element is read or written.
     */
    private static final int MAX_PAYLOAD_ENTRIES = 65_536;

    /**
     * Only string primitives pass, so the number 5 or the boolean true is refused rather than
     * turned into text, and a null element is reported as a missing field.
     */
    public static final JsonCodec<String> STRING = of((json, field) -> {
        if (json == null || !json.isJsonPrimitive() || !json.getAsJsonPrimitive().isString()) {
            throw expected(field, "a string", json);
        }
        return json.getAsString();
    }, JsonPrimitive::new);

    public static final JsonCodec<Integer> RGB = STRING.map(JsonValues::parseColor, JsonValues::formatColor);

    public static final JsonCodec<Boolean> BOOLEAN = of((json, field) -> {
        if (json == null || !json.isJsonPrimitive() || !json.getAsJsonPrimitive().isBoolean())
            throw expected(field, "a boolean", json);
        return json.getAsBoolean();
    }, JsonPrimitive::new);

    /**
     * The bounds span every finite float, so only a number whose float conversion is infinite,
     * such as 1e39, can fall outside them.
     */
    public static final JsonCodec<Float> FLOAT = floatRange(-Float.MAX_VALUE, Float.MAX_VALUE);
    public static final JsonCodec<Integer> INTEGER = integer(Integer.MIN_VALUE, Integer.MAX_VALUE);
    public static final JsonCodec<Double> DOUBLE = decimal(-Double.MAX_VALUE, Double.MAX_VALUE);

    /**
     * Decoding yields String, Boolean, BigDecimal or immutable PayloadList/PayloadMap trees;
     * encoding accepts strings, booleans, any Number, String-keyed maps and lists, and returns the
     * canonical tree built by writeValue.
     */
    public static final JsonCodec<Object> VALUE = new JsonCodec<>() {
        @Override
        public Object decode(JsonElement json, String field) {
            return readValue(json, field, 0);
        }

        @Override
        public JsonElement encode(Object value) {
            return encodeValue(value).json();
        }

        @Override
        public Encoded<Object> encodeValue(Object value) {
            return writeValue(value, "$", 0);
        }
    };

    public static final JsonCodec<ResourceLocation> RESOURCE_LOCATION = STRING.map(JsonValues::parseResource, ResourceLocation::toString);

    public static final JsonCodec<String> RESOURCE_TEXT = STRING.validate(JsonValues::parseResource);
    public static final JsonCodec<String> KEY = STRING.validate(JsonValues::validateKey);

    /**
     * Defers building the real codec until first use, so codecs that refer to each other can be
     * declared as static fields in any order.
     */
    public static <T> JsonCodec<T> lazy(Supplier<? extends JsonCodec<T>> supplier) {
        Objects.requireNonNull(supplier, "Codec factory is required");
        return new JsonCodec<>() {
            private volatile JsonCodec<T> delegate;
            // Read and written only under the monitor; because that lock is reentrant, a supplier
            // that calls back into this codec on the same thread gets through and is caught here
            // as a cycle.
            private boolean constructing;

            private JsonCodec<T> delegate() {
                // A single volatile read, so once the delegate is published no lock is taken.
                JsonCodec<T> existing = delegate;
                if (existing != null) return existing;
                synchronized (this) {
                    if (delegate == null) {
                        if (constructing)
                            throw new IllegalStateException("Cyclic codec construction");
                        constructing = true;
                        try {
                            delegate = Objects.requireNonNull(supplier.get(), "Codec factory returned null");
                        } finally {
                            // Reset in finally so a supplier that throws leaves no stale flag; a
                            // later call then retries construction instead of reporting a false
                            // cycle.
                            constructing = false;
                        }
                    }
                    return delegate;
                }
            }

            @Override
            public T decode(JsonElement json, String field) {
                return delegate().decode(json, field);
            }

            @Override
            public JsonElement encode(T value) {
                return delegate().encode(value);
            }

            @Override
            public Encoded<T> encodeValue(T value) {
                return delegate().encodeValue(value);
            }
        };
    }

    public static String enumName(Enum<?> value) {
        // Locale.ROOT keeps the result independent of the default locale, so ITEM_FRAME always
        // becomes item_frame.
        if (value == null) throw new JsonValidationException("$", "enum value is required");
        return value.name().toLowerCase(Locale.ROOT);
    }

    public static <E extends Enum<E>> E enumValue(Class<E> type, String id) {
        // Linear scan over lower-cased names, so "ITEM_FRAME" matches nothing; a null id also
        // matches nothing and ends in the IllegalArgumentException.
        for (E value : type.getEnumConstants())
            if (enumName(value).equals(id)) return value;
        throw new IllegalArgumentException("Unknown " + type.getSimpleName() + ": " + id);
    }

    public static <E extends Enum<E>> JsonCodec<E> enumeration(Class<E> type) {
        return STRING.map(value -> enumValue(type, value), JsonCodecs::enumName);
    }

    /**
     * Wraps the string-keyed dictionary and converts each property name through keyCodec; size
     * limits and value issues come from the inner codec, but a key that fails to decode stops the
     * whole decode at once.
     */
    public static <K, V> JsonCodec<Map<K, V>> dictionary(JsonCodec<K> keyCodec, JsonCodec<V> valueCodec, int max) {
        Objects.requireNonNull(keyCodec, "Dictionary key codec is required");
        JsonCodec<Map<String, V>> entries = dictionary(valueCodec, max);
        return ofEncoded((json, field) -> {
            Map<K, V> result = new LinkedHashMap<>();
            entries.decode(json, field).forEach((encodedKey, value) -> {
                // The property name is wrapped as a string primitive, so the key codec sees it
                // exactly as it would see a JSON string value.
                K key = keyCodec.decode(new JsonPrimitive(encodedKey), JsonIssue.child(field, encodedKey));
                // Two different property names can decode to an equal key; the second one is
                // refused here.
                if (result.containsKey(key))
                    throw new JsonValidationException(JsonIssue.child(field, encodedKey), "duplicate dictionary key");
                result.put(key, value);
            });
            return Collections.unmodifiableMap(result);
        }, value -> {
            // Limit checked on the input map before any entry is encoded.
            if (value.size() > max)
                throw new JsonValidationException("$", "object exceeds " + max + " fields");
            JsonObject json = new JsonObject();
            Map<K, V> result = new LinkedHashMap<>();
            for (var entry : value.entrySet()) {
                Encoded<K> encodedKey = keyCodec.encodeValue(entry.getKey());
                // The key codec must encode to a JSON string; any other element fails this STRING
                // check.
                String text = STRING.decode(encodedKey.json());
                // Checks both the text and the canonical key, so two keys that print the same
                // text, or that canonicalize to one value, are refused.
                if (json.has(text) || result.containsKey(encodedKey.value()))
                    throw new JsonValidationException(JsonIssue.child("$", text), "duplicate encoded dictionary key");
                try {
                    Encoded<V> encoded = valueCodec.encodeValue(entry.getValue());
                    json.add(text, encoded.json());
                    result.put(encodedKey.value(), encoded.value());
                } catch (JsonValidationException exception) {
                    // Value errors are re-anchored under the key's path.
                    throw exception.at(JsonIssue.child("$", text));
                }
            }
            return new Encoded<>(json, Collections.unmodifiableMap(result));
        });
    }

    /**
     * Builder receives a codec that refers back to itself, allowing nested structures; depth is
     * limited per thread on decode, and on encode by the number of instances open at once.
     */
    public static <T> JsonCodec<T> recursive(Function<JsonCodec<T>, JsonCodec<T>> builder, int maxDepth) {
        if (maxDepth < 0) throw new IllegalArgumentException("Negative codec depth limit");
        AtomicReference<JsonCodec<T>> delegate = new AtomicReference<>();
        JsonCodec<T> recursive = new JsonCodec<>() {
            // A per-thread counter, so decodes running on different threads do not add to each
            // other's depth.
            private final ThreadLocal<Integer> reading = ThreadLocal.withInitial(() -> 0);
            // An identity set, so equal but distinct nodes may nest, while the same instance
            // reappearing inside itself counts as a cycle.
            private final ThreadLocal<Set<T>> writing = ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

            @Override
            public T decode(JsonElement json, String field) {
                int depth = reading.get();
                // With maxDepth 2 the nested calls see 0, 1 and 2 and pass; a fourth nested call
                // sees 3 and throws, so maxDepth + 1 levels decode.
                if (depth > maxDepth)
                    throw new JsonValidationException(field, "recursive value exceeds " + maxDepth + " levels");
                reading.set(depth + 1);
                try {
                    return delegate.get().decode(json, field);
                } finally {
                    // At the outermost level the thread-local entry is removed, so threads keep no
                    // entry between decodes; inner levels restore the caller's depth.
                    if (depth == 0) reading.remove(); else reading.set(depth);
                }
            }

            @Override
            public JsonElement encode(T value) {
                return encodeValue(value).json();
            }

            @Override
            public Encoded<T> encodeValue(T value) {
                Set<T> active = writing.get();
                // With maxDepth 1, the first call adds to an empty set and the second to a set of
                // size 1; the third sees size 2 and throws, so maxDepth + 1 levels encode.
                if (active.size() > maxDepth || !active.add(value))
                    throw new JsonValidationException("$", "cyclic or excessively nested recursive value");
                try {
                    return delegate.get().encodeValue(value);
                } finally {
                    // Removal in finally keeps the set accurate after a failed encode, so a later
                    // encode of the same instance is not taken for a cycle.
                    active.remove(value);
                    if (active.isEmpty()) writing.remove();
                }
            }
        };
        // The builder must only capture the codec it is given; the delegate is set only after it
        // returns.
        delegate.set(Objects.requireNonNull(builder.apply(recursive)));
        return recursive;
    }

    /**
     * Decodes a JSON object into an insertion-ordered read-only map and encodes maps back with the
     * same limit; decoding collects issues from all entries, encoding stops at the first bad
     * value.
     */
    public static <T> JsonCodec<Map<String, T>> dictionary(JsonCodec<T> value, int max) {
        Objects.requireNonNull(value, "Dictionary element codec is required");
        if (max < 0) throw new IllegalArgumentException("Negative dictionary limit");
        return ofEncoded((json, field) -> {
            if (json == null || !json.isJsonObject())
                throw expected(field, "an object", json);
            // The field count is checked before any value is decoded, so an oversized object costs
            // no element work.
            if (json.getAsJsonObject().size() > max)
                throw new JsonValidationException(field, "object exceeds " + max + " fields");
            Map<String, T> result = new LinkedHashMap<>();
            List<JsonIssue> issues = new ArrayList<>();
            for (var entry : json.getAsJsonObject().entrySet()) {
                // Stops once 64 issues are gathered; a single failing entry can add several, so
                // the final count can exceed 64.
                if (issues.size() >= 64) break;
                try {
                    result.put(entry.getKey(), value.decode(entry.getValue(), JsonIssue.child(field, entry.getKey())));
                } catch (JsonValidationException exception) {
                    issues.addAll(exception.getIssues());
                }
            }
            if (!issues.isEmpty()) throw new JsonValidationException(issues);
            return Collections.unmodifiableMap(result);
        }, input -> {
            if (input.size() > max)
                throw new JsonValidationException("$", "object exceeds " + max + " fields");
            JsonObject result = new JsonObject();
            Map<String, T> decoded = new LinkedHashMap<>();
            for (var entry : input.entrySet()) {
                // A map that allows null keys would otherwise produce a property with no name, so
                // null keys are refused.
                if (entry.getKey() == null)
                    throw new JsonValidationException("$", "object keys must be non-null strings");
                try {
                    Encoded<T> encoded = value.encodeValue(entry.getValue());
                    result.add(entry.getKey(), encoded.json());
                    decoded.put(entry.getKey(), encoded.value());
                } catch (JsonValidationException exception) {
                    // Re-anchors the value's error under its key.
                    throw exception.at(JsonIssue.child("$", entry.getKey()));
                }
            }
            return new Encoded<>(result, Collections.unmodifiableMap(decoded));
        });
    }

    public static JsonCodec<Integer> integer(int min, int max) {
        if (min > max) throw new IllegalArgumentException("Inverted integer bounds");
        return of((json, field) -> {
            int number;
            try {
                // intValueExact rejects fractions and overflow: 2.5 and 3000000000 fail, while 2.0
                // passes as 2.
                number = number(json, field).intValueExact();
            } catch (ArithmeticException exception) {
                throw expected(field, "a whole 32-bit integer", json);
            }
            if (!JsonValues.isInRange(number, min, max))
                throw expected(field, "an integer in [" + min + ", " + max + "]", json);
            return number;
        }, JsonPrimitive::new);
    }

    public static JsonCodec<Double> decimal(double min, double max) {
        // Bounds must be finite and ordered, which keeps the range text in error messages
        // meaningful.
        if (!Double.isFinite(min) || !Double.isFinite(max) || min > max)
            throw new IllegalArgumentException("Invalid decimal bounds");
        return of((json, field) -> {
            // Converting to double can lose precision, and a literal such as 1e400 becomes
            // infinity before the range check.
            double number = number(json, field).doubleValue();
            if (!JsonValues.isInRange(number, min, max))
                throw expected(field, "a finite number in [" + min + ", " + max + "]", json);
            return number;
        }, JsonPrimitive::new);
    }

    public static JsonCodec<String> choice(String... allowed) {
        // Set.of throws on duplicate or null entries, so those fail when the codec is built; with
        // no arguments every string is refused.
        Set<String> lookup = Set.of(allowed);
        if (allowed.length == 1) {
            String value = allowed[0];
            JsonPrimitive literal = new JsonPrimitive(value);
            return of((json, field) -> {
                // Compares the whole element with a string primitive, so a number, an object or a
                // missing field all fail with the same message.
                if (!literal.equals(json))
                    throw expected(field, "the string " + value, json);
                return value;
            }, JsonPrimitive::new);
        }
        return of((json, field) -> {
            String value = STRING.decode(json, field);
            if (!lookup.contains(value))
                throw expected(field, "one of " + String.join(", ", allowed), json);
            return value;
        }, JsonPrimitive::new);
    }

    public static JsonCodec<Float> floatRange(double min, double max) {
        // Bounds are narrowed to float before validation, so a bound of 1e40 becomes infinity and
        // is refused.
        float minimum = (float) min, maximum = (float) max;
        if (!Float.isFinite(minimum) || !Float.isFinite(maximum) || min > max)
            throw new IllegalArgumentException("Invalid float bounds");
        return of((json, field) -> {
            float value = number(json, field).floatValue();
            if (!JsonValues.isInRange(value, minimum, maximum))
                throw expected(field, "a finite float in [" + min + ", " + max + "]", json);
            return value;
        }, value -> new JsonPrimitive((double)value));
    }

    public static <T> JsonCodec<List<T>> list(JsonCodec<T> element, int max) {
        Objects.requireNonNull(element, "List element codec is required");
        if (max < 0) throw new IllegalArgumentException("Negative list limit");
        return ofEncoded((json, field) -> {
            if (json == null || !json.isJsonArray()) throw expected(field, "an array", json);
            JsonArray array = json.getAsJsonArray();
            if (array.size() > max)
                throw new JsonValidationException(field, "array exceeds " + max + " entries");
            List<T> result = new ArrayList<>();
            List<JsonIssue> issues = new ArrayList<>();
            // Stops once 64 issues are gathered, the same cap used by the dictionary decoder.
            for (int i = 0; i < array.size() && issues.size() < 64; i++) {
                try {
                    // Element paths append the index, so with field "$" the third element is
                    // reported at "$[2]".
                    result.add(element.decode(array.get(i), field + "[" + i + "]"));
                } catch (JsonValidationException exception) {
                    issues.addAll(exception.getIssues());
                }
            }
            if (!issues.isEmpty()) throw new JsonValidationException(issues);
            // List.copyOf returns an immutable list and throws on null elements, so an element
            // codec that returns null fails here.
            return List.copyOf(result);
        }, input -> {
            if (input.size() > max)
                throw new JsonValidationException("$", "array exceeds " + max + " entries");
            JsonArray result = new JsonArray();
            List<T> decoded = new ArrayList<>();
            for (int i = 0; i < input.size(); i++) {
                try {
                    Encoded<T> encoded = element.encodeValue(input.get(i));
                    result.add(encoded.json());
                    decoded.add(encoded.value());
                } catch (JsonValidationException exception) {
                    // Re-anchors the element's error at its index under the root path.
                    throw exception.at("$[" + i + "]");
                }
            }
            return new Encoded<>(result, List.copyOf(decoded));
        });
    }

    /**
     * The encoder's JSON is decoded again at "$", so the returned value is canonical and the
     * decoder's checks also run on encode: with integer(0, 10), encoding 11 produces JSON 11 and
     * then fails the range check.
     */
    public static <T> JsonCodec<T> of(BiFunction<JsonElement, String, T> decode, Function<T, JsonElement> encode) {
        Objects.requireNonNull(encode, "Codec encoder is required");
        return ofEncoded(decode, value -> {
            JsonElement json = encode.apply(value);
            return new Encoded<>(json, decode.apply(json, "$"));
        });
    }

    /**
     * Decoding passes straight through; encoding refuses null, and a ClassCastException raised by
     * a value of the wrong runtime type becomes a validation error.
     */
    private static <T> JsonCodec<T> ofEncoded(
            BiFunction<JsonElement, String, T> decode,
            Function<T, Encoded<T>> encode
    ) {
        Objects.requireNonNull(decode, "Codec decoder is required");
        Objects.requireNonNull(encode, "Codec encoder is required");
        return new JsonCodec<>() {
            @Override
            public T decode(JsonElement json, String field) {
                return decode.apply(json, field);
            }

            @Override
            public JsonElement encode(T value) {
                return encodeValue(value).json();
            }

            @Override
            public Encoded<T> encodeValue(T value) {
                // Null is refused before the encoder runs, so every codec built here reports it
                // with the same message; null JSON on decode is left to each decoder.
                if (value == null) {
                    throw new JsonValidationException("$", "value cannot be null; omit optional fields instead");
                }
                try {
                    return encode.apply(value);
                } catch (ClassCastException exception) {
                    throw new JsonValidationException("$", "value has the wrong type");
                }
            }
        };
    }

    /**
     * Decoding reads the string property named by key to pick a codec, then hands that codec the
     * whole element, including the discriminator.
     */
    public static <T> JsonCodec<T> dispatch(String key, Function<T, String> type, Function<String, JsonCodec<? extends T>> codecs) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(type);
        Objects.requireNonNull(codecs);
        return ofEncoded((json, field) -> {
            String value = new JsonInput(json, field).field(key).readString();
            JsonCodec<? extends T> codec = codecs.apply(value);
            // An id with no registered codec is reported at the discriminator's path.
            if (codec == null)
                throw new JsonValidationException(JsonIssue.child(field, key), "unknown type: " + value);
            return codec.decode(json, field);
        }, value -> encodeVariant(key, value, type, codecs));
    }

    /**
     * Picks the codec from the value's own type id and checks that the canonical result still
     * carries that id.
     */
    private static <T> Encoded<T> encodeVariant(
            String key,
            T value,
            Function<T, String> type,
            Function<String, JsonCodec<? extends T>> codecs
    ) {
        String id;
        try {
            id = type.apply(value);
        } catch (IllegalArgumentException exception) {
            // An IllegalArgumentException from the type function is reported at the
            // discriminator's path, keeping its message.
            throw new JsonValidationException(JsonIssue.child("$", key), exception.getMessage());
        }
        // The cast assumes the codec registered for an id accepts values whose type function
        // returns that id; otherwise a ClassCastException surfaces, which the ofEncoded wrapper
        // reports as the wrong type.
        @SuppressWarnings("unchecked")
        JsonCodec<T> codec = (JsonCodec<T>) codecs.apply(id);
        if (codec == null)
            throw new JsonValidationException(JsonIssue.child("$", key), "unknown type: " + id);
        Encoded<T> encoded = codec.encodeValue(value);
        // Re-derives the id from the canonical value; if the round trip turns the value into
        // another variant, the result is refused.
        if (!Objects.equals(id, type.apply(encoded.value())))
            throw new JsonValidationException(JsonIssue.child("$", key), "encoded type differs from selected type");
        return encoded;
    }

    public static JsonValidationException expected(String field, String expected, JsonElement actual) {
        String found = actual == null ? "missing field" : actual.toString();
        // A 150-character element is cut to its first 97 characters plus "...", giving exactly
        // 100.
        if (found.length() > 100) found = found.substring(0, 97) + "...";
        return new JsonValidationException(field, "expected " + expected + "; found " + found);
    }

    /**
     * Recursive reader behind VALUE: null is refused, primitives become Boolean, String or
     * BigDecimal, and containers become payload trees.
     */
    private static Object readValue(JsonElement json, String field, int depth) {
        if (depth > MAX_PAYLOAD_DEPTH)
            throw new JsonValidationException(field, "payload nesting exceeds " + MAX_PAYLOAD_DEPTH + " levels");
        if (json == null || json.isJsonNull())
            throw expected(field, "a non-null value", json);
        if (json.isJsonPrimitive()) {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isBoolean()) return primitive.getAsBoolean();
            if (primitive.isString()) return primitive.getAsString();
            // Every numeric leaf becomes a BigDecimal that keeps the literal's scale, so 1 and 1.0
            // stay distinct values.
            return number(json, field);
        }
        List<JsonIssue> issues = new ArrayList<>();
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            if (array.size() > MAX_PAYLOAD_ENTRIES)
                throw new JsonValidationException(field, "array exceeds " + MAX_PAYLOAD_ENTRIES + " entries");
            List<Object> result = new ArrayList<>(array.size());
            // Stops once 64 issues are gathered, as in the typed list decoder.
            for (int i = 0; i < array.size() && issues.size() < 64; i++) {
                try {
                    result.add(readValue(array.get(i), field + "[" + i + "]", depth + 1));
                } catch (JsonValidationException exception) {
                    issues.addAll(exception.getIssues());
                }
            }
            if (!issues.isEmpty()) throw new JsonValidationException(issues);
            // The payload wrapper computes its Shape now, so later copies can reuse the tree
            // without walking it.
            return new PayloadList(result);
        } else {
            JsonObject object = json.getAsJsonObject();
            if (object.size() > MAX_PAYLOAD_ENTRIES)
                throw new JsonValidationException(field, "object exceeds " + MAX_PAYLOAD_ENTRIES + " fields");
            Map<String, Object> result = new LinkedHashMap<>();
            for (var entry : object.entrySet()) {
                if (issues.size() >= 64) break;
                try {
                    result.put(entry.getKey(), readValue(entry.getValue(), JsonIssue.child(field, entry.getKey()), depth + 1));
                } catch (JsonValidationException exception) {
                    issues.addAll(exception.getIssues());
                }
            }
            if (!issues.isEmpty()) throw new JsonValidationException(issues);
            return new PayloadMap(result);
        }
    }

    /**
     * Recursive writer behind VALUE; unlike readValue it stops at the first error instead of
     * collecting issues.
     */
    private static Encoded<Object> writeValue(Object value, String field, int depth) {
        if (depth > MAX_PAYLOAD_DEPTH)
            throw new JsonValidationException(field, "payload nesting exceeds " + MAX_PAYLOAD_DEPTH + " levels");
        if (value instanceof String text)
            return new Encoded<>(new JsonPrimitive(text), text);
        if (value instanceof Boolean bool)
            return new Encoded<>(new JsonPrimitive(bool), bool);
        if (value instanceof Number number) {
            // Any Number goes through a JSON primitive and number(), so Integer 5 becomes
            // BigDecimal 5 and Double.NaN is refused as not finite.
            BigDecimal canonical = number(new JsonPrimitive(number), field);
            return new Encoded<>(new JsonPrimitive(canonical), canonical);
        }
        if (value instanceof Map<?, ?> map) {
            if (map.size() > MAX_PAYLOAD_ENTRIES)
                throw new JsonValidationException(field, "object exceeds " + MAX_PAYLOAD_ENTRIES + " fields");
            JsonObject json = new JsonObject();
            Map<String, Object> result = new LinkedHashMap<>();
            // The first non-String key aborts the write, reported at the map's own path.
            map.forEach((key, item) -> {
                if (!(key instanceof String text))
                    throw new JsonValidationException(field, "object keys must be strings");
                Encoded<Object> encoded = writeValue(item, JsonIssue.child(field, text), depth + 1);
                json.add(text, encoded.json());
                result.put(text, encoded.value());
            });
            return new Encoded<>(json, new PayloadMap(result));
        }
        if (value instanceof List<?> list) {
            if (list.size() > MAX_PAYLOAD_ENTRIES)
                throw new JsonValidationException(field, "array exceeds " + MAX_PAYLOAD_ENTRIES + " entries");
            JsonArray json = new JsonArray();
            List<Object> result = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                Encoded<Object> encoded = writeValue(list.get(i), field + "[" + i + "]", depth + 1);
                json.add(encoded.json());
                result.add(encoded.value());
            }
            return new Encoded<>(json, new PayloadList(result));
        }
        // Null and any type not handled above end here.
        throw new JsonValidationException(field, "unsupported or null payload value");
    }

    /** Copies finite JSON objects into immutable, JSON-compatible payloads. */
    public static Map<String, Object> copyFiniteObject(Map<String, Object> source) {
        // A prebuilt payload is reused only when its shape shows every leaf to be a JSON value and
        // a finite BigDecimal; anything else is rebuilt, and non-finite numbers or non-JSON leaves
        // are refused.
        return objectCopy(source, PayloadKind.FINITE);
    }

    static Map<String, Object> copyTypedObject(Map<String, Object> source) {
        // Every prebuilt payload is reused as is, standard boxed numbers are kept unchanged
        // (including non-finite doubles), and any non-null object leaf is accepted.
        return objectCopy(source, PayloadKind.TYPED);
    }

    static boolean isObjectValue(Object value) {
        // Only maps built by this class count, so a plain HashMap returns false.
        return value instanceof PayloadMap;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> objectListValue(Object value) {
        // Returns the payload list itself, viewed as maps, only when every element is a
        // PayloadMap; an empty payload list qualifies, since allMatch over no elements is true.
        return value instanceof PayloadList list && list.objects
                ? (List<Map<String, Object>>) (List<?>) list : null;
    }

    private static Map<String, Object> objectCopy(Map<String, Object> source, PayloadKind kind) {
        // A null source is reported at the root as a validation error rather than left to fail
        // later.
        if (source == null) throw new JsonValidationException("$", "missing definition object");
        @SuppressWarnings("unchecked")
        Map<String, Object> copy = (Map<String, Object>) copyValue(source, "$", 0, kind);
        return copy;
    }

    private enum PayloadKind { FINITE, TYPED }

    /**
     * Implemented by PayloadMap and PayloadList, so copyValue can read the cached shape without
     * walking the tree.
     */
    private interface Payload {
        Shape shape();
    }

    private static Object copyValue(Object value, String field, int depth, PayloadKind kind) {
        if (depth > MAX_PAYLOAD_DEPTH)
            throw new JsonValidationException(field, "definition nesting exceeds " + MAX_PAYLOAD_DEPTH + " levels");
        if (value instanceof Payload payload) {
            Shape shape = payload.shape();
            // A payload at depth 30 with shape depth 3 reaches 33, which is above 32, so it is
            // refused before any reuse.
            if (depth + shape.depth() > MAX_PAYLOAD_DEPTH)
                throw new JsonValidationException(field, "definition nesting exceeds " + MAX_PAYLOAD_DEPTH + " levels");
            // && binds tighter than ||, so TYPED always reuses, while FINITE reuses only when all
            // three flags hold; a payload that is not reused falls through and is rebuilt as a Map
            // or List.
            if (kind == PayloadKind.TYPED || shape.json() && shape.finite() && shape.decimal())
                return value;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((key, item) -> {
                if (!(key instanceof String text))
                    throw new JsonValidationException(field, "definition keys must be strings");
                result.put(text, copyValue(item, JsonIssue.child(field, text), depth + 1, kind));
            });
            return new PayloadMap(result);
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++)
                result.add(copyValue(list.get(i), field + "[" + i + "]", depth + 1, kind));
            return new PayloadList(result);
        }
        if (value instanceof String || value instanceof Boolean)
            return value;
        if (value instanceof Number number) {
            if (kind == PayloadKind.FINITE && !Double.isFinite(number.doubleValue()))
                throw new JsonValidationException(field, "definition numbers must be finite");
            // TYPED keeps the standard boxed number types without normalizing them.
            if (kind == PayloadKind.TYPED && (number instanceof BigDecimal || number instanceof BigInteger
                    || number instanceof Double || number instanceof Float || number instanceof Integer
                    || number instanceof Long || number instanceof Short || number instanceof Byte))
                return number;
            // Other Number types such as AtomicInteger, and every FINITE number that has passed
            // the finiteness check, become BigDecimal through a JSON primitive.
            return number(new JsonPrimitive(number), field);
        }
        // FINITE refuses null and non-JSON objects; TYPED refuses only null and returns other
        // objects unchanged.
        if (value == null || kind == PayloadKind.FINITE)
            throw new JsonValidationException(field, "definition values must be non-null JSON values");
        return value;
    }

    /** Nesting depth and whether every leaf is a JSON value, a finite number and a BigDecimal. */
    private record Shape(int depth, boolean json, boolean finite, boolean decimal) {}

    /**
     * A leaf has depth 0; json holds for String, Boolean or Number; finite fails only for a
     * non-finite number; decimal fails for any non-BigDecimal number; any other object has all
     * three flags false.
     */
    private static Shape shape(Object value) {
        if (value instanceof Payload payload) return payload.shape();
        boolean json = value instanceof String || value instanceof Boolean || value instanceof Number;
        return new Shape(0, json,
                json && (!(value instanceof Number number) || Double.isFinite(number.doubleValue())),
                json && (!(value instanceof Number) || value instanceof BigDecimal));
    }

    /**
     * Depth is one more than the deepest child, and flags hold only if they hold for every child,
     * so a list holding the map {"a": 1} has depth 2; an empty collection has depth 0 with all
     * flags true.
     */
    private static Shape shape(Collection<?> values) {
        int depth = 0;
        boolean json = true, finite = true, decimal = true;
        for (Object value : values) {
            Shape child = shape(value);
            depth = Math.max(depth, child.depth() + 1);
            json &= child.json();
            finite &= child.finite();
            decimal &= child.decimal();
        }
        return new Shape(depth, json, finite, decimal);
    }

    /**
     * Read-only view over an insertion-ordered copy; its shape is computed once at construction
     * and never changes.
     */
    private static final class PayloadMap extends AbstractMap<String, Object> implements Payload {
        private final Map<String, Object> values;
        private final Shape shape;

        private PayloadMap(Map<String, Object> values) {
            // Copied before wrapping, so later changes to the caller's map do not reach this
            // payload.
            this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            shape = JsonCodecs.shape(values.values());
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            return values.entrySet();
        }

        @Override
        public Shape shape() {
            return shape;
        }
    }

    /**
     * Backed by an immutable list, so indexed access is cheap, as RandomAccess declares.
     */
    private static final class PayloadList extends AbstractList<Object> implements Payload, RandomAccess {
        private final List<Object> values;
        private final Shape shape;
        private final boolean objects;

        private PayloadList(List<Object> values) {
            // List.copyOf throws on null elements.
            this.values = List.copyOf(values);
            shape = JsonCodecs.shape(values);
            // True when every element is a PayloadMap, including when the list is empty;
            // objectListValue relies on this flag.
            objects = values.stream().allMatch(PayloadMap.class::isInstance);
        }

        @Override
        public Object get(int index) {
            return values.get(index);
        }

        @Override
        public int size() {
            return values.size();
        }

        @Override
        public Shape shape() {
            return shape;
        }
    }

    /**
     * Only number primitives pass, so the string "5" is refused; a primitive holding NaN or
     * Infinity has no decimal form, and its NumberFormatException is reported as not finite.
     */
    private static BigDecimal number(JsonElement json, String field) {
        if (json == null || !json.isJsonPrimitive() || !json.getAsJsonPrimitive().isNumber())
            throw expected(field, "a number", json);
        try {
            return json.getAsBigDecimal();
        } catch (NumberFormatException exception) {
            throw expected(field, "a finite number", json);
        }
    }

    public static <T> JsonCodec<List<T>> nonemptyList(JsonCodec<T> element, int max) {
        // The list's size limit and element checks run first, and emptiness is checked afterwards
        // on the decoded list.
        return list(element, max).validate(list -> {
            if (list.isEmpty()) throw new IllegalArgumentException("array must not be empty");
        });
    }
}
