/*
 * Client-side handlers for the weapon rules of two-handed and throwable items. A use-item key
 * press is cancelled when WeaponHands disallows that hand. Tooltips gain throwable and two-handed
 * lines, and the main-hand modifier header is relabelled. While a two-handed weapon reserves the
 * offhand, onContainerForeground and onRenderHotbar both call renderGhost to draw a faded copy of
 * the weapon in the offhand slot.
 */
package net.albevia.turtlecore.event.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ContainerScreenEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.albevia.turtlecore.client.renderer.TintRenderer;
import net.albevia.turtlecore.item.weapon.ThrowableWeaponItem;
import net.albevia.turtlecore.item.weapon.WeaponHands;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.joml.Matrix4f;

public final class WeaponClientEvents {
    private static final ResourceLocation WIDGETS_TEXTURE = new ResourceLocation("textures/gui/widgets.png");
    /**
     * Opacity that renderGhost passes to TintRenderer.wrap for the faded copy.
     */
    private static final float GHOST_OPACITY = 0.35F;

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractionKeyMapping(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Returns when there is no local player or minecraft.f_91080_ is set, so those presses
        // pass through untouched.
        if (player == null || minecraft.f_91080_ != null) {
            return;
        }

        // Cancelling with the swing turned off stops both the use and the hand swing. Attack and
        // pick presses are never affected.
        if (event.isUseItem() && !WeaponHands.canUseHand(player, event.getHand())) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.WEAPONS)) {
            return;
        }

        ItemStack stack = event.getItemStack();
        List<Component> toolTip = event.getToolTip();
        if (ThrowableWeaponItem.isThrowable(stack)) {
            // Inserts at index 1, just below the first line, or at 0 when the list is empty.
            // Because the two-handed line goes to the same index later, it ends up above this one.
            // Example: [name, lore] becomes [name, throwable, lore], then [name, two_handed,
            // throwable, lore].
            toolTip.add(Math.min(1, toolTip.size()), Component.m_237115_("item.turtlecore.throwable").m_130940_(ChatFormatting.GRAY));
        }

        if (!WeaponHands.isTwoHanded(stack)) {
            return;
        }

        toolTip.add(Math.min(1, toolTip.size()), Component.m_237115_("item.turtlecore.two_handed").m_130940_(ChatFormatting.GRAY));

        // Relabel the main-hand modifiers header for two-handed weapons.
        for (int i = 1; i < toolTip.size(); i++) {
            if (toolTip.get(i).m_214077_() instanceof TranslatableContents contents
                    && contents.m_237508_().equals("item.modifiers.mainhand")) {
                toolTip.set(i, Component.m_237115_("item.turtlecore.when_held_in_both_hands").m_130940_(ChatFormatting.GRAY));
            }
        }
    }

    // Draws a faded copy of the main-hand weapon in the empty offhand slot while a two-handed
    // weapon reserves the offhand.
    @SubscribeEvent
    public static void onContainerForeground(ContainerScreenEvent.Render.Foreground event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Requires a reserved offhand; an empty slot is checked per slot below.
        if (player == null || !WeaponHands.isOffHandReserved(player)) {
            return;
        }
        for (Slot slot : event.getContainerScreen().m_6262_().f_38839_) {
            // Inventory index 40 is the offhand slot.
            if (slot.f_40218_ == player.m_150109_()
                    && slot.getSlotIndex() == 40
                    && slot.m_6659_()
                    && !slot.m_6657_()) {
                renderGhost(event.getGuiGraphics(), player, slot.f_40220_, slot.f_40221_);
            }
        }
    }

    // Draws the offhand hotbar slot, which vanilla skips while the offhand is empty, with a faded
    // copy of the two-handed weapon in it.
    @SubscribeEvent
    public static void onRenderHotbar(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Skips when f_92062_ is set, when there is no local player, or when m_5833_ is true for
        // it.
        if (minecraft.f_91066_.f_92062_ || minecraft.f_91074_ == null || minecraft.f_91074_.m_5833_()) {
            return;
        }
        // The player comes from m_91288_ rather than the local player, and the ghost is drawn only
        // when the offhand stack is empty and the offhand is reserved.
        if (!(minecraft.m_91288_() instanceof Player player)
                || !player.m_21206_().m_41619_()
                || !WeaponHands.isOffHandReserved(player)) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int centerX = event.getWindow().m_85445_() / 2;
        int windowHeight = event.getWindow().m_85446_();

        boolean rightHanded = player.m_5737_() == HumanoidArm.RIGHT;
        // The slot sits 91 pixels either side of centre, with 29 more on the left. Example:
        // centerX 240 gives 120 when right-handed and 331 otherwise.
        int upstreamLeft = centerX - 91 - 29;
        int sourceX = rightHanded ? upstreamLeft : centerX + 91;

        // The try/finally keeps this pose push and pop paired even if drawing throws.
        graphics.m_280168_().m_85836_();
        try {
            graphics.m_280168_().m_252880_(0, 0, -90);
            // 24 or 53 is chosen by the arm; the other texture arguments are the same for both.
            int u = rightHanded ? 24 : 53;
            graphics.m_280218_(WIDGETS_TEXTURE, sourceX, windowHeight - 23, u, 22, 29, 24);
        } finally {
            graphics.m_280168_().m_85849_();
        }

        // The ghost goes 3 or 10 pixels right of the slot's x and 19 above the bottom, 4 pixels
        // lower than the slot graphic.
        renderGhost(graphics, player, sourceX + (rightHanded ? 3 : 10), windowHeight - 19);
    }

    private static void renderGhost(GuiGraphics graphics, Player player, int screenX, int screenY) {
        Minecraft minecraft = Minecraft.m_91087_();
        ItemRenderer itemRenderer = minecraft.m_91291_();
        // The model is resolved for the main-hand stack with seed 0, so both callers draw the
        // weapon itself whatever the slot holds.
        ItemStack stack = player.m_21205_();
        BakedModel model = itemRenderer.m_174264_(stack, player.m_9236_(), player, 0);
        PoseStack poseStack = graphics.m_280168_();

        // Models without block light are drawn with flat GUI item lighting.
        boolean flatLighting = !model.m_7547_();

        graphics.m_280262_();
        poseStack.m_85836_();
        try {
            // Adding 8 puts the origin at the centre of the 16-pixel slot; the scale of 16 below
            // then fills it.
            poseStack.m_252880_(screenX + 8, screenY + 8, 150);
            // Flip Y so the model matches GUI screen coordinates.
            poseStack.m_252931_(new Matrix4f().scaling(1F, -1F, 1F));
            poseStack.m_85841_(16F, 16F, 16F);
            if (flatLighting) {
                Lighting.m_84930_();
            }

            // The GUI buffers are wrapped twice: once for the item's own tint, then at
            // GHOST_OPACITY to fade the copy.
            MultiBufferSource buffers = TintRenderer.wrapItem(stack, ItemDisplayContext.GUI, graphics.m_280091_());
            // 15728880 is full-bright packed light.
            itemRenderer.m_115143_(stack, ItemDisplayContext.GUI, false, poseStack,
                    TintRenderer.wrap(buffers, GHOST_OPACITY), 15728880, OverlayTexture.f_118083_, model);
            graphics.m_280262_();
        } finally {
            // Lighting is only restored when it was switched above, and before the pose pop, so it
            // is restored even if rendering throws.
            if (flatLighting) {
                Lighting.m_84931_();
            }
            poseStack.m_85849_();
        }
    }
}
