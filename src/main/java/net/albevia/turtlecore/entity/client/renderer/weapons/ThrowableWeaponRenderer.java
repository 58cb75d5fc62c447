/*
 * Draws a thrown weapon entity by rendering its item model, posed from the weapon's blended
 * orientation plus a fixed roll set per renderer instance. The state of the weapon picks one extra
 * rotation before the item is drawn. If it is embedded in a block, it gets a fixed angle plus its
 * own variation. If it is still in flight, it spins with its age. If it is returning or falling,
 * it gets no extra rotation.
 */
package net.albevia.turtlecore.entity.client.renderer.weapons;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.albevia.turtlecore.entity.weapons.AbstractThrowableWeapon;

import org.jetbrains.annotations.NotNull;

/**
 * The roll, spin rate and embedded angle are fixed in the constructor, so one class can serve
 * several weapon types with different constants.
 */
public class ThrowableWeaponRenderer<T extends AbstractThrowableWeapon> extends EntityRenderer<T> {
    private final ItemRenderer itemRenderer;
    private final float rollDegrees;
    private final float spinDegreesPerTick;
    private final float embeddedAngleDegrees;

    public ThrowableWeaponRenderer(EntityRendererProvider.Context rendererContext,
                                   float rollDegrees,
                                   float spinDegreesPerTick,
                                   float embeddedAngleDegrees) {
        super(rendererContext);
        this.itemRenderer = rendererContext.m_174025_();
        this.rollDegrees = rollDegrees;
        this.spinDegreesPerTick = spinDegreesPerTick;
        this.embeddedAngleDegrees = embeddedAngleDegrees;
    }

    /**
     * True only when all three flags are false; the draw method treats this as the free-flight
     * case.
     */
    public static boolean shouldSpin(boolean hasHitBlock, boolean returning, boolean falling) {
        return !hasHitBlock && !returning && !falling;
    }

    @Override
    public void m_7392_(T weapon,
                        float yaw,
                        float partialTick,
                        @NotNull PoseStack poseStack,
                        @NotNull MultiBufferSource buffers,
                        int light) {
        // The embedded case needs all three conditions, so it never overlaps with the spin case.
        boolean falling = weapon.m_36798_();
        boolean embeddedInBlock = weapon.hasHitBlock() && !weapon.isReturning() && !falling;
        poseStack.m_85836_();
        // The pose pushed just above is popped in the finally block, so the stack stays balanced
        // even if item rendering throws.
        try {
            // The first two rotations follow the weapon's angles blended between the previous and
            // current value by partialTick, shifted by -90 and +90 degrees.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14189_(partialTick, weapon.f_19859_, weapon.m_146908_()) - 90.0F));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14189_(partialTick, weapon.f_19860_, weapon.m_146909_()) + 90.0F));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(90.0f));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(this.rollDegrees));
            if (embeddedInBlock) {
                poseStack.m_252781_(Axis.f_252529_.m_252977_(this.embeddedAngleDegrees + weapon.getRotationVariationDegrees()));
            } else if (shouldSpin(weapon.hasHitBlock(), weapon.isReturning(), falling)) {
                // Spin grows with age; for example, counter 10, partialTick 0.5 and 30 degrees per
                // tick give 315 degrees.
                poseStack.m_252781_(Axis.f_252529_.m_252977_((weapon.f_19797_ + partialTick) * this.spinDegreesPerTick));
            }
            // This small shift and the two rotations after it are applied in every state, after
            // the state-specific rotation.
            poseStack.m_252880_(0.0f, 0.0f, -0.09375f);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-45.0f));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-90.0f));
            this.itemRenderer.m_269491_(
                    null, weapon.m_7941_(), ItemDisplayContext.NONE, false,
                    poseStack, buffers, weapon.m_9236_(),
                    light, OverlayTexture.f_118083_, weapon.m_19879_()
            );
        } finally {
            poseStack.m_85849_();
        }
        super.m_7392_(weapon, yaw, partialTick, poseStack, buffers, light);
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull T weapon) {
        return TextureAtlas.f_118259_;
    }
}
