/*
 * Drives a client-side test game through the lighting features in a fixed order set by Order
 * annotations. The tests share a static game, player and temporary folder, and some expect what
 * earlier ones left. The personal light is toggled back off, changed settings are reset and the
 * held item is cleared before moving on. A start-up step writes a client config with faulty
 * entries, starts the game with LIGHTING and DEVELOPER_TOOLS, joins the player and connects the
 * client. Helpers read the light sources from the dynamic lighting snapshot and drive the open
 * screen's widgets with clicks and typed keys. Checks read config values, the saved config file
 * and the collected sources.
 */
package net.albevia.turtlecore.light;

import static net.albevia.turtlecore.TestGame.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.ClientConnection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import net.albevia.turtlecore.TestGame;
import net.albevia.turtlecore.client.CoreKeyBinding;
import net.albevia.turtlecore.client.screen.light.DynamicLightingScreen;
import net.albevia.turtlecore.client.screen.light.ItemLightRuleScreen;
import net.albevia.turtlecore.config.TurtleClientConfig;
import net.albevia.turtlecore.item.CoreItems;
import net.albevia.turtlecore.light.client.DynamicLighting;
import net.albevia.turtlecore.light.client.LightSample;
import net.albevia.turtlecore.light.client.PlacedLighting;
import net.albevia.turtlecore.module.CoreModule;

/** L1-L8 (L3, L4 through the screens' widgets) on the client dist with LIGHTING and DEVELOPER_TOOLS, from the launcher's start. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LightingJobsTest {
    /**
     * Static, so every test shares one game folder, which holds the config file that later tests
     * read back.
     */
    @TempDir
    static Path dir;
    static TestGame game;
    static ServerPlayer dev;

    @BeforeAll
    static void start() throws Exception {
        // The user's client config: one bad override entry and a bad colour, corrected on load.
        Files.createDirectories(dir.resolve("config"));
        // One override is valid, one has brightness 99 and one is malformed, and the colour is not
        // hex; the first test checks the load keeps only the valid override and falls back to
        // #FFFFFF.
        Files.writeString(dir.resolve("config/turtlecore-client.toml"), """
                [lighting]
                itemOverrides = ["minecraft:red_dye=9", "minecraft:red_dye=99", "nonsense"]
                placedLightRadius = 16
                [personalLight]
                color = "#GG0000"
                """);
        game = TestGame.start(dir, Dist.CLIENT, CoreModule.LIGHTING, CoreModule.DEVELOPER_TOOLS);
        dev = game.join("Dev");
        dev.m_7678_(0.5, 64, 0.5, 0, 0);
        // Runnable::run runs each task it is handed inline on the test thread, so the client is
        // connected once this returns.
        ClientConnection.join(dev, Runnable::run);
    }

    private static List<LightSample> sources() {
        // The snapshot changes only as the game ticks, so call this after game.tick to see current
        // lights.
        return DynamicLighting.getSnapshot().getSources();
    }

    /**
     * Picks the strongest source with exactly this colour, and fails with the full source list
     * when none matches.
     */
    private static LightSample brightest(int rgb) {
        return sources().stream().filter(s -> s.emission().getColorRgb() == rgb)
                .max((a, b) -> Double.compare(a.getBrightness(), b.getBrightness())).orElseThrow(() -> new AssertionError("no light " + Integer.toHexString(rgb) + " in " + sources()));
    }

    /** The open screen's first widget of this type whose message is the text. */
    private static <T extends AbstractWidget> T widget(Class<T> type, String text) {
        return TestGame.widget(Minecraft.getInstance().f_91080_, type, text, 0);
    }

    private static void click(AbstractWidget widget) {
        Screen screen = Minecraft.getInstance().f_91080_;
        // Both events target one pixel in from the widget's position on each axis, so they land
        // inside it.
        screen.m_6375_(widget.m_252754_() + 1, widget.m_252907_() + 1, 0);
        screen.m_6348_(widget.m_252754_() + 1, widget.m_252907_() + 1, 0);
    }

    /** Clicks the box, erases its text with backspace and types the new text. */
    private static void type(EditBox box, String text) {
        click(box);
        // One backspace for each character of the box's current text.
        for (int i = box.m_94155_().length(); i > 0; i--) TestGame.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        // Each character goes to the open screen as typed input with no modifiers.
        text.chars().forEach(c -> Minecraft.getInstance().f_91080_.m_5534_((char) c, 0));
    }

    /** The settings screen's button with this text on the row at y. */
    private static Button rowButton(int y, String text) {
        // Matching the row's y as well as the text separates buttons that share a label, such as
        // the Set button on each setting row.
        return Minecraft.getInstance().f_91080_.m_6702_().stream().filter(w -> w instanceof Button && w.m_252907_() == y
                && w.m_6035_().getString().equals(text)).map(Button.class::cast).findFirst().orElseThrow();
    }

    /** L1, L5, L8: held item (rule from assets/lighttest/turtlecore/light/item), dropped item (config override), provider; F3 line. */
    @Test
    @Order(1)
    void heldDroppedAndProvidedLightsAreCollectedEachFrame() {
        assertEquals(List.of("minecraft:red_dye=9"), TurtleClientConfig.ITEM_LIGHT_OVERRIDES.get());
        assertEquals("#FFFFFF", TurtleClientConfig.PERSONAL_LIGHT_COLOR.get());

        dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42524_));
        game.tick(2);
        LightSample held = brightest(0xFF8000);
        // The held item's rule gives level 12 in orange 0xFF8000.
        assertEquals(12.0, held.getBrightness(), 1e-9);
        assertTrue(held.position().m_82557_(dev.m_20182_()) < 4.0);
        // The lightmap two blocks from the player must be above zero.
        assertTrue(DynamicLighting.getLightmap(2.5, 65, 0.5, 0) > 0, "lit around the player");

        ItemEntity dropped = new ItemEntity(dev.m_9236_(), 4.5, 64, 0.5, new ItemStack(Items.f_42497_));
        dev.m_9236_().m_7967_(dropped);
        ServerPlayer glow = game.join("Glow");
        glow.m_7678_(-4.5, 64, 0.5, 0, 0);
        // The provider gives 6 to the entity named Glow and 0, meaning no light, to any other.
        DynamicLightRegistry.registerEntityBehavior(new ResourceLocation("lighttest", "glow"),
                entity -> "Glow".equals(entity.m_7755_().getString()) ? 6 : 0);
        game.tick(2);
        // The dropped item takes brightness 9 from the surviving override entry, and white because
        // no colour override names it.
        assertEquals(9.0, brightest(0xFFFFFF).getBrightness(), 1e-9);
        assertTrue(sources().stream().anyMatch(s -> s.getBrightness() == 6.0 && s.position().f_82479_ < -4));
        // Three sources: the held item, the dropped item and Glow.
        assertEquals(3, sources().size());

        // The flag stays on for one tick only, long enough for the debug lines to be filled, and
        // is then cleared.
        Minecraft.getInstance().f_91066_.f_92063_ = true;
        game.tick(1);
        Minecraft.getInstance().f_91066_.f_92063_ = false;
        assertTrue(Minecraft.getInstance().debugText.stream().anyMatch(line -> line.startsWith("TurtleCore lights (CPU (custom shaders)): 3 sources, ")),
                Minecraft.getInstance().debugText.toString());
        dropped.m_146870_();
        DynamicLightRegistry.remove(new ResourceLocation("lighttest", "glow"));
        game.tick(2);
        // With the dropped item gone and the provider removed, only the held light is left.
        assertEquals(1, sources().size());
    }

    /** L2: the three keys toggle lighting, toggle the personal light (saved), and open the settings screen. */
    @Test
    @Order(2)
    void lightingKeysToggleLightingAndPersonalLightAndOpenSettings() throws Exception {
        press(CoreKeyBinding.TOGGLE_PERSONAL_LIGHT);
        game.tick(2);
        assertTrue(TurtleClientConfig.PERSONAL_LIGHT_ENABLED.get());
        // (?s) lets the pattern span lines, so the saved file must have enabled = true somewhere
        // after the [personalLight] header.
        assertTrue(Files.readString(dir.resolve("config/turtlecore-client.toml")).matches("(?s).*\\[personalLight].*enabled = true.*"));
        // The personal light sits one block above the player's position at full level 15.
        assertTrue(sources().stream().anyMatch(s -> s.getBrightness() == 15.0 && Math.abs(s.position().f_82480_ - (dev.m_20186_() + 1)) < 1e-6));

        press(CoreKeyBinding.TOGGLE_DYNAMIC_LIGHTING);
        game.tick(2);
        assertEquals(TurtleClientConfig.LightingQuality.OFF, TurtleClientConfig.LIGHTING_QUALITY.get());
        // Quality OFF removes every source.
        assertEquals(0, sources().size());
        press(CoreKeyBinding.TOGGLE_DYNAMIC_LIGHTING);
        game.tick(2);
        assertEquals(TurtleClientConfig.LightingQuality.FANCY, TurtleClientConfig.LIGHTING_QUALITY.get());
        // Turning back on lands on FANCY, with the held light and the personal light.
        assertEquals(2, sources().size());

        press(CoreKeyBinding.LIGHTING_SETTINGS);
        game.tick(1);
        assertInstanceOf(DynamicLightingScreen.class, Minecraft.getInstance().f_91080_);
        Minecraft.getInstance().m_91152_(null);
        // Switches the personal light back off so later tests count only their own sources.
        press(CoreKeyBinding.TOGGLE_PERSONAL_LIGHT);
        game.tick(2);
    }

    /** L7: right-clicking the debug light steps its brightness 15, 10, 5, 0; its provider follows the stack; the controls item opens the settings. */
    @Test
    @Order(3)
    void debugDynamicLightCyclesBrightness() {
        ItemStack light = new ItemStack(CoreItems.DEBUG_DYNAMIC_LIGHT_RED.get());
        dev.m_21008_(InteractionHand.MAIN_HAND, light);
        game.tick(2);
        assertEquals(15.0, brightest(0xFF0000).getBrightness(), 1e-9);
        press(Minecraft.getInstance().f_91066_.keyUse);
        game.tick(2);
        // One use steps 15 down to 10.
        assertEquals(10.0, brightest(0xFF0000).getBrightness(), 1e-9);
        // Two more uses step through 5 to 0, and at 0 the item gives no red source at all.
        for (int i = 0; i < 2; i++) press(Minecraft.getInstance().f_91066_.keyUse);
        game.tick(2);
        assertTrue(sources().stream().noneMatch(s -> s.emission().getColorRgb() == 0xFF0000));
        dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(CoreItems.DEBUG_DYNAMIC_LIGHT_CONTROLS.get()));
        game.tick(1);
        press(Minecraft.getInstance().f_91066_.keyUse);
        game.tick(1);
        assertInstanceOf(DynamicLightingScreen.class, Minecraft.getInstance().f_91080_);
        Minecraft.getInstance().m_91152_(null);
    }

    /** L6: a content mod's placed-light block gets a field flood-filled around it. */
    @Test
    @Order(4)
    void placedLightFieldBuildsAroundLightBlocks() throws Exception {
        dev.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        game.run("/setblock 3 64 3 minecraft:stone");
        DynamicLightRegistry.registerBlock(new ResourceLocation("lighttest", "lamp"), Blocks.f_50069_,
                state -> new LightProfile(14, 0x00FF00));
        // The field is built off the test thread, so this polls up to 200 ticks with 10 ms pauses
        // until a build is counted, then ticks once more before reading it.
        for (int i = 0; i < 200 && PlacedLighting.getBuildCount() == 0; i++) {
            game.tick(1);
            Thread.sleep(10);
        }
        game.tick(1);
        assertTrue(PlacedLighting.getField().hasLight(), "field built");
        // Two blocks along x from the level-14 block at x = 3 gives 14 − 2 = 12.
        assertEquals(12.0, PlacedLighting.getField().sampleBrightness(5.5, 64.5, 3.5), 1e-9);
        int cell = PlacedLighting.getField().getCell(5, 64, 3);
        // Pure green keeps red at 0, and green is 255 × 12/15 = 204.
        assertEquals(List.of(0, 204), List.of(cell & 0xFF, cell >>> 8 & 0xFF));
        assertTrue(DynamicLighting.getLightmap(5.5, 64.5, 3.5, 0) > 0);
    }

    /** L3: the settings screen rejects an out-of-range value, saves a valid one and a toggle to the client config; the toggle's child row shows (page 2). */
    @Test
    @Order(5)
    void settingsScreenEditsValidatesAndSavesTheClientConfig() throws Exception {
        press(CoreKeyBinding.LIGHTING_SETTINGS);
        game.tick(1);
        click(widget(Button.class, "Effects"));
        EditBox minimum = widget(EditBox.class, "Minimum Update Ms");
        // 5000 is out of range, so Set keeps the earlier 0.
        type(minimum, "5000");
        click(rowButton(minimum.m_252907_(), "Set"));
        assertEquals(0, TurtleClientConfig.MINIMUM_UPDATE_INTERVAL_MILLIS.get());
        type(minimum, "250");
        click(rowButton(minimum.m_252907_(), "Set"));
        assertEquals(250, TurtleClientConfig.MINIMUM_UPDATE_INTERVAL_MILLIS.get());

        // The row is recorded first because the button's label changes to ON, and later the ON
        // button on that same row is clicked to switch smoothing off again.
        int smoothRow = widget(Button.class, "OFF").m_252907_();
        click(widget(Button.class, "OFF"));
        assertTrue(TurtleClientConfig.SMOOTH_LIGHT_TRANSITIONS.get());
        click(widget(Button.class, ">"));
        widget(EditBox.class, "Fade Ticks");
        click(widget(Button.class, "<"));
        // Reads the file to confirm both edits were written to disk and not only held in memory.
        String saved = Files.readString(dir.resolve("config/turtlecore-client.toml"));
        assertTrue(saved.contains("minimumUpdateMs = 250") && saved.contains("smoothTransitions = true"), saved);
        // Smoothing off and the minimum back to 0 put the settings back as they were for later
        // tests.
        click(rowButton(smoothRow, "ON"));
        type(minimum = widget(EditBox.class, "Minimum Update Ms"), "0");
        click(rowButton(minimum.m_252907_(), "Set"));
        click(widget(Button.class, "Done"));
        // Done closes the settings screen entirely.
        assertNull(Minecraft.getInstance().f_91080_);
    }

    /** L4: the item rule screen loads a rule, rejects a bad brightness, saves rule and colour (the held item lights so), and restores the default. */
    @Test
    @Order(6)
    void itemLightRuleScreenSavesAndRestoresARule() throws Exception {
        press(CoreKeyBinding.LIGHTING_SETTINGS);
        game.tick(1);
        click(widget(Button.class, "Items"));
        click(widget(Button.class, "Configure held / dropped item lights..."));
        assertInstanceOf(ItemLightRuleScreen.class, Minecraft.getInstance().f_91080_);
        EditBox item = widget(EditBox.class, "Item registry id");
        EditBox brightness = widget(EditBox.class, "Brightness from 0 to 15");
        assertEquals("0", brightness.m_94155_(), "the torch's current default loads on open");
        type(item, "minecraft:red_dye");
        click(widget(Button.class, "Load"));
        // Load shows the brightness from the red dye's config override.
        assertEquals("9", brightness.m_94155_());
        type(item, "minecraft:blue_dye");
        click(widget(Button.class, "Load"));
        // An item without an override loads as 0.
        assertEquals("0", brightness.m_94155_());
        type(brightness, "16");
        click(widget(Button.class, "Save rule"));
        // 16 is out of range, so saving leaves the override list unchanged.
        assertEquals(List.of("minecraft:red_dye=9"), TurtleClientConfig.ITEM_LIGHT_OVERRIDES.get());

        type(brightness, "7");
        type(widget(EditBox.class, "Light color #RRGGBB"), "#00FF00");
        // Clicking the NO toggle flips it on, which saves as the ,true flag.
        click(widget(Button.class, "NO"));
        click(widget(Button.class, "Save rule"));
        assertEquals(List.of("minecraft:red_dye=9", "minecraft:blue_dye=7,true"), TurtleClientConfig.ITEM_LIGHT_OVERRIDES.get());
        // The colour is kept in its own list as id=#RRGGBB.
        assertEquals(List.of("minecraft:blue_dye=#00FF00"), TurtleClientConfig.ITEM_LIGHT_COLORS.get());
        assertTrue(Files.readString(dir.resolve("config/turtlecore-client.toml")).contains("\"minecraft:blue_dye=7,true\""));
        dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42494_));
        game.tick(2);
        // Holding the item now gives the saved level 7 in the saved green.
        assertEquals(7.0, brightest(0x00FF00).getBrightness(), 1e-9);

        click(widget(Button.class, "Restore item default"));
        game.tick(2);
        // Restoring the default removes the override, and the green light disappears.
        assertEquals(List.of("minecraft:red_dye=9"), TurtleClientConfig.ITEM_LIGHT_OVERRIDES.get());
        assertTrue(sources().stream().noneMatch(s -> s.emission().getColorRgb() == 0x00FF00));
        click(widget(Button.class, "Done"));
        // Done on the rule screen returns to the settings screen, not to the game.
        assertInstanceOf(DynamicLightingScreen.class, Minecraft.getInstance().f_91080_);
        Minecraft.getInstance().m_91152_(null);
        dev.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }
}
