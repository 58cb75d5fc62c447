// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    HAT(6);

    private final int mask;

    PlayerModelPart(int bit) {
        this.mask = 1 << bit;
    }

    public int m_36445_() { return mask; }
}
