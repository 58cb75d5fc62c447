/*
 * Checks a dedicated-server start in which the admin config asks for SOCIAL and a dependent mod's
 * manifest asks for status_effects, then checks the module selection, the written config files and
 * the registry contents. There is a single test, since TestGame starts the game once per JVM.
 */
package net.albevia.turtlecore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.albevia.turtlecore.block.CoreBlocks;
import net.albevia.turtlecore.effect.util.fire.FireTypeRegistry;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

class StartTest {
    /**
     * M1 and M2: the admin's config asks for SOCIAL, a dependent mod's manifest for STATUS_EFFECTS;
     * the start writes the configs, binds only the enabled registries and registers the fire types.
     */
    @Test
    void startLoadsModulesConfigsAndRegistries(@TempDir Path dir) throws Exception {
        // The dependent mod is a directory holding only META-INF: mods.toml gives it the modId
        // sampledep, and the modules manifest requests status_effects under common with
        // schema_version 2.
        Path dependent = dir.resolve("dependent");
        Files.createDirectories(dependent.resolve("META-INF"));
        Files.writeString(dependent.resolve("META-INF/mods.toml"), "modLoader=\"javafml\"\n[[mods]]\nmodId=\"sampledep\"\n");
        Files.writeString(dependent.resolve("META-INF/turtlecore.modules.properties"),
                "schema_version=2\ncommon=status_effects\n");
        // The directory is added to java.class.path before TestGame.start. The requester assertion
        // below expects the modId written here, sampledep.
        System.setProperty("java.class.path", System.getProperty("java.class.path") + File.pathSeparator + dependent);

        TestGame.start(dir.resolve("game"), Dist.DEDICATED_SERVER, CoreModule.SOCIAL);

        assertTrue(CoreModules.isCommonEnabled(CoreModule.SOCIAL));
        // STATUS_EFFECTS brings COMBAT and VISUAL_EFFECTS, and COMBAT brings ATTRIBUTES.
        assertEquals(java.util.Set.of("sampledep"), CoreModules.getCommonRequesters(CoreModule.ATTRIBUTES));
        // SPELLS is requested by neither the config nor the manifest, and the status_effects chain
        // does not bring it in.
        assertFalse(CoreModules.isCommonEnabled(CoreModule.SPELLS));
        for (String type : new String[]{"common", "server"}) {
            // The type string is the assertion message, so a failure names which config file was
            // not written.
            assertTrue(Files.exists(dir.resolve("game/config/turtlecore-" + type + ".toml")), type);
        }
        assertNotNull(ForgeRegistries.BLOCKS.getValue(new ResourceLocation("turtlecore", "holy_fire")));
        assertEquals(CoreBlocks.HOLY_FIRE.get(), ForgeRegistries.BLOCKS.getValue(CoreBlocks.HOLY_FIRE.getId()));
        assertNotNull(FireTypeRegistry.get(new ResourceLocation("turtlecore", "soul_fire")));
        // With SPELLS off, the test expects this item to be absent from the item registry.
        assertFalse(ForgeRegistries.ITEMS.containsKey(new ResourceLocation("turtlecore", "debug_projectile_spell")));
    }
}
