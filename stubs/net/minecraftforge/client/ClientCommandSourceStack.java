// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.client;

import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/** The source of a client command: the local player, whose client chat receives the feedback. */
public class ClientCommandSourceStack extends CommandSourceStack {
    private final LocalPlayer player;

    public ClientCommandSourceStack(LocalPlayer player) {
        super(null, null, player);
        this.player = player;
    }

    @Override
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        if (player != null) player.m_213846_(message.get());
    }

    @Override
    public void m_81352_(Component message) {
        if (player != null) player.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }
}
