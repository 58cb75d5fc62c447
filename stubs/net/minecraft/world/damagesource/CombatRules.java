// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.damagesource;

import net.minecraft.util.Mth;

public final class CombatRules {
    private CombatRules() {}

    public static float m_19272_(float damage, float armor, float toughness) {
        float factor = 2.0F + toughness / 4.0F;
        float effective = Mth.m_14036_(armor - damage / factor, armor * 0.2F, 20.0F);
        return damage * (1.0F - effective / 25.0F);
    }

    public static float m_19269_(float damage, float protection) {
        return damage * (1.0F - Mth.m_14036_(protection, 0.0F, 20.0F) / 25.0F);
    }
}
