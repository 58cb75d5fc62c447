// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public final Options f_91066_ = new Options();
    public final Options options = f_91066_;
    public final Font f_91062_ = new Font();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public LocalPlayer f_91074_;
    public LocalPlayer player;
    public ClientLevel f_91073_;
    public ClientLevel level;
    public Screen f_91080_;
    public Screen screen;
    public final GameRenderer f_91063_;
    public final GameRenderer gameRenderer;
    public final LevelRenderer f_91060_;
    public final ParticleEngine f_91061_;
    public IntegratedServer singleplayerServer;
    private final ResourceManager resourceManager;
    private final TextureManager textureManager;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ItemRenderer itemRenderer = new ItemRenderer(new BlockEntityWithoutLevelRenderer());
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(itemRenderer,
            new BlockRenderDispatcher(), new ItemInHandRenderer(itemRenderer), new EntityModelSet());
    private final Window window = new Window(1L, 854, 480);
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, f_91002_);
    private final Timer timer = new Timer(20.0F, System.currentTimeMillis());
    private Entity cameraEntity;

    public Minecraft(ResourceManager resourceManager) {
        instance = this;
        RenderSystem.initRenderThread();
        this.resourceManager = resourceManager;
        this.textureManager = new TextureManager(resourceManager);
        this.f_91063_ = new GameRenderer(resourceManager);
        this.gameRenderer = f_91063_;
        this.f_91060_ = new LevelRenderer(renderBuffers);
        this.f_91061_ = new ParticleEngine(null, textureManager);
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public static boolean m_91085_() {
        return false;
    }

    public static boolean renderNames() {
        return !instance.f_91066_.f_92062_;
    }

    public void m_91156_(ClientLevel level) {
        this.f_91073_ = level;
        this.level = level;
        f_91061_.m_107342_(level);
    }

    public void setPlayer(LocalPlayer player) {
        this.f_91074_ = player;
        this.player = player;
        this.cameraEntity = player;
    }

    public void m_91152_(Screen guiScreen) {
        Screen old = this.f_91080_;
        ScreenEvent.Opening event = new ScreenEvent.Opening(old, guiScreen);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        guiScreen = event.getNewScreen();
        if (old != null && guiScreen != old) old.m_7861_();
        this.f_91080_ = guiScreen;
        this.screen = guiScreen;
        if (guiScreen != null) guiScreen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    public void setScreen(Screen guiScreen) {
        m_91152_(guiScreen);
    }

    public void m_91398_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) f_91080_.m_86600_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    public void m_91383_(boolean renderLevel) {
        RenderSystem.replayQueue();
        int ticks = timer.m_92525_(System.currentTimeMillis());
        for (int tick = 0; tick < Math.min(10, ticks); tick++) m_91398_();
    }

    public float m_91296_() {
        return timer.f_92518_;
    }

    public boolean m_91104_() {
        return singleplayerServer != null && f_91080_ != null && f_91080_.m_7043_();
    }

    public boolean isPaused() {
        return m_91104_();
    }

    public Entity m_91288_() {
        return cameraEntity;
    }

    public Entity getCameraEntity() {
        return m_91288_();
    }

    public Window m_91268_() {
        return window;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    public ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : f_91074_.f_108617_;
    }

    public IntegratedServer m_91092_() {
        return singleplayerServer;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
        return textureManager.m_118506_(atlas) instanceof net.minecraft.client.renderer.texture.TextureAtlas textureAtlas
                ? textureAtlas::m_118316_ : location -> null;
    }
}
