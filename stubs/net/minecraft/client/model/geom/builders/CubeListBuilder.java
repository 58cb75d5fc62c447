// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int texU, texV;

    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    public CubeListBuilder m_171514_(int u, int v) {
        this.texU = u;
        this.texV = v;
        return this;
    }

    public CubeListBuilder m_171481_(float x, float y, float z, float width, float height, float depth) {
        return this.m_171488_(x, y, z, width, height, depth, new CubeDeformation(0.0F));
    }

    public CubeListBuilder m_171488_(float x, float y, float z, float width, float height, float depth, CubeDeformation grow) {
        this.cubes.add(new CubeDefinition(this.texU, this.texV, x, y, z, width, height, depth, grow));
        return this;
    }

    /**
     * Every cube bakes unmirrored and with all six faces, as the game's builder does when mirror()
     * is never called; this stub has no way to mirror a cube.
     */
    List<ModelPart.Cube> bake(int texWidth, int texHeight) {
        List<ModelPart.Cube> baked = new ArrayList<>();
        for (CubeDefinition cube : this.cubes) {
            baked.add(new ModelPart.Cube(cube.u(), cube.v(), cube.x(), cube.y(), cube.z(), cube.width(), cube.height(), cube.depth(),
                    cube.grow().growX, cube.grow().growY, cube.grow().growZ, false, texWidth, texHeight, EnumSet.allOf(Direction.class)));
        }
        return baked;
    }

    private record CubeDefinition(int u, int v, float x, float y, float z, float width, float height, float depth, CubeDeformation grow) {
    }
}
