/*
 * Applies each decoded server-to-client packet to client-side state: the animators, the renderers,
 * and the static client data stores for targeting, effects, party, guild and spells. Most handlers
 * first read the client level (f_91073_) or the local player (f_91074_) and return quietly when it
 * is null, so a packet that arrives with no world loaded is dropped, not queued. Handlers tied to
 * an entity resolve the packet's id against that level and act only when the result is a
 * LivingEntity. The rest pass packet fields straight to a data store with no lookup, and the class
 * keeps no state of its own.
 */
package net.albevia.turtlecore.network.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;
import net.albevia.turtlecore.client.CoreKeyBinding;
import net.albevia.turtlecore.client.animation.CameraAnimator;
import net.albevia.turtlecore.client.animation.FirstPersonAnimator;
import net.albevia.turtlecore.client.animation.ThirdPersonAnimator;
import net.albevia.turtlecore.client.renderer.EntitySnapshotRenderer;
import net.albevia.turtlecore.client.renderer.ParryOverlayRenderer;
import net.albevia.turtlecore.client.renderer.QuadRenderer;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.data.client.AfterimageClientData;
import net.albevia.turtlecore.data.client.EffectStatusData;
import net.albevia.turtlecore.data.client.GuildClientData;
import net.albevia.turtlecore.data.client.PartyClientData;
import net.albevia.turtlecore.data.client.PartyColorsClientData;
import net.albevia.turtlecore.data.client.SpellClientData;
import net.albevia.turtlecore.data.client.TargetingClientData;
import net.albevia.turtlecore.network.packet.combat.ParryFeedbackS2C;
import net.albevia.turtlecore.network.packet.effects.AfterimageDataS2C;
import net.albevia.turtlecore.network.packet.effects.FrozenDataS2C;
import net.albevia.turtlecore.network.packet.effects.LuminousDataS2C;
import net.albevia.turtlecore.network.packet.effects.SleepDataS2C;
import net.albevia.turtlecore.network.packet.party.GuildSyncS2C;
import net.albevia.turtlecore.network.packet.party.PartyColorsS2C;
import net.albevia.turtlecore.network.packet.party.PartyInviteNotifyS2C;
import net.albevia.turtlecore.network.packet.party.PartySyncS2C;
import net.albevia.turtlecore.network.packet.spell.BuffAuraS2C;
import net.albevia.turtlecore.network.packet.spell.PlayerSpellsSyncS2C;
import net.albevia.turtlecore.network.packet.spell.PulseAuraS2C;
import net.albevia.turtlecore.network.packet.spell.ShieldAuraS2C;
import net.albevia.turtlecore.network.packet.spell.SpellCooldownS2C;
import net.albevia.turtlecore.network.packet.targeting.TargetS2C;
import net.albevia.turtlecore.network.packet.targeting.ToggleLockS2C;
import net.albevia.turtlecore.network.packet.util.CameraShakeS2C;
import net.albevia.turtlecore.network.packet.util.SendParticlesS2C;
import net.albevia.turtlecore.network.packet.util.SendSoundS2C;
import net.albevia.turtlecore.spell.action.SpellStatusRules;

import org.jetbrains.annotations.Nullable;

/**
 * The client-only marker keeps this class, and the client classes it imports, off the dedicated
 * server side.
 */
@OnlyIn(Dist.CLIENT)
public class ClientPacketHandler {
    /**
     * Clips play only when the UUID matches the local player's, so packets about other players do
     * nothing here. Either clip may be null, and that perspective's animator is then left alone,
     * so one call can drive first person, third person or both.
     */
    public static void playAnimationTimeline(UUID playerUuid,
                                             @Nullable AnimationClip firstPersonClip,
                                             @Nullable AnimationClip thirdPersonClip) {
        LocalPlayer localPlayer = Minecraft.m_91087_().f_91074_;
        if (localPlayer == null) return;
        if (!localPlayer.m_20148_().equals(playerUuid)) return;
        if (firstPersonClip != null) {
            FirstPersonAnimator.playAttack(firstPersonClip);
        }
        if (thirdPersonClip != null) {
            ThirdPersonAnimator.playAttack(thirdPersonClip);
        }
    }

    public static void handleTargetPacket(TargetS2C packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel clientLevel = minecraft.f_91073_;
        if (clientLevel == null) {
            return;
        }

        int targetEntityId = packet.getTargetEntityId();
        // -1 means "no target" and clears any current target.
        if (targetEntityId == -1) {
            TargetingClientData.resetTarget();
        } else {
            // An id that resolves to nothing in this level, or to an entity that is not living,
            // also clears the target, so a stored target id always named a living entity when the
            // packet arrived.
            Entity entity = clientLevel.m_6815_(targetEntityId);
            if (entity instanceof LivingEntity) {
                TargetingClientData.setTargetId(targetEntityId);
            } else {
                TargetingClientData.resetTarget();
            }
        }
    }

    public static void handleParticlePacket(SendParticlesS2C packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel clientLevel = minecraft.f_91073_;
        if (clientLevel == null) {
            return;
        }
        // A count of 0 spawns exactly one particle at the exact position and passes the packet's
        // velocity fields through as its motion.
        if (packet.getCount() == 0) {
            clientLevel.m_7106_(packet.getParticleOptions(), packet.getX(), packet.getY(), packet.getZ(), packet.getVelocityX(), packet.getVelocityY(), packet.getVelocityZ());
        } else {
            // Otherwise count particles are spawned, each with six random draws of its own. The
            // offset acts as a per-axis spread around the center, and the speed scales a random
            // velocity; the packet's velocity fields are ignored on this path. Example: offset
            // (0.5, 0, 0) with speed 0 keeps every particle at the center's y and z with zero
            // velocity, scattered only along x.
            for (int particleIndex = 0; particleIndex < packet.getCount(); particleIndex++) {
                double x = packet.getX() + clientLevel.f_46441_.m_188583_() * packet.getOffsetX();
                double y = packet.getY() + clientLevel.f_46441_.m_188583_() * packet.getOffsetY();
                double z = packet.getZ() + clientLevel.f_46441_.m_188583_() * packet.getOffsetZ();

                double velocityX = clientLevel.f_46441_.m_188583_() * packet.getSpeed();
                double velocityY = clientLevel.f_46441_.m_188583_() * packet.getSpeed();
                double velocityZ = clientLevel.f_46441_.m_188583_() * packet.getSpeed();

                clientLevel.m_7106_(packet.getParticleOptions(), x, y, z, velocityX, velocityY, velocityZ);
            }
        }
    }

    public static void handleFrozenPacket(FrozenDataS2C packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel clientLevel = minecraft.f_91073_;
        if (clientLevel == null) {
            return;
        }

        Entity entity = clientLevel.m_6815_(packet.getEntityId());
        if (entity instanceof LivingEntity livingEntity) {
            // Pinning is on only for a frozen, position-only packet; both a full freeze and an
            // unfreeze turn it off.
            SpellStatusRules.setPinned(livingEntity, packet.isFrozen() && packet.isPositionOnly());
            // Use state is captured before the frozen flag is stored. On unfreeze only the local
            // player gets a release call, and other entities get none.
            if (packet.isFrozen()) {
                EffectStatusData.captureFrozenUseState(livingEntity);
            } else if (entity == minecraft.f_91074_ && entity instanceof AbstractClientPlayer abstractClientPlayer) {
                EffectStatusData.releaseFrozenUseState(abstractClientPlayer);
            }
            EffectStatusData.setFrozenStatus(packet.getEntityId(), packet.isFrozen());
            // The pose is captured only when freezing, after the status flag is stored, and is
            // passed the value of minecraft.m_91296_().
            if (packet.isFrozen()) {
                EffectStatusData.captureFrozenPose(livingEntity, minecraft.m_91296_());
            }
        }
    }

    public static void handleSleepPacket(SleepDataS2C packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel clientLevel = minecraft.f_91073_;
        if (clientLevel == null) {
            return;
        }
        Entity entity = clientLevel.m_6815_(packet.getEntityId());
        // Unlike the luminous and afterimage handlers, this one drops the status when the id does
        // not resolve to a living entity in this level.
        if (entity instanceof LivingEntity) {
            EffectStatusData.setSleepingStatus(packet.getEntityId(), packet.isAsleep());
        }
    }

    public static void handleLuminousPacket(LuminousDataS2C packet) {
        // No level or entity check is made, so the style is stored by id even for an entity this
        // client has not loaded.
        EffectStatusData.setLuminousStyle(
                packet.getEntityId(),
                packet.isLuminous(),
                packet.getStyle(),
                packet.getTransitionTicks()
        );
    }

    public static void handleAfterimagePacket(AfterimageDataS2C packet) {
        // A drift vector whose m_82556_ is positive takes the dodge snapshot path and returns,
        // leaving duration and style unused. Only the other case reaches afterimage activation.
        if (packet.getDriftVelocity().m_82556_() > 0.0D) {
            EntitySnapshotRenderer.queueDodge(packet.getEntityId(), packet.getDriftVelocity());
            return;
        }
        AfterimageClientData.activate(packet.getEntityId(), packet.getDurationTicks(), packet.getStyle());
    }

    public static void handleCameraShakePacket(CameraShakeS2C packet) {
        // No level check is made, so the rumble can start even when no world is loaded.
        CameraAnimator.startRumbleMillis(packet.getIntensity(), packet.getDurationMillis());
    }

    public static void handleParryFeedbackPacket(ParryFeedbackS2C packet) {
        // No field of the packet is read; it only triggers the overlay for the local player.
        LocalPlayer localPlayer = Minecraft.m_91087_().f_91074_;
        if (localPlayer != null) {
            ParryOverlayRenderer.onParryFeedback(localPlayer);
        }
    }

    public static void handleToggleLockPacket(ToggleLockS2C packet) {
        TargetingClientData.setLockedOn(packet.isLockedOn());
    }

    public static void handleSoundPacket(SendSoundS2C packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null) {
            // The sound plays at the packet's position in the AMBIENT category, whatever event it
            // carries. The last argument passes the packet's distance-delay flag through.
            minecraft.f_91073_.m_7785_(
                    packet.getX(), packet.getY(), packet.getZ(),
                    packet.getSoundEvent(), SoundSource.AMBIENT,
                    packet.getVolume(), packet.getPitch(),
                    packet.shouldDelayByDistance()
            );
        }
    }

    public static void handlePartySyncPacket(PartySyncS2C packet) {
        PartyClientData.syncFromPacket(packet);
    }

    public static void handlePartyColorsPacket(PartyColorsS2C packet) {
        PartyColorsClientData.sync(packet.colors());
    }

    public static void handleGuildSyncPacket(GuildSyncS2C packet) {
        GuildClientData.sync(packet);
    }

    public static void handlePulseAuraPacket(PulseAuraS2C packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;

        // Pulses are keyed by the entity's UUID (m_20148_), so the lookup serves to turn the
        // network id into that UUID and to confirm the entity is living.
        Entity entity = minecraft.f_91073_.m_6815_(packet.getEntityId());
        if (entity instanceof LivingEntity livingEntity) {
            QuadRenderer.addPulses(livingEntity.m_20148_(), packet.getCastGameTick(), packet.getIntervalTicks(), packet.getPulseCount(), packet.getColorRgb(), packet.getPulseTexture(), packet.shouldTintPulse(), packet.getStyle());
        }
    }

    public static void handleBuffAuraPacket(BuffAuraS2C packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;

        Entity entity = minecraft.f_91073_.m_6815_(packet.getEntityId());
        if (entity instanceof LivingEntity livingEntity) {
            // A registered effect named in the packet overrides the packet's own RGB value.
            int colorRgb = resolveAuraColor(packet);
            QuadRenderer.addBuff(livingEntity, packet.getRadius(), packet.getRotationDegreesPerTick(), packet.getBuffTexture(), packet.shouldTintAura(), colorRgb);
        }
    }

    public static void handleShieldAuraPacket(ShieldAuraS2C packet) {
        // The packet already carries the UUID, so this handler has no level lookup and no
        // null-level guard.
        QuadRenderer.addShield(packet.getEntityUUID(), packet.getDurationTicks(), packet.getColorRgb());
    }

    public static void handleSpellCooldownPacket(SpellCooldownS2C packet) {
        SpellClientData.setCooldown(packet.getSpellId(), packet.getRemainingTicks());
    }

    public static void handlePlayerSpellsSyncPacket(PlayerSpellsSyncS2C packet) {
        SpellClientData.updateSlots(packet.getSpellIds(), packet.getIcons(), packet.getSpellTypes());
    }

    public static void handlePartyInviteNotifyPacket(PartyInviteNotifyS2C packet) {
        // The invite is stored before the player check, so it is kept even when there is no local
        // player to show the chat line to.
        PartyClientData.addPendingInvite(packet.getLeaderUUID(), packet.getLeaderName());

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            // The text is built in three pieces: the leader's name with the lead-in, then the
            // component from OPEN_PARTY.m_90863_(), then the closing words.
            Component message = Component.m_237113_(packet.getLeaderName() + " invited you to their party! (Press ")
                    .m_7220_(CoreKeyBinding.OPEN_PARTY.m_90863_())
                    .m_130946_(" to view)");
            minecraft.f_91074_.m_5661_(message, false);
        }
    }

    /**
     * Unlike the other handlers, this one takes the spell id and armed flag directly, not a
     * packet.
     */
    public static void handleToggleSpellState(ResourceLocation spellId, boolean armed) {
        SpellClientData.setArmed(spellId, armed);
    }

    /**
     * Returns the effect's m_19484_() value when the packet names an effect found in MOB_EFFECTS.
     * It falls back to the packet's RGB both when the effect id is null and when the registry has
     * no entry for it.
     */
    private static int resolveAuraColor(BuffAuraS2C packet) {
        ResourceLocation effectId = packet.getEffectId();
        if (effectId != null) {
            MobEffect mobEffect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
            if (mobEffect != null) {
                return mobEffect.m_19484_();
            }
        }
        return packet.getColorRgb();
    }
}
