// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.level;

/** A player's game mode. */
public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    /** Adventure and spectator players may not place or break blocks. */
    public boolean m_46407_() {
        return this == ADVENTURE || this == SPECTATOR;
    }
}
