/*
 * Carries a buff aura display for one entity id from server to client: radius, spin per tick,
 * optional texture, tint flag, colour and optional effect id. The two optional ids travel as
 * strings, with an empty string standing for absent, and readOptionalId turns that back into null.
 * The buffer constructor reads in toBytes order and goes through the main constructor, so decoded
 * values face the same bounds check.
 */
package net.albevia.turtlecore.network.packet.spell;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.albevia.turtlecore.network.client.ClientPacketHandler;

import org.jetbrains.annotations.Nullable;

public class BuffAuraS2C {
    private final int entityId;
    private final float radius;
    private final float rotationDegreesPerTick;
    @Nullable
    private final ResourceLocation buffTexture;
    private final boolean tintAura;
    private final int colorRgb;
    @Nullable
    private final ResourceLocation effectId;

    public BuffAuraS2C(int entityId, float radius, float rotationDegreesPerTick, @Nullable ResourceLocation buffTexture,
                       boolean tintAura, int colorRgb, @Nullable ResourceLocation effectId) {
        this.entityId = entityId;
        // Radius must be finite and between 0 and 128 inclusive, and rotation must be finite with
        // a magnitude of at most one million. For example, radius 130 or a NaN rotation throws.
        if (!Float.isFinite(radius) || radius < 0.0F || radius > 128.0F
                || !Float.isFinite(rotationDegreesPerTick) || Math.abs(rotationDegreesPerTick) > 1_000_000.0F) {
            throw new IllegalArgumentException("Buff aura radius/rotation exceed finite bounds");
        }
        this.radius = radius;
        this.rotationDegreesPerTick = rotationDegreesPerTick;
        this.buffTexture = buffTexture;
        this.tintAura = tintAura;
        this.colorRgb = colorRgb;
        this.effectId = effectId;
    }

    public BuffAuraS2C(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.readFloat(), buffer.readFloat(),
                readOptionalId(buffer), buffer.readBoolean(), buffer.m_130242_(), readOptionalId(buffer));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.writeFloat(radius);
        buffer.writeFloat(rotationDegreesPerTick);
        // A null texture is sent as an empty string, and readOptionalId reads that back as null.
        buffer.m_130070_(buffTexture != null ? buffTexture.toString() : "");
        buffer.writeBoolean(tintAura);
        buffer.m_130130_(colorRgb);
        buffer.m_130070_(effectId != null ? effectId.toString() : "");
    }

    public int getEntityId() {
        return entityId;
    }

    public float getRadius() {
        return radius;
    }

    public float getRotationDegreesPerTick() {
        return rotationDegreesPerTick;
    }

    @Nullable
    public ResourceLocation getBuffTexture() {
        return buffTexture;
    }

    public boolean shouldTintAura() {
        return tintAura;
    }

    public int getColorRgb() {
        return colorRgb;
    }

    @Nullable
    public ResourceLocation getEffectId() {
        return effectId;
    }

    public static void handle(BuffAuraS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        ClientPacketHandler.handleBuffAuraPacket(packet);
    }

    @Nullable
    private static ResourceLocation readOptionalId(FriendlyByteBuf buffer) {
        String id = buffer.m_130277_();
        // Only the empty string maps to null. Any other string is parsed as a ResourceLocation,
        // which throws if it is not a valid id.
        return id.isEmpty() ? null : new ResourceLocation(id);
    }
}
