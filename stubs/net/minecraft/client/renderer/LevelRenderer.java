// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.SectionPos;

public class LevelRenderer {
    private final RenderBuffers f_109464_;
    private final Set<Long> dirtySections = new HashSet<>();
    private boolean needsFullRebuild;

    public LevelRenderer(RenderBuffers renderBuffers) {
        this.f_109464_ = renderBuffers;
    }

    public void m_109818_() {
        this.dirtySections.clear();
        this.needsFullRebuild = true;
    }

    public void m_109770_(int sectionX, int sectionY, int sectionZ) {
        this.dirtySections.add(SectionPos.m_123209_(sectionX, sectionY, sectionZ));
    }
}
