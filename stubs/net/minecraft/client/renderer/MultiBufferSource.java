// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType renderType);

    static BufferSource m_109898_(BufferBuilder builder) {
        return new BufferSource(builder, new HashMap<>());
    }

    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder builder;
        protected final Map<RenderType, BufferBuilder> fixedBuffers;
        protected Optional<RenderType> lastType = Optional.empty();
        protected final Set<BufferBuilder> startedBuilders = new LinkedHashSet<>();

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
            this.builder = builder;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            Optional<RenderType> type = Optional.of(renderType);
            BufferBuilder builder = this.fixedBuffers.getOrDefault(renderType, this.builder);
            // Asking again for the same type never ends its batch here; the game also ends it when
            // the type cannot consolidate consecutive geometry.
            if (!this.lastType.equals(type) && this.lastType.isPresent() && !this.fixedBuffers.containsKey(this.lastType.get())) {
                this.m_109912_(this.lastType.get());
            }
            if (this.startedBuilders.add(builder)) {
                builder.m_166779_(renderType.m_173186_(), renderType.m_110508_());
            }
            this.lastType = type;
            return builder;
        }

        public void m_173043_() {
            this.lastType.ifPresent(this::m_109912_);
            this.lastType = Optional.empty();
        }

        public void m_109911_() {
            this.m_173043_();
            for (RenderType type : this.fixedBuffers.keySet()) {
                this.m_109912_(type);
            }
        }

        public void m_109912_(RenderType renderType) {
            BufferBuilder builder = this.fixedBuffers.getOrDefault(renderType, this.builder);
            boolean shared = Optional.of(renderType).equals(this.lastType);
            if ((shared || builder != this.builder) && this.startedBuilders.remove(builder)) {
                renderType.m_276775_(builder, RenderSystem.getVertexSorting());
            }
            if (shared) {
                this.lastType = Optional.empty();
            }
        }
    }
}
