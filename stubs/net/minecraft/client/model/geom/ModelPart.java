// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Direction;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ModelPart {
    public float f_104200_, f_104201_, f_104202_;
    public float f_104203_, f_104204_, f_104205_;
    public float f_233553_ = 1.0F, f_233554_ = 1.0F, f_233555_ = 1.0F;
    public boolean f_104207_ = true;
    public boolean f_233556_;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose m_171308_() {
        return PartPose.m_171423_(this.f_104200_, this.f_104201_, this.f_104202_, this.f_104203_, this.f_104204_, this.f_104205_);
    }

    public void m_171322_(PartPose pose) {
        this.f_104200_ = pose.f_171405_;
        this.f_104201_ = pose.f_171406_;
        this.f_104202_ = pose.f_171407_;
        this.f_104203_ = pose.f_171408_;
        this.f_104204_ = pose.f_171409_;
        this.f_104205_ = pose.f_171410_;
        this.f_233553_ = this.f_233554_ = this.f_233555_ = 1.0F;
    }

    public void m_104315_(ModelPart other) {
        this.f_233553_ = other.f_233553_;
        this.f_233554_ = other.f_233554_;
        this.f_233555_ = other.f_233555_;
        this.f_104203_ = other.f_104203_;
        this.f_104204_ = other.f_104204_;
        this.f_104205_ = other.f_104205_;
        this.f_104200_ = other.f_104200_;
        this.f_104201_ = other.f_104201_;
        this.f_104202_ = other.f_104202_;
    }

    public ModelPart m_171324_(String name) {
        ModelPart child = this.children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public void m_104227_(float x, float y, float z) {
        this.f_104200_ = x;
        this.f_104201_ = y;
        this.f_104202_ = z;
    }

    public void m_171327_(float xRot, float yRot, float zRot) {
        this.f_104203_ = xRot;
        this.f_104204_ = yRot;
        this.f_104205_ = zRot;
    }

    public void m_104299_(PoseStack poseStack) {
        poseStack.m_252880_(this.f_104200_ / 16.0F, this.f_104201_ / 16.0F, this.f_104202_ / 16.0F);
        if (this.f_104203_ != 0.0F || this.f_104204_ != 0.0F || this.f_104205_ != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZYX(this.f_104205_, this.f_104204_, this.f_104203_));
        }
        if (this.f_233553_ != 1.0F || this.f_233554_ != 1.0F || this.f_233555_ != 1.0F) {
            poseStack.m_85841_(this.f_233553_, this.f_233554_, this.f_233555_);
        }
    }

    public void m_104301_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay) {
        this.m_104306_(poseStack, consumer, packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    public void m_104306_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        if (!this.f_104207_ || this.cubes.isEmpty() && this.children.isEmpty()) {
            return;
        }
        poseStack.m_85836_();
        this.m_104299_(poseStack);
        if (!this.f_233556_) {
            for (Cube cube : this.cubes) {
                cube.m_171332_(poseStack.m_85850_(), consumer, packedLight, packedOverlay, red, green, blue, alpha);
            }
        }
        for (ModelPart child : this.children.values()) {
            child.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }

    public void m_171309_(PoseStack poseStack, Visitor visitor) {
        this.visit(poseStack, visitor, "");
    }

    private void visit(PoseStack poseStack, Visitor visitor, String path) {
        if (this.cubes.isEmpty() && this.children.isEmpty()) {
            return;
        }
        poseStack.m_85836_();
        this.m_104299_(poseStack);
        for (int i = 0; i < this.cubes.size(); i++) {
            visitor.m_171341_(poseStack.m_85850_(), path, i, this.cubes.get(i));
        }
        this.children.forEach((name, child) -> child.visit(poseStack, visitor, path + "/" + name));
        poseStack.m_85849_();
    }

    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), this.children.values().stream().flatMap(ModelPart::m_171331_));
    }

    @FunctionalInterface
    public interface Visitor {
        void m_171341_(PoseStack.Pose pose, String path, int cubeIndex, Cube cube);
    }

    public static class Cube {
        private static final Direction[] FACES = {Direction.DOWN, Direction.UP, Direction.WEST, Direction.NORTH, Direction.EAST, Direction.SOUTH};
        private static final int[][] CORNERS = {{5, 4, 0, 1}, {3, 2, 6, 7}, {0, 4, 6, 2}, {1, 0, 2, 3}, {5, 1, 3, 7}, {4, 5, 7, 6}};
        private static final float[][] NORMALS = {{0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {0, 0, -1}, {1, 0, 0}, {0, 0, 1}};
        public final float f_104335_, f_104336_, f_104337_, f_104338_, f_104339_, f_104340_;
        private final List<float[]> faces = new ArrayList<>();

        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                    float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight,
                    Set<Direction> visibleFaces) {
            this.f_104335_ = x;
            this.f_104336_ = y;
            this.f_104337_ = z;
            this.f_104338_ = x + width;
            this.f_104339_ = y + height;
            this.f_104340_ = z + depth;
            float[] min = {x - growX, y - growY, z - growZ};
            float[] max = {x + width + growX, y + height + growY, z + depth + growZ};
            // Mirroring here only swaps the x bounds; the game's cube also reverses each face's
            // vertex order and negates the x of its normal, so mirrored faces here keep unmirrored
            // winding and normals.
            if (mirror) {
                float swap = min[0];
                min[0] = max[0];
                max[0] = swap;
            }
            float u = texU, v = texV, w = width, h = height, d = depth;
            float[][] uvs = {{u + d, v, u + d + w, v + d}, {u + d + w, v, u + d + w + w, v + d},
                    {u, v + d, u + d, v + d + h}, {u + d, v + d, u + d + w, v + d + h},
                    {u + d + w, v + d, u + d + w + d, v + d + h}, {u + d + w + d, v + d, u + d + w + d + w, v + d + h}};
            for (int face = 0; face < 6; face++) {
                if (!visibleFaces.contains(FACES[face])) {
                    continue;
                }
                float[] data = new float[23];
                float[] uv = uvs[face];
                float[][] corner = {{uv[2], uv[1]}, {uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}};
                for (int i = 0; i < 4; i++) {
                    int index = CORNERS[face][i];
                    data[i * 5] = (index & 1) != 0 ? max[0] : min[0];
                    data[i * 5 + 1] = (index & 2) != 0 ? max[1] : min[1];
                    data[i * 5 + 2] = (index & 4) != 0 ? max[2] : min[2];
                    data[i * 5 + 3] = corner[i][0] / texWidth;
                    data[i * 5 + 4] = corner[i][1] / texHeight;
                }
                data[20] = NORMALS[face][0];
                data[21] = NORMALS[face][1];
                data[22] = NORMALS[face][2];
                this.faces.add(data);
            }
        }

        public void m_171332_(PoseStack.Pose pose, VertexConsumer consumer, int packedLight, int packedOverlay,
                              float red, float green, float blue, float alpha) {
            Matrix4f matrix = pose.m_252922_();
            Matrix3f normalMatrix = pose.m_252943_();
            for (float[] face : this.faces) {
                Vector3f normal = normalMatrix.transform(new Vector3f(face[20], face[21], face[22]));
                for (int i = 0; i < 4; i++) {
                    Vector4f position = matrix.transform(new Vector4f(face[i * 5] / 16.0F, face[i * 5 + 1] / 16.0F, face[i * 5 + 2] / 16.0F, 1.0F));
                    consumer.m_5954_(position.x(), position.y(), position.z(), red, green, blue, alpha,
                            face[i * 5 + 3], face[i * 5 + 4], packedOverlay, packedLight, normal.x(), normal.y(), normal.z());
                }
            }
        }
    }
}
