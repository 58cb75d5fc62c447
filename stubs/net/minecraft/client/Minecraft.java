// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.logging.LogUtils;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import org.lwjgl.glfw.GLFW;
import java.util.function.Function;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraftforge.event.entity.living.LivingSwapItemsEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.network.ClientConnection;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.DeathScreen;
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
    private static final org.slf4j.Logger LOGGER = LogUtils.getLogger();
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public final Options f_91066_ = new Options();
    public final Options options = f_91066_;
    public final Font f_91062_ = new Font();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final EntityModelSet entityModels = new EntityModelSet();
    public final List<NamedGuiOverlay> guiOverlays = new ArrayList<>();
    private final ForgeGui gui = new ForgeGui();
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
            new BlockRenderDispatcher(), new ItemInHandRenderer(itemRenderer), entityModels);
    private final Window window = new Window(1L, 854, 480);
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, f_91002_);
    private final Timer timer = new Timer(20.0F, System.currentTimeMillis());
    private Entity cameraEntity;
    /** The debug screen's (F3) left lines of the last frame that showed it. */
    public List<String> debugText = List.of();
    /** The text the screen drew in the last frame. */
    private List<String> screenText = List.of();
    /** What the last frame drew. */
    public DrawnFrame lastFrame = new DrawnFrame(Map.of(), List.of(), List.of());

    /** A frame's draws: the vertices by render type and texture (or shader), the HUD's fills and blits, the name tags. */
    public record DrawnFrame(Map<String, Integer> vertices, List<GuiGraphics.Drawn> hud, List<Component> nameTags) {}

    public Minecraft(ResourceManager resourceManager) {
        instance = this;
        RenderSystem.initRenderThread();
        this.resourceManager = resourceManager;
        this.textureManager = new TextureManager(resourceManager);
        this.f_91063_ = new GameRenderer(resourceManager);
        this.gameRenderer = f_91063_;
        this.f_91060_ = new LevelRenderer(entityRenderDispatcher, renderBuffers);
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

    /**
     * The in-process client joins as the server's player: a client level over the player's level,
     * a LocalPlayer with the same id, UUID and state, the tab list of online players, and the
     * client commands (RegisterClientCommandsEvent).
     */
    public void joinServer(ServerPlayer serverPlayer) {
        ClientPacketListener connection = new ClientPacketListener();
        ClientLevel clientLevel = new ClientLevel(serverPlayer.m_9236_());
        m_91156_(clientLevel);
        LocalPlayer localPlayer = new LocalPlayer(clientLevel, connection, new GameProfile(serverPlayer.m_20148_(), serverPlayer.m_7755_().getString()));
        localPlayer.m_20234_(serverPlayer.m_19879_());
        localPlayer.m_7678_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(), serverPlayer.m_146908_(), serverPlayer.m_146909_());
        localPlayer.copyFrom(serverPlayer);
        setPlayer(localPlayer);
        for (ServerPlayer online : serverPlayer.server.m_6846_().m_11314_()) {
            connection.addPlayerInfo(new PlayerInfo(new GameProfile(online.m_20148_(), online.m_7755_().getString()), false));
        }
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(connection.clientCommands));
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(clientLevel));
        clientLevel.m_7967_(localPlayer);
    }

    /** The server respawned this client's player: a new LocalPlayer with the new entity's id replaces the old one. */
    public void respawnPlayer(ServerPlayer serverPlayer) {
        if (f_91074_ == null) return;
        f_91073_.removeEntity(f_91074_);
        LocalPlayer localPlayer = new LocalPlayer(f_91073_, f_91074_.f_108617_, new GameProfile(serverPlayer.m_20148_(), serverPlayer.m_7755_().getString()));
        localPlayer.m_20234_(serverPlayer.m_19879_());
        localPlayer.m_7678_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(), serverPlayer.m_146908_(), serverPlayer.m_146909_());
        localPlayer.copyFrom(serverPlayer);
        setPlayer(localPlayer);
        f_91073_.m_7967_(localPlayer);
        if (f_91080_ instanceof DeathScreen) m_91152_(null);
    }

    public void leaveServer() {
        if (f_91074_ == null) return;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        f_91073_.updateChunks(0, 0, -1);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(f_91073_));
        m_91152_(null);
        setPlayer(null);
        m_91156_(null);
    }

    /**
     * One client tick: the screen ticks, the server's state of the player arrives (see
     * LocalPlayer.copyFrom; a dead player with no screen open gets the death screen) with the
     * chunks around it (ClientLevel.updateChunks), its item cooldowns tick, its movement input is
     * read; with no screen open the hotbar keys pick the held slot (the client's, then the
     * server's), the perspective key cycles first and third person, the swap-hands key swaps the
     * hands, and the attack and use keys act (the use key let go releases the item in use);
     * particles tick.
     */
    public void m_91398_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) f_91080_.m_86600_();
        ServerPlayer serverPlayer = ClientConnection.player();
        if (f_91074_ != null && serverPlayer != null) f_91074_.copyFrom(serverPlayer);
        if (f_91074_ != null && f_91080_ == null && f_91074_.m_21224_()) m_91152_(new DeathScreen(null, false));
        if (f_91074_ != null) f_91073_.updateChunks(f_91074_.m_146903_() >> 4, f_91074_.m_146907_() >> 4, f_91066_.m_193772_());
        if (f_91074_ != null) f_91074_.m_36335_().m_41518_();
        if (f_91074_ != null) f_91074_.updateInput(f_91066_);
        if (f_91074_ != null && f_91080_ == null) {
            for (int slot = 0; slot < 9; slot++) {
                while (f_91066_.keyHotbarSlots[slot].m_90859_() && serverPlayer != null) {
                    f_91074_.m_150109_().f_35977_ = f_91074_.m_150109_().selected = slot;
                    serverPlayer.m_150109_().f_35977_ = serverPlayer.m_150109_().selected = slot;
                }
            }
            while (f_91066_.keyTogglePerspective.m_90859_()) {
                f_91066_.m_92157_(CameraType.values()[(f_91066_.m_92176_().ordinal() + 1) % CameraType.values().length]);
            }
            while (f_91066_.keySwapOffhand.m_90859_()) swapHands();
            // The use key let go while the player uses an item releases it (a bow shoots, a shield
            // lowers), on the client, then on the server.
            if (f_91074_.m_6117_() && !f_91066_.keyUse.isDown()) {
                f_91074_.m_21253_();
                if (serverPlayer != null) serverPlayer.m_21253_();
            }
            while (f_91066_.keyAttack.m_90859_()) startAttack();
            while (f_91066_.keyUse.m_90859_()) startUseItem();
        }
        if (f_91073_ != null) f_91061_.m_107388_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * The attack key: Forge's InteractionKeyMappingTriggered first (cancelled, nothing more); then
     * the server's player attacks the entity under the crosshair, as the attack packet has it do.
     */
    private void startAttack() {
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(true, false, InteractionHand.MAIN_HAND))) return;
        Entity target = crosshairTarget();
        if (target != null) ClientConnection.player().m_5706_(target);
    }

    /**
     * The use key, hand by hand: InteractionKeyMappingTriggered (cancelled, nothing more); the
     * server's player interacts with the entity under the crosshair, else the held item is used on
     * the client (the client player, the client level) and then on the server (the use packet); the
     * first that consumes the action (on the client) ends it.
     */
    private void startUseItem() {
        ServerPlayer player = ClientConnection.player();
        if (player == null) return;
        for (InteractionHand hand : InteractionHand.values()) {
            if (MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(false, true, hand))) return;
            Entity target = crosshairTarget();
            if (target != null && player.m_36157_(target, hand).m_19077_()) return;
            if (f_91074_.m_21120_(hand).m_41619_()) continue;
            InteractionResult result = ServerPlayerGameMode.useItem(f_91074_, f_91073_, f_91074_.m_21120_(hand), hand);
            if (!player.m_21120_(hand).m_41619_()) player.f_8941_.m_6261_(player, player.m_9236_(), player.m_21120_(hand), hand);
            if (result.m_19077_()) return;
        }
    }

    /**
     * The swap-hands key, as the player action packet has the server do: the server's player (not a
     * spectator) swaps its main and off hand unless Forge's LivingSwapItemsEvent.Hands is cancelled,
     * and stops using an item.
     */
    private void swapHands() {
        ServerPlayer player = ClientConnection.player();
        if (player == null || player.m_5833_() || MinecraftForge.EVENT_BUS.post(new LivingSwapItemsEvent.Hands(player))) return;
        ItemStack offHand = player.m_21206_();
        player.m_21008_(InteractionHand.OFF_HAND, player.m_21205_());
        player.m_21008_(InteractionHand.MAIN_HAND, offHand);
        player.m_5810_();
    }

    /** The server's entity under the crosshair: the nearest one the player's look meets within 3 blocks (blocks do not stop it here). */
    private Entity crosshairTarget() {
        ServerPlayer player = ClientConnection.player();
        Vec3 eye = f_91074_.m_20299_(1.0F), reach = f_91074_.m_20252_(1.0F).m_82490_(3.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(f_91074_, eye, eye.m_82549_(reach),
                f_91074_.m_20191_().m_82369_(reach).m_82400_(1.0), entity -> !entity.m_5833_() && entity.m_6087_(), 9.0);
        return hit == null || player == null ? null : player.m_284548_().m_6815_(hit.m_82443_().m_19879_());
    }

    /**
     * The console lines this client takes (MinecraftServer.runCommand passes them on), by their
     * usage, whose first word names the line: "key NAME [N]" presses a key mapping by its name
     * (key.use, key.turtlecore.open_party) or a keyboard key (f3, escape, enter, backspace, p:
     * InputConstants.keyByName) and lets it go at once, or after N game ticks (a keyboard key
     * repeats each tick, as a held key does); "chat TEXT" is the player's chat line; "screen" prints
     * the open screen (its class, each widget's place, label and a text box's value, the other text
     * it draws) and, with F3 on, the debug lines; "click LABEL" and "rightclick LABEL" click the
     * screen's widget with that label, or with "#N" the one at place N of that print; "type TEXT"
     * types into the focused text box.
     */
    public static final Map<String, ConsoleLine> CONSOLE_LINES = new LinkedHashMap<>();

    static {
        CONSOLE_LINES.put("key NAME [N]", (client, server, rest) -> client.pressKey(server, rest.split("\\s+")));
        CONSOLE_LINES.put("chat TEXT", (client, server, rest) -> {
            if (rest.startsWith("/")) client.m_91403_().sendCommand(rest);
            else client.m_91403_().sendChat(rest);
        });
        CONSOLE_LINES.put("screen", (client, server, rest) -> client.printScreen());
        CONSOLE_LINES.put("click LABEL", (client, server, rest) -> client.click(rest, 0));
        CONSOLE_LINES.put("rightclick LABEL", (client, server, rest) -> client.click(rest, 1));
        CONSOLE_LINES.put("type TEXT", (client, server, rest) -> rest.chars().forEach(c -> client.keyboardHandler.m_90889_(client.window.m_85439_(), c, 0)));
    }

    public interface ConsoleLine {
        void run(Minecraft client, MinecraftServer server, String rest);
    }

    /** The client's console line named by this word, or null. */
    public static ConsoleLine consoleLine(String word) {
        return CONSOLE_LINES.entrySet().stream().filter(line -> line.getKey().split(" ")[0].equals(word))
                .map(Map.Entry::getValue).findFirst().orElse(null);
    }

    private void pressKey(MinecraftServer server, String[] args) {
        KeyMapping mapping = Arrays.stream(f_91066_.f_92059_).filter(key -> key.getName().equals(args[0])).findFirst().orElse(null);
        int key = InputConstants.keyByName(args[0]);
        if (mapping == null && key < 0) {
            LOGGER.warn("No key mapping or key named {}; the mappings: {}", args[0], Arrays.stream(f_91066_.f_92059_).map(KeyMapping::getName).toList());
            return;
        }
        keyEvent(mapping, key, GLFW.GLFW_PRESS);
        for (int tick = args.length > 1 ? Integer.parseInt(args[1]) : 0; tick > 0; tick--) {
            server.tick();
            keyEvent(mapping, key, GLFW.GLFW_REPEAT);
        }
        keyEvent(mapping, key, GLFW.GLFW_RELEASE);
    }

    /** A keyboard key goes through the keyboard; a mapping named goes down or up as its key would, and InputEvent.Key follows. */
    private void keyEvent(KeyMapping mapping, int key, int action) {
        if (mapping == null) {
            keyboardHandler.m_90893_(window.m_85439_(), key, 0, action, 0);
        } else {
            mapping.setDown(action != GLFW.GLFW_RELEASE);
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key());
        }
    }

    /**
     * Prints what a frame drawn now shows: the screen, its widgets and its other text, the debug
     * lines with F3 on, then what the frame drew (alike HUD draws counted, a name tag's colours
     * from its text's styles, white where none is set).
     */
    private void printScreen() {
        renderFrame(1.0F);
        if (f_91080_ == null) LOGGER.info("No screen is open");
        else LOGGER.info("Screen {}", f_91080_.getClass().getName());
        List<String> labels = new ArrayList<>();
        List<AbstractWidget> shown = shownWidgets();
        for (int place = 1; place <= shown.size(); place++) {
            AbstractWidget widget = shown.get(place - 1);
            labels.add(widget.m_6035_().getString());
            if (widget instanceof EditBox box) labels.add(box.m_94155_());
            LOGGER.info("  #{} {} \"{}\"{}", place, widget.getClass().getSimpleName(), widget.m_6035_().getString(),
                    widget instanceof EditBox box ? " = \"" + box.m_94155_() + "\"" : "");
        }
        List<String> text = screenText.stream().filter(line -> !line.isBlank() && !labels.contains(line)).toList();
        if (!text.isEmpty()) LOGGER.info("  text: {}", String.join(" | ", text));
        if (f_91066_.f_92063_) debugText.forEach(line -> LOGGER.info("F3: {}", line));
        lastFrame.vertices().forEach((drawn, vertices) -> LOGGER.info("Drawn: {}, {} vertices", drawn, vertices));
        lastFrame.hud().stream().collect(Collectors.groupingBy(drawn -> drawn, LinkedHashMap::new, Collectors.counting()))
                .forEach((drawn, count) -> LOGGER.info("HUD: {}{}", drawn, count > 1 ? " x" + count : ""));
        for (Component tag : lastFrame.nameTags()) {
            List<String> colors = new ArrayList<>();
            tag.m_7451_((style, part) -> {
                String color = String.format("#%06X", style.getColor() == null ? 0xFFFFFF : style.getColor());
                if (!part.isEmpty() && !colors.contains(color)) colors.add(color);
                return Optional.empty();
            }, Style.f_131099_);
            LOGGER.info("Name tag: {} {}", tag.getString(), String.join(" ", colors));
        }
    }

    /** The open screen's shown widgets, in the order `screen` prints them. */
    private List<AbstractWidget> shownWidgets() {
        return f_91080_ == null ? List.of() : f_91080_.m_6702_().stream().filter(w -> w.f_93624_).toList();
    }

    /**
     * A mouse click (press and release) where a frame drawn now shows the middle of the screen's
     * first shown widget with this label, or of the widget at place N of the `screen` print ("#N").
     */
    private void click(String label, int button) {
        renderFrame(1.0F);
        List<AbstractWidget> shown = shownWidgets();
        int place = label.matches("#\\d{1,4}") ? Integer.parseInt(label.substring(1)) : 0;
        AbstractWidget widget = place > 0 ? (place <= shown.size() ? shown.get(place - 1) : null)
                : shown.stream().filter(w -> w.drawnAt != null && w.m_6035_().getString().equals(label)).findFirst().orElse(null);
        if (widget == null || widget.drawnAt == null) {
            LOGGER.warn("No widget labelled \"{}\" drawn on the screen", label);
            return;
        }
        f_91080_.m_6375_(widget.drawnAt.x, widget.drawnAt.y, button);
        if (f_91080_ != null) f_91080_.m_6348_(widget.drawnAt.x, widget.drawnAt.y, button);
    }

    public void m_91383_(boolean renderLevel) {
        int ticks = timer.m_92525_(System.currentTimeMillis());
        for (int tick = 0; tick < Math.min(10, ticks); tick++) m_91398_();
        renderFrame(timer.f_92518_);
    }

    /**
     * One frame, in the game's order: queued render calls run; RenderTickEvent START; with a level, the camera is set up at
     * the camera entity (the view turned by its pitch, then its yaw and a half turn) and each
     * RenderLevelStageEvent stage is posted, the level's entities drawn before AFTER_ENTITIES, the
     * frame's buffers ended; then the GUI overlays draw (RenderGuiOverlayEvent.Post after each) and,
     * with F3 on, the debug text is gathered (the game's particle, entity and chunk counts, then
     * CustomizeGuiOverlayEvent.DebugText), unless the GUI is hidden; the screen draws; the GUI is
     * flushed; END. What it drew is kept in lastFrame.
     */
    public void renderFrame(float partialTick) {
        RenderSystem.replayQueue();
        BufferUploader.DRAWN.clear();
        entityRenderDispatcher.nameTags.clear();
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.m_110104_());
        if (f_91073_ != null && cameraEntity != null) {
            Camera camera = f_91063_.m_109153_();
            camera.setup(f_91073_, cameraEntity, f_91066_.m_92176_() != CameraType.FIRST_PERSON, false, partialTick);
            entityRenderDispatcher.m_114408_(f_91073_, camera, null);
            PoseStack poseStack = new PoseStack();
            poseStack.m_252781_(new Quaternionf().rotationX((float) Math.toRadians(camera.m_90589_())).rotateY((float) Math.toRadians(camera.m_90590_() + 180.0F)));
            Frustum frustum = new Frustum(poseStack.m_85850_().m_252922_(), new Matrix4f().perspective((float) Math.toRadians(70.0),
                    (float) window.m_85445_() / window.m_85446_(), 0.05F, f_91066_.m_193772_() * 64.0F));
            frustum.m_113002_(camera.m_90583_().f_82479_, camera.m_90583_().f_82480_, camera.m_90583_().f_82481_);
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) f_91060_.renderEntities(f_91073_, camera, frustum, poseStack, partialTick);
                MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, partialTick, camera, frustum));
            }
            renderBuffers.m_110104_().m_109911_();
            if (!f_91066_.f_92062_) {
                for (NamedGuiOverlay overlay : guiOverlays) {
                    overlay.overlay().render(gui, graphics, partialTick, window.m_85445_(), window.m_85446_());
                    MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(window, graphics, overlay));
                }
                if (f_91066_.f_92063_) {
                    CustomizeGuiOverlayEvent.DebugText debug = new CustomizeGuiOverlayEvent.DebugText(new ArrayList<>(List.of(
                            "P: " + f_91061_.m_107403_() + ". T: " + f_91073_.allEntities().size(), "Client chunks: " + f_91073_.loadedChunks.size())));
                    MinecraftForge.EVENT_BUS.post(debug);
                    debugText = debug.getLeft();
                }
            }
        }
        int overlayText = graphics.drawnText.size(), hudDrawn = graphics.drawn.size();
        if (f_91080_ != null) f_91080_.m_88315_(graphics, 0, 0, partialTick);
        graphics.m_280262_();
        screenText = graphics.drawnText.subList(overlayText, graphics.drawnText.size());
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
        lastFrame = new DrawnFrame(new LinkedHashMap<>(BufferUploader.DRAWN), List.copyOf(graphics.drawn.subList(0, hudDrawn)),
                List.copyOf(entityRenderDispatcher.nameTags));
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
