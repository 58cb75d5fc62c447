// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.client.event;

import java.util.ArrayList;

import net.minecraftforge.eventbus.api.Event;

public abstract class CustomizeGuiOverlayEvent extends Event {
    public static class DebugText extends CustomizeGuiOverlayEvent {
        private final ArrayList<String> left;

        public DebugText(ArrayList<String> left) { this.left = left; }

        public ArrayList<String> getLeft() { return left; }
    }
}
