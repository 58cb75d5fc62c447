/*
 * Registers the five mod damage types as data-pack registry entries, so they are generated as JSON
 * under the turtlecore namespace. The shared builder routes the damage type registry to
 * bootstrapDamageTypes, and the namespace set limits the output to turtlecore entries.
 */
package net.albevia.turtlecore.datagen;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.PackOutput;
import net.minecraft.data.worldgen.BootstapContext;
import net.minecraft.world.damagesource.DamageEffects;
import net.minecraft.world.damagesource.DamageScaling;
import net.minecraft.world.damagesource.DamageType;
import net.minecraftforge.common.data.DatapackBuiltinEntriesProvider;
import net.albevia.turtlecore.combat.CoreDamageSources;

public final class CoreDataPackProvider extends DatapackBuiltinEntriesProvider {
    private static final RegistrySetBuilder BUILDER = new RegistrySetBuilder()
            .m_254916_(Registries.f_268580_, CoreDataPackProvider::bootstrapDamageTypes);

    public CoreDataPackProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries) {
        super(output, registries, BUILDER, Set.of("turtlecore"));
    }

    private static void bootstrapDamageTypes(BootstapContext<DamageType> context) {
        // Bleed and frozen use message IDs without a namespace prefix and never scale with
        // difficulty. Each adds 0.1 exhaustion, and frozen also uses the freezing effect.
        context.m_255272_(CoreDamageSources.BLEED_DAMAGE,
                new DamageType("bleed", DamageScaling.NEVER, 0.1F));
        context.m_255272_(CoreDamageSources.FROZEN_DAMAGE,
                new DamageType("frozen", DamageScaling.NEVER, 0.1F, DamageEffects.FREEZING));
        // The three fire types add no exhaustion and play the burning effect. They scale with
        // difficulty only when a living non-player causes them.
        context.m_255272_(CoreDamageSources.FIRE_DAMAGE,
                new DamageType("turtlecore.fire", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0F, DamageEffects.BURNING));
        context.m_255272_(CoreDamageSources.SOUL_FIRE_DAMAGE,
                new DamageType("turtlecore.soul_fire", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0F, DamageEffects.BURNING));
        context.m_255272_(CoreDamageSources.HOLY_FIRE_DAMAGE,
                new DamageType("turtlecore.holy_fire", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0F, DamageEffects.BURNING));
    }
}
