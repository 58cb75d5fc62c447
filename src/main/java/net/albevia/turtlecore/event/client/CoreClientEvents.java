/*
 * Client-side Forge event handlers that apply the mod's modules to the local player. They recolour
 * or hide name tags, swallow input, freeze the camera and hotbar while immobilized, refresh the
 * soft target, run a sleep blur, add thrown-damage tooltip lines and draw a target arrow. Each
 * handler first checks that its module is enabled. The handlers share static state: the locked
 * rotation and hotbar slot, and the sleep fade counter. That state is captured and released across
 * client ticks and is wiped by clearWorldDisplayState on logout or client level unload, so a new
 * world starts clean.
 */
package net.albevia.turtlecore.event.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderBlockScreenEffectEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.albevia.turtlecore.api.IMouseHandlerAccessor;
import net.albevia.turtlecore.attribute.CoreAttributes;
import net.albevia.turtlecore.capabilities.targeting.Targeting;
import net.albevia.turtlecore.client.CoreKeyBinding;
import net.albevia.turtlecore.client.renderer.EntitySnapshotRenderer;
import net.albevia.turtlecore.client.renderer.FireOverlayRenderer;
import net.albevia.turtlecore.client.renderer.ParryOverlayRenderer;
import net.albevia.turtlecore.client.renderer.QuadRenderer;
import net.albevia.turtlecore.client.screen.PartyScreen;
import net.albevia.turtlecore.commands.client.AnimationCommand;
import net.albevia.turtlecore.config.TurtleClientConfig;
import net.albevia.turtlecore.config.TurtleServerConfig;
import net.albevia.turtlecore.data.client.EffectStatusData;
import net.albevia.turtlecore.data.client.PartyClientData;
import net.albevia.turtlecore.data.client.PartyColorsClientData;
import net.albevia.turtlecore.data.client.SpellClientData;
import net.albevia.turtlecore.data.client.TargetingClientData;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.effect.util.Immobilization;
import net.albevia.turtlecore.item.weapon.ThrowableWeaponItem;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.network.CoreNetworking;
import net.albevia.turtlecore.network.packet.targeting.ToggleLockC2S;
import net.albevia.turtlecore.spell.action.SpellStatusRules;

public class CoreClientEvents {
    /**
     * Upper bound for sleepTicks; the counter climbs by one per end-phase tick while asleep and
     * stops here.
     */
    public static final int SLEEP_FADE_TICKS = 10;
    /**
     * Post-processing shader loaded onto the game renderer while the local player has the sleep
     * effect.
     */
    private static final ResourceLocation SLEEP_BLUR =
            new ResourceLocation("turtlecore", "shaders/post/sleep_blur.json");
    /**
     * Sleep state seen on the previous end-phase tick, used to notice the asleep-to-awake edge
     * once.
     */
    private static boolean wasAsleep = false;
    /**
     * Immobilization state from the previous tick, so rotation is captured only on the first
     * immobilized tick and restored once on release.
     */
    private static boolean wasImmobilized = false;
    /**
     * Hotbar slot captured when immobilization begins and written back every tick; null means no
     * lock is active.
     */
    @Nullable
    private static Integer lockedHotbarSlot = null;
    /**
     * Yaw and pitch captured on the first immobilized tick and reapplied until the lock ends.
     */
    private static float lastLockedYawDegrees = 0.0f;
    private static float lastLockedPitchDegrees = 0.0f;
    /**
     * Sleep fade progress in the range 0 to SLEEP_FADE_TICKS, reset to 0 whenever the player is
     * awake.
     */
    private static int sleepTicks = 0;

    /**
     * Lowest priority makes this run after other listeners, so it sees any result they set and has
     * the final say on content and visibility.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderNameTag(RenderNameTagEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.SOCIAL)) return;

        Screen screen = Minecraft.getInstance().screen;
        // Hides every name tag while the party screen draws its roster preview entity, so no tag
        // floats over it.
        if (screen instanceof PartyScreen partyScreen && partyScreen.isRenderingRosterEntity()) {
            event.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
            return;
        }

        if (event.getEntity() instanceof Player player) {
            event.setContent(PartyColorsClientData.colorName(player.getUUID(), event.getContent()));
            return;
        }

        // Non-player living entities are handled only when the party colour data knows their UUID.
        if (event.getEntity() instanceof LivingEntity pet && PartyColorsClientData.hasColor(pet.getUUID())) {
            // If the server config is not loaded, pets behave as if a name tag is required.
            boolean requiresNameTag = !TurtleServerConfig.SPEC.isLoaded()
                    || TurtleServerConfig.PET_NAMES_REQUIRE_NAME_TAG.get();
            if (requiresNameTag && !pet.hasCustomName()) {
                event.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
                return;
            }
            event.setContent(PartyColorsClientData.colorName(pet.getUUID(), event.getContent()));
            Player viewer = Minecraft.getInstance().player;
            // Untagged pets with a party colour are forced visible. This applies only when no
            // earlier listener denied the tag, names are being rendered and the viewer can see the
            // pet.
            if (!pet.hasCustomName()
                    && event.getResult() != net.minecraftforge.eventbus.api.Event.Result.DENY
                    && Minecraft.renderNames()
                    && viewer != null
                    && !pet.isInvisibleTo(viewer)) {
                event.setResult(net.minecraftforge.eventbus.api.Event.Result.ALLOW);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Display state is cleared on every logout, while spell and party data are dropped only
        // for modules that are enabled.
        clearWorldDisplayState();
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
            SpellClientData.clearAll();
        }
        if (CoreModules.isCommonEnabled(CoreModule.SOCIAL)) {
            PartyClientData.clearAll();
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Server-side level unloads in an integrated server also fire this event and must not wipe
        // client display state.
        if (!event.getLevel().isClientSide()) {
            return;
        }

        clearWorldDisplayState();
    }

        @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.getInstance();

        // consumeClick takes one queued press per call, so each physical press sends exactly one
        // toggle packet.
        if (CoreModules.isCommonEnabled(CoreModule.TARGETING) && CoreKeyBinding.LOCK_ON.consumeClick()) {
            CoreNetworking.sendToServer(new ToggleLockC2S());
        }

        // The party screen opens only when no other screen is up and immobilization does not block
        // GUI access.
        if (CoreModules.isCommonEnabled(CoreModule.SOCIAL)
                && CoreKeyBinding.OPEN_PARTY.consumeClick()
                && minecraft.screen == null
                && canOpenGuiWhileImmobilized(minecraft.player)) {
            minecraft.setScreen(new PartyScreen());
        }
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // The animation command is registered only when developer tools are enabled.
        if (!CoreModules.isCommonEnabled(CoreModule.DEVELOPER_TOOLS)) return;
        AnimationCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.SOCIAL)) return;
        // Drops the cached party colour when an entity leaves the client world, so the map does
        // not keep departed UUIDs.
        if (event.getLevel().isClientSide()) {
            UUID entityUuid = event.getEntity().getUUID();
            PartyColorsClientData.remove(entityUuid);
        }
    }

    /**
     * Highest priority lets the custom fire overlay run first; vanilla fire is cancelled only when
     * the renderer reports it drew something.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderFireOverlay(RenderBlockScreenEffectEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;
        if (event.getOverlayType() != RenderBlockScreenEffectEvent.OverlayType.FIRE) {
            return;
        }

        if (FireOverlayRenderer.renderFirstPersonFire(event.getPlayer(), event.getPoseStack())) {
            event.setCanceled(true);
        }
    }

    /**
     * Cancels attack and use triggers while immobilized in-world and suppresses the hand swing;
     * other interactions such as pick-block pass through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractionKeyMappingTriggered(InputEvent.InteractionKeyMappingTriggered event) {
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            return;
        }
        LocalPlayer localPlayer = minecraft.player;
        if (localPlayer == null || !Immobilization.isImmobilized(localPlayer)) {
            return;
        }

        if (!event.isUseItem() && !event.isAttack()) {
            return;
        }

        event.setSwingHand(false);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onMouseButtonPre(InputEvent.MouseButton.Pre event) {
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            return;
        }
        LocalPlayer localPlayer = minecraft.player;
        if (localPlayer == null || !Immobilization.isImmobilized(localPlayer)) {
            return;
        }

        // Right mouse button: keep the use key state in sync while the click itself is swallowed
        if (event.getButton() != 1) {
            return;
        }

        // In GLFW an action of 0 is release, so press and repeat keep the use key held and release
        // lets it go.
        minecraft.options.keyUse.setDown(event.getAction() != 0);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;
        LocalPlayer localPlayer = Minecraft.getInstance().player;
        // Calls isImmobilized even when the local player may be null; the screen is left alone
        // when not immobilized or when config allows GUI access.
        if (!Immobilization.isImmobilized(localPlayer) || TurtleClientConfig.ALLOW_GUI_ACCESS_WHILE_IMMOBILIZED.get()) {
            return;
        }

        Screen screen = event.getNewScreen();
        // A null screen means closing, and the death screen must always show, so neither is
        // blocked.
        if (screen == null || screen instanceof DeathScreen || isAllowedImmobilizedScreen(screen)) {
            return;
        }

        event.setCanceled(true);
    }

    /**
     * Pinned casters lose every movement input, including raw direction flags, which is more than
     * the immobilization handler below clears.
     */
    @SubscribeEvent
    public static void onSpellMovement(MovementInputUpdateEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) return;
        if (!SpellStatusRules.isPinned(event.getEntity())) return;

        Input input = event.getInput();
        input.forwardImpulse = 0.0f;
        input.leftImpulse = 0.0f;
        input.up = false;
        input.down = false;
        input.left = false;
        input.right = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }

    /**
     * Fires in both START and END phases, so the immobilization lock below is enforced twice per
     * tick, while targeting and sleep run only at END.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)
                && !CoreModules.isCommonEnabled(CoreModule.TARGETING)) return;
        LocalPlayer localPlayer = Minecraft.getInstance().player;

        if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS) && localPlayer != null) {
            boolean immobilized = Immobilization.isImmobilized(localPlayer);
            if (immobilized) {
                // The rotation is captured on the first immobilized tick only; later ticks reuse
                // it so the view cannot drift.
                if (!wasImmobilized) {
                    lastLockedYawDegrees = localPlayer.getYRot();
                    lastLockedPitchDegrees = localPlayer.getXRot();
                }

                if (lockedHotbarSlot == null) {
                    lockedHotbarSlot = localPlayer.getInventory().selected;
                }
                // Writing the slot back every tick undoes any scroll or number-key change made
                // since the last tick.
                localPlayer.getInventory().selected = lockedHotbarSlot;
                applyLockedRotation(localPlayer);
                if (localPlayer.hasEffect(CoreEffects.FROZEN.get())) {
                    // Only the frozen effect also preserves the use-item state through the lock.
                    EffectStatusData.preserveFrozenUseState(localPlayer);
                }
            } else {
                lockedHotbarSlot = null;
                // On the release tick the locked rotation is applied once more and mouse deltas
                // are discarded. Without this, mouse movement buffered during the lock would snap
                // the camera.
                if (wasImmobilized) {
                    applyLockedRotation(localPlayer);
                    resetMouseLookState();
                }
            }
            wasImmobilized = immobilized;
        }

        if (event.phase != TickEvent.Phase.END || Minecraft.getInstance().isPaused()) return;
        // While locked on, the server-toggled target is kept; otherwise the soft target is
        // recomputed each tick and cleared when none is found.
        if (CoreModules.isCommonEnabled(CoreModule.TARGETING) && localPlayer != null && !TargetingClientData.isLockedOn()) {
            LivingEntity target = Targeting.getTarget(localPlayer);
            if (target != null) TargetingClientData.setTargetId(target.getId());
            else TargetingClientData.resetTarget();
        }

        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;
        boolean isAsleep = localPlayer != null && localPlayer.hasEffect(CoreEffects.SLEEP.get());

        if (isAsleep) {
            // Example: after 15 asleep ticks sleepTicks is 10, not 15.
            if (sleepTicks < SLEEP_FADE_TICKS) sleepTicks++;
            // The blur is loaded only when no other post effect is active, so an existing effect
            // takes precedence.
            if (Minecraft.getInstance().gameRenderer.currentEffect() == null) {
                Minecraft.getInstance().gameRenderer.loadEffect(SLEEP_BLUR);
            }
        } else {
            if (wasAsleep) {
                // On waking, the renderer re-picks the camera entity's own post effect, which
                // replaces the blur.
                Minecraft.getInstance().gameRenderer.checkEntityPostEffect(Minecraft.getInstance().getCameraEntity());
            }
            sleepTicks = 0;
        }
        wasAsleep = isAsleep;
    }

    @SubscribeEvent
    public static void onMovementInputUpdate(MovementInputUpdateEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) return;
        LocalPlayer localPlayer = Minecraft.getInstance().player;
        // Immobilization stops impulses, jumping and sneaking but leaves the raw direction flags
        // untouched.
        if (Immobilization.isImmobilized(localPlayer)) {
            event.getInput().forwardImpulse = 0f;
            event.getInput().leftImpulse = 0f;
            event.getInput().jumping = false;
            event.getInput().shiftKeyDown = false;
        }
    }

        @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        if (!CoreModules.isCommonEnabled(CoreModule.WEAPONS)) return;
        ItemStack itemStack = event.getItemStack();

        // Respects the HideFlags modifier bit: if the item hides attribute modifiers, no
        // thrown-damage line is added either.
        if (itemStack.getTag() != null && (itemStack.getTag().getInt("HideFlags") & ItemStack.TooltipPart.MODIFIERS.getMask()) != 0) {
            return;
        }

        if (itemStack.getItem() instanceof ThrowableWeaponItem throwableWeaponItem) {
            event.getToolTip().add(Component.empty());
            event.getToolTip().add(Component.translatable("item.turtlecore.when_thrown").withStyle(ChatFormatting.GRAY));

            // Builds a line styled like vanilla attribute modifier lines; for example, a thrown
            // damage of 7.5 shows as 7.5 next to the ranged damage attribute name.
            event.getToolTip().add(
                    Component.literal(" ").append(Component.translatable(
                                    "attribute.modifier.equals.0",
                                    ItemStack.ATTRIBUTE_MODIFIER_FORMAT.format(throwableWeaponItem.getThrownDamage()),
                                    Component.translatable(CoreAttributes.RANGED_DAMAGE.get().getDescriptionId())
                            ))
                            .withStyle(ChatFormatting.DARK_GREEN)
            );
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLiving(RenderLivingEvent.Post<LivingEntity, EntityModel<LivingEntity>> event) {
        if (!CoreModules.isCommonEnabled(CoreModule.TARGETING)) return;
        // Skips while the snapshot renderer is capturing, so the arrow never appears in captured
        // entity images.
        if (EntitySnapshotRenderer.isCapturing()) return;

        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;

        LivingEntity livingEntity = event.getEntity();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource bufferSource = event.getMultiBufferSource();

        if (player != null) {
            LivingEntity target = TargetingClientData.getLivingTarget(player.level());

            // Identity comparison: the arrow is drawn only when this rendered entity is the exact
            // target instance in the player's level.
            if (target == livingEntity) {
                QuadRenderer.renderTargetArrow(poseStack, bufferSource, target);
            }
        }
    }

    /**
     * Allows the pause menu and any screen whose class lives in the vanilla options package, so
     * settings stay reachable while immobilized.
     */
    private static boolean isAllowedImmobilizedScreen(Screen screen) {
        if (screen instanceof PauseScreen) return true;
        String packageName = screen.getClass().getPackageName();
        return packageName.startsWith("net.minecraft.client.gui.screens.options");
    }

    /**
     * Uses the same rule as onScreenOpening; callers check it before building a screen instead of
     * letting it be cancelled.
     */
    private static boolean canOpenGuiWhileImmobilized(@Nullable LocalPlayer localPlayer) {
        return !CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS) || !Immobilization.isImmobilized(localPlayer)
                || TurtleClientConfig.ALLOW_GUI_ACCESS_WHILE_IMMOBILIZED.get();
    }

    /**
     * Ranges from 0 to SLEEP_FADE_TICKS and can drive a fade-in of the sleep visuals.
     */
    public static int getSleepTicks() {
        return sleepTicks;
    }

    /**
     * Setting the previous-tick rotation fields too stops render interpolation from blending
     * between the old and the locked angles.
     */
    private static void applyLockedRotation(LocalPlayer localPlayer) {
        localPlayer.setYRot(lastLockedYawDegrees);
        localPlayer.setXRot(lastLockedPitchDegrees);
        localPlayer.setYHeadRot(lastLockedYawDegrees);
        localPlayer.setYBodyRot(lastLockedYawDegrees);

        localPlayer.yRotO = lastLockedYawDegrees;
        localPlayer.xRotO = lastLockedPitchDegrees;
        localPlayer.yHeadRotO = lastLockedYawDegrees;
        localPlayer.yBodyRotO = lastLockedYawDegrees;
    }

    /**
     * Called on logout and client level unload; resets the locks so the next world does not start
     * with a stale slot or rotation.
     */
    private static void clearWorldDisplayState() {
        if (CoreModules.isCommonEnabled(CoreModule.ENCHANTMENTS)) {
            ParryOverlayRenderer.clearAll();
        }
        if (CoreModules.isCommonEnabled(CoreModule.TARGETING)) {
            TargetingClientData.clearAll();
        }
        lockedHotbarSlot = null;
        wasImmobilized = false;
        // The post effect is cleared only if sleep was active, so an unrelated effect is not
        // dropped.
        if (wasAsleep) {
            Minecraft.getInstance().gameRenderer.checkEntityPostEffect(null);
            wasAsleep = false;
        }
        sleepTicks = 0;
    }

    /**
     * Ignores the next mouse move and zeroes accumulated deltas and smoothing, so the first look
     * after release starts from rest.
     */
    private static void resetMouseLookState() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.mouseHandler.setIgnoreFirstMove();
        IMouseHandlerAccessor accessor = (IMouseHandlerAccessor) minecraft.mouseHandler;
        accessor.setAccumulatedDeltaX(0.0D);
        accessor.setAccumulatedDeltaY(0.0D);
        accessor.getSmoothTurnX().reset();
        accessor.getSmoothTurnY().reset();
    }
}
