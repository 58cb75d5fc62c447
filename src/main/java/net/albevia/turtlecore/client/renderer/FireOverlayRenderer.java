/*
 * Resolves which FireEffect an entity should display and draws the matching first-person overlay.
 * The entity's own IFireVisualEntity fire type wins when it maps to a registered type; otherwise a
 * living entity's active fire effect is used. CoreEffects.FIRE is filtered out, so sprites and the
 * overlay come only from other fire effects. renderFirstPersonFire draws two mirrored, tilted
 * quads with the effect's alternate sprite, and its boolean result also covers a living entity
 * with no fire effect at all.
 */
package net.albevia.turtlecore.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.albevia.turtlecore.api.IFireVisualEntity;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.custom.FireEffect;
import net.albevia.turtlecore.effect.util.fire.FireType;
import net.albevia.turtlecore.effect.util.fire.FireTypeRegistry;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class FireOverlayRenderer {
    /**
     * Returns the effect's alternate or primary sprite, or null when the entity has no fire effect
     * other than CoreEffects.FIRE.
     */
    @Nullable
    public static ResourceLocation getBodyFireSprite(
            @Nullable Entity entity,
            boolean alternateSprite
    ) {
        FireEffect fireEffect = getCustomFireEffect(entity);
        if (fireEffect == null) {
            return null;
        } else if (alternateSprite) {
            return fireEffect.getVisuals().alternateSprite();
        } else {
            return fireEffect.getVisuals().primarySprite();
        }
    }

    /**
     * Returns true after drawing, true without drawing when a living entity has no resolvable fire
     * effect, and false when the resolved effect is CoreEffects.FIRE or the entity is not living.
     */
    public static boolean renderFirstPersonFire(
            LivingEntity livingEntity,
            PoseStack poseStack
    ) {
        FireEffect fireEffect = getCustomFireEffect(livingEntity);
        if (fireEffect == null) {
            return shouldSuppressPendingFire(livingEntity);
        }

        TextureAtlasSprite sprite = getBlockSprite(fireEffect.getVisuals().alternateSprite());
        // The depth test is set to always pass and depth writes are turned off, so the overlay
        // lands over the scene without changing the depth buffer; the outer finally restores both
        // and disables blending even if drawing throws.
        RenderSystem.setShader(GameRenderer::m_172814_);
        // GL_ALWAYS
        RenderSystem.depthFunc(519);
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        try {
            RenderSystem.setShaderTexture(0, sprite.m_247685_());
            float minU = sprite.m_118409_();
            float maxU = sprite.m_118410_();
            float middleU = (minU + maxU) / 2.0F;
            float minV = sprite.m_118411_();
            float maxV = sprite.m_118412_();
            float middleV = (minV + maxV) / 2.0F;
            // Each exposed bound is computed through Mth.m_14179_ from one sprite edge, the sprite
            // midpoint and the sprite's m_118417_ value, the same way on both axes.
            float inset = sprite.m_118417_();
            float exposedMinU = Mth.m_14179_(inset, minU, middleU);
            float exposedMaxU = Mth.m_14179_(inset, maxU, middleU);
            float topV = Mth.m_14179_(inset, minV, middleV);
            float bottomV = Mth.m_14179_(inset, maxV, middleV);
            BufferBuilder bufferBuilder = Tesselator.m_85913_().m_85915_();

            // sign is -1 on the first pass and +1 on the second, so the quads sit at x = +0.24 and
            // x = -0.24 and turn by -10 and +10 degrees about Axis.f_252436_, mirroring each
            // other.
            for (int side = 0; side < 2; side++) {
                // The push is paired with a pop in finally, so the caller's pose stack stays
                // balanced even if a draw fails.
                poseStack.m_85836_();
                try {
                    int sign = side * 2 - 1;
                    poseStack.m_252880_(-sign * 0.24F, -0.3F, 0.0F);
                    poseStack.m_252781_(Axis.f_252436_.m_252977_(sign * 10.0F));
                    Matrix4f pose = poseStack.m_85850_().m_252922_();
                    // Each side begins and uploads its own buffer before the next pass reuses the
                    // shared builder.
                    bufferBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
                    // Left vertices take exposedMaxU and right vertices exposedMinU, mirroring the
                    // sprite horizontally.
                    addScreenVertex(bufferBuilder, pose, -0.5F, -0.5F, exposedMaxU, bottomV);
                    addScreenVertex(bufferBuilder, pose, 0.5F, -0.5F, exposedMinU, bottomV);
                    addScreenVertex(bufferBuilder, pose, 0.5F, 0.5F, exposedMinU, topV);
                    addScreenVertex(bufferBuilder, pose, -0.5F, 0.5F, exposedMaxU, topV);
                    BufferUploader.m_231202_(bufferBuilder.m_231175_());
                } finally {
                    poseStack.m_85849_();
                }
            }
        } finally {
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
            // GL_LEQUAL
            RenderSystem.depthFunc(515);
        }
        return true;
    }

    public static boolean shouldSuppressPendingFire(Entity entity) {
        return entity instanceof LivingEntity && getRenderedFireEffect(entity) == null;
    }

    private static void addScreenVertex(
            BufferBuilder bufferBuilder,
            Matrix4f pose,
            float x,
            float y,
            float u,
            float v
    ) {
        // Every vertex sits at z = -0.5 with the fixed color (1, 1, 1, 0.9).
        bufferBuilder.m_252986_(pose, x, y, -0.5F).m_85950_(1.0F, 1.0F, 1.0F, 0.9F).m_7421_(u, v).m_5752_();
    }

    private static TextureAtlasSprite getBlockSprite(ResourceLocation spriteLocation) {
        // Looks the sprite up in the TextureAtlas.f_118259_ atlas through the client instance.
        return Minecraft.m_91087_().m_91258_(TextureAtlas.f_118259_).apply(spriteLocation);
    }

    @Nullable
    private static FireEffect getCustomFireEffect(@Nullable Entity entity) {
        FireEffect renderedFireEffect = getRenderedFireEffect(entity);
        // Maps CoreEffects.FIRE to null, leaving only other fire effects as custom.
        return renderedFireEffect == CoreEffects.FIRE.get() ? null : renderedFireEffect;
    }

    @Nullable
    private static FireEffect getRenderedFireEffect(@Nullable Entity entity) {
        // An unregistered or null visual id falls through to the living-entity check, and a
        // non-living entity without a visual type yields null.
        if (entity instanceof IFireVisualEntity fireVisualEntity) {
            ResourceLocation fireTypeId = fireVisualEntity.getFireVisualType();
            FireType fireType = fireTypeId == null ? null : FireTypeRegistry.get(fireTypeId);
            if (fireType != null) {
                return FireTypeRegistry.getEffect(fireType);
            }
        }
        if (entity instanceof LivingEntity livingEntity) {
            MobEffectInstance fireInstance = FireEffect.getActiveFireInstance(livingEntity);
            return fireInstance == null ? null : (FireEffect) fireInstance.m_19544_();
        }
        return null;
    }
}
