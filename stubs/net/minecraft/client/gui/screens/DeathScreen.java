// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.gui.screens;

import javax.annotation.Nullable;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.ClientConnection;

/** The screen a dead player sees: its Respawn button asks the server to respawn the player. */
public class DeathScreen extends Screen {
    public DeathScreen(@Nullable Component causeOfDeath, boolean hardcore) {
        super(Component.m_237115_("deathScreen.title"));
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.m_253074_(Component.m_237115_("deathScreen.respawn"), button -> {
            ServerPlayer player = ClientConnection.player();
            if (player != null) player.server.m_6846_().respawn(player);
        }).m_253136_());
    }
}
