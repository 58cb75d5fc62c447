// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    public final List<PreparableReloadListener> listeners = new ArrayList<>();

    /**
     * Forge adds the listener to the client resource manager; this stub only appends it to the
     * list.
     */
    public void registerReloadListener(PreparableReloadListener listener) { listeners.add(listener); }
}
