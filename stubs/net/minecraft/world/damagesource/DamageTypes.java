// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> f_268515_ = key("magic");
    ResourceKey<DamageType> f_268530_ = key("indirect_magic");
    ResourceKey<DamageType> f_268679_ = key("sonic_boom");
    ResourceKey<DamageType> f_268684_ = key("fireball");
    ResourceKey<DamageType> f_268556_ = key("dragon_breath");
    ResourceKey<DamageType> f_268641_ = key("unattributed_fireball");
    ResourceKey<DamageType> f_268482_ = key("wither_skull");
    ResourceKey<DamageType> f_268631_ = key("in_fire");
    ResourceKey<DamageType> f_268468_ = key("on_fire");
    ResourceKey<DamageType> f_268546_ = key("lava");
    ResourceKey<DamageType> f_268434_ = key("hot_floor");
    ResourceKey<DamageType> f_268493_ = key("wither");
    ResourceKey<DamageType> f_268464_ = key("mob_attack");
    ResourceKey<DamageType> f_268566_ = key("player_attack");
    ResourceKey<DamageType> f_268511_ = key("mob_projectile");
    ResourceKey<DamageType> f_268534_ = key("arrow");
    ResourceKey<DamageType> f_268739_ = key("trident");
    ResourceKey<DamageType> f_268714_ = key("thrown");
    ResourceKey<DamageType> f_268425_ = key("fireworks");
    ResourceKey<DamageType> f_268656_ = key("sting");
    ResourceKey<DamageType> f_268440_ = key("thorns");
    ResourceKey<DamageType> f_268565_ = key("explosion");
    ResourceKey<DamageType> f_268448_ = key("player_explosion");
    ResourceKey<DamageType> f_268671_ = key("fall");
    ResourceKey<DamageType> f_268576_ = key("falling_block");
    ResourceKey<DamageType> f_268659_ = key("falling_anvil");
    ResourceKey<DamageType> f_268526_ = key("falling_stalactite");
    ResourceKey<DamageType> f_268513_ = key("stalagmite");
    ResourceKey<DamageType> f_268669_ = key("cactus");
    ResourceKey<DamageType> f_268585_ = key("sweet_berry_bush");
    ResourceKey<DamageType> f_268469_ = key("mob_attack_no_aggro");
    ResourceKey<DamageType> f_268433_ = key("generic");
    ResourceKey<DamageType> f_268450_ = key("lightning_bolt");

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, new ResourceLocation(path));
    }

    /** Registers the game's damage types, as the game's registry bootstrap does. */
    static void m_268873_(BootstapContext<DamageType> context) {
        // The game registers magic, indirect magic, sonic boom, dragon breath, on fire, wither,
        // fall, stalagmite and generic with 0.0F exhaustion, plus types this stub omits, such as
        // drowning and starving; here all 33 get 0.1F.
        context.m_255272_(f_268515_, new DamageType("magic", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268530_, new DamageType("indirectMagic", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268679_, new DamageType("sonic_boom", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268684_, new DamageType("fireball", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F, DamageEffects.BURNING));
        context.m_255272_(f_268556_, new DamageType("dragonBreath", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268641_, new DamageType("onFire", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F, DamageEffects.BURNING));
        context.m_255272_(f_268482_, new DamageType("witherSkull", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268631_, new DamageType("inFire", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F, DamageEffects.BURNING));
        context.m_255272_(f_268468_, new DamageType("onFire", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F, DamageEffects.BURNING));
        context.m_255272_(f_268546_, new DamageType("lava", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F, DamageEffects.BURNING));
        context.m_255272_(f_268434_, new DamageType("hotFloor", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F, DamageEffects.BURNING));
        context.m_255272_(f_268493_, new DamageType("wither", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268464_, new DamageType("mob", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268566_, new DamageType("player", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268511_, new DamageType("mob", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268534_, new DamageType("arrow", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268739_, new DamageType("trident", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268714_, new DamageType("thrown", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268425_, new DamageType("fireworks", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268656_, new DamageType("sting", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        // Thorns here uses DamageEffects.HURT, as does sweet berry bush; the game gives them their
        // own thorns and poking effects, which this stub's enum lacks.
        context.m_255272_(f_268440_, new DamageType("thorns", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        // Explosion, player explosion and sonic boom scale with difficulty ALWAYS in the game, not
        // only when caused by a living non-player.
        context.m_255272_(f_268565_, new DamageType("explosion", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268448_, new DamageType("explosion.player", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268671_, new DamageType("fall", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268576_, new DamageType("fallingBlock", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268659_, new DamageType("anvil", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268526_, new DamageType("fallingStalactite", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268513_, new DamageType("stalagmite", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268669_, new DamageType("cactus", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268585_, new DamageType("sweetBerryBush", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268469_, new DamageType("mob", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268450_, new DamageType("lightningBolt", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
        context.m_255272_(f_268433_, new DamageType("generic", DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, 0.1F));
    }
}
