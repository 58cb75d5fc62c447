package net.albevia.turtlecore;

import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

import net.albevia.turtlecore.combat.CombatHandler;

/**
 * The game's damage steps as MixinLivingEntityCombat and MixinPlayerCombat leave them (nothing
 * weaves mixins here): a wolf and a player whose overrides call what the mixins call, as they call
 * it. The redirects of setHealth and setAbsorptionAmount act only on the sets made by the body of
 * LivingEntity.actuallyHurt (MixinLivingEntityCombat) or Player.actuallyHurt (MixinPlayerCombat).
 */
public final class CombatMixins {
    private static final Set<Class<?>> REDIRECTED_BODIES = Set.of(LivingEntity.class, Player.class);

    private CombatMixins() {
    }

    public static final class MixedWolf extends Wolf {
        public MixedWolf(Level level) { super(EntityType.f_20499_, level); }

        @Override protected void m_6475_(DamageSource source, float amount) { captureHit(this, source, () -> super.m_6475_(source, amount)); }

        @Override protected float m_21161_(DamageSource source, float amount) { return armorStep(this, source, amount, this::m_21161_); }

        @Override protected float m_6515_(DamageSource source, float amount) { return magicStep(this, source, amount, this::m_6515_); }

        @Override public void m_21153_(float health) { recordHealthSet(this, health, super::m_21153_); }

        @Override public void m_7911_(float amount) { recordAbsorptionSet(this, amount, super::m_7911_); }
    }

    /** Joined to the server as a player logging in. */
    public static final class MixedPlayer extends ServerPlayer {
        public MixedPlayer(MinecraftServer server, String name) {
            super(server, server.overworld(), new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name));
            server.m_6846_().placeNewPlayer(this);
        }

        @Override protected void m_6475_(DamageSource source, float amount) { captureHit(this, source, () -> super.m_6475_(source, amount)); }

        @Override protected float m_21161_(DamageSource source, float amount) { return armorStep(this, source, amount, this::m_21161_); }

        @Override protected float m_6515_(DamageSource source, float amount) { return magicStep(this, source, amount, this::m_6515_); }

        @Override public void m_21153_(float health) { recordHealthSet(this, health, super::m_21153_); }

        @Override public void m_7911_(float amount) { recordAbsorptionSet(this, amount, super::m_7911_); }
    }

    /** The redirect of actuallyHurt in hurt: the damage step runs inside captureHit. */
    static void captureHit(LivingEntity entity, DamageSource source, Runnable actuallyHurt) {
        CombatHandler.captureHit(entity, source, actuallyHurt);
    }

    /** getDamageAfterArmorAbsorb: the HEAD inject and the redirect of CombatRules both end in reduceArmor. */
    static float armorStep(LivingEntity entity, DamageSource source, float amount, BiFunction<DamageSource, Float, Float> self) {
        if (CombatHandler.isSplitHit(entity, source)) {
            return CombatHandler.reduceSplitArmor(entity, source, amount, self);
        }
        return CombatHandler.reduceArmor(entity, source, amount);
    }

    /** getDamageAfterMagicAbsorb: the HEAD inject, the redirect of CombatRules, the RETURN inject. */
    static float magicStep(LivingEntity entity, DamageSource source, float amount, BiFunction<DamageSource, Float, Float> self) {
        if (CombatHandler.isSplitHit(entity, source)) {
            return CombatHandler.reduceSplitEffects(entity, source, amount, self);
        }
        float reduced = amount;
        if (!source.m_269533_(DamageTypeTags.f_268437_) && amount > 0.0F && !source.m_269533_(DamageTypeTags.f_268738_)) {
            int protection = EnchantmentHelper.m_44856_(entity.m_6168_(), source);
            if (protection > 0) reduced = CombatHandler.reduceEnchantments(amount, protection);
        }
        return CombatHandler.reduceResistance(entity, source, reduced);
    }

    static void recordHealthSet(LivingEntity entity, float health, Consumer<Float> set) {
        float before = entity.m_21223_();
        set.accept(health);
        if (setByActuallyHurt()) CombatHandler.recordHealthLoss(entity, before);
    }

    static void recordAbsorptionSet(LivingEntity entity, float amount, Consumer<Float> set) {
        float before = entity.m_6103_();
        set.accept(amount);
        if (setByActuallyHurt()) CombatHandler.recordAbsorption(entity, before);
    }

    /** Whether the set being made was called from a redirected body (the frames here and in the overrides aside). */
    private static boolean setByActuallyHurt() {
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames -> frames
                .filter(frame -> frame.getDeclaringClass() != CombatMixins.class && frame.getDeclaringClass().getEnclosingClass() != CombatMixins.class)
                .findFirst()
                .filter(frame -> frame.getMethodName().equals("m_6475_") && REDIRECTED_BODIES.contains(frame.getDeclaringClass()))
                .isPresent());
    }
}
