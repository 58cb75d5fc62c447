// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.data.loot;

import net.minecraft.world.flag.FeatureFlagSet;

public abstract class EntityLootSubProvider {
    protected final FeatureFlagSet allowed;

    protected EntityLootSubProvider(FeatureFlagSet allowed) { this.allowed = allowed; }
}
