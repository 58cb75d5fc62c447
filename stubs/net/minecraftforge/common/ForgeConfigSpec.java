// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.util.*;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A tree of value specs (path -> ValueSpec). Until a config is loaded, values read their defaults;
 * setConfig() corrects a loaded config against the specs (missing or invalid entries take their
 * default, out-of-range numbers are clamped, comments are written) and binds the values to it.
 */
public class ForgeConfigSpec {
    private final UnmodifiableConfig spec;
    private final List<ConfigValue<?>> values;
    private CommentedConfig childConfig;

    private ForgeConfigSpec(UnmodifiableConfig spec, List<ConfigValue<?>> values) {
        this.spec = spec;
        this.values = values;
    }

    public UnmodifiableConfig getSpec() { return spec; }

    public boolean isLoaded() { return childConfig != null; }

    /**
     * Corrects a loaded config but never saves it, whereas Forge saves a file config after
     * correcting it.
     */
    public void setConfig(CommentedConfig config) {
        childConfig = config;
        if (config != null) {
            correct(config);
            values.forEach(ConfigValue::clearCache);
        }
    }

    /** Writes the bound config to its file, when it has one. */
    public void save() {
        // With no config bound this does nothing, whereas Forge throws.
        if (childConfig instanceof FileConfig file) file.save();
    }

    /** Fixes every entry that does not pass its spec; true when something changed. */
    public boolean correct(CommentedConfig config) {
        boolean changed = false;
        for (ConfigValue<?> value : values) {
            ValueSpec valueSpec = spec.get(value.path);
            Object current = config.get(value.path);
            if (!valueSpec.test(current)) {
                config.set(value.path, valueSpec.correct(current));
                changed = true;
            }
            String comment = valueSpec.fullComment();
            if (comment != null) config.setComment(value.path, comment);
        }
        return changed;
    }

    public static class Builder {
        private final Config storage = Config.inMemory();
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment;

        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            // A pending comment is dropped here, whereas Forge attaches it to the pushed section.
            comment = null;
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalStateException("Attempted to pop an empty path");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <T, V extends ConfigValue<T>> V define(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator,
                                                     Range<?> range, Class<?> type, V value) {
            List<String> fullPath = new ArrayList<>(currentPath);
            fullPath.addAll(path);
            storage.set(fullPath, new ValueSpec(defaultSupplier, validator, comment, range, type));
            comment = null;
            ConfigValue<T> bound = value;
            bound.path = List.copyOf(fullPath);
            bound.defaultSupplier = defaultSupplier;
            values.add(value);
            return value;
        }

        private static List<String> split(String path) { return Arrays.asList(path.split("\\.")); }

        public BooleanValue define(String path, boolean defaultValue) {
            return define(split(path), () -> defaultValue, o -> o instanceof Boolean, null, Boolean.class, new BooleanValue());
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return define(split(path), () -> defaultValue, validator, null, defaultValue.getClass(), new ConfigValue<>());
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            Range<Integer> range = new Range<>(Integer.class, min, max);
            return define(split(path), () -> defaultValue, range, range, Integer.class, new IntValue());
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            Range<Double> range = new Range<>(Double.class, min, max);
            return define(split(path), () -> defaultValue, range, range, Double.class, new DoubleValue());
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> type = defaultValue.getDeclaringClass();
            Predicate<Object> validator = o -> o != null && (type.isInstance(o) || Arrays.stream(type.getEnumConstants()).anyMatch(e -> e.name().equalsIgnoreCase(o.toString())));
            EnumValue<V> value = new EnumValue<>(type);
            return define(split(path), () -> defaultValue, validator, null, type, value);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, Supplier<List<? extends T>> defaultSupplier,
                                                                      Predicate<Object> elementValidator) {
            Predicate<Object> validator = o -> o instanceof List<?> list && list.stream().allMatch(elementValidator);
            ConfigValue<List<? extends T>> value = new ConfigValue<>();
            return define(path, defaultSupplier, validator, null, List.class, value);
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(storage.unmodifiable(), List.copyOf(values));
            values.forEach(v -> v.spec = spec);
            return spec;
        }
    }

    private record Range<V extends Comparable<? super V>>(Class<V> type, V min, V max) implements Predicate<Object> {
        @Override
        public boolean test(Object o) {
            return type.isInstance(o) && min.compareTo(type.cast(o)) <= 0 && max.compareTo(type.cast(o)) >= 0;
        }

        Object correct(Object value, Object fallback) {
            if (!type.isInstance(value)) return fallback;
            V v = type.cast(value);
            return v.compareTo(min) < 0 ? min : v.compareTo(max) > 0 ? max : v;
        }
    }

    public static class ValueSpec {
        private final Supplier<?> supplier;
        private final Predicate<Object> validator;
        private final String comment;
        private final Range<?> range;
        private final Class<?> type;

        private ValueSpec(Supplier<?> supplier, Predicate<Object> validator, String[] comment, Range<?> range, Class<?> type) {
            this.supplier = supplier;
            this.validator = validator;
            this.comment = comment == null ? null : String.join("\n", comment);
            this.range = range;
            this.type = type;
        }

        public String getComment() { return comment; }

        public Object getDefault() {
            Object value = supplier.get();
            return value instanceof Enum<?> e ? e.name() : value;
        }

        public boolean test(Object value) { return value != null && validator.test(value); }

        public Object correct(Object value) {
            if (range != null) return range.correct(value, getDefault());
            if (value instanceof List<?> list && type == List.class) {
                List<Object> kept = new ArrayList<>();
                for (Object element : list) if (element != null && validator.test(List.of(element))) kept.add(element);
                return kept;
            }
            return getDefault();
        }

        String fullComment() {
            // Always writes the range as min ~ max, whereas Forge writes an Integer or Long range
            // that is open at one end as "> min" or "< max".
            String extra = range != null ? "Range: " + range.min() + " ~ " + range.max()
                    : type.isEnum() ? "Allowed Values: " + String.join(", ", Arrays.stream(type.getEnumConstants()).map(Object::toString).toList())
                    : null;
            if (comment == null) return extra;
            return extra == null ? comment : comment + "\n" + extra;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private List<String> path;
        private Supplier<T> defaultSupplier;
        private ForgeConfigSpec spec;
        private T cached;

        public List<String> getPath() { return path; }

        public T getDefault() { return defaultSupplier.get(); }

        @Override
        public T get() {
            // Before a spec is built this returns the default, whereas Forge throws.
            if (spec == null || spec.childConfig == null) return getDefault();
            if (cached == null) cached = convert(spec.childConfig.get(path));
            return cached;
        }

        @SuppressWarnings("unchecked")
        protected T convert(Object raw) { return raw == null ? getDefault() : (T) raw; }

        public void set(T value) {
            if (spec == null || spec.childConfig == null) throw new IllegalStateException("Cannot set config value before config is loaded");
            spec.childConfig.set(path, value instanceof Enum<?> e ? e.name() : value);
            cached = null;
        }

        void clearCache() { cached = null; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {}

    public static class IntValue extends ConfigValue<Integer> {
        @Override
        protected Integer convert(Object raw) { return raw instanceof Number n ? n.intValue() : getDefault(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        @Override
        protected Double convert(Object raw) { return raw instanceof Number n ? n.doubleValue() : getDefault(); }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(Class<T> type) { this.type = type; }

        @Override
        protected T convert(Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            if (raw != null) for (T constant : type.getEnumConstants()) if (constant.name().equalsIgnoreCase(raw.toString())) return constant;
            return getDefault();
        }
    }
}
