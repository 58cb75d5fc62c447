// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraftforge.fml.event;

/** Marks events fired on a mod's event bus. */
public interface IModBusEvent {}
