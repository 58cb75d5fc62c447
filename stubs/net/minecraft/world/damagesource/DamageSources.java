// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registryAccess) {
        this.damageTypes = registryAccess.registryOrThrow(Registries.DAMAGE_TYPE);
    }

    private DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(damageTypes.getHolderOrThrow(key), direct, causing);
    }

    /**
     * A new source is built on each call; the game caches one shared source for each of these
     * four.
     */
    public DamageSource m_269264_() { return source(DamageTypes.f_268433_, null, null); }

    public DamageSource m_269548_() { return source(DamageTypes.f_268450_, null, null); }

    public DamageSource m_269387_() { return source(DamageTypes.f_268468_, null, null); }

    public DamageSource inFire() { return source(DamageTypes.f_268631_, null, null); }

    public DamageSource m_269374_(Entity entity) { return source(DamageTypes.f_268440_, entity, entity); }

    public DamageSource m_269036_(@Nullable Entity direct, @Nullable Entity causing) {
        // The game picks player_explosion whenever both a causing and a direct entity are given,
        // not only when the cause is a player.
        return source(causing instanceof Player && direct != null ? DamageTypes.f_268448_ : DamageTypes.f_268565_, direct, causing);
    }

    public DamageSource m_269104_(Entity direct, @Nullable Entity causing) { return source(DamageTypes.f_268530_, direct, causing); }

    public DamageSource m_269075_(Player player) { return source(DamageTypes.f_268566_, player, player); }

    public DamageSource m_269333_(LivingEntity mob) { return source(DamageTypes.f_268464_, mob, mob); }

    public DamageSource m_269418_(AbstractArrow arrow, @Nullable Entity owner) { return source(DamageTypes.f_268534_, arrow, owner); }
}
