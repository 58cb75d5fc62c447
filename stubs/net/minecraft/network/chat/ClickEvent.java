// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.network.chat;

public class ClickEvent {
    public ClickEvent(Action action, String value) {
    }

    public enum Action {
        RUN_COMMAND
    }
}
