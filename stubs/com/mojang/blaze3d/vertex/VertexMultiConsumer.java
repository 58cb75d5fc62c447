// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package com.mojang.blaze3d.vertex;

import java.util.function.Consumer;

public class VertexMultiConsumer {
    public static VertexConsumer m_86168_(VertexConsumer first, VertexConsumer second) {
        return new Multiple(new VertexConsumer[]{first, second});
    }

    public static VertexConsumer m_167063_(VertexConsumer... delegates) {
        return new Multiple(delegates.clone());
    }

    /**
     * Accepts the same delegate twice, from either factory, where the game throws
     * IllegalArgumentException for duplicate delegates.
     */
    private record Multiple(VertexConsumer[] delegates) implements VertexConsumer {
        private VertexConsumer each(Consumer<VertexConsumer> call) {
            for (VertexConsumer delegate : delegates) call.accept(delegate);
            return this;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            return each(delegate -> delegate.m_5483_(x, y, z));
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            return each(delegate -> delegate.m_6122_(red, green, blue, alpha));
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return each(delegate -> delegate.m_7421_(u, v));
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return each(delegate -> delegate.m_7122_(u, v));
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return each(delegate -> delegate.m_7120_(u, v));
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            return each(delegate -> delegate.m_5601_(x, y, z));
        }

        @Override
        public void m_5752_() {
            each(VertexConsumer::m_5752_);
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            each(delegate -> delegate.m_7404_(red, green, blue, alpha));
        }

        @Override
        public void m_141991_() {
            each(VertexConsumer::m_141991_);
        }
    }
}
