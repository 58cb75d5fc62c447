// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation f_118259_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");
    public static final ResourceLocation f_118260_ = new ResourceLocation("minecraft", "textures/atlas/particles.png");
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public void m_6704_(ResourceManager resourceManager) {
    }

    /**
     * Makes and caches a 16 by 16 sprite for any unknown name, spanning the whole atlas; the game
     * returns its missing-texture sprite instead.
     */
    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        return this.sprites.computeIfAbsent(name, key -> new TextureAtlasSprite(this.location,
                new SpriteContents(key, new FrameSize(16, 16), null, AnimationMetadataSection.f_119012_, null), 16, 16, 0, 0));
    }
}
