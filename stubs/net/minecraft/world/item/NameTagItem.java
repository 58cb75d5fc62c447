// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.item;

public class NameTagItem extends Item {
    public NameTagItem(Properties properties) { super(properties); }
}
