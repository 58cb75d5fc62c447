/*
 * Spawns and tracks particles for animation-clip emitters and for impact events, in first and
 * third person. spawnEmitterParticles checks each request against the display state, the level, a
 * once-per-tick rule, the preview clip, the hand rule and the max_alive budget. It then emits the
 * request at once or parks it in PENDING_EMITTERS until flushEmitters is called for its resolved
 * anchor. emitResolved builds an emitter matrix from an anchor matrix and a part transform, then
 * feeds a per-emitter FirstPersonParticleSystem (drawn by renderFirstPersonParticles) or the
 * world. tickEmitterParticles drops requests still pending, so flushes must come before it in a
 * tick.
 */
package net.albevia.turtlecore.particle.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SculkChargeParticleOptions;
import net.minecraft.core.particles.ShriekParticleOption;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.particles.VibrationParticleOption;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gameevent.BlockPositionSource;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.client.animation.AnimationBindings;
import net.albevia.turtlecore.client.animation.CameraAnimator;
import net.albevia.turtlecore.client.animation.FirstPersonAnimator;
import net.albevia.turtlecore.client.animation.GripTransforms;
import net.albevia.turtlecore.client.animation.ThirdPersonAnimator;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.client.ParticleEmissionHandler;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class AnimationEmitterHandler {
    /**
     * First-person particle systems, keyed by emitter object identity. Two equal but distinct
     * emitter objects get separate systems. Entries whose system is empty are dropped in
     * tickEmitterParticles.
     */
    private static final Map<AnimationClip.ParticleEmitter, LocalEmitter> LOCAL_EMITTERS = new IdentityHashMap<>();
    /**
     * World particles spawned per emitter, kept so they can be counted against the max_alive
     * budget and removed in bulk by clearEmitterParticles.
     */
    private static final Map<AnimationClip.ParticleEmitter, List<Particle>> WORLD_EMITTERS = new IdentityHashMap<>();
    /**
     * Last f_19797_ value of the entity that emitted each emitter. A second call with the same
     * value is skipped. The map is keyed by emitter, not by entity, so two entities sharing an
     * emitter and an equal counter also collide.
     */
    private static final Map<AnimationClip.ParticleEmitter, Integer> LAST_EMISSION_TICKS = new WeakHashMap<>();
    /**
     * At most one parked third-person request per emitter. A later request for the same emitter
     * replaces the earlier one through put. Parked counts still count toward the budget.
     */
    private static final Map<AnimationClip.ParticleEmitter, PendingEmitter> PENDING_EMITTERS = new IdentityHashMap<>();

    /**
     * Spawns impact particles at the given position and, when the local player is the attacker, starts a camera rumble.
     */
    public static void playImpact(int attackerEntityId,
                                  double xPosition,
                                  double yPosition,
                                  double zPosition,
                                  List<AnimationClip.ImpactParticle> impactParticles,
                                  @Nullable AnimationClip.Rumble rumble) {
        // Throws or otherwise stops here unless the animation module is enabled, before any level
        // access.
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        // The attacker may be null. spawnImpactParticles then orients the offsets as if the yaw
        // were 0.
        Entity attacker = minecraft.f_91073_.m_6815_(attackerEntityId);
        Vec3 impactPosition = new Vec3(xPosition, yPosition, zPosition);
        for (AnimationClip.ImpactParticle impactParticle : impactParticles) {
            spawnImpactParticles(attacker, impactPosition, impactParticle);
        }
        // Particles are shown to everyone, but the camera rumble starts only when the local
        // player's id equals the attacker id and a rumble was supplied.
        if (minecraft.f_91074_ != null
                && minecraft.f_91074_.m_19879_() == attackerEntityId
                && rumble != null) {
            CameraAnimator.startRumbleTicks(impactPosition, rumble.getStrength(), rumble.getDurationTicks());
        }
    }

    /**
     * Spawns one emitter's particles on the local player for previewing.
     */
    public static void previewEmitter(AnimationClip.AnimationPerspective animationPerspective,
                                      AnimationClip.ParticleEmitter particleEmitter,
                                      AnimationClip.PartTransform emitterTransform) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            spawnEmitterParticles(minecraft.f_91074_, animationPerspective, particleEmitter, emitterTransform);
        }
    }

    /**
     * Empties every first-person system, calls m_107274_ on every tracked world particle, and then
     * resets pending requests and tick stamps. Afterwards no state from earlier emissions remains.
     */
    public static void clearEmitterParticles() {
        LOCAL_EMITTERS.values().forEach(emitter -> emitter.particleSystem().clear());
        LOCAL_EMITTERS.clear();
        WORLD_EMITTERS.values().forEach(particles -> particles.forEach(Particle::m_107274_));
        WORLD_EMITTERS.clear();
        clearEmitterRequests();
    }

    /**
     * Resetting LAST_EMISSION_TICKS lets an emitter fire again even within the same entity tick.
     */
    public static void clearEmitterRequests() {
        PENDING_EMITTERS.clear();
        LAST_EMISSION_TICKS.clear();
    }

    /**
     * Emits every pending request whose resolved physical anchor matches the given anchor.
     */
    public static void flushEmitters(AnimationClip.EmitterAnchor emitterAnchor) {
        // Matching requests are gathered into a separate list first. Removing them while streaming
        // over the IdentityHashMap's values would fail with a concurrent modification.
        List<PendingEmitter> ready = PENDING_EMITTERS.values().stream()
                .filter(pending -> {
                    AnimationClip.EmitterAnchor anchor = pending.particleEmitter().getAnchor();
                    Entity requestEntity = pending.entity();
                    // Non-living entities are treated as right-handed. getAnchorMatrix uses the
                    // same rule, so the anchor a request waits on matches the one it will be drawn
                    // at.
                    HumanoidArm mainHand = requestEntity instanceof LivingEntity livingEntity
                            ? livingEntity.m_5737_() : HumanoidArm.RIGHT;
                    return anchor.resolvePhysicalAnchor(mainHand) == emitterAnchor;
                })
                .toList();
        for (PendingEmitter request : ready) {
            // The request is removed before emitting so its count no longer adds to the budget
            // that countLiveParticles reports.
            PENDING_EMITTERS.remove(request.particleEmitter());
            emitResolved(request);
        }
    }

    /**
     * Drops unresolved requests, prunes dead world particles, and ticks first-person particle systems, removing
     * empty ones.
     */
    public static void tickEmitterParticles() {
        // Any request not flushed since it was parked is discarded here. flushEmitters calls for a
        // tick must therefore happen before this.
        PENDING_EMITTERS.clear();
        // Particles for which m_107276_ is false are pruned, and empty lists removed, so the
        // budget counts only particles still tracked.
        WORLD_EMITTERS.values().forEach(particles -> particles.removeIf(particle -> !particle.m_107276_()));
        WORLD_EMITTERS.values().removeIf(List::isEmpty);
        LOCAL_EMITTERS.values().forEach(emitter -> emitter.particleSystem().tick());
        // Systems are ticked before the emptiness check, so a system whose last particles expire
        // this tick is removed in the same call.
        LOCAL_EMITTERS.values().removeIf(emitter -> emitter.particleSystem().getSize() == 0);
    }

    public static void renderFirstPersonParticles(float partialTick) {
        LocalPlayer localPlayer = Minecraft.m_91087_().f_91074_;
        if (localPlayer == null || !ParticleViewState.canDisplay(AnimationClip.AnimationPerspective.FIRST_PERSON)) {
            return;
        }
        for (LocalEmitter localEmitter : LOCAL_EMITTERS.values()) {
            // Uses the live partialTick, unlike emitResolved which builds its matrix at 1.0.
            // Rendered particles therefore follow the anchor between ticks.
            Matrix4f emitterMatrix = getEmitterMatrix(localPlayer,AnimationClip.AnimationPerspective.FIRST_PERSON,
                    localEmitter.particleEmitter(), partialTick);
            AnimationClip.PartTransform emitterTransform = FirstPersonAnimator.sampleEmitter(localEmitter.particleEmitter());
            // For a hand-bound emitter with no current sample, the whole system is cleared rather
            // than drawn at a stale pose. Emitters with no hand rule fall back to the transform
            // stored at emission.
            if (emitterTransform == null && !localEmitter.particleEmitter().rules.hand.isBlank()) {
                localEmitter.particleSystem().clear();
                continue;
            }
            applyEmitterTransform(emitterMatrix, emitterTransform == null ? localEmitter.emitterTransform() : emitterTransform);
            // A fresh PoseStack seeded with the emitter matrix, so particles stored in
            // emitter-local coordinates render relative to the emitter.
            PoseStack poseStack = new PoseStack();
            poseStack.m_252931_(emitterMatrix);
            localEmitter.particleSystem().render(poseStack, partialTick);
        }
    }

    /**
     * Emits one particle emitter for the given entity, at most once per entity tick.
     */
    public static void spawnEmitterParticles(Entity entity,
                                             AnimationClip.AnimationPerspective animationPerspective,
                                             AnimationClip.ParticleEmitter particleEmitter,
                                             AnimationClip.PartTransform emitterTransform) {
        CoreModules.requireEnabled(CoreModule.ANIMATION);
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns silently if particles can't be shown for this perspective, if there is no level
        // or player, or if the entity is in another level.
        if (!ParticleViewState.canDisplay(animationPerspective)
                || minecraft.f_91073_ == null
                || minecraft.f_91074_ == null
                || entity.m_9236_() != minecraft.f_91073_) {
            return;
        }
        // Integer.MIN_VALUE as the default means the first call for an emitter is never treated as
        // a repeat.
        if (LAST_EMISSION_TICKS.getOrDefault(particleEmitter, Integer.MIN_VALUE) == entity.f_19797_) {
            return;
        }
        LAST_EMISSION_TICKS.put(particleEmitter, entity.f_19797_);

        AnimationBindings.Context context = AnimationBindings.getEmitterContext(particleEmitter, animationPerspective);
        AnimationClip animationClip = AnimationBindings.getDrivenClip(context, animationPerspective);
        boolean preview = animationPerspective == AnimationClip.AnimationPerspective.FIRST_PERSON
                ? FirstPersonAnimator.isPreviewActive()
                : ThirdPersonAnimator.isPreviewActive();
        // During preview, an emitter only fires if the driven clip exists and samples a transform
        // for it at frame 0. Otherwise the emitter is not part of the previewed clip.
        if (preview && (animationClip == null || animationClip.sampleEmitterWithLayers(particleEmitter, 0.0F) == null)) {
            return;
        }
        // A blank hand rule matches either hand. Otherwise the rule must be exactly "main" or
        // "off", matching the context hand.
        if (!particleEmitter.rules.hand.isBlank() && !particleEmitter.rules.hand.equals(
                context.hand() == InteractionHand.MAIN_HAND ? "main" : "off")) {
            return;
        }

        AnimationBindings.Driver driver = AnimationBindings.getDriver(animationClip);
        // Signals are sampled lazily by name from the clip's driver. Intensity and count rules can
        // read any signal.
        ToDoubleFunction<String> signals = name -> driver.sampleSignal(context, name);
        float intensity = particleEmitter.rules.sampleIntensity(signals);
        int count = particleEmitter.rules.sampleCount(particleEmitter.getCount(), signals,
                minecraft.f_91073_.f_46441_);
        // Caps the sampled count at the remaining budget. For example, max_alive 20 with 15 live
        // or pending gives min(8, max(0, 5)) = 5 for a sampled 8. With 25 live, the max clamps to
        // 0 and the method returns.
        count = Math.min(count, Math.max(0, Math.round(particleEmitter.rules.get("max_alive"))
                - countLiveParticles(particleEmitter, animationPerspective)));
        if (count <= 0) {
            return;
        }
        if (preview) {
            float animationFrame = animationPerspective == AnimationClip.AnimationPerspective.FIRST_PERSON
                    ? FirstPersonAnimator.getAnimationPlayer().getCurrentFrame()
                    : ThirdPersonAnimator.getAnimationPlayer().getCurrentFrame();
            // In preview the caller's transform is replaced by the clip sampled at the animation
            // player's current frame of the matching perspective.
            emitterTransform = animationClip.sampleEmitterWithLayers(particleEmitter, animationFrame);
        }
        // The request holds the result of copy() rather than the caller's transform object.
        PendingEmitter request = new PendingEmitter(entity, animationPerspective, particleEmitter,
                emitterTransform.copy(), count, intensity);
        // Third-person emitters on a body anchor wait until that anchor is flushed; all others emit right away.
        if (animationPerspective == AnimationClip.AnimationPerspective.THIRD_PERSON
                && particleEmitter.getAnchor() != AnimationClip.EmitterAnchor.SCREEN_CENTER) {
            PENDING_EMITTERS.put(particleEmitter, request);
        } else {
            emitResolved(request);
        }
    }

    /**
     * Returns the world-space origin of the emitter frame.
     */
    public static Vec3 getEmitterPosition(Entity entity,
                                          AnimationClip.AnimationPerspective animationPerspective,
                                          AnimationClip.ParticleEmitter particleEmitter,
                                          AnimationClip.PartTransform emitterTransform,
                                          float partialTick) {
        // Only the origin of the frame is used. The axis vectors computed alongside it are
        // discarded.
        return getEmitterFrame(entity, animationPerspective, particleEmitter, emitterTransform, partialTick).origin();
    }

    /**
     * Transforms an emitter-local vector into world space using the axes of the emitter frame.
     */
    public static Vec3 getEmitterVector(Entity entity,
                                        AnimationClip.AnimationPerspective animationPerspective,
                                        AnimationClip.ParticleEmitter particleEmitter,
                                        float partialTick,
                                        AnimationClip.PartTransform emitterTransform,
                                        double xValue,
                                        double yValue,
                                        double zValue) {
        EmitterFrame emitterFrame = getEmitterFrame(entity, animationPerspective, particleEmitter,
                emitterTransform, partialTick);
        // The axes are not normalized, so any scale in the emitter transform stretches the result.
        // A local x of 2 moves twice the length of the frame's right axis.
        return emitterFrame.right().m_82490_(xValue)
                .m_82549_(emitterFrame.up().m_82490_(yValue))
                .m_82549_(emitterFrame.forward().m_82490_(zValue));
    }

    /**
     * Transforms an emitter-local direction into world space using the normalized axes of the emitter frame.
     */
    public static Vec3 getEmitterDirection(Entity entity,
                                           AnimationClip.AnimationPerspective animationPerspective,
                                           AnimationClip.ParticleEmitter particleEmitter,
                                           float partialTick,
                                           AnimationClip.PartTransform emitterTransform,
                                           double xValue,
                                           double yValue,
                                           double zValue) {
        EmitterFrame emitterFrame = getEmitterFrame(entity, animationPerspective, particleEmitter,
                emitterTransform, partialTick);
        // Normalizing each axis first removes the transform's scale, so only its orientation
        // shapes the direction. This is the difference from getEmitterVector.
        return emitterFrame.right().m_82541_().m_82490_(xValue)
                .m_82549_(emitterFrame.up().m_82541_().m_82490_(yValue))
                .m_82549_(emitterFrame.forward().m_82541_().m_82490_(zValue));
    }

    /**
     * Builds a world-space frame for an emitter. The origin comes from transforming the local
     * point (0,0,0). The right, up and forward axes come from the unit directions x, y and z,
     * transformed without translation.
     */
    public static EmitterFrame getEmitterFrame(Entity entity,
                                               AnimationClip.AnimationPerspective animationPerspective,
                                               AnimationClip.ParticleEmitter particleEmitter,
                                               AnimationClip.PartTransform emitterTransform,
                                               float partialTick) {
        Matrix4f emitterMatrix = getEmitterMatrix(entity, animationPerspective, particleEmitter, partialTick);
        applyEmitterTransform(emitterMatrix, emitterTransform);
        return new EmitterFrame(
                transformEmitterVector(emitterMatrix, animationPerspective, 0.0F, 0.0F, 0.0F, true),
                transformEmitterVector(emitterMatrix, animationPerspective, 1.0F, 0.0F, 0.0F, false),
                transformEmitterVector(emitterMatrix, animationPerspective, 0.0F, 1.0F, 0.0F, false),
                transformEmitterVector(emitterMatrix, animationPerspective, 0.0F, 0.0F, 1.0F, false));
    }

    /**
     * Maps a point or direction from emitter space to world space. The homogeneous w is 1 for a
     * position, so the matrix translation applies, and 0 for a direction, so it does not.
     */
    public static Vec3 transformEmitterVector(Matrix4f emitterMatrix,
                                              AnimationClip.AnimationPerspective animationPerspective,
                                              float xValue,
                                              float yValue,
                                              float zValue,
                                              boolean position) {
        Vector4f transformed = emitterMatrix.transform(new Vector4f(xValue, yValue, zValue, position ? 1.0F : 0.0F));
        // In third person the matrix output is camera-relative, because the anchors subtract the
        // camera position. Positions get the camera position added back; directions are returned
        // as they are.
        if (animationPerspective == AnimationClip.AnimationPerspective.THIRD_PERSON) {
            Vec3 vector = new Vec3(transformed.x(), transformed.y(), transformed.z());
            return position ? Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82549_(vector) : vector;
        }
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        Vector3f cameraLeft = camera.m_252775_();
        Vector3f cameraUp = camera.m_253028_();
        Vector3f cameraLook = camera.m_253058_();
        // In first person the matrix works in view space: x along the negated cameraLeft, y along
        // cameraUp, and z along the negated cameraLook. A local z of -0.6 therefore lands 0.6
        // along the look vector.
        Vec3 vector = new Vec3(-cameraLeft.x(), -cameraLeft.y(), -cameraLeft.z())
                .m_82490_(transformed.x())
                .m_82549_(new Vec3(cameraUp.x(), cameraUp.y(), cameraUp.z()).m_82490_(transformed.y()))
                .m_82549_(new Vec3(-cameraLook.x(), -cameraLook.y(), -cameraLook.z()).m_82490_(transformed.z()));
        return position ? camera.m_90583_().m_82549_(vector) : vector;
    }

    private static void spawnImpactParticles(@Nullable Entity attacker,
                                             Vec3 impactPosition,
                                             AnimationClip.ImpactParticle impactParticle) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        // Block-type particles are keyed to the block containing the impact point. An unknown
        // particle name skips this impact particle entirely.
        ParticleOptions particleOptions = getParticleOptions(impactParticle.getParticle(), BlockPos.m_274446_(impactPosition));
        if (particleOptions == null) {
            return;
        }

        float attackerYawDegrees = attacker == null ? 0.0F : attacker.m_146908_();
        double yawRadians = Math.toRadians(attackerYawDegrees);
        // A horizontal basis from the attacker's yaw. At yaw 0, right is (-1,0,0) and forward is
        // (0,0,1). At yaw 90, right is about (0,0,-1) and forward is (-1,0,0).
        Vec3 right = new Vec3(-Math.cos(yawRadians), 0.0, -Math.sin(yawRadians));
        Vec3 forward = new Vec3(-Math.sin(yawRadians), 0.0, Math.cos(yawRadians));
        Vec3 emitterPosition = impactPosition
                .m_82549_(right.m_82490_(impactParticle.getXOffset()))
                .m_82520_(0.0, impactParticle.getYOffset(), 0.0)
                .m_82549_(forward.m_82490_(impactParticle.getZOffset()));
        // Every particle of this impact shares one velocity. Only the position is jittered per
        // particle.
        Vec3 velocity = right.m_82490_(impactParticle.getSpeedX())
                .m_82520_(0.0, impactParticle.getSpeedY(), 0.0)
                .m_82549_(forward.m_82490_(impactParticle.getSpeedZ()));
        for (int particleIndex = 0; particleIndex < impactParticle.getCount(); particleIndex++) {
            // Each axis takes its own random draw scaled by spread. A spread of 0 stacks all
            // particles on emitterPosition.
            double xSpread = minecraft.f_91073_.f_46441_.m_188583_() * impactParticle.getSpread();
            double ySpread = minecraft.f_91073_.f_46441_.m_188583_() * impactParticle.getSpread();
            double zSpread = minecraft.f_91073_.f_46441_.m_188583_() * impactParticle.getSpread();
            addParticle(particleOptions, emitterPosition.m_82520_(xSpread, ySpread, zSpread), velocity,
                    impactParticle.getSize());
        }
    }

    /**
     * Asks the clip's driver for the emitter matrix, starting from the anchor matrix for the
     * entity's resolved anchor. The context and driven clip are looked up the same way as in
     * spawnEmitterParticles.
     */
    private static Matrix4f getEmitterMatrix(Entity entity,
                                             AnimationClip.AnimationPerspective animationPerspective,
                                             AnimationClip.ParticleEmitter particleEmitter,
                                             float partialTick) {
        AnimationBindings.Context context = AnimationBindings.getEmitterContext(particleEmitter, animationPerspective);
        AnimationClip animationClip = AnimationBindings.getDrivenClip(context, animationPerspective);
        return AnimationBindings.getDriver(animationClip).getEmitterMatrix(context, animationClip, particleEmitter,
                getAnchorMatrix(entity, animationPerspective, particleEmitter.getAnchor(), partialTick));
    }

    /**
     * Two emitters share a max_alive budget if they are the same object, or if both have the same
     * non-blank budget name. For example, two emitters tagged "sparks" draw from one pool, while
     * blank tags never pool.
     */
    private static boolean sharesBudget(AnimationClip.ParticleEmitter firstEmitter,
                                        AnimationClip.ParticleEmitter secondEmitter) {
        return firstEmitter == secondEmitter || !firstEmitter.rules.budget.isBlank()
                && firstEmitter.rules.budget.equals(secondEmitter.rules.budget);
    }

    /**
     * First-person budgets count the particles in matching local systems. Third-person budgets
     * count tracked world particles for which m_107276_ holds, plus the counts of matching parked
     * requests.
     */
    private static int countLiveParticles(AnimationClip.ParticleEmitter particleEmitter,
                                          AnimationClip.AnimationPerspective animationPerspective) {
        if (animationPerspective == AnimationClip.AnimationPerspective.FIRST_PERSON) {
            return LOCAL_EMITTERS.values().stream()
                    .filter(emitter -> sharesBudget(emitter.particleEmitter(), particleEmitter))
                    .mapToInt(emitter -> emitter.particleSystem().getSize()).sum();
        }
        return WORLD_EMITTERS.entrySet().stream()
                .filter(entry -> sharesBudget(entry.getKey(), particleEmitter))
                .mapToInt(entry -> (int) entry.getValue().stream().filter(Particle::m_107276_).count()).sum()
                + PENDING_EMITTERS.values().stream()
                .filter(pending -> sharesBudget(pending.particleEmitter(), particleEmitter))
                .mapToInt(PendingEmitter::count).sum();
    }

    /**
     * Re-checks display state, level and entity level, because a parked request may be flushed
     * after these have changed.
     */
    private static void emitResolved(PendingEmitter request) {
        AnimationClip.ParticleEmitter particleEmitter = request.particleEmitter();
        AnimationClip.AnimationPerspective animationPerspective = request.animationPerspective();
        Entity entity = request.entity();
        if (!ParticleViewState.canDisplay(animationPerspective)) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel clientLevel = minecraft.f_91073_;
        if (clientLevel == null || minecraft.f_91074_ == null
                || entity.m_9236_() != clientLevel) {
            return;
        }

        RandomSource random = clientLevel.f_46441_;
        float intensity = request.intensity();
        // The matrix is built at partialTick 1.0, so world particles start from the anchor's
        // end-of-tick pose.
        Matrix4f emitterMatrix = getEmitterMatrix(entity, animationPerspective, particleEmitter, 1.0F);

        applyEmitterTransform(emitterMatrix, request.emitterTransform());
        FirstPersonParticleSystem particleSystem = null;
        if (animationPerspective == AnimationClip.AnimationPerspective.FIRST_PERSON) {
            LocalEmitter previousEmitter = LOCAL_EMITTERS.get(particleEmitter);
            // An existing system is kept so its live particles continue. The LocalEmitter entry is
            // replaced so rendering uses this request's transform.
            particleSystem = previousEmitter == null ? new FirstPersonParticleSystem() : previousEmitter.particleSystem();
            LOCAL_EMITTERS.put(particleEmitter, new LocalEmitter(particleSystem, particleEmitter, request.emitterTransform()));
        }
        for (int particleIndex = 0; particleIndex < request.count(); particleIndex++) {
            // The alternate particle is picked per particle, only when one is named and a random
            // float falls below alternate_chance. A chance of 0.3 swaps in the alternate for
            // roughly three in ten particles.
            String particleName = !particleEmitter.rules.alternate.isBlank()
                    && random.m_188501_() < particleEmitter.rules.get("alternate_chance")
                    ? particleEmitter.rules.alternate : particleEmitter.getParticle();
            // A name that resolves to no options skips just that particle. The other particles in
            // the loop still spawn.
            ParticleOptions particleOptions = getParticleOptions(particleName, entity.m_20183_());
            if (particleOptions == null) {
                continue;
            }
            // Offsets are random draws r mapped to 2r-1 and scaled by the base spread plus
            // intensity times the per-signal spread. For example, spread 0.5, intensity 2 and
            // per-signal 0.25 give a half-width of 1.0, so r=0.75 yields x=0.5.
            double x = (random.m_188500_() * 2.0 - 1.0) * (particleEmitter.getSpreadX() + intensity * particleEmitter.rules.get("spread_x_per_signal"));
            double y = (random.m_188500_() * 2.0 - 1.0) * (particleEmitter.getSpreadY() + intensity * particleEmitter.rules.get("spread_y_per_signal"));
            double z = (random.m_188500_() * 2.0 - 1.0) * (particleEmitter.getSpreadZ() + intensity * particleEmitter.rules.get("spread_z_per_signal"));
            double xSpeed = particleEmitter.getSpeedX() + intensity * particleEmitter.rules.get("speed_x_per_signal")
                    + (random.m_188500_() * 2.0 - 1.0) * particleEmitter.rules.get("random_speed_x");
            // The vertical speed has an extra term: a random draw times random_up_speed, with no
            // 2r-1 mapping. Only this axis gets it.
            double ySpeed = particleEmitter.getSpeedY() + intensity * particleEmitter.rules.get("speed_y_per_signal")
                    + (random.m_188500_() * 2.0 - 1.0) * particleEmitter.rules.get("random_speed_y")
                    + random.m_188500_() * particleEmitter.rules.get("random_up_speed");
            double zSpeed = particleEmitter.getSpeedZ() + intensity * particleEmitter.rules.get("speed_z_per_signal")
                    + (random.m_188500_() * 2.0 - 1.0) * particleEmitter.rules.get("random_speed_z");
            if (particleSystem != null) {
                // First-person particles are spawned in raw emitter-local coordinates. The system
                // is drawn later under the emitter matrix in renderFirstPersonParticles.
                particleSystem.spawn(particleOptions, x, y, z, xSpeed, ySpeed, zSpeed, particleEmitter.getSize());
                continue;
            }
            Vec3 position = transformEmitterVector(emitterMatrix, animationPerspective, (float) x, (float) y, (float) z, true);
            Vec3 velocity = transformEmitterVector(emitterMatrix, animationPerspective, (float) xSpeed, (float) ySpeed, (float) zSpeed, false);
            Particle particle = addParticle(particleOptions, position, velocity, particleEmitter.getSize());
            if (particle != null) {
                WORLD_EMITTERS.computeIfAbsent(particleEmitter, ignored -> new ArrayList<>()).add(particle);
            }
            // Every world-space particle is passed to queueEmission, even when addParticle
            // returned null and nothing was spawned or tracked locally.
            ParticleEmissionHandler.queueEmission(particleOptions, position, velocity, particleEmitter.getSize());
        }
    }

    @Nullable
    private static Particle addParticle(ParticleOptions particleOptions, Vec3 position, Vec3 velocity, float size) {
        // Positions and velocities are handed over as separate double components. The size is
        // applied only when a particle was actually created.
        Particle particle = Minecraft.m_91087_().f_91061_.m_107370_(particleOptions,
                position.f_82479_, position.f_82480_, position.f_82481_,
                velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
        if (particle != null) {
            particle.m_6569_(size);
        }
        return particle;
    }

    private static Matrix4f getAnchorMatrix(Entity entity,
                                            AnimationClip.AnimationPerspective animationPerspective,
                                            AnimationClip.EmitterAnchor emitterAnchor,
                                            float partialTick) {
        // The anchor is resolved against the entity's main arm first. SCREEN_CENTER and the
        // animator lookups then see a physical anchor.
        emitterAnchor = emitterAnchor.resolvePhysicalAnchor(entity instanceof LivingEntity livingEntity
                ? livingEntity.m_5737_() : HumanoidArm.RIGHT);
        if (emitterAnchor == AnimationClip.EmitterAnchor.SCREEN_CENTER) {
            return getScreenAnchor(animationPerspective);
        }
        Matrix4f anchorMatrix = animationPerspective == AnimationClip.AnimationPerspective.FIRST_PERSON
                ? FirstPersonAnimator.getEmitterAnchor(emitterAnchor)
                : ThirdPersonAnimator.getEmitterAnchor(emitterAnchor);
        // Animator-supplied matrices take priority. The fixed offsets below apply only when the
        // animator has none for this anchor.
        if (anchorMatrix != null) {
            return anchorMatrix;
        }
        return animationPerspective == AnimationClip.AnimationPerspective.FIRST_PERSON
                ? getFirstPersonFallback(emitterAnchor)
                : getThirdPersonFallback(entity, emitterAnchor, partialTick);
    }

    private static Matrix4f getScreenAnchor(AnimationClip.AnimationPerspective animationPerspective) {
        if (animationPerspective == AnimationClip.AnimationPerspective.FIRST_PERSON) {
            // A fixed point 0.6 ahead in first-person view space, given that
            // transformEmitterVector maps negative z along the look vector.
            return new Matrix4f().translation(0.0F, 0.0F, -0.6F);
        }
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        Vector3f cameraLeft = camera.m_252775_();
        Vector3f cameraUp = camera.m_253028_();
        Vector3f cameraLook = camera.m_253058_();
        Matrix4f anchorMatrix = new Matrix4f();
        // Columns are set to the camera basis: column 0 to the negated left vector, column 1 to
        // up, column 2 to the negated look vector, and the translation to 0.6 along look. This
        // places the anchor 0.6 in front of the camera, in camera-relative space.
        anchorMatrix.m00(-cameraLeft.x()).m01(-cameraLeft.y()).m02(-cameraLeft.z());
        anchorMatrix.m10(cameraUp.x()).m11(cameraUp.y()).m12(cameraUp.z());
        anchorMatrix.m20(-cameraLook.x()).m21(-cameraLook.y()).m22(-cameraLook.z());
        anchorMatrix.m30(cameraLook.x() * 0.6F).m31(cameraLook.y() * 0.6F).m32(cameraLook.z() * 0.6F);
        return anchorMatrix;
    }

    private static Matrix4f getFirstPersonFallback(AnimationClip.EmitterAnchor emitterAnchor) {
        // A pure translation in view space with no rotation. Hand anchors sit 0.35 to each side
        // and item anchors a little further out and deeper, at ±0.42 and -0.58.
        Vec3 anchorOffset = switch (emitterAnchor) {
            case SCREEN_CENTER -> new Vec3(0.0, 0.0, -0.6);
            case LEFT_HAND -> new Vec3(-0.35, -0.28, -0.45);
            case RIGHT_HAND -> new Vec3(0.35, -0.28, -0.45);
            case LEFT_ITEM, OFF_ITEM -> new Vec3(-0.42, -0.30, -0.58);
            case RIGHT_ITEM, MAIN_ITEM -> new Vec3(0.42, -0.30, -0.58);
        };
        return new Matrix4f().translation((float) anchorOffset.f_82479_,
                (float) anchorOffset.f_82480_,
                (float) anchorOffset.f_82481_);
    }

    private static Matrix4f getThirdPersonFallback(Entity entity,
                                                   AnimationClip.EmitterAnchor emitterAnchor,
                                                   float partialTick) {
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        Vec3 cameraPosition = camera.m_90583_();
        // Camera-relative like the other third-person anchors, raised 1.0 above the entity's
        // interpolated position.
        Vec3 entityPosition = entity.m_20318_(partialTick).m_82546_(cameraPosition).m_82520_(0.0, 1.0, 0.0);
        // Yaw is blended by partialTick between f_19859_ and the current yaw, so the fallback
        // anchor turns smoothly between ticks.
        float entityYawDegrees = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        double yawRadians = Math.toRadians(entityYawDegrees);
        Vec3 right = new Vec3(-Math.cos(yawRadians), 0.0, -Math.sin(yawRadians));
        Vec3 forward = new Vec3(-Math.sin(yawRadians), 0.0, Math.cos(yawRadians));
        Vec3 offset = switch (emitterAnchor) {
            case SCREEN_CENTER -> new Vec3(0.0, 0.35, 0.45);
            case LEFT_HAND -> new Vec3(-0.35, 0.25, 0.0);
            case RIGHT_HAND -> new Vec3(0.35, 0.25, 0.0);
            case LEFT_ITEM, OFF_ITEM -> new Vec3(-0.42, 0.22, 0.05);
            case RIGHT_ITEM, MAIN_ITEM -> new Vec3(0.42, 0.22, 0.05);
        };
        // The offset is applied in the entity's horizontal basis. For a right hand at yaw 0, right
        // is (-1,0,0), so the origin ends at x -0.35 and y +1.25 from the entity's position,
        // relative to the camera.
        Vec3 origin = entityPosition.m_82549_(right.m_82490_(offset.f_82479_))
                .m_82520_(0.0, offset.f_82480_, 0.0)
                .m_82549_(forward.m_82490_(offset.f_82481_));
        Matrix4f anchorMatrix = new Matrix4f();
        // In JOML, mCR names column C and row R. So columns 0, 1 and 2 become right, world up and
        // forward, and column 3 the origin: local x maps along right and local z along forward.
        anchorMatrix.m00((float) right.f_82479_).m01((float) right.f_82480_).m02((float) right.f_82481_);
        anchorMatrix.m10(0.0F).m11(1.0F).m12(0.0F);
        anchorMatrix.m20((float) forward.f_82479_).m21((float) forward.f_82480_).m22((float) forward.f_82481_);
        anchorMatrix.m30((float) origin.f_82479_).m31((float) origin.f_82480_).m32((float) origin.f_82481_);
        return anchorMatrix;
    }

    private static void applyEmitterTransform(Matrix4f emitterMatrix, AnimationClip.PartTransform emitterTransform) {
        // Post-multiplying applies the part transform in emitter-local space, before the anchor
        // matrix, so offsets in the transform follow the anchor's rotation.
        emitterMatrix.mul(GripTransforms.createTransformMatrix(emitterTransform));
    }

    @Nullable
    private static ParticleOptions getParticleOptions(String particleName, BlockPos particlePosition) {
        // An unparsable name or unregistered type yields null, which callers treat as "skip this
        // particle".
        ResourceLocation particleId = ResourceLocation.m_135820_(particleName);
        if (particleId == null) {
            return null;
        }
        ParticleType<?> particleType = BuiltInRegistries.f_257034_.m_7745_(particleId);
        if (particleType == null) {
            return null;
        }
        // Simple types are themselves their options. The branches below supply fixed default data
        // for types that need a block state, item stack, colour or position.
        if (particleType instanceof SimpleParticleType simpleParticleType) {
            return simpleParticleType;
        }
        if (particleType == ParticleTypes.f_123794_
                || particleType == ParticleTypes.f_194652_
                || particleType == ParticleTypes.f_123814_) {
            return new BlockParticleOption((ParticleType<BlockParticleOption>) particleType,
                    Blocks.f_50069_.m_49966_());
        }
        if (particleType == ParticleTypes.f_123752_) {
            return new ItemParticleOption(ParticleTypes.f_123752_, Items.f_42383_.m_7968_());
        }
        if (particleType == ParticleTypes.f_123805_) {
            return DustParticleOptions.f_123656_;
        }
        if (particleType == ParticleTypes.f_175836_) {
            return DustColorTransitionOptions.f_175752_;
        }
        if (particleType == ParticleTypes.f_235899_) {
            return new SculkChargeParticleOptions(0.0F);
        }
        if (particleType == ParticleTypes.f_235901_) {
            return new ShriekParticleOption(0);
        }
        if (particleType == ParticleTypes.f_175820_) {
            // The vibration target is a block position source at particlePosition, with a fixed 10
            // as its second argument.
            return new VibrationParticleOption(new BlockPositionSource(particlePosition), 10);
        }
        try {
            // Any other type is parsed through its deserializer from an empty reader. A syntax
            // exception makes this return null.
            return ((ParticleType) particleType).m_123743_().m_5739_(particleType, new StringReader(""));
        } catch (CommandSyntaxException commandSyntaxException) {
            return null;
        }
    }

    /**
     * A first-person system together with its emitter and the transform from the latest emission.
     * renderFirstPersonParticles uses that transform when no live sample exists.
     */
    private record LocalEmitter(FirstPersonParticleSystem particleSystem,
                                AnimationClip.ParticleEmitter particleEmitter,
                                AnimationClip.PartTransform emitterTransform) {
    }

    /**
     * World-space origin plus the three transformed axes. getEmitterVector and getEmitterDirection
     * combine them.
     */
    public record EmitterFrame(Vec3 origin, Vec3 right, Vec3 up, Vec3 forward) {
    }

    /**
     * An emission held until its anchor is flushed. Its count has already been clamped to the
     * budget and adds to the budget while it waits.
     */
    private record PendingEmitter(Entity entity,
                                  AnimationClip.AnimationPerspective animationPerspective,
                                  AnimationClip.ParticleEmitter particleEmitter,
                                  AnimationClip.PartTransform emitterTransform,
                                  int count,
                                  float intensity) {
    }
}
