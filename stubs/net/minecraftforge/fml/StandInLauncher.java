// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.fml;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.data.ExistingFileHelper;
import net.minecraftforge.data.event.GatherDataEvent;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.DataGenerator;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.network.ClientConnection;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

/**
 * The stand-in's start: {@code --gameDir DIR [--dist server|client] [--tickRate N]}. Loads the mods
 * (finds each {@code @Mod} class in the mod files, constructs it with its mod bus current, loads its
 * configs, fires the registry and setup events), then starts the server and feeds it the console:
 * each line of standard input is one MinecraftServer.runCommand line. The server thread ticks N
 * times a second (default 20); with 0, only the console's "tick" lines advance the game. On the
 * client dist the Minecraft client is made (over the classpath's assets) before the mods load, and
 * a player "Dev" joins at once as the in-process client's player. With {@code --data --output DIR}
 * it does Forge's data run instead (see runData).
 */
public final class StandInLauncher {
    private static final String MOD_DESCRIPTOR = "L" + Mod.class.getName().replace('.', '/') + ";";
    private static final org.slf4j.Logger LOGGER = LogUtils.getLogger();

    private StandInLauncher() {}

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(".");
        Dist dist = Dist.DEDICATED_SERVER;
        int tickRate = 20;
        boolean data = false;
        Path output = Path.of("generated");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--dist" -> dist = "client".equals(args[++i]) ? Dist.CLIENT : Dist.DEDICATED_SERVER;
                case "--tickRate" -> tickRate = Integer.parseInt(args[++i]);
                case "--data" -> data = true;
                case "--output" -> output = Path.of(args[++i]);
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]
                        + "; usage: --gameDir DIR [--dist server|client] [--tickRate N] | --gameDir DIR --data --output DIR");
            }
        }
        if (data) {
            runData(gameDir, output);
            return;
        }
        loadMods(gameDir, dist);
        runServer(createServer(gameDir, dist), dist, tickRate);
    }

    /** The dist's server: on the client, the in-process client's integrated (singleplayer) server. */
    public static MinecraftServer createServer(Path gameDir, Dist dist) {
        if (!dist.isClient()) return new MinecraftServer(gameDir.toFile());
        IntegratedServer server = new IntegratedServer(gameDir.toFile());
        Minecraft.getInstance().singleplayerServer = server;
        return server;
    }

    /** Returns the mod buses, after every loading event has been fired on them. */
    public static List<IEventBus> loadMods(Path gameDir, Dist dist) throws ReflectiveOperationException {
        return loadMods(gameDir, dist, false);
    }

    /**
     * Forge's data run: the mods are loaded as far as their registries (on the client dist, with no
     * client made), then GatherDataEvent goes to each mod bus with one DataGenerator over the output
     * folder, an ExistingFileHelper over the classpath's packs that does not demand the files it
     * only checks for, and a lookup provider; then every provider added runs and writes its files.
     */
    public static void runData(Path gameDir, Path output) throws ReflectiveOperationException {
        List<IEventBus> buses = loadMods(gameDir, Dist.CLIENT, true);
        DataGenerator generator = new DataGenerator(output);
        CompletableFuture<HolderLookup.Provider> lookup = CompletableFuture.completedFuture(new HolderLookup.Provider() {});
        post(buses, new GatherDataEvent(generator, new ExistingFileHelper(false), lookup, true, true));
        generator.run();
    }

    private static List<IEventBus> loadMods(Path gameDir, Dist dist, boolean data) throws ReflectiveOperationException {
        FMLPaths.setGameDir(gameDir);
        FMLLoader.setDist(dist);
        if (dist.isClient() && !data) new Minecraft(new MultiPackResourceManager(PackType.CLIENT_RESOURCES, StandInLauncher.class.getClassLoader()));
        List<IEventBus> buses = new ArrayList<>();
        for (Map.Entry<String, String> mod : findModClasses().entrySet()) {
            ModLoadingContext context = ModLoadingContext.begin(mod.getValue());
            Class.forName(mod.getKey()).getDeclaredConstructor().newInstance();
            buses.add(context.getModEventBus());
        }
        Path configDir = FMLPaths.CONFIGDIR.get();
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, configDir);
        if (dist.isClient()) ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, configDir);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, configDir);
        for (Field field : ForgeRegistries.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof IForgeRegistry<?> registry) {
                buses.forEach(bus -> bus.post(new RegisterEvent(registry)));
                List<ResourceLocation> added = registry.getKeys().stream()
                        .filter(key -> !key.m_135827_().equals("minecraft")).sorted().toList();
                if (!added.isEmpty()) LOGGER.info("Registered in {}: {}", registry.getRegistryName(), added);
            }
        }
        if (data) return buses;
        List<EntityType<? extends LivingEntity>> living = new ArrayList<>();
        for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES.getValues()) {
            if (DefaultAttributes.m_22301_(type)) living.add(castLiving(type));
        }
        EntityAttributeModificationEvent attributes = new EntityAttributeModificationEvent(living);
        buses.forEach(bus -> bus.post(attributes));
        List<PreparableReloadListener> clientListeners = dist.isClient() ? loadClient(buses, Minecraft.getInstance()) : List.of();
        setup(buses, new FMLCommonSetupEvent());
        if (dist.isClient()) {
            setup(buses, new FMLClientSetupEvent());
            reloadClient(buses, Minecraft.getInstance(), clientListeners);
        }
        return buses;
    }

    private static <E extends Event> E post(List<IEventBus> buses, E event) {
        buses.forEach(bus -> bus.post(event));
        return event;
    }

    /**
     * The client's registration events, fired as the client loads, and what they register put in
     * place: key mappings into the options, particle providers, layer definitions, entity
     * renderers, GUI overlays; returns the client reload listeners: the particle engine's, then
     * those registered.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<PreparableReloadListener> loadClient(List<IEventBus> buses, Minecraft minecraft) {
        for (KeyMapping key : post(buses, new RegisterKeyMappingsEvent()).mappings) {
            KeyMapping[] keys = Arrays.copyOf(minecraft.f_91066_.f_92059_, minecraft.f_91066_.f_92059_.length + 1);
            keys[keys.length - 1] = key;
            minecraft.f_91066_.f_92059_ = keys;
        }
        post(buses, new RegisterParticleProvidersEvent()).spriteSets
                .forEach((type, sprites) -> minecraft.f_91061_.register((ParticleType) type, (ParticleEngine.SpriteParticleRegistration) sprites));
        post(buses, new EntityRenderersEvent.RegisterLayerDefinitions()).layers
                .forEach((layer, definition) -> minecraft.entityModels.register(layer, definition.get()));
        post(buses, new EntityRenderersEvent.RegisterRenderers()).renderers
                .forEach((type, provider) -> EntityRenderers.m_174036_((EntityType) type, (EntityRendererProvider) provider));
        minecraft.guiOverlays.addAll(post(buses, new RegisterGuiOverlaysEvent()).overlays);
        List<PreparableReloadListener> listeners = new ArrayList<>(List.of(minecraft.f_91061_));
        listeners.addAll(post(buses, new RegisterClientReloadListenersEvent()).listeners);
        return listeners;
    }

    /**
     * The client's first resource reload, which Forge runs after the setup events: the entity
     * renderers are built (then AddLayers on them), the shaders load (one that fails to load is
     * skipped), and the client reload listeners run over the client resources (one that fails is
     * logged). From then on the client ticks (and draws a frame) after each server tick, and its
     * tab list follows who is online.
     */
    private static void reloadClient(List<IEventBus> buses, Minecraft minecraft, List<PreparableReloadListener> listeners) {
        EntityRendererProvider.Context context = minecraft.m_91290_().reload();
        post(buses, new EntityRenderersEvent.AddLayers(minecraft.m_91290_().renderers, minecraft.m_91290_().getSkinMap(), context));
        for (IEventBus bus : buses) {
            try {
                bus.post(new RegisterShadersEvent(minecraft.m_91098_()));
            } catch (RuntimeException e) {
                LOGGER.warn("A shader failed to load and is skipped", e);
            }
        }
        for (PreparableReloadListener listener : listeners) {
            try {
                listener.reload(minecraft.m_91098_());
            } catch (RuntimeException e) {
                LOGGER.error("A client reload listener failed; the client goes on", e);
            }
        }
        MinecraftForge.EVENT_BUS.register(IntegratedClient.class);
    }

    private static final class IntegratedClient {
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void onServerTick(TickEvent.ServerTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            Minecraft.getInstance().m_91398_();
            Minecraft.getInstance().renderFrame(1.0F);
        }

        @SubscribeEvent
        public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
            ClientPacketListener connection = Minecraft.getInstance().m_91403_();
            Player player = event.getEntity();
            if (connection != null) connection.addPlayerInfo(new PlayerInfo(new GameProfile(player.m_20148_(), player.m_7755_().getString()), false));
        }

        @SubscribeEvent
        public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
            if (event.getEntity() == ClientConnection.player()) ClientConnection.leave();
            ClientPacketListener connection = Minecraft.getInstance().m_91403_();
            if (connection != null) connection.removePlayerInfo(event.getEntity().m_20148_());
        }
    }

    @SuppressWarnings("unchecked")
    private static EntityType<? extends LivingEntity> castLiving(EntityType<?> type) { return (EntityType<? extends LivingEntity>) type; }

    private static void setup(List<IEventBus> buses, ParallelDispatchEvent event) {
        buses.forEach(bus -> bus.post(event));
        event.runEnqueuedWork();
    }

    /** @Mod classes (name -> mod id) in the mod files, i.e. the classpath roots with a META-INF/mods.toml. */
    private static Map<String, String> findModClasses() {
        Map<String, String> found = new LinkedHashMap<>();
        for (ModFileInfo file : FMLLoader.getLoadingModList().getModFiles()) {
            if (file.getMods().isEmpty()) continue;
            Path root = file.getFile().findResource();
            try (Stream<Path> paths = Files.walk(root)) {
                for (Path path : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    try (InputStream in = Files.newInputStream(path)) {
                        scan(new ClassReader(in), found);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }

    private static void scan(ClassReader reader, Map<String, String> found) {
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!MOD_DESCRIPTOR.equals(descriptor)) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if ("value".equals(name)) found.put(reader.getClassName().replace('/', '.'), (String) value);
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    private static void runServer(MinecraftServer server, Dist dist, int tickRate) throws IOException, InterruptedException {
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        if (tickRate <= 0) {
            start(server, dist);
            for (String line; server.isRunning() && (line = console.readLine()) != null; ) server.runCommand(line);
            server.stop();
            return;
        }
        long period = 1_000_000_000L / tickRate;
        // The lines typed run between ticks, in order (a "tick" line's own ticks leave the later lines waiting).
        Queue<String> lines = new java.util.concurrent.ConcurrentLinkedQueue<>();
        Thread thread = new Thread(() -> {
            start(server, dist);
            for (long next = System.nanoTime(); server.isRunning(); next += period) {
                for (String line; server.isRunning() && (line = lines.poll()) != null; ) server.runCommand(line);
                if (server.isRunning()) server.tick();
                LockSupport.parkNanos(next + period - System.nanoTime());
            }
        }, "Server thread");
        thread.start();
        // A daemon reads the console, so a "stop" line ends the program though the input stays open.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = console.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                LOGGER.error("Console input failed", e);
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        thread.join();
    }

    private static void start(MinecraftServer server, Dist dist) {
        server.start();
        if (dist.isClient()) server.join("Dev", Runnable::run);
    }
}
