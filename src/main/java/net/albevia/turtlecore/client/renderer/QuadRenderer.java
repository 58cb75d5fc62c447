/*
 * Queues animated, textured quads per entity on the client and draws them around living entities
 * each frame. Callers add effects (single quads, repeated pulses, buff rings, shields) that pass
 * through enqueueQuad into per-UUID lists, which are capped per entity and in total through the
 * shared queuedCount. tick drops quads whose age has reached their duration. renderQuads samples
 * each live quad's Animation at its age into a Frame, and renderFrame and renderQuad turn that
 * Frame into pose-stack transforms and one vertex quad. Lists moved by detachQuads keep rendering
 * at their origin entity's position through renderDetachedQuads, and every entry point that calls
 * syncLevel loses all queued state when the client's current level changes.
 */
package net.albevia.turtlecore.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.client.renderer.buffer.RenderVertices;
import net.albevia.turtlecore.config.TurtleClientConfig;
import net.albevia.turtlecore.data.animation.AnimationTime;
import net.albevia.turtlecore.data.client.SpikeData;
import net.albevia.turtlecore.data.client.TargetingClientData;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

public final class QuadRenderer {

    /**
     * Effect textures live under the turtlecore namespace in textures/spell_effects; AURA_TEXTURE
     * is the fallback for addPulses, BUFF_TEXTURE the fallback for addBuff, and SHIELD_TEXTURE is
     * always used by addShield.
     */
    public static final ResourceLocation AURA_TEXTURE = getEffectTexture("aura");
    public static final ResourceLocation BUFF_TEXTURE = getEffectTexture("buff_circle");
    public static final ResourceLocation SHIELD_TEXTURE = getEffectTexture("spell_shield");
    public static final ResourceLocation ARCANE_TEXTURE = getEffectTexture("arcane_circle");
    public static final ResourceLocation FIRE_TEXTURE = getEffectTexture("fire_aura");
    public static final ResourceLocation BLUE_FIRE_TEXTURE = getEffectTexture("ultra_fire_aura");
    public static final ResourceLocation GREEN_FIRE_TEXTURE = getEffectTexture("green_fire_aura");

    /**
     * Arrow drawn by renderTargetArrow while TargetingClientData reports no lock-on.
     */
    private static final ResourceLocation TARGET_ARROW_TEXTURE =
            new ResourceLocation("turtlecore",
                    "textures/gui/target_arrow.png");

    /**
     * Arrow drawn by renderTargetArrow while TargetingClientData reports a lock-on.
     */
    private static final ResourceLocation LOCKED_TARGET_ARROW_TEXTURE =
            new ResourceLocation("turtlecore",
                    "textures/gui/target_arrow_locked.png");

    /**
     * Lifetime of every buff ring and the base of sampleBuff's phases: a third (5 ticks) to grow
     * and a quarter (3.75 ticks) to fade.
     */
    public static final int BUFF_ANIMATION_TICKS = 15;
    /**
     * Per-entity cap, enforced by enqueueQuad and used by addPulses to size a batch.
     */
    private static final int MAX_ENTITY_QUADS = 128;
    /**
     * Cap on queuedCount, which counts quads in both maps.
     */
    private static final int MAX_QUADS = 2048;
    /**
     * 20 * 60 * 60 = 72000 ticks; bounds quad durations, pulse delays and how far in the future a
     * start tick may lie.
     */
    private static final int MAX_DURATION_TICKS = 20 * 60 * 60;

    /**
     * Live quad lists keyed by entity UUID; tick removes a list once it is empty.
     */
    private static final Map<UUID, List<QueuedQuad>> QUADS = new HashMap<>();
    /**
     * Lists moved out of QUADS by detachQuads, keyed by the same UUID and kept with their origin
     * entity.
     */
    private static final Map<UUID, DetachedQuads> DETACHED_QUADS = new HashMap<>();
    /**
     * Level the two maps belong to; syncLevel clears everything when the client's level no longer
     * matches it.
     */
    private static ClientLevel level;
    /**
     * Running total of quads in QUADS and DETACHED_QUADS; every path that adds, expires, removes
     * or replaces a list adjusts it so the MAX_QUADS check stays accurate.
     */
    private static int queuedCount;

    /**
     * Queues a quad timed on the game clock and returns whether it was accepted; it is refused
     * when there is no level, the duration is outside 1..72000, a cap is reached, or the start is
     * already past or more than an hour ahead.
     */
    public static boolean addQuad(UUID entityId, long startTick, int durationTicks,
                                  ResourceLocation texture, TintRenderer.Style tint,
                                  boolean emissive, Animation animation) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        return enqueueQuad(
                entityId,
                new QueuedQuad(startTick, durationTicks, false, false, texture, tint, emissive, animation)
        );
    }

    /**
     * Queues up to count quads starting at castTick, castTick + interval, castTick + 2 * interval
     * and so on, each animated by the given Style.
     */
    public static void addPulses(UUID entityId, long castTick, int intervalTicks, int count,
                                 int color, @Nullable ResourceLocation texture, boolean tinted,
                                 Style style) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        Objects.requireNonNull(style);
        if (!syncLevel()) return;
        // Both 1 and 0 are passed as the second TintRenderer.Style value, chosen by tinted.
        ResourceLocation resolvedTexture = texture != null ? texture : AURA_TEXTURE;
        TintRenderer.Style tint = new TintRenderer.Style(color, tinted ? 1.0F : 0.0F);
        // Remaining room under both caps; it cannot go below zero because each list stays at or
        // under 128 and queuedCount at or under 2048. Example: 120 quads on this entity and 2000
        // overall give min(8, 48) = 8.
        int capacity = Math.min(
                MAX_ENTITY_QUADS - QUADS.getOrDefault(entityId, List.of()).size(),
                MAX_QUADS - queuedCount
        );
        // A count of zero or less still asks for one pulse, but a capacity of zero yields no
        // pulses.
        int safeCount = Math.min(Math.max(1, count), capacity);
        for (int i = 0; i < safeCount; i++) {
            // An interval of zero or less is treated as 1 so pulses never share a start tick; with
            // interval 5, pulse 3 starts 15 ticks after castTick.
            long delay = (long) i * Math.max(1, intervalTicks);
            // Stops once a delay passes one hour or adding it to castTick would overflow a long.
            if (delay > MAX_DURATION_TICKS || castTick > Long.MAX_VALUE - delay) break;
            // Each pulse goes through addQuad, so enqueueQuad's checks still apply, and a refused
            // pulse is skipped without notice.
            addQuad(entityId, castTick + delay, style.lifespanTicks(),
                    resolvedTexture, tint, style.emissive(), style::sample);
        }
    }

    /**
     * Queues one buff ring on the playback clock, marked as a buff so later rings can be staggered
     * after it; non-finite or non-positive radii and non-finite spin rates are ignored.
     */
    public static void addBuff(LivingEntity livingEntity, float radius,
                               float rotationDegreesPerTick,
                               @Nullable ResourceLocation texture, boolean tinted,
                               int color) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        if (!Float.isFinite(radius) || radius <= 0.0F
                || !Float.isFinite(rotationDegreesPerTick)) {
            return;
        }
        if (!syncLevel()) return;
        // Stagger each new buff ring behind the buff rings already queued for this entity.
        long offset = QUADS.getOrDefault(livingEntity.m_20148_(), List.of()).stream()
                .filter(QueuedQuad::buff)
                .count() * 10L;
        // Example: with two buff rings queued, the offset is 20, so this ring begins 20 playback
        // ticks from now, after the 15-tick rings before it.
        enqueueQuad(livingEntity.m_20148_(), new QueuedQuad(
                getPlaybackTick() + offset, BUFF_ANIMATION_TICKS, true, true,
                texture != null ? texture : BUFF_TEXTURE,
                new TintRenderer.Style(color, tinted ? 1.0F : 0.0F),
                false,
                ageTicks -> sampleBuff(ageTicks, radius, rotationDegreesPerTick)
        ));
    }

    /**
     * Grows the radius linearly over the first 5 ticks (half size at age 2.5) and holds the ring
     * at height fraction 0.01 until then. After that the height rises by 1/6.25 per tick until it
     * is capped at 1.1 near age 11.8. Alpha stays 1 until age 11.25 and reaches 0 at 15, while the
     * ring spins at -rotationDegreesPerTick per tick.
     */
    public static Frame sampleBuff(float ageTicks, float maximumRadius,
                                   float rotationDegreesPerTick) {
        float radius = maximumRadius * Mth.m_14036_(
                ageTicks / (BUFF_ANIMATION_TICKS / 3.0F), 0.0F, 1.0F);
        float height = ageTicks < BUFF_ANIMATION_TICKS / 3.0F
                ? 0.01F
                : Math.min(1.1F,
                0.01F + (ageTicks - BUFF_ANIMATION_TICKS / 3.0F)
                        / 6.25F);
        float rotation = -ageTicks * rotationDegreesPerTick;
        float alpha = Mth.m_14036_((BUFF_ANIMATION_TICKS - ageTicks)
                / (BUFF_ANIMATION_TICKS / 4.0F), 0.0F, 1.0F);
        // Flat ring (horizontal), turned with the entity's yaw, not camera-facing, with V flipped.
        return new Frame(radius, radius, height, rotation, alpha,
                true, true, false, true);
    }

    /**
     * Starts the shield at the level's current tick on the game clock; a null color becomes
     * 0xFFFFFF, and the second Style value is always 1.
     */
    public static void addShield(UUID entityId, int durationTicks, @Nullable Integer color) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        if (!syncLevel()) return;
        addQuad(entityId, level.m_46467_(), durationTicks, SHIELD_TEXTURE,
                new TintRenderer.Style(color != null ? color : 0xFFFFFF, 1.0F), false,
                ageTicks -> sampleShield(ageTicks, durationTicks));
    }

    /**
     * The width grows from 0.25 to 1.0 over the first 10 ticks, with the height following it.
     * Afterwards both wobble by ±0.025 on sine waves with periods of 80 and 96 ticks. Alpha fades
     * over the final 10 ticks, and the quad is scaled to 0.625 by 1.25, lifted to 0.6 of entity
     * height, upright and turned toward the camera.
     */
    public static Frame sampleShield(float ageTicks, int durationTicks) {
        float width = ageTicks < 10.0F
                ? 0.25F + 0.075F * ageTicks
                : 1.0F + (float) Math.sin((ageTicks - 10.0F) * Math.PI / 40.0) * 0.025F;
        float height = ageTicks < 10.0F
                ? width
                : 1.0F + (float) Math.sin((ageTicks - 10.0F) * Math.PI / 48.0) * 0.025F;
        float alpha = Mth.m_14036_((durationTicks - ageTicks) / 10.0F, 0.0F, 1.0F);
        return new Frame(width * 0.625F, height * 1.25F, 0.6F,
                0.0F, alpha, false, false, true, false);
    }

    /**
     * Expires quads in both maps against both clocks, read once per call; emptied lists are
     * dropped through the iterator so the maps are not changed mid-iteration.
     */
    public static void tick() {
        if (!syncLevel()) return;
        // Whole ticks only; rendering adds partialTick, so a quad is drawn up to its exact end and
        // removed on the next tick.
        double gameTick = level.m_46467_();
        double playbackTick = getPlaybackTick();
        Iterator<List<QueuedQuad>> iterator = QUADS.values().iterator();
        while (iterator.hasNext()) {
            if (expireQuads(iterator.next(), gameTick, playbackTick)) {
                iterator.remove();
            }
        }
        Iterator<DetachedQuads> detachedIterator = DETACHED_QUADS.values().iterator();
        while (detachedIterator.hasNext()) {
            if (expireQuads(detachedIterator.next().quads(), gameTick, playbackTick)) {
                detachedIterator.remove();
            }
        }
    }

    /**
     * Moves an entity's live list into DETACHED_QUADS with the entity kept as origin, so
     * renderDetachedQuads keeps drawing it. queuedCount is left unchanged because the quads stay
     * counted, except for a replaced earlier detached list under the same UUID, whose size is
     * subtracted.
     */
    public static void detachQuads(LivingEntity livingEntity) {
        if (!syncLevel() || livingEntity.m_9236_() != level) return;
        List<QueuedQuad> quads = QUADS.remove(livingEntity.m_20148_());
        if (quads == null) return;
        DetachedQuads previousQuads = DETACHED_QUADS.put(
                livingEntity.m_20148_(),
                new DetachedQuads(livingEntity, quads)
        );
        if (previousQuads != null) {
            queuedCount -= previousQuads.quads().size();
        }
    }

    /**
     * Removes all queued effects for the supplied entity.
     */
    public static void removeEntity(UUID entityId) {
        // Only QUADS is touched; a detached list under the same UUID stays until its quads expire.
        List<QueuedQuad> removed = QUADS.remove(entityId);
        if (removed != null) {
            queuedCount -= removed.size();
        }
    }

    /**
     * Clears all queued and detached effects and forgets the tracked client level.
     */
    public static void clear() {
        QUADS.clear();
        DETACHED_QUADS.clear();
        queuedCount = 0;
        // With level null, the next syncLevel adopts whatever level the client has then.
        level = null;
    }

    /**
     * Draws in the caller's current pose, so the stack is expected to sit at the entity's
     * position; an entity with no list draws nothing.
     */
    public static void renderQuads(MultiBufferSource bufferSource,
                                   PoseStack poseStack,
                                   LivingEntity livingEntity,
                                   float partialTick) {
        if (!syncLevel()) return;
        List<QueuedQuad> quads = QUADS.get(livingEntity.m_20148_());
        if (quads == null) return;
        renderQuads(bufferSource, poseStack, livingEntity, partialTick, quads);
    }

    /**
     * For each detached list, translates from the camera to the origin's current coordinates
     * before drawing; the push/pop in try/finally keeps the stack balanced even if drawing throws.
     */
    public static void renderDetachedQuads(MultiBufferSource bufferSource,
                                           PoseStack poseStack,
                                           Vec3 cameraPosition,
                                           float partialTick) {
        if (!syncLevel()) return;
        for (DetachedQuads detachedQuads : DETACHED_QUADS.values()) {
            LivingEntity origin = detachedQuads.origin();
            poseStack.m_85836_();
            try {
                poseStack.m_85837_(origin.m_20185_() - cameraPosition.f_82479_,
                        origin.m_20186_() - cameraPosition.f_82480_,
                        origin.m_20189_() - cameraPosition.f_82481_);
                renderQuads(bufferSource, poseStack, origin, partialTick,
                        detachedQuads.quads());
            } finally {
                poseStack.m_85849_();
            }
        }
    }

    /**
     * Skips frames that are invisible or empty. Otherwise it lifts the pose by entity height times
     * heightFraction, rotates about Y, and draws a quad centred on that point.
     */
    public static void renderFrame(MultiBufferSource bufferSource,
                                   PoseStack poseStack,
                                   LivingEntity livingEntity,
                                   ResourceLocation texture,
                                   TintRenderer.Style tint,
                                   boolean emissive,
                                   Frame frame) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        if (frame.alpha() <= 0.0F
                || frame.halfWidth() <= 0.0F
                || frame.halfHeight() <= 0.0F) {
            return;
        }
        poseStack.m_85836_();
        try {
            poseStack.m_252880_(0.0F, livingEntity.m_20206_()
                    * frame.heightFraction(), 0.0F);
            float rotation = frame.rotationDegrees()
                    - (frame.alignToEntityYaw() ? livingEntity.m_146908_() : 0.0F);
            if (frame.faceCamera()) {
                // With faceCamera, the camera's offset from the entity sets the turn: with the
                // camera straight along +X, atan2(0, 1) is 0, so the rotation drops by 90 degrees.
                Vec3 camera = Minecraft.m_91087_().f_91063_
                        .m_109153_().m_90583_()
                        .m_82546_(livingEntity.m_20182_());
                rotation -= (float) Math.toDegrees(Math.atan2(
                        camera.f_82481_, camera.f_82479_)) + 90.0F;
            }
            poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation));
            // The frame's alpha scales the tint's alpha, so fades compose with any alpha the
            // caller set.
            renderQuad(bufferSource, poseStack, texture,
                    tint.withAlpha(tint.alpha() * frame.alpha()), emissive,
                    -frame.halfWidth(), -frame.halfHeight(),
                    frame.halfWidth(), frame.halfHeight(),
                    frame.horizontal(), frame.flipV());
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * TintRenderer.isWorldFrame and emissive together pick one of four render types: the
     * CoreRenderTypes depth-composited pair or the two vanilla types.
     */
    public static void renderQuad(MultiBufferSource bufferSource,
                                  PoseStack poseStack,
                                  ResourceLocation texture,
                                  TintRenderer.Style tint,
                                  boolean emissive,
                                  float minX, float minY,
                                  float maxX, float maxY,
                                  boolean horizontal,
                                  boolean flipV) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        RenderType renderType = TintRenderer.isWorldFrame()
                ? emissive
                ? CoreRenderTypes.depthCompositedEmissive(texture)
                : CoreRenderTypes.depthCompositedTranslucent(texture)
                : emissive
                ? RenderType.m_234338_(texture)
                : RenderType.m_110473_(texture);
        VertexConsumer vertexConsumer = TintRenderer.getTintedBuffer(
                bufferSource, renderType, tint);
        // Vertex color is full white at full alpha, so the color comes only from the tinted
        // buffer; flipV swaps the V coordinates 0 and 1 between the quad's edges.
        RenderVertices.addFullBrightQuad(vertexConsumer,
                poseStack.m_85850_().m_252922_(), poseStack.m_85850_().m_252943_(),
                minX, minY, maxX, maxY, flipV ? 1.0F : 0.0F,
                flipV ? 0.0F : 1.0F, 255, 255, 255, 255, horizontal, false);
    }

    /**
     * Hidden when the config option is off unless a lock-on is active. Otherwise it draws a
     * 0.66-wide emissive square at 4/3 of the entity's height, in one of two colors chosen by
     * isHostile.
     */
    public static void renderTargetArrow(PoseStack poseStack,
                                         MultiBufferSource bufferSource,
                                         @Nullable Entity entity) {
        if (entity == null || (!TurtleClientConfig.SHOW_TARGETING_ARROW.get()
                && !TargetingClientData.isLockedOn())) return;
        ResourceLocation texture = TargetingClientData.isLockedOn()
                ? LOCKED_TARGET_ARROW_TEXTURE : TARGET_ARROW_TEXTURE;
        int color = TargetingClientData.isHostile(entity)
                ? 0xFF2800 : 0xBCFF00;
        poseStack.m_85836_();
        try {
            poseStack.m_252880_(0.0F, entity.m_20206_() * 4.0F / 3.0F, 0.0F);
            // Applies the rotation returned by m_253208_ from the client's m_91290_ object before
            // the quad is drawn.
            poseStack.m_252781_(Minecraft.m_91087_().m_91290_()
                    .m_253208_());
            renderQuad(bufferSource, poseStack, texture,
                    new TintRenderer.Style(color, 1.0F), true,
                    -0.33F, -0.33F, 0.33F, 0.33F, false, true);
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * The transforms run in the order translate, scale along Z, then rotate about X, Y and Z, so
     * the angles act in spike-local space.
     */
    public static void renderSpike(PoseStack poseStack,
                                   MultiBufferSource bufferSource,
                                   SpikeData spikeData,
                                   int amplifier,
                                   float zTranslation,
                                   float xAngleDegrees,
                                   float yAngleDegrees,
                                   float zAngleDegrees,
                                   int opacity) {
        poseStack.m_85836_();
        try {
            poseStack.m_252880_(0.0f, 0.0f, zTranslation);
            // amplifier / 2 is integer division: amplifiers 0 and 1 give a Z scale of 1, and
            // amplifier 3 gives 2.
            poseStack.m_85841_(1.0f, 1.0f, 1 + amplifier / 2);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(xAngleDegrees));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yAngleDegrees));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(zAngleDegrees));
            // The quad is centred on X and runs from the origin up to the spike's height; opacity
            // is read on a 0..255 scale.
            renderQuad(bufferSource, poseStack, spikeData.texture(),
                    TintRenderer.Style.opacity(opacity / 255.0F), false,
                    -spikeData.width() / 2.0F, 0.0F,
                    spikeData.width() / 2.0F, spikeData.height(), false, false);
        } finally {
            poseStack.m_85849_();
        }
    }

    private static ResourceLocation getEffectTexture(String name) {
        return new ResourceLocation("turtlecore",
                "textures/spell_effects/" + name + ".png");
    }

    /**
     * Removes quads whose age has reached their duration, subtracts them from queuedCount and
     * reports whether the list is now empty. Quads with negative age (future starts) are kept.
     */
    private static boolean expireQuads(List<QueuedQuad> quads,
                                       double gameTick,
                                       double playbackTick) {
        int previousCount = quads.size();
        quads.removeIf(quad -> quad.getAgeTicks(gameTick, playbackTick) >= quad.durationTicks());
        queuedCount -= previousCount - quads.size();
        return quads.isEmpty();
    }

    /**
     * Adds partialTick to the game clock so game-clock animations move smoothly between ticks;
     * quads not yet started or already finished are skipped.
     */
    private static void renderQuads(MultiBufferSource bufferSource, PoseStack poseStack,
                                    LivingEntity livingEntity, float partialTick, List<QueuedQuad> quads) {
        double gameTick = livingEntity.m_9236_().m_46467_() + partialTick;
        double playbackTick = getPlaybackTick();
        for (QueuedQuad quad : quads) {
            float ageTicks = (float) quad.getAgeTicks(gameTick, playbackTick);
            if (ageTicks < 0.0F || ageTicks >= quad.durationTicks()) continue;
            renderFrame(bufferSource, poseStack, livingEntity, quad.texture(),
                    quad.tint(), quad.emissive(), quad.animation().sample(ageTicks));
        }
    }

    /**
     * Cheap checks run first, then null checks, then the age check against both clocks. A shield
     * starting now has age 0 and passes, while a start more than 72000 ticks ahead is refused.
     */
    private static boolean enqueueQuad(UUID entityId, QueuedQuad quad) {
        if (!syncLevel()
                || quad.durationTicks() <= 0
                || quad.durationTicks() > MAX_DURATION_TICKS
                || queuedCount >= MAX_QUADS) {
            return false;
        }
        Objects.requireNonNull(entityId);
        Objects.requireNonNull(quad.texture());
        Objects.requireNonNull(quad.tint());
        Objects.requireNonNull(quad.animation());
        double ageTicks = quad.getAgeTicks(level.m_46467_(), getPlaybackTick());
        if (ageTicks >= quad.durationTicks()
                || ageTicks < -MAX_DURATION_TICKS) {
            return false;
        }
        // An empty list created here for a full cap is not possible, but one created when the quad
        // is refused later is removed by the next tick as empty.
        List<QueuedQuad> quads = QUADS.computeIfAbsent(entityId, ignored -> new ArrayList<>());
        if (quads.size() >= MAX_ENTITY_QUADS) {
            return false;
        }
        quads.add(quad);
        queuedCount++;
        return true;
    }

    /**
     * Compares the client's current level field with the tracked one and wipes all queued state on
     * any change, including to or from null; returns whether a level is present.
     */
    private static boolean syncLevel() {
        ClientLevel currentLevel = Minecraft.m_91087_().f_91073_;
        if (currentLevel != level) {
            clear();
            level = currentLevel;
        }
        return level != null;
    }

    private static double getPlaybackTick() {
        // Turns AnimationTime's nanosecond playback time into fractional ticks.
        return AnimationTime.getPlaybackTimeNanos() / (double) AnimationTime.NANOS_PER_TICK;
    }

    /**
     * Sanitised per-frame geometry that renderFrame consumes.
     */
    public record Frame(float halfWidth, float halfHeight, float heightFraction,
                        float rotationDegrees, float alpha,
                        boolean horizontal, boolean alignToEntityYaw,
                        boolean faceCamera, boolean flipV) {
        public Frame(float halfWidth, float halfHeight, float heightFraction,
                     float rotationDegrees, float alpha,
                     boolean horizontal, boolean alignToEntityYaw,
                     boolean faceCamera, boolean flipV) {
            // Non-finite input throws, negative sizes become 0 so renderFrame skips them, and
            // alpha is clamped to 0..1.
            if (!Float.isFinite(halfWidth) || !Float.isFinite(halfHeight)
                    || !Float.isFinite(heightFraction) || !Float.isFinite(rotationDegrees)
                    || !Float.isFinite(alpha)) {
                throw new IllegalArgumentException("Quad frame values must be finite");
            }
            halfWidth = Math.max(0.0F, halfWidth);
            halfHeight = Math.max(0.0F, halfHeight);
            alpha = Mth.m_14036_(alpha, 0.0F, 1.0F);
            this.halfWidth = halfWidth;
            this.halfHeight = halfHeight;
            this.heightFraction = heightFraction;
            this.rotationDegrees = rotationDegrees;
            this.alpha = alpha;
            this.horizontal = horizontal;
            this.alignToEntityYaw = alignToEntityYaw;
            this.faceCamera = faceCamera;
            this.flipV = flipV;
        }
    }

    /**
     * Maps a quad's age in ticks to the Frame to draw; called on every render pass.
     */
    @FunctionalInterface
    public interface Animation {
        Frame sample(float ageTicks);
    }

    /**
     * startTick is on the playback clock when playbackClock is set, otherwise on the game clock,
     * and getAgeTicks reads the matching clock.
     */
    private record QueuedQuad(double startTick, int durationTicks, boolean playbackClock,
                              boolean buff, ResourceLocation texture, TintRenderer.Style tint,
                              boolean emissive, Animation animation) {
        double getAgeTicks(double gameTick, double playbackTick) {
            return (playbackClock ? playbackTick : gameTick) - startTick;
        }
    }

    /**
     * Keeps the origin entity so detached quads follow its position and height.
     */
    private record DetachedQuads(LivingEntity origin, List<QueuedQuad> quads) {}

    /**
     * Pulse animation described by keyframe tracks; it can be sent over the network with write and
     * read.
     */
    public record Style(int lifespanTicks, Track radius, Track opacity,
                        Track rotationDegrees, float heightFraction,
                        boolean alignToEntityYaw, boolean emissive, boolean flipV) {
        public Style(int lifespanTicks, Track radius, Track opacity,
                     Track rotationDegrees, float heightFraction,
                     boolean alignToEntityYaw, boolean emissive, boolean flipV) {
            // Same 1..72000 range as MAX_DURATION_TICKS, so pulse lifespans never fail
            // enqueueQuad's duration check.
            if (lifespanTicks <= 0 || lifespanTicks > MAX_DURATION_TICKS) {
                throw new IllegalArgumentException(
                        "Pulse lifespan must be between 1 and 72000 ticks");
            }
            Objects.requireNonNull(radius);
            Objects.requireNonNull(opacity);
            Objects.requireNonNull(rotationDegrees);
            if (!Float.isFinite(heightFraction)) {
                throw new IllegalArgumentException("Non-finite pulse height");
            }
            this.lifespanTicks = lifespanTicks;
            this.radius = radius;
            this.opacity = opacity;
            this.rotationDegrees = rotationDegrees;
            this.heightFraction = heightFraction;
            this.alignToEntityYaw = alignToEntityYaw;
            this.emissive = emissive;
            this.flipV = flipV;
        }

        /**
         * Uses one radius for both half sizes, giving a square, flat quad that does not face the
         * camera.
         */
        public Frame sample(float ageTicks) {
            float size = radius.sample(ageTicks);
            return new Frame(size, size, heightFraction,
                    rotationDegrees.sample(ageTicks), opacity.sample(ageTicks),
                    true, alignToEntityYaw, false, flipV);
        }

        /**
         * Example: lifespan 20 with range 3 gives, at tick 10, radius 1.5, opacity 0.375 and
         * rotation 25 degrees, since rotation grows 2.5 degrees per tick.
         */
        public static Style standard(int lifespanTicks, float range) {
            return new Style(lifespanTicks,
                    Track.of(new Keyframe(0.0F, 0.0F), new Keyframe(lifespanTicks, range)),
                    Track.of(new Keyframe(0.0F, 0.75F), new Keyframe(lifespanTicks, 0.0F)),
                    Track.of(new Keyframe(0.0F, 0.0F), new Keyframe(lifespanTicks, lifespanTicks * 2.5F)),
                    0.5F, false, false, false);
        }

        /**
         * Field order here must match read exactly.
         */
        public void write(FriendlyByteBuf buffer) {
            buffer.m_130130_(lifespanTicks);
            radius.write(buffer);
            opacity.write(buffer);
            rotationDegrees.write(buffer);
            buffer.writeFloat(heightFraction);
            buffer.writeBoolean(alignToEntityYaw);
            buffer.writeBoolean(emissive);
            buffer.writeBoolean(flipV);
        }

        public static Style read(FriendlyByteBuf buffer) {
            // Java evaluates arguments left to right, so the reads happen in the same order write
            // used; the constructors check the decoded values again.
            return new Style(buffer.m_130242_(), Track.read(buffer),
                    Track.read(buffer), Track.read(buffer),
                    buffer.readFloat(), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readBoolean());
        }

        /**
         * Piecewise-linear curve over ticks, holding its first value before the first key and its
         * last value after the last key.
         */
        public record Track(List<Keyframe> keys) {
            private static final int MAX_KEYS = 64;

            public Track {
                keys = List.copyOf(keys);
                if (keys.isEmpty() || keys.size() > MAX_KEYS) {
                    throw new IllegalArgumentException("Invalid pulse keyframe count");
                }
                // -1 works as the starting bound because Keyframe rejects negative ticks; equal
                // ticks are allowed, so a track can jump.
                float previous = -1.0F;
                for (Keyframe key : keys) {
                    if (key.tick() < previous) {
                        throw new IllegalArgumentException("Pulse keyframes must be ordered");
                    }
                    previous = key.tick();
                }
            }

            public static Track of(Keyframe... keys) {
                return new Track(List.of(keys));
            }

            /**
             * Example: keys (0, 0) and (10, 4) sampled at 2.5 give 1. Division only happens when
             * previous.tick <= tick < next.tick, so the denominator is positive; at a repeated
             * tick, the later key's value wins.
             */
            public float sample(float tick) {
                Keyframe previous = keys.get(0);
                if (tick < previous.tick()) return previous.value();
                for (int i = 1; i < keys.size(); i++) {
                    Keyframe next = keys.get(i);
                    if (tick < next.tick()) {
                        float fraction = (tick - previous.tick())
                                / (next.tick() - previous.tick());
                        return previous.value()
                                + fraction * (next.value() - previous.value());
                    }
                    previous = next;
                }
                return previous.value();
            }

            /**
             * Writes the key count with m_130130_, then each tick and value as floats.
             */
            private void write(FriendlyByteBuf buffer) {
                buffer.m_130130_(keys.size());
                for (Keyframe key : keys) {
                    buffer.writeFloat(key.tick());
                    buffer.writeFloat(key.value());
                }
            }

            private static Track read(FriendlyByteBuf buffer) {
                // The count is checked before the array is allocated, which limits it to 64 keys.
                int count = buffer.m_130242_();
                if (count < 1 || count > MAX_KEYS) {
                    throw new IllegalArgumentException(
                            "Invalid pulse keyframe count");
                }
                Keyframe[] keys = new Keyframe[count];
                for (int i = 0; i < count; i++) {
                    keys[i] = new Keyframe(buffer.readFloat(),
                            buffer.readFloat());
                }
                return of(keys);
            }
        }

        /**
         * Ticks must be finite and non-negative, and values must be finite.
         */
        public record Keyframe(float tick, float value) {
            public Keyframe {
                if (!Float.isFinite(tick) || tick < 0.0F
                        || !Float.isFinite(value)) {
                    throw new IllegalArgumentException(
                            "Pulse keyframes require finite values and nonnegative time");
                }
            }
        }
    }
}
