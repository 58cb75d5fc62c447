// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer.block.model;

import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraftforge.client.model.ForgeFaceData;
import org.joml.Vector3f;

public class BlockElement {
    public final Vector3f from;
    public final Vector3f to;
    public final Map<Direction, BlockElementFace> faces;
    public final BlockElementRotation rotation;
    public final boolean shade;
    private ForgeFaceData faceData;

    /**
     * Null face UVs stay null here, while the game's constructor fills them from the element's
     * bounds.
     */
    public BlockElement(Vector3f from, Vector3f to, Map<Direction, BlockElementFace> faces, BlockElementRotation rotation, boolean shade) {
        this.from = from;
        this.to = to;
        this.faces = faces;
        this.rotation = rotation;
        this.shade = shade;
    }

    public void setFaceData(ForgeFaceData faceData) {
        this.faceData = faceData;
    }
}
