// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.network.chat;

/** The own text of one component, without its siblings. */
public interface ComponentContents {
    String text();
}
