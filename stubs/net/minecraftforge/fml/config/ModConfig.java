// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;

import java.util.Locale;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;
    private final IEventBus modEventBus;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId, IEventBus modEventBus) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.modEventBus = modEventBus;
    }

    public Type getType() { return type; }

    public ForgeConfigSpec getSpec() { return spec; }

    public String getModId() { return modId; }

    /**
     * Always the default name here, whereas Forge's registerConfig can also take a custom file
     * name.
     */
    public String getFileName() { return modId + "-" + type.extension() + ".toml"; }

    IEventBus getModEventBus() { return modEventBus; }
}
