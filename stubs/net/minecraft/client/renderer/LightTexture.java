// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer;

public class LightTexture {
    private boolean lightLayerOn;

    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public void m_109896_() {
        this.lightLayerOn = true;
    }

    public void m_109891_() {
        this.lightLayerOn = false;
    }
}
