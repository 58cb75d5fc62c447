/*
 * Registers the mod's client resources on the mod event bus: a stencil buffer at setup, particle
 * providers, shaders and a reload listener. Each shader registration pairs a loaded shader with a
 * setter, and that setter is the only link the renderers have to the shader instance. The reload
 * listener clears the caches built from resources, so they are rebuilt after a resource reload.
 */
package net.albevia.turtlecore.event.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.albevia.turtlecore.client.renderer.ColoredGlintRenderer;
import net.albevia.turtlecore.client.renderer.CoreRenderTypes;
import net.albevia.turtlecore.client.renderer.LuminousRenderer;
import net.albevia.turtlecore.client.renderer.OverlayRenderer;
import net.albevia.turtlecore.client.renderer.TintRenderer;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;
import net.albevia.turtlecore.particle.CoreParticles;
import net.albevia.turtlecore.particle.client.ChilledParticle;
import net.albevia.turtlecore.particle.client.ColorfulParticle;
import net.albevia.turtlecore.particle.client.ImpactRingParticle;
import net.albevia.turtlecore.particle.client.MetalSparkParticle;
import net.albevia.turtlecore.particle.client.SleepParticle;
import net.albevia.turtlecore.particle.client.StunnedParticle;
import net.albevia.turtlecore.trophy.TrophyHeadBehaviorRegistry;

public final class VisualEffectsClientModBusEvents {
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the stencil change to the main thread, after the parallel setup work
        // has finished.
        event.enqueueWork(() -> Minecraft.m_91087_().m_91385_().enableStencil());
    }

    @SubscribeEvent
    public static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        // If the VISUAL_EFFECTS module is disabled, none of the particle types get a provider.
        if (!CoreModules.isCommonEnabled(CoreModule.VISUAL_EFFECTS)) {
            return;
        }
        // Each particle type is bound to a provider constructor that receives the type's sprite
        // set.
        event.registerSpriteSet(CoreParticles.IMPACT_RING.get(), ImpactRingParticle.Provider::new);
        event.registerSpriteSet(CoreParticles.COLORFUL_PARTICLE.get(), ColorfulParticle.Provider::new);
        event.registerSpriteSet(CoreParticles.NONE_PARTICLES.get(), StunnedParticle.Provider::new);
        event.registerSpriteSet(CoreParticles.CHILLED_PARTICLES.get(), ChilledParticle.Provider::new);
        event.registerSpriteSet(CoreParticles.STUNNED_PARTICLES.get(), StunnedParticle.Provider::new);
        event.registerSpriteSet(CoreParticles.METAL_SPARK.get(), MetalSparkParticle.Provider::new);
        event.registerSpriteSet(CoreParticles.SLEEP_PARTICLE.get(), SleepParticle.Provider::new);
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) throws IOException {
        // Called during shader loading, and declares IOException because building a shader reads
        // resources through the event's provider.
        LuminousRenderer.registerShaders(event);
        event.registerShader(CoreRenderTypes.createTintedShadowShader(event.getResourceProvider()), CoreRenderTypes::setTintedShadowShader);
        event.registerShader(ColoredGlintRenderer.createShader(event.getResourceProvider()), ColoredGlintRenderer::setShader);
        // The three createAlphaShader calls take a shader name, a vertex format and a flag. The
        // fullscreen and composite shaders share f_85817_, while entity_tint uses f_85812_.
        event.registerShader(CoreRenderTypes.createAlphaShader(event.getResourceProvider(), new ResourceLocation("turtlecore", "fullscreen_tint"), DefaultVertexFormat.f_85817_, false), OverlayRenderer::setTintShader);
        event.registerShader(CoreRenderTypes.createAlphaShader(event.getResourceProvider(), new ResourceLocation("turtlecore", "translucency_composite"), DefaultVertexFormat.f_85817_, true), TintRenderer::setCompositeShader);
        event.registerShader(CoreRenderTypes.createAlphaShader(event.getResourceProvider(), new ResourceLocation("turtlecore", "entity_tint"), DefaultVertexFormat.f_85812_, false), TintRenderer::setShader);
    }

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // Runs on every client resource reload and drops cached render types, glint data, luminous
        // data and trophy head shapes, so they are rebuilt from the new resources.
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> {
            CoreRenderTypes.clearCache();
            ColoredGlintRenderer.clearCache();
            LuminousRenderer.clearCache();
            TrophyHeadBehaviorRegistry.clearShapeCache();
        });
    }
}
