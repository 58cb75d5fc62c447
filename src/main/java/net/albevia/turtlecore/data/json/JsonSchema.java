/*
 * Maps Java values to and from JSON objects through an ordered list of named fields, each with a
 * codec, a getter and an optional setter. A Fields builder collects the fields, and build freezes
 * them together with a factory into a schema; extend copies them back into a builder. Decoding
 * checks member names, decodes each field into a Values table, then hands the table to the factory
 * and setters. Encoding runs each getter and encodes its result, and it also rebuilds a value from
 * the encoded results. A Context pins chosen fields to fixed values, which are then neither read
 * from nor written to the JSON.
 */
package net.albevia.turtlecore.data.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Codec for a JSON object with named fields. Decoding rejects unknown members, reads every field
 * (absent optional fields take their default), collects the field errors, then builds the value
 * and applies the setters of "always" fields in declaration order. Encoding writes every non-null
 * field value. Errors thrown by the factory, setters and getters use paths relative to this object
 * ("$.name") and are re-rooted where the object sits.
 */
public class JsonSchema<T> implements JsonCodec<T> {
    /**
     * The list order is the declaration order, which sets the order of JSON output and the order
     * in which setters run.
     */
    private final List<Field<?>> fields;
    private final Function<Values, T> factory;

    private JsonSchema(List<Field<?>> fields, Function<Values, T> factory) {
        // List.copyOf freezes the fields, so a builder that later gains more fields does not
        // change a schema already built from it.
        this.fields = List.copyOf(fields);
        this.factory = Objects.requireNonNull(factory, "Schema factory is required");
    }

    /**
     * A null factory is allowed here because build(factory) supplies one; only extend() carries a
     * factory over.
     */
    public static <T> Fields<T> fields() {
        return new Fields<>(new ArrayList<>(), null);
    }

    /**
     * A plain object of the listed fields, decoded to an immutable map holding only the members
     * present. Any other member is rejected, on decode and on encode.
     */
    @SuppressWarnings("unchecked")
    public static JsonCodec<Map<String, Object>> object(Map<String, JsonCodec<?>> codecs, Set<String> required) {
        Fields<Map<String, Object>> fields = fields();
        Map<String, Field<Object>> byName = new LinkedHashMap<>();
        // Each field's getter reads its own key back out of the map, so encoding works on the same
        // map shape that decoding produces.
        codecs.forEach((name, codec) -> byName.put(name, required.contains(name)
                ? fields.required(name, (JsonCodec<Object>) codec, map -> map.get(name))
                : fields.optional(name, (JsonCodec<Object>) codec, null, map -> map.get(name))));
        JsonSchema<Map<String, Object>> schema = fields.build(values -> {
            Map<String, Object> result = new LinkedHashMap<>();
            byName.forEach((name, field) -> {
                Object value = values.get(field);
                // Optional fields default to null, so an absent member leaves no key at all rather
                // than a key mapped to null.
                if (value != null) result.put(name, value);
            });
            return JsonCodecs.copyTypedObject(result);
        });
        return new JsonCodec<>() {
            @Override
            public Map<String, Object> decode(JsonElement json, String path) {
                return schema.decode(json, path);
            }

            @Override
            public JsonElement encode(Map<String, Object> value) {
                return encodeValue(value).json();
            }

            @Override
            public Encoded<Map<String, Object>> encodeValue(Map<String, Object> value) {
                // Unknown keys are checked before the schema runs, because the schema's getters
                // only look up the listed names and would otherwise drop extra keys silently. A
                // non-String key is reported by its String.valueOf form.
                if (value == null) throw new JsonValidationException("$", "object is required");
                for (Object key : value.keySet()) {
                    if (!(key instanceof String name) || !codecs.containsKey(name))
                        throw new JsonValidationException(JsonIssue.child("$", String.valueOf(key)), "unknown field");
                }
                return schema.encodeValue(value);
            }
        };
    }

    /** The codec of a field by its JSON name, or null when there is no such field. */
    public JsonCodec<?> getFieldCodec(String name) {
        // Context fields are still found here, since the lookup ignores any context.
        return fields.stream().filter(field -> field.name.equals(name)).findFirst()
                .map(field -> (JsonCodec<?>) field.codec).orElse(null);
    }

    /** A copy of the fields and factory, to which more fields can be added. */
    public Fields<T> extend() {
        // The copied list is mutable, but adding a name that is already present still throws in
        // Fields.add.
        return new Fields<>(new ArrayList<>(fields), factory);
    }

    /**
     * The given fields take their values from the context instead of the JSON: they are neither
     * read nor written. Encoding takes their values from the getters.
     */
    public Context context(Map<? extends Field<?>, ?> values) {
        // A context starts empty, and every field is checked against this schema by withContext.
        return new Context(Map.of()).withContext(values);
    }

    @Override
    public T decode(JsonElement json, String path) {
        return read(json, path, Map.of());
    }

    @Override
    public JsonObject encode(T value) {
        return encodeValue(value).json().getAsJsonObject();
    }

    @Override
    public Encoded<T> encodeValue(T value) {
        return write(value, Map.of());
    }

    /**
     * Paths in read are absolute and based on the caller's path, unlike write, which reports
     * relative to "$".
     */
    private T read(JsonElement json, String path, Map<Field<?>, Object> context) {
        if (json == null || !json.isJsonObject()) throw JsonCodecs.expected(path, "an object", json);
        JsonObject object = json.getAsJsonObject();
        List<JsonIssue> issues = new ArrayList<>();
        for (String key : object.keySet()) {
            // A member whose name matches a context field counts as unknown, because context
            // fields must not appear in the JSON.
            if (fields.stream().noneMatch(field -> field.name.equals(key) && !context.containsKey(field)))
                issues.add(new JsonIssue(JsonIssue.child(path, key), "unknown field"));
        }
        Values values = new Values();
        // Issues from every field are collected before anything is thrown, so one failure lists
        // all unknown, missing and invalid members together.
        for (Field<?> field : fields) {
            String fieldPath = JsonIssue.child(path, field.name);
            JsonElement member = object.get(field.name);
            // A context value wins even when the JSON also has that member; the member has already
            // been reported as unknown above.
            if (context.containsKey(field)) {
                values.values.put(field, context.get(field));
            } else if (member == null) {
                if (field.required) issues.add(new JsonIssue(fieldPath, "missing required field"));
                else values.values.put(field, field.fallback);
            } else {
                try {
                    values.values.put(field, field.codec.decode(member, fieldPath));
                } catch (JsonValidationException invalid) {
                    // Only validation errors are gathered; any other exception from a field codec
                    // leaves read at once.
                    issues.addAll(invalid.getIssues());
                }
            }
        }
        // Once this check passes, every field has an entry in values, so Values.get cannot fail
        // inside the factory.
        if (!issues.isEmpty()) throw new JsonValidationException(issues);
        return create(values, path);
    }

    private Encoded<T> write(T value, Map<Field<?>, Object> context) {
        // Encoding fails at the first problem rather than collecting issues as decoding does.
        if (value == null) throw new JsonValidationException("$", "value cannot be null; omit optional fields instead");
        JsonObject json = new JsonObject();
        Values values = new Values();
        for (Field<?> field : fields) {
            String fieldPath = JsonIssue.child("$", field.name);
            Object current;
            try {
                // The getter runs for context fields too, which is where their values come from
                // during encoding.
                current = field.getter.apply(value);
            } catch (IllegalArgumentException invalid) {
                throw new JsonValidationException(fieldPath, String.valueOf(invalid.getMessage()));
            }
            if (current == null) {
                if (field.required) throw new JsonValidationException(fieldPath, "missing required field");
                // An absent optional value is omitted from the JSON, but the rebuilt value still
                // sees its fallback, matching what decoding an absent member would give.
                values.values.put(field, field.fallback);
                continue;
            }
            Encoded<?> encoded;
            try {
                encoded = encodeField(field, current);
            } catch (JsonValidationException invalid) {
                // A nested error is re-rooted under this field, so a codec's "$.inner" becomes
                // "$.name.inner".
                throw invalid.at(fieldPath);
            }
            // A context field is encoded, so its value passes through the codec, but it is not
            // added to the output.
            if (!context.containsKey(field)) json.add(field.name, encoded.json());
            values.values.put(field, encoded.value());
        }
        // The value returned next to the JSON is built by the same factory and setters that
        // decoding uses, from the encoded field values.
        return new Encoded<>(json, create(values, "$"));
    }

    @SuppressWarnings("unchecked")
    private static <V> Encoded<V> encodeField(Field<V> field, Object value) {
        try {
            // The cast is unchecked, so a wrong type can only show up as a ClassCastException
            // raised inside the codec, reported at "$" and re-rooted by the caller.
            return field.codec.encodeValue((V) value);
        } catch (ClassCastException wrongType) {
            throw new JsonValidationException("$", "value has the wrong type");
        }
    }

    private T create(Values values, String path) {
        try {
            // The factory always receives a Values table holding every field, including fallbacks
            // and context values.
            T built = factory.apply(values);
            for (Field<?> field : fields) {
                // Setters run after the factory in field order, and they also receive null when a
                // field's fallback is null.
                if (field.setter != null) field.setter.accept(built, values.values.get(field));
            }
            return built;
        } catch (JsonValidationException invalid) {
            // Factory and setter errors carry paths relative to this object; for example "$.size"
            // raised while decoding at "$[2]" becomes "$[2].size".
            throw invalid.at(path);
        } catch (IllegalArgumentException invalid) {
            // An IllegalArgumentException is reported at the object's own path, with its message
            // or "null".
            throw new JsonValidationException(path, String.valueOf(invalid.getMessage()));
        }
    }

    /** This schema with some field values fixed from outside the JSON. */
    public final class Context implements JsonCodec<T> {
        private final Map<Field<?>, Object> values;

        private Context(Map<Field<?>, Object> values) {
            this.values = values;
        }

        public Context withContext(Map<? extends Field<?>, ?> more) {
            // Each call returns a new Context, so one schema can serve several contexts at the
            // same time.
            Map<Field<?>, Object> merged = new HashMap<>(values);
            more.forEach((key, value) -> {
                Field<?> field = key;
                // Field has no equals of its own, so membership is by identity, and only Field
                // objects created for this schema or the schema it extends pass.
                if (!fields.contains(field)) throw new IllegalArgumentException("Field is not part of this schema: " + field.name);
                merged.put(field, value);
            });
            // Map.copyOf throws on null values, so a context value cannot be null.
            return new Context(Map.copyOf(merged));
        }

        @Override
        public T decode(JsonElement json, String path) {
            return read(json, path, values);
        }

        @Override
        public JsonObject encode(T value) {
            return encodeValue(value).json().getAsJsonObject();
        }

        @Override
        public Encoded<T> encodeValue(T value) {
            return write(value, values);
        }
    }

    public static final class Field<V> {
        private final String name;
        private final JsonCodec<V> codec;
        private final boolean required;
        private final V fallback;
        private final Function<Object, ? extends V> getter;
        /**
         * Stored with Object types so that read and write can apply them to the schema's T without
         * per-field generics; a null setter means none.
         */
        private final BiConsumer<Object, Object> setter;

        @SuppressWarnings("unchecked")
        private Field(String name, JsonCodec<V> codec, boolean required, V fallback,
                      Function<?, ? extends V> getter, BiConsumer<?, ? super V> setter) {
            this.name = Objects.requireNonNull(name, "Field name is required");
            this.codec = Objects.requireNonNull(codec, "Field codec is required");
            this.required = required;
            this.fallback = fallback;
            // Every field needs a getter, because encoding reads every field, including context
            // ones.
            this.getter = (Function<Object, ? extends V>) Objects.requireNonNull(getter, "Field getter is required");
            this.setter = (BiConsumer<Object, Object>) setter;
        }
    }

    /** The decoded field values handed to a schema's factory. */
    public static final class Values {
        /**
         * Keyed by Field identity, so two fields with the same codec never collide.
         */
        private final Map<Field<?>, Object> values = new HashMap<>();

        @SuppressWarnings("unchecked")
        public <V> V get(Field<V> field) {
            // Asking for a field from another schema fails here rather than returning null.
            if (!values.containsKey(field)) throw new IllegalStateException("Field is not part of this schema: " + field.name);
            return (V) values.get(field);
        }
    }

    /** Collects the fields of a schema in the order they are written. */
    public static final class Fields<T> {
        private final List<Field<?>> fields;
        private final Function<Values, T> factory;

        private Fields(List<Field<?>> fields, Function<Values, T> factory) {
            this.fields = fields;
            this.factory = factory;
        }

        /** Must be present when decoding; always written. */
        public <V> Field<V> required(String name, JsonCodec<V> codec, Function<? super T, ? extends V> getter) {
            // A required field has no fallback, since a missing value is an error in both
            // directions.
            return add(new Field<>(name, codec, true, null, getter, null));
        }

        /** Takes the default when absent; written unless null. */
        public <V> Field<V> optional(String name, JsonCodec<V> codec, V fallback, Function<? super T, ? extends V> getter) {
            return add(new Field<>(name, codec, false, fallback, getter, null));
        }

        /**
         * Without a setter this overload builds the same field as optional.
         */
        public <V> Field<V> always(String name, JsonCodec<V> codec, V fallback, Function<? super T, ? extends V> getter) {
            return add(new Field<>(name, codec, false, fallback, getter, null));
        }

        /** Like optional, and the setter always receives the value (or default) after the factory. */
        public <V> Field<V> always(String name, JsonCodec<V> codec, V fallback, Function<? super T, ? extends V> getter,
                                   BiConsumer<? super T, ? super V> setter) {
            // The setter is the only part that differs from optional, and here it cannot be null.
            return add(new Field<>(name, codec, false, fallback, getter, Objects.requireNonNull(setter)));
        }

        public JsonSchema<T> build(Function<Values, T> factory) {
            return new JsonSchema<>(fields, factory);
        }

        /** Builds an extended schema with the factory of the schema it extends. */
        public JsonSchema<T> build() {
            // Only builders made by extend() carry a factory; one from fields() must use
            // build(factory).
            if (factory == null) throw new IllegalStateException("No factory to extend");
            return new JsonSchema<>(fields, factory);
        }

        private <V> Field<V> add(Field<V> field) {
            // Names must be unique because decoding, the unknown-member check and getFieldCodec
            // all look fields up by name.
            if (fields.stream().anyMatch(existing -> existing.name.equals(field.name)))
                throw new IllegalArgumentException("Duplicate schema field: " + field.name);
            fields.add(field);
            return field;
        }
    }
}
