package net.albevia.turtlecore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInLauncher;
import net.albevia.turtlecore.module.CoreModule;
import org.lwjgl.glfw.GLFW;

/**
 * Starts the game the way the launcher does: the admin's module config in the game directory, the
 * mods loaded on the dist, then the server. Each test class runs in a JVM of its own (see pom.xml),
 * since the module selection and the registries are made once per JVM.
 */
public final class TestGame {
    public final Path dir;
    public final MinecraftServer server;

    private TestGame(Path dir, MinecraftServer server) {
        this.dir = dir;
        this.server = server;
    }

    public static TestGame start(Path dir, Dist dist, CoreModule... modules) throws Exception {
        writeModules(dir, modules);
        return launch(dir, dist);
    }

    /** As start, with the combat policies requested in the admin config's [combat_policies] section. */
    public static TestGame start(Path dir, Dist dist, java.util.Set<net.albevia.turtlecore.module.CombatPolicy> policies,
                                 CoreModule... modules) throws Exception {
        writeModules(dir, modules);
        StringBuilder section = new StringBuilder("\n[combat_policies]\n");
        policies.forEach(policy -> section.append(policy.getId()).append(" = true\n"));
        Files.writeString(dir.resolve("config/turtlecore-modules.toml"), section, java.nio.file.StandardOpenOption.APPEND);
        return launch(dir, dist);
    }

    /** The mods loaded on the dist, then the dist's server started. */
    private static TestGame launch(Path dir, Dist dist) throws Exception {
        StandInLauncher.loadMods(dir, dist);
        MinecraftServer server = StandInLauncher.createServer(dir, dist);
        server.start();
        return new TestGame(dir, server);
    }

    /** Enables the modules in config/turtlecore-modules.toml, under client too where a module may be. */
    public static void writeModules(Path dir, CoreModule... modules) throws IOException {
        StringBuilder common = new StringBuilder("[common]\n");
        StringBuilder client = new StringBuilder("[client]\n");
        for (CoreModule module : modules) {
            common.append(module.getId()).append(" = true\n");
            if (!module.isCommonOnly()) client.append(module.getId()).append(" = true\n");
        }
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/turtlecore-modules.toml"), common + "\n" + client);
    }

    public ServerPlayer join(String name) {
        return server.join(name);
    }

    /** Runs one console line, as the server ("/cmd") or as a player ("@Name /cmd"). */
    public void run(String line) {
        server.runCommand(line);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
    }

    /** On the client dist: a key (GLFW code) pressed and released on the in-process client's keyboard. */
    public static void pressKey(int key) {
        KeyboardHandler keyboard = Minecraft.getInstance().keyboardHandler;
        keyboard.m_90893_(Minecraft.getInstance().m_91268_().m_85439_(), key, 0, GLFW.GLFW_PRESS, 0);
        keyboard.m_90893_(Minecraft.getInstance().m_91268_().m_85439_(), key, 0, GLFW.GLFW_RELEASE, 0);
    }

    /** A key mapping pressed and released. */
    public static void press(KeyMapping key) {
        key.setDown(true);
        key.setDown(false);
    }

    public static <T extends AbstractWidget> List<T> widgets(Screen screen, Class<T> type) {
        return screen.m_6702_().stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** The screen's index-th widget of this type with this label, else an AssertionError. */
    public static <T extends AbstractWidget> T widget(Screen screen, Class<T> type, String label, int index) {
        List<T> found = widgets(screen, type).stream().filter(w -> w.m_6035_().getString().equals(label)).toList();
        if (found.size() <= index) throw new AssertionError(label + " not in " + screen.m_6702_().stream().map(w -> w.m_6035_().getString()).toList());
        return found.get(index);
    }

    public static String lastMessage(ServerPlayer player) {
        List<Component> messages = player.getReceivedMessages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }
}
