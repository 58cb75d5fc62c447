// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
    }

    protected PlayerInfo m_108558_() {
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        return connection == null ? null : connection.m_104949_(m_20148_());
    }

    public ResourceLocation m_108560_() {
        PlayerInfo info = m_108558_();
        return info == null ? PlayerInfo.defaultSkin() : info.m_105337_();
    }

    /**
     * One client tick of the server's updates (there is no movement prediction here): position,
     * rotation, health, inventory, the end of an item's use (and its ticks left) and effects are
     * taken from the server's player, and the previous position and rotation become the ones of
     * the last tick.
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
        if (!server.m_6117_()) m_5810_();
        else if (m_6117_()) setUseItemRemainingValue(server.m_21212_());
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
