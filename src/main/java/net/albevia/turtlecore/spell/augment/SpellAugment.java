/*
 * Declares the hooks an augment can provide around a spell cast: a required apply step, plus
 * optional callbacks before casting, for per-target damage, on reaching a destination, on hitting
 * targets and after completion. Each optional hook does nothing by default, and modifyDamage
 * passes damage through unchanged.
 */
package net.albevia.turtlecore.spell.augment;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public interface SpellAugment {
    void apply(ServerPlayer caster);

    default void beforeCast(ServerPlayer caster, ResourceLocation spellId) {}

    default float modifyDamage(ServerPlayer caster, ResourceLocation spellId, LivingEntity target, float damage) {
        return damage;
    }

    default void onReachDestination(ServerPlayer caster, Vec3 destination) {}

    default void onTargetsHit(ServerPlayer caster, ResourceLocation spellId, List<LivingEntity> hitTargets) {}

    default void afterCompletion(ServerPlayer caster, ResourceLocation spellId, List<LivingEntity> hitTargets) {}
}
