// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager implements Tickable, AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final ResourceManager f_118471_;

    public TextureManager(ResourceManager resourceManager) {
        this.f_118471_ = resourceManager;
    }

    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        try {
            texture.m_6704_(this.f_118471_);
        } catch (IOException missing) {
            texture = this.byPath.computeIfAbsent(MissingTextureAtlasSprite.m_118071_(), SimpleTexture::new);
        }
        AbstractTexture previous = this.byPath.put(location, texture);
        // Unlike the game, which never closes its shared missing-texture fallback, this stub
        // closes whatever texture a location held when it is replaced, including that fallback
        // stored under the missing id.
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    public AbstractTexture m_118506_(ResourceLocation location) {
        AbstractTexture texture = this.byPath.get(location);
        if (texture == null) {
            texture = new SimpleTexture(location);
            this.m_118495_(location, texture);
            texture = this.byPath.get(location);
        }
        return texture;
    }

    public AbstractTexture m_174786_(ResourceLocation location, AbstractTexture fallback) {
        return this.byPath.getOrDefault(location, fallback);
    }

    @Override
    public void m_7673_() {
        for (AbstractTexture texture : this.byPath.values()) {
            if (texture instanceof Tickable tickable) {
                tickable.m_7673_();
            }
        }
    }

    @Override
    public void close() {
        this.byPath.values().forEach(AbstractTexture::close);
        this.byPath.clear();
    }
}
