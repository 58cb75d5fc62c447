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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

/** The client's own player; its chat (system messages shown on this client) is kept in getReceivedMessages. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    public final Input input = new Input();
    private final List<Component> receivedMessages = new ArrayList<>();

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

    /** As aiStep does each client tick: the movement keys are read into input, then MovementInputUpdateEvent. */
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
    }

    /**
     * One client tick of the server's updates (there is no movement prediction here): position,
     * rotation, health, inventory and effects are taken from the server's player, and the previous
     * position and rotation become the ones of the last tick.
     */
    public void copyFrom(Player server) {
        m_6027_(m_20185_(), m_20186_(), m_20189_());
        m_6034_(server.m_20185_(), server.m_20186_(), server.m_20189_());
        f_19859_ = yRotO = m_146908_();
        f_19860_ = xRotO = m_146909_();
        f_20884_ = yBodyRotO = f_20883_;
        f_20886_ = yHeadRotO = f_20885_;
        m_146922_(server.m_146908_());
        m_146926_(server.m_146909_());
        f_20883_ = server.f_20883_;
        f_20885_ = server.f_20885_;
        m_20256_(server.m_20184_());
        f_19797_ = tickCount = server.f_19797_;
        m_21153_(server.m_21223_());
        m_150109_().m_36006_(server.m_150109_());
        for (MobEffectInstance mine : List.copyOf(m_21220_())) {
            if (!server.m_21023_(mine.m_19544_())) m_6234_(mine.m_19544_());
        }
        for (MobEffectInstance theirs : server.m_21220_()) {
            MobEffectInstance mine = m_21124_(theirs.m_19544_());
            if (mine == null || mine.m_19557_() != theirs.m_19557_() || mine.m_19564_() != theirs.m_19564_()) {
                m_147215_(new MobEffectInstance(theirs), null);
            }
        }
    }
}
