/*
 * Drives three AnimationPlayer layers (base, breathing and a one-shot attack) for a single
 * perspective on one shared clock, and merges them for rendering. Setters silently ignore null
 * clips and clips of another perspective, while preview throws for them. sample adds up the
 * transforms of all active layers, whereas sampleEmitter takes the first layer that defines the
 * emitter, trying attack, then base, then breathing. tick gathers particle emissions into a
 * pending list that consumeParticleEmissions drains, and it removes an attack once it has
 * finished. The set counts as active only when base or attack holds a clip, so breathing on its
 * own produces no output.
 */
package net.albevia.turtlecore.client.animation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.LongSupplier;

import net.minecraft.world.item.ItemStack;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.data.animation.AnimationTime;

import org.jetbrains.annotations.Nullable;

/** Combines base, breathing and attack animation players for one perspective. */
public final class AnimationLayers {
    /**
     * Every accepted clip must report this perspective.
     */
    private final AnimationClip.AnimationPerspective animationPerspective;
    /**
     * Restored by clear; when it is null, breathing stays empty.
     */
    private final AnimationClip defaultBreathingClip;
    private final AnimationPlayer basePlayer;
    private final AnimationPlayer breathingPlayer;
    private final AnimationPlayer attackPlayer;
    /**
     * Filled by tick and drained by consumeParticleEmissions; playAttack and clear throw away
     * whatever is still pending.
     */
    private final List<ParticleEmission> pendingParticleEmissions = new ArrayList<>();
    /**
     * Gates breathing in sample, sampleEmitter and tick without stopping its player, so
     * re-enabling it resumes the breathing layer at its clock-derived frame.
     */
    private boolean breathingEnabled = true;
    private boolean movingBobEnabled = true;

    /** Binds the layer collection to either the first-person or third-person animation domain. */
    public AnimationLayers(AnimationClip.AnimationPerspective animationPerspective,
                           @Nullable AnimationClip defaultBreathingClip) {
        this(animationPerspective, defaultBreathingClip, AnimationTime::getPlaybackTimeNanos);
    }

    /** Accepts a custom time source for all layer players. */
    public AnimationLayers(AnimationClip.AnimationPerspective animationPerspective,
                           @Nullable AnimationClip defaultBreathingClip,
                           LongSupplier clockNanos) {
        // All three players read the same clock, so their frames are computed on one time base.
        this.animationPerspective = Objects.requireNonNull(animationPerspective);
        this.defaultBreathingClip = defaultBreathingClip;
        this.basePlayer = new AnimationPlayer(clockNanos);
        this.breathingPlayer = new AnimationPlayer(clockNanos);
        this.attackPlayer = new AnimationPlayer(clockNanos);
        // A null or wrong-perspective default is ignored here, leaving the breathing player
        // without a clip.
        setBreathing(defaultBreathingClip);
    }

    AnimationPlayer getBasePlayer() {
        return basePlayer;
    }

    /** Freezes the base layer on an exact frame without spending playback time. */
    public void preview(AnimationClip animationClip, float animationFrame) {
        if (!isCompatible(animationClip)) {
            throw new IllegalArgumentException("Expected " + animationPerspective + " animation");
        }
        // Reference comparison; only a different clip object is swapped in, because
        // setAnimationClip also resets the frame and stops playback.
        if (basePlayer.getAnimationClip() != animationClip) {
            basePlayer.setAnimationClip(animationClip);
        }
        // previewFrame throws on a non-finite frame and clamps the rest to [0, duration], so frame
        // 50 on a 40-frame clip freezes at 40.
        basePlayer.previewFrame(animationFrame);
    }

    /** Changes the base clip and starts it, looping if the clip loops. */
    public void setBase(@Nullable AnimationClip animationClip) {
        if (!isCompatible(animationClip)) {
            return;
        }
        basePlayer.setAnimationClip(animationClip);
        // setAnimationClip has just reset the frame to 0, so play starts from the beginning; a
        // pose clip stays frozen at frame 0.
        basePlayer.play(animationClip.isLooping());
    }

    /** Replaces the breathing layer and starts it looping. */
    public void setBreathing(@Nullable AnimationClip animationClip) {
        if (!isCompatible(animationClip)) {
            return;
        }
        breathingPlayer.setAnimationClip(animationClip);
        // Breathing always loops, whatever the clip's own looping flag says.
        breathingPlayer.play(true);
    }

    /** Starts a one-shot attack; a null argument leaves the current attack untouched. */
    public void playAttack(@Nullable AnimationClip animationClip) {
        if (!isCompatible(animationClip)) {
            return;
        }
        attackPlayer.setAnimationClip(animationClip);
        // One-shot playback pins the frame at the clip's duration and stops once that much time
        // has elapsed, and tick checks for exactly that state.
        attackPlayer.play(false);
        // Emissions gathered before the new attack are discarded.
        pendingParticleEmissions.clear();
    }

    /** Adds up the transforms of all active layers for one part. */
    public AnimationClip.PartTransform sample(AnimationClip.AnimationPart part) {
        AnimationClip.PartTransform transform = new AnimationClip.PartTransform();
        // Base and attack decide activity, so a player with only breathing returns a fresh default
        // transform.
        if (!isActive()) {
            return transform;
        }
        if (basePlayer.isActive()) {
            // Layers are added together rather than blended, so all three contribute in full.
            transform.add(basePlayer.sampleTransform(part));
        }
        if (breathingEnabled && breathingPlayer.isActive()) {
            transform.add(breathingPlayer.sampleTransform(part));
        }
        if (attackPlayer.isActive()) {
            transform.add(attackPlayer.sampleTransform(part));
        }
        return transform;
    }

    /** Samples an emitter from the highest-priority active layer that defines it. */
    @Nullable
    public AnimationClip.PartTransform sampleEmitter(AnimationClip.ParticleEmitter emitter) {
        if (!isActive()) {
            return null;
        }
        AnimationClip.PartTransform attack = attackPlayer.sampleEmitter(emitter);
        if (attack != null) {
            return attack;
        }
        AnimationClip.PartTransform base = basePlayer.sampleEmitter(emitter);
        if (base != null) {
            return base;
        }
        if (breathingEnabled) {
            return breathingPlayer.sampleEmitter(emitter);
        }
        return null;
    }

    /** Collects emitter events from every active layer, including nested layer clips. */
    public void tick() {
        // Runs every tick, so each emitter of every active clip adds one emission per tick for as
        // long as that clip is active.
        collectEmitters(basePlayer);
        if (breathingEnabled) {
            collectEmitters(breathingPlayer);
        }
        collectEmitters(attackPlayer);
        // This check comes after collectEmitters(attackPlayer), whose getCurrentFrame call flips
        // playing to false once the end has passed; the final frame's emitters are therefore
        // gathered before the clip is removed.
        if (isAttackComplete()) {
            attackPlayer.clear();
        }
    }

    /** Returns the pending emitter events and clears them. */
    public List<ParticleEmission> consumeParticleEmissions() {
        // The caller gets a copy, and later calls return an empty list until the next tick.
        List<ParticleEmission> result = new ArrayList<>(pendingParticleEmissions);
        pendingParticleEmissions.clear();
        return result;
    }

    public boolean hasAttack() {
        return attackPlayer.isActive();
    }

    public float getCurrentFrame() {
        // A finished attack keeps reporting its last frame until the next tick clears it.
        return attackPlayer.isActive() ? attackPlayer.getCurrentFrame() : basePlayer.getCurrentFrame();
    }

    @Nullable
    public AnimationClip getAnimationClip() {
        return attackPlayer.isActive() ? attackPlayer.getAnimationClip() : basePlayer.getAnimationClip();
    }

    /** Asks the effective clip whether the item is shown; shown when no clip is active. */
    public boolean displaysItem(ItemStack stack) {
        AnimationClip clip = getAnimationClip();
        // Items are shown whenever neither base nor attack holds a clip.
        return clip == null || clip.displaysItem(stack);
    }

    public boolean isActive() {
        return basePlayer.isActive() || attackPlayer.isActive();
    }

    public boolean isBreathingEnabled() {
        return breathingEnabled;
    }

    public void setBreathingEnabled(boolean breathingEnabled) {
        this.breathingEnabled = breathingEnabled;
    }

    public boolean isMovingBobEnabled() {
        return movingBobEnabled;
    }

    public void setMovingBobEnabled(boolean movingBobEnabled) {
        this.movingBobEnabled = movingBobEnabled;
    }

    /** Restores the construction state's default breathing layer. */
    public void clear() {
        // Clearing first matters because setBreathing returns early on a null default, which would
        // otherwise leave the old breathing clip in place.
        breathingPlayer.clear();
        setBreathing(defaultBreathingClip);
        breathingEnabled = true;
        movingBobEnabled = true;
        basePlayer.clear();
        attackPlayer.clear();
        pendingParticleEmissions.clear();
    }

    private void collectEmitters(AnimationPlayer player) {
        // Breathing emitters are skipped whenever base and attack are both empty.
        if (!isActive() || !player.isActive()) {
            return;
        }
        // Reading the frame advances the clock-derived frame and can end a one-shot clip.
        collectEmitters(player.getAnimationClip(), player.getCurrentFrame());
    }

    private void collectEmitters(AnimationClip clip, float animationFrame) {
        for (AnimationClip.ParticleEmitter emitter : clip.getParticleEmitters()) {
            AnimationClip.PartTransform transform = clip.sampleEmitter(emitter.getName(), animationFrame);
            pendingParticleEmissions.add(new ParticleEmission(emitter, transform));
        }
        // Nested layer clips are searched recursively, each at the frame the parent clip maps for
        // it.
        for (AnimationClip layer : clip.getResolvedAnimationLayers()) {
            collectEmitters(layer, clip.sampleLayerFrame(layer, animationFrame));
        }
    }

    private boolean isAttackComplete() {
        AnimationClip clip = attackPlayer.getAnimationClip();
        // Finished means the clip is stopped at or past its duration; for example, a 30-frame clip
        // played past frame 30 reads as frame 30 with playing false, while a clip stopped early
        // does not count as finished.
        return clip != null
                && !attackPlayer.isPlaying()
                && attackPlayer.getCurrentFrame() >= clip.getDurationFrames();
    }

    private boolean isCompatible(@Nullable AnimationClip animationClip) {
        // Null clips fail here, which is how every setter ignores null.
        return animationClip != null && animationClip.getPerspective() == animationPerspective;
    }

    /** A particle event together with the emitter transform sampled for it. */
    public record ParticleEmission(AnimationClip.ParticleEmitter particleEmitter,
                                   AnimationClip.PartTransform transform) {
    }
}
