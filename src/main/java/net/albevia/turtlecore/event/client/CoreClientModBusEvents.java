/*
 * Hooks the mod's client rendering features into Forge's mod-bus registration events, and each
 * feature is gated on a CoreModules check so a disabled module adds nothing. onAddFrozenLayers
 * attaches a FrozenLayer to living-entity renderers and player skin renderers, and the other
 * handlers register entity renderers, layer definitions, key mappings, a shader and GUI overlays.
 * Each overlay lambda reads the local player every frame and draws only when a condition on that
 * player holds. The sleep overlay's fade relies on the tick counter and SLEEP_FADE_TICKS kept by
 * CoreClientEvents.
 */
package net.albevia.turtlecore.event.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.albevia.turtlecore.block.CoreBlocks;
import net.albevia.turtlecore.client.CoreKeyBinding;
import net.albevia.turtlecore.client.debug.DebugDynamicLighting;
import net.albevia.turtlecore.client.debug.DebugVisuals;
import net.albevia.turtlecore.client.renderer.CoreRenderTypes;
import net.albevia.turtlecore.client.renderer.FrozenLayer;
import net.albevia.turtlecore.client.renderer.OverlayRenderer;
import net.albevia.turtlecore.client.renderer.ParryOverlayRenderer;
import net.albevia.turtlecore.effect.CoreEffects;
import net.albevia.turtlecore.entity.CoreEntities;
import net.albevia.turtlecore.entity.client.model.SanctuaryDomeModel;
import net.albevia.turtlecore.entity.client.model.spell.IcicleProjectileModel;
import net.albevia.turtlecore.entity.client.model.spell.ThornProjectileModel;
import net.albevia.turtlecore.entity.client.renderer.abilities.SanctuaryDomeRenderer;
import net.albevia.turtlecore.entity.client.renderer.abilities.UnleashFuryRenderer;
import net.albevia.turtlecore.entity.client.renderer.spell.SpellBeamRenderer;
import net.albevia.turtlecore.entity.client.renderer.spell.SpellEmitterRenderer;
import net.albevia.turtlecore.entity.client.renderer.spell.SpellProjectileRenderer;
import net.albevia.turtlecore.entity.client.renderer.weapons.ThrowableWeaponRenderer;
import net.albevia.turtlecore.item.CoreItems;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

public class CoreClientModBusEvents {
    /**
     * Shared by the frozen screen overlay and the debug texture overlay, so the debug item shows
     * the same image the effect uses.
     */
    private static final ResourceLocation FROZEN_OVERLAY_TEXTURE =
            new ResourceLocation("minecraft", "textures/misc/powder_snow_outline.png");
    /**
     * Tiled across the whole screen by frozen_ice_overlay.
     */
    private static final ResourceLocation FROZEN_ICE_TEXTURE =
            new ResourceLocation("minecraft", "textures/block/blue_ice.png");

    @SubscribeEvent
    public static void onAddFrozenLayers(EntityRenderersEvent.AddLayers event) {
        // With status effects off, no renderer gets a frozen layer, including the skin renderers
        // below.
        if (!CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) {
            return;
        }

        // Keeps entity types that pass DefaultAttributes::m_22301_ and are not
        // EntityType.f_20565_, then casts the rest to living types. The cast is unchecked, so a
        // type whose renderer is not a LivingEntityRenderer shows up only as a ClassCastException
        // from getRenderer.
        ForgeRegistries.ENTITY_TYPES.getValues().stream()
                .filter(DefaultAttributes::m_22301_)
                .filter(entityType -> entityType != EntityType.f_20565_)
                .map(entityType -> (EntityType<? extends LivingEntity>) entityType)
                .forEach(entityType -> {
                    LivingEntityRenderer<?, ?> renderer;
                    // Catching here returns from the lambda for this one type only, so the rest of
                    // the stream still gets its layers.
                    try {
                        renderer = event.getRenderer(entityType);
                    } catch (ClassCastException e) {
                        // Ignore unsupported rendering types
                        return;
                    }
                    // A type that has no renderer registered yields null and is skipped.
                    if (renderer != null) {
                        addFrozenLayer(renderer);
                    }
                });

        // Player skin renderers are not reached through the entity-type stream, so each named skin
        // is given the layer separately.
        for (String skin : event.getSkins()) {
            LivingEntityRenderer<?, ?> renderer = event.getSkin(skin);
            if (renderer != null) {
                addFrozenLayer(renderer);
            }
        }
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Queued so the body runs after parallel mod setup instead of on the setup worker thread.
        event.enqueueWork(() -> {
            if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) {
                ItemBlockRenderTypes.setRenderLayer(CoreBlocks.HOLY_FIRE.get(), RenderType.m_110463_());
            }

            // Uses isEnabled rather than the isCommonEnabled check used above, so the two gates
            // can differ.
            if (CoreModules.isEnabled(CoreModule.DEVELOPER_TOOLS)) {
                DebugVisuals.register();
                DebugDynamicLighting.registerProviders();
            }
        });
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The unleash fury and sanctuary dome renderers are tied to the developer tools module.
        if (CoreModules.isCommonEnabled(CoreModule.DEVELOPER_TOOLS)) {
            event.registerEntityRenderer(CoreEntities.UNLEASH_FURY.get(), UnleashFuryRenderer::new);
            event.registerEntityRenderer(CoreEntities.SANCTUARY_DOME.get(), SanctuaryDomeRenderer::new);
        }
        if (CoreModules.isCommonEnabled(CoreModule.WEAPONS)) {
            // The dagger and handaxe share one renderer class and differ only in the three float
            // arguments: 0, 20, 165 for the dagger against 180, -20, 20 for the handaxe.
            event.registerEntityRenderer(CoreEntities.THROWABLE_DAGGER.get(),
                    context -> new ThrowableWeaponRenderer<>(context, 0.0f, 20.0f, 165.0f));
            event.registerEntityRenderer(CoreEntities.THROWABLE_HANDAXE.get(),
                    context -> new ThrowableWeaponRenderer<>(context, 180.0f, -20.0f, 20.0f));
        }
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
            event.registerEntityRenderer(CoreEntities.SPELL_PROJECTILE.get(), SpellProjectileRenderer::new);
            event.registerEntityRenderer(CoreEntities.SPELL_EMITTER.get(), SpellEmitterRenderer::new);
            event.registerEntityRenderer(CoreEntities.SPELL_BEAM.get(), SpellBeamRenderer::new);
        }
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        if (CoreModules.isCommonEnabled(CoreModule.TARGETING)) {
            event.register(CoreKeyBinding.LOCK_ON);
        }
        if (CoreModules.isCommonEnabled(CoreModule.SOCIAL)) {
            event.register(CoreKeyBinding.OPEN_PARTY);
        }
        if (CoreModules.isEnabled(CoreModule.DEVELOPER_TOOLS)) {
            event.register(CoreKeyBinding.PLAY_CINEMATIC);
            event.register(CoreKeyBinding.TRIGGER_CAMERA_RUMBLE);
        }
    }

    @SubscribeEvent
    public static void onRegisterGuiOverlays(RegisterGuiOverlaysEvent event) {
        if (CoreModules.isEnabled(CoreModule.DEVELOPER_TOOLS)) {
            // Both debug overlays draw above everything else, and only while the matching debug
            // item is in either hand. isHolding returns false for a null player, so no drawing
            // happens outside a world.
            event.registerAboveAll("debug_shader_overlay", (gui, guiGraphics, partialTick, width, height) -> {
                LocalPlayer player = Minecraft.m_91087_().f_91074_;
                if (isHolding(player, CoreItems.DEBUG_SHADER_OVERLAY.get())) {
                    OverlayRenderer.renderTint(guiGraphics, OverlayRenderer.getTintShader(), 0x6639A7FF);
                }
            });

            event.registerAboveAll("debug_texture_overlay", (gui, guiGraphics, partialTick, width, height) -> {
                LocalPlayer player = Minecraft.m_91087_().f_91074_;
                if (isHolding(player, CoreItems.DEBUG_TEXTURE_OVERLAY.get())) {
                    OverlayRenderer.renderTexture(guiGraphics, FROZEN_OVERLAY_TEXTURE, 0.7f);
                }
            });
        }

        if (CoreModules.isCommonEnabled(CoreModule.STATUS_EFFECTS)) {
            registerStatusOverlays(event);
        }

        if (CoreModules.isCommonEnabled(CoreModule.ENCHANTMENTS)) {
            event.registerAboveAll("parry_success_overlay", (gui, guiGraphics, partialTick, width, height) -> {
                LocalPlayer player = Minecraft.m_91087_().f_91074_;
                // f_91074_ may be null before a world is joined, and ParryOverlayRenderer always
                // receives a non-null player.
                if (player != null) {
                    ParryOverlayRenderer.render(guiGraphics, width, height, player);
                }
            });
        }
    }

    @SubscribeEvent
    public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each gate here mirrors the one that guards the matching renderer in onRegisterRenderers,
        // so every layer a renderer needs is registered under the same module.
        if (CoreModules.isCommonEnabled(CoreModule.DEVELOPER_TOOLS)) {
            event.registerLayerDefinition(SanctuaryDomeModel.SANCTUARY_DOME_LAYER, SanctuaryDomeModel::createBodyLayer);
        }
        if (CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
            event.registerLayerDefinition(SpellProjectileRenderer.PROJECTILE_LAYER, SpellProjectileRenderer::createBodyLayer);
            event.registerLayerDefinition(IcicleProjectileModel.LAYER, IcicleProjectileModel::createBodyLayer);
            event.registerLayerDefinition(ThornProjectileModel.LAYER, ThornProjectileModel::createBodyLayer);
        }
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
        if (!CoreModules.isCommonEnabled(CoreModule.SPELLS)) {
            return;
        }
        // Builds the beam shader from the event's resource provider; an IOException from
        // createSpellBeamShader propagates out of the handler. setSpellBeamShader receives the
        // loaded instance when registration completes.
        event.registerShader(CoreRenderTypes.createSpellBeamShader(event.getResourceProvider()),
                CoreRenderTypes::setSpellBeamShader);
    }

    /**
     * The sleep dimming is registered above all overlays, and both frozen overlays below all.
     */
    private static void registerStatusOverlays(RegisterGuiOverlaysEvent event) {
        // Sleep
        event.registerAboveAll("sleep_screen_overlay", (gui, guiGraphics, partialTick, width, height) -> {
            LocalPlayer playerEntity = Minecraft.m_91087_().f_91074_;
            if (playerEntity != null && playerEntity.m_21023_(CoreEffects.SLEEP.get())) {
                // Progress runs from 0 at the start of the fade to 1 at its end; partialTick
                // smooths it between ticks, and the clamp holds the result at 1 once the fade is
                // over.
                float effectProgress = (CoreClientEvents.getSleepTicks() + partialTick) / CoreClientEvents.SLEEP_FADE_TICKS;
                effectProgress = Mth.m_14036_(effectProgress, 0f, 1f);

                float eased = OverlayRenderer.ease(effectProgress);
                // 230 caps the dimming short of fully opaque. For example, an eased value of 0.5
                // gives 115, which the cast truncates to an integer.
                int alpha = (int) (230 * eased);
                // Shifting puts alpha in the top byte and leaves RGB at zero, so the fill is
                // black. For example, 115 << 24 is 0x73000000.
                int dimColor = alpha << 24;

                guiGraphics.m_280509_(0, 0, width, height, dimColor);
            }
        });

        // Frozen
        event.registerBelowAll("frozen_screen_overlay", (gui, guiGraphics, partialTick, width, height) -> {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player != null && player.m_21023_(CoreEffects.FROZEN.get())) {
                OverlayRenderer.renderTexture(guiGraphics, FROZEN_OVERLAY_TEXTURE);
            }
        });

        event.registerBelowAll("frozen_ice_overlay", (gui, guiGraphics, partialTick, width, height) -> {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player != null && player.m_21023_(CoreEffects.FROZEN.get())) {
                // Blend state and shader colour are global render state, so they are set just
                // before the ice tiles are drawn.
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                // An alpha of 0.5 draws the ice at half opacity.
                RenderSystem.setShaderColor(1f, 1f, 1f, 0.5f);

                // Tiles start every 64 pixels, so the last row and column can run past the edge.
                // For example, a width of 200 gives x = 0, 64, 128 and 192, and the last tile ends
                // at 256.
                int tileSize = 64;
                try {
                    for (int x = 0; x < width; x += tileSize) {
                        for (int y = 0; y < height; y += tileSize) {
                            guiGraphics.m_280163_(FROZEN_ICE_TEXTURE, x, y, 0, 0, tileSize, tileSize, tileSize, tileSize);
                        }
                    }
                } finally {
                    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                    RenderSystem.disableBlend();
                }
            }
        });
    }

    /**
     * The generic parameters tie the FrozenLayer's types to the renderer's, which lets the
     * wildcard renderers from onAddFrozenLayers be passed through capture.
     */
    private static <T extends LivingEntity, M extends EntityModel<T>> void addFrozenLayer(LivingEntityRenderer<T, M> renderer) {
        FrozenLayer<T, M> frozenLayer = new FrozenLayer<>(renderer);
        renderer.m_115326_(frozenLayer);
    }

    /**
     * Returns false for a null player; otherwise it is true when either hand's stack passes
     * m_150930_ against the item.
     */
    private static boolean isHolding(@Nullable LocalPlayer player, Item item) {
        if (player == null) {
            return false;
        }
        ItemStack mainHand = player.m_21205_();
        ItemStack offHand = player.m_21206_();
        return mainHand.m_150930_(item) || offHand.m_150930_(item);
    }
}
