// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.damagesource.DamageEffects;
import net.minecraft.world.damagesource.DamageScaling;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The in-process server: start() loads the datapack resources (data/ on the classpath) through
 * the reload listeners of AddReloadListenerEvent, registers commands (RegisterCommandsEvent) and
 * makes the overworld, whose SavedData lives in &lt;gameDir&gt;/world/data. Players join by name;
 * tick() runs one game tick; runCommand(line) is the console.
 */
public class MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.createRegistryKey(new ResourceLocation("dimension")), new ResourceLocation("overworld"));
    private final File gameDirectory;
    private final File worldDirectory;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ResourceManager resourceManager;
    private Thread serverThread;
    private int tickCount;
    private boolean running;

    public MinecraftServer(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.worldDirectory = new File(gameDirectory, "world");
        this.playerList = new PlayerList(this, new File(worldDirectory, "playerdata"));
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public void start() {
        serverThread = Thread.currentThread();
        reloadResources();
        // Commands are registered once here; Minecraft builds a new Commands on each data pack
        // reload, so RegisterCommandsEvent fires again.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
        // Only the overworld is made here; Minecraft also creates the nether, the end and any
        // dimensions from data packs.
        ServerLevel overworld = new ServerLevel(this, OVERWORLD, new File(worldDirectory, "data"));
        levels.put(OVERWORLD, overworld);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(overworld));
        running = true;
        // Only the started hook is called here; Forge's server also calls handleServerAboutToStart
        // and handleServerStarting earlier in its startup.
        ServerLifecycleHooks.handleServerStarted(this);
        LOGGER.info("Server started in {}", gameDirectory);
    }

    /**
     * Loads data/ from the classpath and from the folder packs in world/datapacks, then runs every
     * listener added by AddReloadListenerEvent (a listener's failure rejects the reload).
     */
    public void reloadResources() {
        // Only folders in datapacks are read here; Minecraft also reads zipped packs.
        File[] packs = new File(worldDirectory, "datapacks").listFiles(File::isDirectory);
        java.net.URL[] urls = new java.net.URL[packs == null ? 0 : packs.length];
        try {
            for (int i = 0; i < urls.length; i++) urls[i] = packs[i].toURI().toURL();
        } catch (java.net.MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA,
                new java.net.URLClassLoader(urls, MinecraftServer.class.getClassLoader()));
        if (!running) loadDamageTypes(); // registries load with the world; a later reload redoes tags and listeners
        TagLoader.load(resourceManager, registryAccess);
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        // Listeners run one after another on the calling thread here, while Minecraft runs their
        // prepare and apply stages on executors with a barrier between them.
        for (PreparableReloadListener listener : event.getListeners()) listener.reload(resourceManager);
    }

    /** The game's own damage types, then every data/<ns>/damage_type/*.json. */
    private void loadDamageTypes() {
        Registry<DamageType> types = registryAccess.registryOrThrow(Registries.DAMAGE_TYPE);
        // Minecraft loads every damage type from data pack JSON with the world's registries; here
        // the game's own types come from the bootstrap first, with the JSON files registered after
        // them.
        DamageTypes.m_268873_((key, type) -> types.register(key.m_135782_(), type));
        resourceManager.m_214159_("damage_type", id -> id.m_135815_().endsWith(".json")).forEach((file, resource) -> {
            try (Reader reader = new InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                String path = file.m_135815_();
                types.register(new ResourceLocation(file.m_135827_(), path.substring("damage_type/".length(), path.length() - 5)),
                        new DamageType(json.get("message_id").getAsString(),
                                DamageScaling.valueOf(json.get("scaling").getAsString().toUpperCase(Locale.ROOT)),
                                json.get("exhaustion").getAsFloat(),
                                json.has("effects") ? DamageEffects.valueOf(json.get("effects").getAsString().toUpperCase(Locale.ROOT)) : DamageEffects.HURT));
            } catch (Exception e) {
                LOGGER.error("Couldn't load damage type {}", file, e);
            }
        });
    }

    public boolean isRunning() {
        return running;
    }

    public ServerLevel m_129783_() {
        return levels.get(OVERWORLD);
    }

    public ServerLevel overworld() {
        return m_129783_();
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    public Iterable<ServerLevel> getAllLevels() {
        return m_129785_();
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public PlayerList getPlayerList() {
        return m_6846_();
    }

    public int m_129921_() {
        return tickCount;
    }

    public int getTickCount() {
        return m_129921_();
    }

    public Commands m_129892_() {
        return commands;
    }

    /** Runs the task now on the server thread, otherwise at the start of the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void m_213846_(Component message) {
        LOGGER.info("{}", message.getString());
    }

    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(this, m_129783_(), null);
    }

    /** A player with this name (offline-mode UUID) joins the overworld. */
    public ServerPlayer join(String name) {
        return join(name, null);
    }

    /** As join; with a client thread, the in-process client connects as this player before it logs in. */
    public ServerPlayer join(String name, java.util.concurrent.Executor clientThread) {
        // A second login under an online name throws here; Minecraft instead disconnects the
        // player already online.
        if (playerList.m_11255_(name) != null) throw new IllegalStateException(name + " is already online");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, m_129783_(), new GameProfile(uuid, name));
        if (clientThread != null) net.minecraftforge.network.ClientConnection.join(player, clientThread);
        playerList.placeNewPlayer(player);
        return player;
    }

    /** The dead player's client asks to respawn. */
    public ServerPlayer respawn(String name) {
        ServerPlayer player = playerList.m_11255_(name);
        if (player == null) throw new IllegalStateException(name + " is not online");
        if (!player.m_21224_()) throw new IllegalStateException(name + " is not dead");
        return playerList.respawn(player);
    }

    public void leave(String name) {
        ServerPlayer player = playerList.m_11255_(name);
        if (player == null) throw new IllegalStateException(name + " is not online");
        playerList.remove(player);
    }

    /** One game tick: ServerTickEvent START, queued tasks, every level with its entities and players, END. */
    public void tick() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        // Queued tasks run after the START event here; Minecraft drains them between ticks, before
        // the next tick's START.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        for (ServerLevel level : levels.values()) level.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        if (tickCount % 6000 == 0) save();
    }

    public void save() {
        for (ServerPlayer player : playerList.m_11314_()) playerList.save(player);
        // Saving covers player files and each level's saved data only; Minecraft also writes
        // chunks and level.dat.
        for (ServerLevel level : levels.values()) level.m_8895_().m_78151_();
    }

    public void stop() {
        if (!running) return;
        running = false;
        for (ServerPlayer player : new ArrayList<>(playerList.m_11314_())) playerList.remove(player);
        save();
        for (ServerLevel level : levels.values()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        // No ServerStoppingEvent is posted here; Forge's server fires it through
        // handleServerStopping before saving and unloading.
        ServerLifecycleHooks.handleServerStopped(this);
        LOGGER.info("Server stopped");
    }

    /**
     * One console line: "/cmd ..." runs as the server, "@Name /cmd ..." as that player,
     * "join Name", "leave Name", "respawn Name", "tick [N]" and "stop". On the client dist, a player
     * who joins while the in-process client is in no world joins on it, and the client takes the
     * lines of Minecraft.CONSOLE_LINES. Returns false once the server stopped.
     */
    public boolean runCommand(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            if (words[0].isEmpty()) {
                return running;
            } else if (words[0].startsWith("/")) {
                commands.m_230957_(m_129893_(), line.trim());
            } else if (words[0].startsWith("@") && words[0].length() > 1) {
                ServerPlayer player = playerList.m_11255_(words[0].substring(1));
                if (player == null) {
                    LOGGER.warn("No player named {} is online", words[0].substring(1));
                } else {
                    commands.m_230957_(player.m_20203_(), rest);
                }
            } else if (words[0].equals("join")) {
                boolean clientFree = Minecraft.m_91087_() != null && Minecraft.m_91087_().f_91074_ == null;
                join(rest, clientFree ? Runnable::run : null);
            } else if (words[0].equals("leave")) {
                leave(rest);
            } else if (words[0].equals("respawn")) {
                respawn(rest);
            } else if (words[0].equals("tick")) {
                int count = rest.isEmpty() ? 1 : Integer.parseInt(rest);
                for (int i = 0; i < count; i++) tick();
            } else if (words[0].equals("stop")) {
                stop();
            } else if (Minecraft.consoleLine(words[0]) != null) {
                Minecraft client = Minecraft.m_91087_();
                if (client == null || client.f_91074_ == null) {
                    LOGGER.warn("No client player to take \"{}\": {}", line, client == null
                            ? "the client runs with --dist client" : "the client is in no world (join a player to play on it)");
                } else {
                    Minecraft.consoleLine(words[0]).run(client, this, rest);
                }
            } else {
                LOGGER.warn("Unknown console line: {} (use /cmd, @Name /cmd, join Name, leave Name, respawn Name, tick N, stop;"
                        + " with --dist client: {})", line, String.join(", ", Minecraft.CONSOLE_LINES.keySet()));
            }
        } catch (RuntimeException e) {
            LOGGER.error("Console line failed: {}", line, e);
        }
        return running;
    }
}
