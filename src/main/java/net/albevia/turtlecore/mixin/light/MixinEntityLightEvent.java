/*
 * After ClientPacketListener.handleEntityEvent has done its own handling, passes the packet's
 * entity, resolved against the client level, and the value from m_132102_ to
 * TransientLighting.observe.
 */
package net.albevia.turtlecore.mixin.light;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.albevia.turtlecore.light.client.TransientLighting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class MixinEntityLightEvent {
    @Inject(method = "handleEntityEvent", at = @At("TAIL"))
    private void turtlecore$observeLightEvent(ClientboundEntityEventPacket packet, CallbackInfo ci) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Packets that arrive with no client level loaded are ignored, since m_132094_ needs a
        // level to resolve the entity.
        if (level != null) {
            TransientLighting.observe(packet.m_132094_(level), packet.m_132102_());
        }
    }
}
