/*
 * Renders an emitter entity and, in ground-spike mode, the staggered row of spikes it raises. Each
 * spike slot, paired with an offset from getSpikeOffsets, starts later by the emitter interval and
 * waits out a staged delay. It then grows, holds, shrinks and fades over its lifetime, and is
 * drawn through QuadRenderer at its ground position, turned by the offset's horizontal angle. Each
 * slot's variant and jitter come from a layout built from the emitter seed and cached per seed and
 * settings, so an emitter looks the same every frame.
 */
package net.albevia.turtlecore.entity.client.renderer.spell;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.client.renderer.QuadRenderer;
import net.albevia.turtlecore.data.client.SpikeData;
import net.albevia.turtlecore.entity.spell.SpellEmitterEntity;
import net.albevia.turtlecore.spell.spec.EmitterSpec;

public class SpellEmitterRenderer extends EntityRenderer<SpellEmitterEntity> {
    /**
     * Upper bound on cached layouts; reaching it evicts the earliest inserted entry.
     */
    private static final int MAX_CACHED_LAYOUTS = 64;
    /**
     * Insertion-ordered, so the first key is the oldest insertion; lookups do not refresh an
     * entry's position.
     */
    private final Map<LayoutKey, SpikeData[]> spikeLayouts = new LinkedHashMap<>();

    public SpellEmitterRenderer(EntityRendererProvider.Context rendererContext) {
        super(rendererContext);
    }

    @Override
    public boolean m_5523_(SpellEmitterEntity entity,
                                Frustum frustum,
                                double cameraX,
                                double cameraY,
                                double cameraZ) {
        // Ground-spike emitters skip the frustum test and are always rendered, so spikes away from
        // the entity itself still draw.
        if (entity.getEmitterMode() == EmitterSpec.Mode.GROUND_SPIKES) {
            return true;
        }
        return super.m_5523_(entity, frustum, cameraX, cameraY, cameraZ);
    }

    @Override
    public void m_7392_(SpellEmitterEntity entity,
                       float entityYawDegrees,
                       float partialTick,
                       PoseStack poseStack,
                       MultiBufferSource bufferSource,
                       int packedLight) {
        if (entity.getEmitterMode() == EmitterSpec.Mode.GROUND_SPIKES) {
            renderSpikes(entity, partialTick, poseStack, bufferSource);
        }
        super.m_7392_(entity, entityYawDegrees, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(SpellEmitterEntity entity) {
        // First variant's texture, or the missing-texture location when there are no variants.
        List<EmitterSpec.SpikeVariant> variants = entity.getSpikeSettings().variants();
        return variants.isEmpty() ? MissingTextureAtlasSprite.m_118071_() : variants.get(0).texture();
    }

    private void renderSpikes(SpellEmitterEntity entity,
                              float partialTick,
                              PoseStack poseStack,
                              MultiBufferSource bufferSource) {
        List<Vec3> offsets = entity.getSpikeOffsets();
        EmitterSpec.SpikeSettings settings = entity.getSpikeSettings();
        // No variants means there is nothing to draw, and getSpikeLayout needs at least one to
        // pick from.
        if (settings.variants().isEmpty()) {
            return;
        }

        SpikeData[] spikes = getSpikeLayout(entity.getEmitterSeed(), settings);
        for (int index = 0; index < offsets.size(); index++) {
            // Each slot starts index * interval ticks later than the first. For example, f_19797_
            // = 21, partialTick 0, index 2 and interval 5 give 20 - 10 = 10.
            float localAgeTicks = entity.f_19797_ - 1 + partialTick
                    - index * entity.getEmitterIntervalTicks();
            // Further delay of stageInterval * (stages - 1); with stage interval 2 and 3 stages, a
            // local age of 10 becomes a visual age of 6.
            float visualAgeTicks = localAgeTicks
                    - entity.getEmitterStageIntervalTicks() * (settings.stages() - 1.0F);
            SpikeData spike = spikes[index];
            // Slots not yet started, or past lifetimeTicks, are skipped.
            if (visualAgeTicks < 0.0F || visualAgeTicks > settings.lifetimeTicks()) {
                continue;
            }

            Vec3 offset = offsets.get(index);
            Vec3 ground = entity.getGroundPosition(offset).m_82546_(entity.m_20182_());
            float ageFraction = visualAgeTicks / settings.lifetimeTicks();
            float size;
            // Growth fraction, passed to Mth.m_14179_ with minimumSize and maximumSize, while
            // still inside growthTicks; the growthTicks > 0 check keeps the division away from
            // zero.
            if (settings.growthTicks() > 0.0F && visualAgeTicks < settings.growthTicks()) {
                size = Mth.m_14179_(visualAgeTicks / settings.growthTicks(),
                        settings.minimumSize(), settings.maximumSize());
            } else if (ageFraction < settings.shrinkStart()) {
                size = settings.maximumSize();
            } else {
                // Fraction of the lifetime left after shrinkStart, from 0 there to 1 at the end,
                // passed to Mth.m_14179_ with maximumSize and finalSize.
                float shrink = (ageFraction - settings.shrinkStart()) / (1.0F - settings.shrinkStart());
                size = Mth.m_14179_(shrink, settings.maximumSize(), settings.finalSize());
            }

            // After fadeStart, opacity falls linearly to 0 at the end of the lifetime. For
            // example, fadeStart 0.8 and ageFraction 0.9 give 0.1 / 0.2 = 0.5, sent as alpha
            // Math.round(127.5) = 128.
            float opacity = ageFraction > settings.fadeStart()
                    ? Mth.m_14036_((1.0F - ageFraction) / (1.0F - settings.fadeStart()), 0.0F, 1.0F)
                    : 1.0F;
            // Horizontal angle of the offset from atan2(x, z); an offset of (1, 0, 0) gives 90
            // degrees, and the spike's yaw jitter is added on top.
            float yawDegrees = (float) Math.toDegrees(Math.atan2(offset.f_82479_, offset.f_82481_));

            poseStack.m_85836_();
            try {
                poseStack.m_85837_(ground.f_82479_, ground.f_82480_, ground.f_82481_);
                // Uniform scaling applied after the move, so it scales the spike about its ground
                // point.
                poseStack.m_85841_(size, size, size);
                QuadRenderer.renderSpike(
                        poseStack,
                        bufferSource,
                        spike,
                        1,
                        spike.zTranslationOffset(),
                        spike.xAngleOffsetDegrees(),
                        yawDegrees + spike.yAngleOffsetDegrees(),
                        spike.zAngleOffsetDegrees(),
                        Math.round(255.0F * opacity));
            } finally {
                poseStack.m_85849_();
            }
        }
    }

    /**
     * Returns a 256-entry table of spike variants for this seed and settings, built once and then
     * reused from the cache.
     */
    private SpikeData[] getSpikeLayout(long seed, EmitterSpec.SpikeSettings settings) {
        LayoutKey key = new LayoutKey(seed, settings);
        SpikeData[] layout = spikeLayouts.get(key);
        if (layout != null) {
            return layout;
        }

        // Evict the oldest cached layout once the cache is full
        if (spikeLayouts.size() >= MAX_CACHED_LAYOUTS) {
            spikeLayouts.remove(spikeLayouts.keySet().iterator().next());
        }

        // Seeded so the same seed gives the same jitter and picks. The draw order, four floats per
        // variant and then 256 ints, fixes the result, so reordering the calls changes every
        // layout.
        Random random = new Random(seed);
        SpikeData[] variants = new SpikeData[settings.variants().size()];
        // Translation jitter lies in [0, translationJitter); each angle jitter lies in [-jitter,
        // jitter).
        for (int index = 0; index < variants.length; index++) {
            EmitterSpec.SpikeVariant variant = settings.variants().get(index);
            variants[index] = new SpikeData(
                    variant.width(),
                    variant.height(),
                    variant.texture(),
                    random.nextFloat() * settings.translationJitter(),
                    (random.nextFloat() * 2.0F - 1.0F) * settings.pitchJitterDegrees(),
                    (random.nextFloat() * 2.0F - 1.0F) * settings.yawJitterDegrees(),
                    (random.nextFloat() * 2.0F - 1.0F) * settings.rollJitterDegrees());
        }

        // Slot table; renderSpikes indexes it by offset position, so a slot's variant stays the
        // same across frames.
        layout = new SpikeData[256];
        for (int index = 0; index < layout.length; index++) {
            layout[index] = variants[random.nextInt(variants.length)];
        }
        spikeLayouts.put(key, layout);
        return layout;
    }

    /**
     * Cache key whose record equality combines the seed with the settings value.
     */
    private record LayoutKey(long seed, EmitterSpec.SpikeSettings settings) {
    }
}
