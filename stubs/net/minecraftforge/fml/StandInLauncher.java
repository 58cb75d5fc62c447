// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.fml;

import net.minecraft.client.Minecraft;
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
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

/**
 * The stand-in's start: {@code --gameDir DIR [--dist server|client] [--tickRate N]}. Loads the mods
 * (finds each {@code @Mod} class in the mod files, constructs it with its mod bus current, loads its
 * configs, fires the registry and setup events), then starts the server and feeds it the console:
 * each line of standard input is one MinecraftServer.runCommand line. The server thread ticks N
 * times a second (default 20); with 0, only the console's "tick" lines advance the game. On the
 * client dist the Minecraft client is made (over the classpath's assets) before the mods load, and
 * a player "Dev" joins at once as the in-process client's player.
 */
public final class StandInLauncher {
    private static final String MOD_DESCRIPTOR = "L" + Mod.class.getName().replace('.', '/') + ";";

    private StandInLauncher() {}

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(".");
        Dist dist = Dist.DEDICATED_SERVER;
        int tickRate = 20;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--dist" -> dist = "client".equals(args[++i]) ? Dist.CLIENT : Dist.DEDICATED_SERVER;
                case "--tickRate" -> tickRate = Integer.parseInt(args[++i]);
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]
                        + "; usage: --gameDir DIR [--dist server|client] [--tickRate N]");
            }
        }
        loadMods(gameDir, dist);
        runServer(new MinecraftServer(gameDir.toFile()), dist, tickRate);
    }

    /** Returns the mod buses, after every loading event has been fired on them. */
    public static List<IEventBus> loadMods(Path gameDir, Dist dist) throws ReflectiveOperationException {
        FMLPaths.setGameDir(gameDir);
        FMLLoader.setDist(dist);
        if (dist.isClient()) new Minecraft(new MultiPackResourceManager(PackType.CLIENT_RESOURCES, StandInLauncher.class.getClassLoader()));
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
            }
        }
        List<EntityType<? extends LivingEntity>> living = new ArrayList<>();
        for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES.getValues()) {
            if (DefaultAttributes.m_22301_(type)) living.add(castLiving(type));
        }
        EntityAttributeModificationEvent attributes = new EntityAttributeModificationEvent(living);
        buses.forEach(bus -> bus.post(attributes));
        setup(buses, new FMLCommonSetupEvent());
        if (dist.isClient()) setup(buses, new FMLClientSetupEvent());
        return buses;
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
        Thread thread = new Thread(() -> {
            start(server, dist);
            for (long next = System.nanoTime(); server.isRunning(); next += period) {
                server.tick();
                LockSupport.parkNanos(next + period - System.nanoTime());
            }
        }, "Server thread");
        thread.start();
        for (String line; thread.isAlive() && (line = console.readLine()) != null; ) {
            String command = line;
            server.execute(() -> server.runCommand(command));
        }
        server.execute(server::stop);
        thread.join();
    }

    private static void start(MinecraftServer server, Dist dist) {
        server.start();
        if (dist.isClient()) ClientConnection.join(server.join("Dev"), Runnable::run);
    }
}
