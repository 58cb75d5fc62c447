// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.ClientConnection;

/** The client's own player; its chat (system messages shown on this client) is kept in getReceivedMessages. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    public final Input input = new Input();
    private final List<Component> receivedMessages = new ArrayList<>();
    private boolean wasShiftKeyDown;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.f_108617_ = connection;
    }

    public void m_213846_(Component message) {
        synchronized (receivedMessages) {
            receivedMessages.add(message);
        }
        LogUtils.getLogger().info("[client chat] {}", message.getString());
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        m_213846_(message);
    }

    public List<Component> getReceivedMessages() {
        return receivedMessages;
    }

    /**
     * As aiStep does each client tick: the movement keys are read into input, then
     * MovementInputUpdateEvent; shift held crouches, and a change of it reaches the server's player
     * (the player command packet). The movement packet tells the server's player whether it stands
     * on the ground (with no physics here, a player that neither rises nor falls stands) and whether
     * it jumps, so it jumps off the ground on its next tick (LivingJumpEvent on the server).
     */
    public void updateInput(Options options) {
        input.up = options.keyUp.isDown();
        input.down = options.keyDown.isDown();
        input.left = options.keyLeft.isDown();
        input.right = options.keyRight.isDown();
        input.forwardImpulse = input.up == input.down ? 0.0F : input.up ? 1.0F : -1.0F;
        input.leftImpulse = input.left == input.right ? 0.0F : input.left ? 1.0F : -1.0F;
        input.jumping = options.keyJump.isDown();
        input.shiftKeyDown = options.keyShift.isDown();
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        m_20260_(input.shiftKeyDown);
        ServerPlayer server = ClientConnection.player();
        if (server == null) return;
        if (input.shiftKeyDown != wasShiftKeyDown) server.m_20260_(wasShiftKeyDown = input.shiftKeyDown);
        server.m_6853_(m_20184_().f_82480_ == 0.0);
        server.m_6862_(input.jumping);
    }
}
