// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>(FriendlyByteBuf::m_130130_, FriendlyByteBuf::m_130242_);
    public static final EntityDataSerializer<Float> f_135029_ = new EntityDataSerializer<>(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat);
    public static final EntityDataSerializer<String> f_135030_ = new EntityDataSerializer<>(FriendlyByteBuf::m_130070_, FriendlyByteBuf::m_130277_);
    public static final EntityDataSerializer<ItemStack> f_135033_ = new EntityDataSerializer<>(FriendlyByteBuf::m_130055_, FriendlyByteBuf::m_130267_);
    public static final EntityDataSerializer<Boolean> f_135035_ = new EntityDataSerializer<>(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    /**
     * Longs go as eight fixed bytes here; Minecraft's long serializer writes a VarLong.
     */
    public static final EntityDataSerializer<Long> f_244073_ = new EntityDataSerializer<>(FriendlyByteBuf::writeLong, FriendlyByteBuf::readLong);
}
