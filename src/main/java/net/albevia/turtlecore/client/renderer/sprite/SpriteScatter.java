/*
 * Spawns short-lived bursts in which each piece of a fragmented sprite flies outward from its
 * place in the image while spinning and falling, and draws them in the world. scatter validates
 * input, loads the sprite and appends a Burst whose fragments get seeded random velocities and
 * spins. tick ages bursts and drops expired ones. render recomputes each fragment's position from
 * age alone, so fragments never change after creation. The shared BURSTS list is emptied when tick
 * finds the client field null, when a client level unloads, and on resource reload.
 */
package net.albevia.turtlecore.client.renderer.sprite;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.util.sprite.SpriteFragmenter;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Event-driven oriented fragment bursts.
 */
public final class SpriteScatter {
    /**
     * Orientations with a squared length below this are rejected, because normalizing a near-zero
     * quaternion gives no usable rotation.
     */
    private static final float MIN_ORIENTATION_LENGTH_SQUARED = 0.0001f;
    /**
     * Downward acceleration per tick squared. render subtracts gravity * age², so after 20 ticks a
     * fragment has dropped 0.6.
     */
    private static final double FRAGMENT_GRAVITY = 0.0015;
    /**
     * Kept oldest first. scatter caps the list at 64 by removing index 0.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();

    /**
     * index points into the layout's piece list. velocity is per tick in world space, and spin is
     * radians per tick about each local axis.
     */
    private record Fragment(int index, Vec3 velocity, Vector3f spin) {
    }

    private static final class Burst {
        final ResourceLocation texture;
        final SpriteFragments.Sprite sprite;
        final Vec3 position;
        final Quaternionf orientation;
        final float size;
        final int lifetime;
        final List<Fragment> fragments = new ArrayList<>();
        int age;

        Burst(ResourceLocation texture,
              SpriteFragments.Sprite sprite,
              Vec3 position,
              Quaternionf orientation,
              float size,
              long seed,
              int lifetimeTicks) {
            this.texture = texture;
            this.sprite = sprite;
            this.position = position;
            // Copies the quaternion, so later changes to the caller's object do not turn the
            // burst.
            this.orientation = new Quaternionf(orientation);
            this.size = size;
            this.lifetime = lifetimeTicks;
            // Seeding makes equal seeds give equal velocities and spins, matching the sprite
            // cached under the same seed.
            Random random = new Random(seed);
            SpriteFragmenter.Layout layout = sprite.layout();
            float pixelSize = size / Math.max(layout.width(), layout.height());
            for (int i = 0; i < layout.pieceCount(); i++) {
                SpriteFragmenter.Piece piece = layout.pieces().get(i);
                // Piece centre relative to the image centre in world units, with y flipped. For a
                // 16-wide image with pixelSize 0.125, a piece spanning x 0..3 has centre 2, giving
                // (2 - 8) * 0.125 = -0.75.
                float piecePixelX = ((piece.minX() + piece.maxX() + 1) * 0.5f
                        - layout.width() * 0.5f) * pixelSize;
                float piecePixelY = (layout.height() * 0.5f
                        - (piece.minY() + piece.maxY() + 1) * 0.5f) * pixelSize;
                // Outward speed is 0.3 times the offset plus jitter of up to ±0.02. z is always
                // forward at 0.025..0.065 per tick. Rotating turns this local push into world
                // space, so the -0.75 above gives x near -0.225.
                Vector3f velocity = new Vector3f(
                        piecePixelX * 0.30f + (random.nextFloat() - 0.5f) * 0.04f,
                        piecePixelY * 0.30f + (random.nextFloat() - 0.5f) * 0.04f,
                        0.025f + random.nextFloat() * 0.04f).rotate(orientation);
                // Each spin component lies in [-0.325, 0.325) radians per tick.
                fragments.add(new Fragment(
                        i,
                        new Vec3(velocity),
                        new Vector3f(
                                random.nextFloat() - 0.5f,
                                random.nextFloat() - 0.5f,
                                random.nextFloat() - 0.5f).mul(0.65f)));
            }
        }
    }

    public static void scatter(ResourceLocation texture,
                               Vec3 position,
                               Quaternionf orientation,
                               float size,
                               long seed,
                               int pieceCount) {
        // Bursts default to a 20-tick lifetime.
        scatter(texture, position, orientation, size, seed, pieceCount, 20);
    }

    public static void scatter(ResourceLocation texture,
                               Vec3 position,
                               Quaternionf orientation,
                               float size,
                               long seed,
                               int pieceCount,
                               int lifetimeTicks) {
        CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
        // Bad input is dropped without error: a non-finite position, a size that is NaN, infinite
        // or not positive, or an orientation that is non-finite or too short to normalize.
        if (Minecraft.m_91087_().f_91073_ == null
                || !Double.isFinite(position.m_82556_())
                || !Float.isFinite(size) || size <= 0f
                || !Float.isFinite(orientation.lengthSquared())
                || orientation.lengthSquared() < MIN_ORIENTATION_LENGTH_SQUARED) {
            return;
        }
        // Nothing is spawned if the sprite fails to load. At 64 bursts the oldest is dropped
        // first. Size is capped at 8 and lifetime clamped to 1..100 ticks. The normalized copy
        // keeps the rotation from scaling fragments.
        SpriteFragments.load(texture, seed, pieceCount).ifPresent(sprite -> {
            if (BURSTS.size() >= 64) BURSTS.remove(0);
            BURSTS.add(new Burst(
                    texture, sprite, position, new Quaternionf(orientation).normalize(),
                    Math.min(8.0f, size), seed, Math.max(1, Math.min(100, lifetimeTicks))));
        });
    }

    /** Removes every scattered fragment. */
    public static void clear() {
        BURSTS.clear();
    }

    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each client tick ages bursts once. Ticks rejected by the
        // following client check do not age them.
        if (event.phase != TickEvent.Phase.END) return;
        if (Minecraft.m_91087_().m_91104_()) return;
        if (Minecraft.m_91087_().f_91073_ == null) {
            clear();
            return;
        }
        // The increment happens inside removeIf, so a lifetime of 20 removes the burst on its 20th
        // counted tick.
        BURSTS.removeIf(burst -> ++burst.age >= burst.lifetime);
    }

    /** Drops all bursts when a client level unloads. */
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel().m_5776_()) clear();
    }

    public static void render(RenderLevelStageEvent event) {
        // Draws only after entities, and only when bursts exist. Adding the partial tick to age
        // makes motion smooth between ticks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || BURSTS.isEmpty()) {
            return;
        }
        MultiBufferSource.BufferSource bufferSource =
                Minecraft.m_91087_().m_91269_().m_110104_();
        HashSet<RenderType> renderTypes = new HashSet<>();
        Vec3 cameraPosition = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();

        for (Burst burst : BURSTS) {
            // Bursts more than 64 units from the camera are skipped by comparing against 64
            // squared.
            if (burst.position.m_82557_(cameraPosition) > 64.0 * 64.0) continue;
            float ageTicks = burst.age + event.getPartialTick();
            // Fully opaque until the last 7 ticks, then fading linearly. Lifetime 20 at age 16.5
            // gives 3.5 / 7 = 0.5. A lifetime under 7 starts already partly faded.
            float opacity = Math.min(1.0f, (burst.lifetime - ageTicks) / 7.0f);
            SpriteFragmenter.Layout layout = burst.sprite.layout();
            float pixelSize = burst.size / Math.max(layout.width(), layout.height());
            RenderType renderType = RenderType.m_110473_(burst.texture);
            // Render types are collected in a set, so each one is flushed once after all bursts
            // are drawn.
            renderTypes.add(renderType);
            for (Fragment fragment : burst.fragments) {
                SpriteFragmenter.Piece piece = layout.pieces().get(fragment.index());
                float pieceCenterX = (piece.minX() + piece.maxX() + 1) * 0.5f;
                float pieceCenterY = (piece.minY() + piece.maxY() + 1) * 0.5f;
                // The fragment starts at its piece centre in the image, rotated into world space
                // like the Burst velocities.
                Vector3f origin = new Vector3f(
                        (pieceCenterX - layout.width() * 0.5f) * pixelSize,
                        (layout.height() * 0.5f - pieceCenterY) * pixelSize,
                        0.0f).rotate(burst.orientation);
                // Position is start + velocity * age, minus gravity * age² on y, made relative to
                // the camera position.
                Vec3 position = burst.position
                        .m_82549_(new Vec3(origin))
                        .m_82549_(fragment.velocity().m_82490_(ageTicks))
                        .m_82520_(0.0, -FRAGMENT_GRAVITY * ageTicks * ageTicks, 0.0)
                        .m_82546_(cameraPosition);
                // Each fragment pushes its own transform and pops it after drawing, so
                // translations and spins never accumulate across fragments.
                poseStack.m_85836_();
                poseStack.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
                // The burst orientation is applied before the spin, so the piece turns about its
                // own centre in the sprite's axes.
                poseStack.m_252781_(burst.orientation);
                Vector3f spinRadiansPerTick = fragment.spin();
                poseStack.m_252781_(new Quaternionf().rotationXYZ(
                        spinRadiansPerTick.x * ageTicks,
                        spinRadiansPerTick.y * ageTicks,
                        spinRadiansPerTick.z * ageTicks));
                // Passing the piece centre as centerX and centerY puts the piece's middle at the
                // translated origin, since its offset is already in position.
                SpriteFragmentRenderer.drawPiece(
                        poseStack.m_85850_(),
                        bufferSource.m_6299_(renderType),
                        layout,
                        piece,
                        SpriteFragments.color(opacity),
                        burst.size / 12.0f,
                        pixelSize,
                        pieceCenterX,
                        pieceCenterY,
                        0xf000f0);
                poseStack.m_85849_();
            }
        }
        // Flushes every render type used this frame once.
        renderTypes.forEach(bufferSource::m_109912_);
    }
}
