// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterGuiOverlaysEvent extends Event implements IModBusEvent {
    private int below;
    /**
     * Forge starts from every vanilla overlay; this stub seeds only the hotbar, so below-all
     * entries land before it.
     */
    public final List<NamedGuiOverlay> overlays = new ArrayList<>(List.of(VanillaGuiOverlay.HOTBAR.type()));

    private static ResourceLocation id(String id) { return new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), id); }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        overlays.add(new NamedGuiOverlay(id(id), overlay));
    }

    public void registerBelowAll(String id, IGuiOverlay overlay) {
        overlays.add(below++, new NamedGuiOverlay(id(id), overlay));
    }
}
