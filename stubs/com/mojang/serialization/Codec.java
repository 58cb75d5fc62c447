// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package com.mojang.serialization;

import java.util.Map;
import java.util.function.Function;

/** Encodes values to plain Java data (numbers, strings, maps) and back. */
public interface Codec<A> {
    Object encode(A value);

    A decode(Object data);

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(value -> Map.of(name, encode(value)), map -> decode(map.get(name)));
    }

    static Codec<Integer> intRange(int min, int max) {
        Function<Object, Integer> check = data -> {
            int value = ((Number) data).intValue();
            if (value < min || value > max) {
                throw new IllegalArgumentException("Value " + value + " outside of range [" + min + ":" + max + "]");
            }
            return value;
        };
        return new Codec<>() {
            public Object encode(Integer value) {
                return check.apply(value);
            }

            public Integer decode(Object data) {
                return check.apply(data);
            }
        };
    }
}
