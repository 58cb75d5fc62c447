// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.renderer.texture.TextureAtlas;

public class Sheets {
    /**
     * Sets the texture only, while the game's type also sets shader, blending and lightmap states.
     */
    private static final RenderType TRANSLUCENT_CULL_BLOCK_SHEET = RenderType.m_173215_("entity_translucent_cull",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, true, RenderType.CompositeState.m_110628_()
                    .m_173290_(new RenderStateShard.TextureStateShard(TextureAtlas.f_118259_, false, false)).m_110691_(true));

    public static RenderType m_110791_() {
        return TRANSLUCENT_CULL_BLOCK_SHEET;
    }
}
