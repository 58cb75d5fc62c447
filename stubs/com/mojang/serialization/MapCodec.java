// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package com.mojang.serialization;

import java.util.Map;
import java.util.function.Function;

public class MapCodec<A> {
    private final Function<A, Map<String, Object>> encoder;
    private final Function<Map<?, ?>, A> decoder;

    MapCodec(Function<A, Map<String, Object>> encoder, Function<Map<?, ?>, A> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public <B> MapCodec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return new MapCodec<>(value -> encoder.apply(from.apply(value)), map -> to.apply(decoder.apply(map)));
    }

    public Codec<A> codec() {
        return new Codec<>() {
            public Object encode(A value) {
                return encoder.apply(value);
            }

            public A decode(Object data) {
                // A non-map input throws ClassCastException here; DataFixerUpper's map codec
                // returns a failed DataResult instead.
                return decoder.apply((Map<?, ?>) data);
            }
        };
    }
}
