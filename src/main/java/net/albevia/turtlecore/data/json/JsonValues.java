/*
 * Static helpers that validate and read loosely typed JSON data held as Map<String, Object> trees.
 * The get methods return a caller-supplied fallback when a key is absent or holds the wrong type,
 * while the require and validate methods throw IllegalArgumentException instead. Ranked values are
 * read through another layer: numberAtRank picks one element of a per-rank list, the getRank
 * methods narrow it to the target type, and getRankValue falls back to a linear base-plus-step
 * formula when no list is given. The color helpers convert between #RRGGBB text and a 24-bit int
 * in both directions.
 */
package net.albevia.turtlecore.data.json;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

public final class JsonValues {
    /**
     * Lowercase snake_case: a name starts with a letter, and underscores only separate nonempty
     * runs, so "fire_rate2" matches while "fire__rate", "_fire" and "fire_" do not.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[a-z][a-z0-9]*(?:_[a-z0-9]+)*");
    /**
     * One leading letter plus up to 63 more characters caps a key at 64 characters in total.
     */
    public static final Pattern KEY_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_-]{0,63}");

    private JsonValues() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * The leading # is optional and exactly six hex digits are required, so the result is at most
     * 0xFFFFFF and never negative; "#FF8000" and "ff8000" both give 16744448.
     */
    public static int parseColor(String value) {
        if (value == null || !value.matches("#?[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException("Color must be #RRGGBB");
        }
        return Integer.parseInt(value.startsWith("#") ? value.substring(1) : value, 16);
    }

    public static String formatColor(int value) {
        // Any bit in the top byte fails, which also rejects every negative int; %06X then pads to
        // six uppercase digits, so 0xFF becomes "#0000FF", which parseColor reads back to the same
        // value.
        if ((value & 0xFF000000) != 0) {
            throw new IllegalArgumentException("RGB color must be between 0 and 0xFFFFFF");
        }
        return String.format(Locale.ROOT, "#%06X", value);
    }

    public static ResourceLocation parseResource(String value) {
        // Blank input is handled like a null result from the parse call, so both end in the same
        // exception.
        ResourceLocation id = value == null || value.isBlank() ? null : ResourceLocation.m_135820_(value);
        if (id == null) {
            throw new IllegalArgumentException("Expected a nonblank resource ID such as modid:name");
        }
        return id;
    }

    public static void validateKey(String value) {
        if (value == null || !KEY_PATTERN.matcher(value).matches()) {
            throw new IllegalArgumentException("Key must start with a letter and contain at most 64 letters, digits, underscores or hyphens");
        }
    }

    public static void validateName(String value) {
        if (value == null || !NAME_PATTERN.matcher(value).matches()) {
            throw new IllegalArgumentException("JSON name must use snake_case: " + value);
        }
    }

    /**
     * Both bounds are inclusive, and NaN or an infinity is out of range whatever the bounds are.
     */
    public static boolean isInRange(double value, double minimum, double maximum) {
        return Double.isFinite(value) && value >= minimum && value <= maximum;
    }

    public static void validateRange(Number value, double minimum, double maximum, boolean integral) {
        // A null Number becomes NaN, so it fails the range test with the same message as any other
        // bad value.
        double number = value == null ? Double.NaN : value.doubleValue();
        // With integral set, 3.0 passes but 2.5 fails, because Math.rint(2.5) is 2.0.
        if (
                !isInRange(number, minimum, maximum) || (integral && number != Math.rint(number))
        ) {
            throw new IllegalArgumentException("Value must be finite, "
                    + (integral ? "integral and " : "") + "between " + minimum + " and " + maximum);
        }
    }

    /**
     * Accepts a single number or a nonempty list whose elements are all numbers, and checks each
     * element against the same bounds; an empty list or any other type throws.
     */
    public static void validateRankRange(Object value, double minimum, double maximum, boolean integral) {
        if (value instanceof Number number) {
            validateRange(number, minimum, maximum, integral);
        } else if (value instanceof List<?> values && !values.isEmpty()) {
            for (Object element : values) {
                if (!(element instanceof Number number)) {
                    throw new IllegalArgumentException("Rank list values must be numbers");
                }
                validateRange(number, minimum, maximum, integral);
            }
        } else {
            throw new IllegalArgumentException("Expected a number or nonempty rank list");
        }
    }

    public static String getString(Map<String, Object> data, String key, String fallback) {
        // Only an actual String counts: a number or boolean under the key yields the fallback and
        // is not converted.
        return data.get(key) instanceof String value ? value : fallback;
    }

    public static String requireString(Map<String, Object> data, String key) {
        // This lookup uses the same type test as getString, so a value that is present but not a
        // string is also reported as missing.
        String value = getString(data, key, null);
        if (value == null) {
            throw new IllegalArgumentException("Missing required string field '" + key + "'");
        }
        return value;
    }

    public static double requireDouble(Map<String, Object> data, String key) {
        if (!(data.get(key) instanceof Number value)) {
            throw new IllegalArgumentException("Missing required numeric field '" + key + "'");
        }
        return value.doubleValue();
    }

    /**
     * When JsonCodecs.isObjectValue is true for the value, the per-key scan is skipped; otherwise
     * every key must be a String. Only keys are checked, and the map is returned under an
     * unchecked cast.
     */
    public static Map<String, Object> getObject(Object value) {
        if (!(value instanceof Map<?, ?> map) || (!JsonCodecs.isObjectValue(value)
                && map.keySet().stream().anyMatch(key -> !(key instanceof String)))) {
            throw new IllegalArgumentException("Expected an object with string keys");
        }
        return (Map<String, Object>) map;
    }

    public static List<Map<String, Object>> getObjectList(Map<String, Object> data, String key) {
        Object value = data.get(key);
        // A missing key, or one mapped to null, reads as an empty immutable list rather than an
        // error.
        if (value == null) {
            return List.of();
        }
        // A non-null answer from JsonCodecs is returned as is; only otherwise is the value checked
        // as a plain List.
        List<Map<String, Object>> canonical = JsonCodecs.objectListValue(value);
        if (canonical != null) {
            return canonical;
        }
        if (!(value instanceof List<?> list)) {
            throw new IllegalArgumentException("Expected an object list: " + key);
        }
        // Each element goes through getObject, so a single non-map element fails the whole list;
        // toList gives an unmodifiable result.
        return list.stream().map(JsonValues::getObject).toList();
    }

    public static boolean getBoolean(Map<String, Object> data, String key, boolean fallback) {
        return data.get(key) instanceof Boolean value ? value : fallback;
    }

    public static int getInteger(Map<String, Object> data, String key, int fallback) {
        // intValue truncates toward zero, so 2.9 reads as 2 and -2.9 as -2.
        return data.get(key) instanceof Number value ? value.intValue() : fallback;
    }

    public static double getDouble(Map<String, Object> data, String key, double fallback) {
        return data.get(key) instanceof Number value ? value.doubleValue() : fallback;
    }

    /**
     * Rank is one-based and clamped to the list: for [1, 2, 3], rank 2 gives 2, rank 5 gives 3 and
     * rank 0 gives 1. A chosen element that is itself a list is resolved again with the same rank.
     * An empty list or a non-number yields null, while a non-finite number throws.
     */
    public static Double numberAtRank(Object value, int rank) {
        if (value instanceof List<?> values && !values.isEmpty()) {
            return numberAtRank(values.get(Math.max(0, Math.min(rank - 1, values.size() - 1))), rank);
        }
        if (value instanceof Number number) {
            if (!Double.isFinite(number.doubleValue())) {
                throw new IllegalArgumentException("Ranked value must be finite");
            }
            return number.doubleValue();
        }
        return null;
    }

    public static double getRankDouble(Map<String, Object> data, String key, int rank, double fallback) {
        Number value = numberAtRank(data.get(key), rank);
        return value == null ? fallback : value.doubleValue();
    }

    public static float getRankFloat(Map<String, Object> data, String key, int rank, float fallback) {
        // Casting a double above the float range gives an infinity, so 1e39 is rejected here
        // rather than returned as infinite.
        double value = getRankDouble(data, key, rank, fallback);
        if (!Float.isFinite((float) value)) {
            throw new IllegalArgumentException("Ranked value exceeds the float range");
        }
        return (float) value;
    }

    public static int getRankInteger(Map<String, Object> data, String key, int rank, int fallback) {
        Number value = numberAtRank(data.get(key), rank);
        // As in getInteger, the selected number is truncated toward zero.
        return value == null ? fallback : value.intValue();
    }

    public static double getRankValue(Map<String, Object> data, int rank, String key, String perRankKey, double fallback) {
        // The plural key is tried first, so "damages": [2, 5, 9] wins over "damage", but only when
        // it holds a list.
        Object value = data.get(key + "s");
        if (!(value instanceof List<?>)) {
            value = data.get(key);
        }
        if (value instanceof List<?>) {
            Number number = numberAtRank(value, rank);
            if (number != null) {
                return number.doubleValue();
            }
        }
        // Without a usable list, the result is the base plus one step per rank above the first:
        // base 4 with step 1.5 at rank 3 gives 4 + 2 x 1.5 = 7. If the base key holds a list that
        // yielded nothing, getDouble sees a non-number and the fallback becomes the base.
        return getDouble(data, key, fallback) + (rank - 1) * getDouble(data, perRankKey, 0.0D);
    }
}
