// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.ResourceLocation;

public class PlayerInfo {
    private static final ResourceLocation DEFAULT_SKIN = new ResourceLocation("textures/entity/player/wide/steve.png");
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile, boolean enforcesSecureChat) {
        this.profile = profile;
    }

    public static ResourceLocation defaultSkin() {
        return DEFAULT_SKIN;
    }

    public GameProfile m_105312_() {
        return profile;
    }

    /**
     * Always Steve's wide skin here, whatever the profile; the game's PlayerInfo gives the
     * player's own skin or a default picked by UUID.
     */
    public ResourceLocation m_105337_() {
        return DEFAULT_SKIN;
    }
}
