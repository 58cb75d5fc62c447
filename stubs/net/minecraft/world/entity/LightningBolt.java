// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityStruckByLightningEvent;

public class LightningBolt extends Entity {
    @Nullable private ServerPlayer cause;
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void m_20874_(boolean visualOnly) { this.visualOnly = visualOnly; }

    public void m_20879_(@Nullable ServerPlayer cause) { this.cause = cause; }

    @Nullable
    public ServerPlayer getCause() { return cause; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level)) return;
        // This stub strikes only on tick one, within 3 blocks of the bolt. Minecraft repeats the
        // strike on each tick of the bolt's life over a taller box, and also lights fires.
        if (f_19797_ == 1 && !visualOnly) {
            for (Entity entity : level.m_6443_(Entity.class, m_20191_().m_82400_(3.0), e -> e != this && e.m_6084_())) {
                if (!MinecraftForge.EVENT_BUS.post(new EntityStruckByLightningEvent(entity, this))) {
                    entity.m_8038_(level, this);
                }
            }
        }
        if (f_19797_ >= 3) m_146870_();
    }
}
