// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    VertexConsumer m_5483_(double x, double y, double z);

    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    VertexConsumer m_7421_(float u, float v);

    VertexConsumer m_7122_(int u, int v);

    VertexConsumer m_7120_(int u, int v);

    VertexConsumer m_5601_(float x, float y, float z);

    void m_5752_();

    void m_7404_(int red, int green, int blue, int alpha);

    void m_141991_();

    default VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        return m_6122_((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer m_85969_(int packedLight) {
        return m_7120_(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer m_86008_(int packedOverlay) {
        return m_7122_(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
                         float u, float v, int packedOverlay, int packedLight, float normalX, float normalY, float normalZ) {
        m_5483_(x, y, z);
        m_85950_(red, green, blue, alpha);
        m_7421_(u, v);
        m_86008_(packedOverlay);
        m_85969_(packedLight);
        m_5601_(normalX, normalY, normalZ);
        m_5752_();
    }

    default VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        Vector4f position = pose.transform(new Vector4f(x, y, z, 1.0F));
        return m_5483_(position.x(), position.y(), position.z());
    }

    default VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
        Vector3f direction = normal.transform(new Vector3f(x, y, z));
        return m_5601_(direction.x(), direction.y(), direction.z());
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightnesses, float red, float green, float blue,
                             float alpha, int[] lightmap, int packedOverlay, boolean readExistingColor) {
        int[] data = quad.m_111303_();
        for (int vertex = 0; vertex < data.length / 8; vertex++) {
            int offset = vertex * 8;
            int color = data[offset + 3];
            int packedNormal = data[offset + 7];
            float tintRed = readExistingColor ? (color & 0xFF) / 255.0F : 1.0F;
            float tintGreen = readExistingColor ? (color >> 8 & 0xFF) / 255.0F : 1.0F;
            float tintBlue = readExistingColor ? (color >> 16 & 0xFF) / 255.0F : 1.0F;
            Vector4f position = pose.m_252922_().transform(new Vector4f(Float.intBitsToFloat(data[offset]),
                    Float.intBitsToFloat(data[offset + 1]), Float.intBitsToFloat(data[offset + 2]), 1.0F));
            // Forge uses this packed normal only when it is non-zero and otherwise falls back to
            // the quad's face direction; this stub always transforms the packed normal, so a zero
            // normal stays zero.
            Vector3f normal = pose.m_252943_().transform(new Vector3f((byte) packedNormal / 127.0F,
                    (byte) (packedNormal >> 8) / 127.0F, (byte) (packedNormal >> 16) / 127.0F));
            // Forge merges the lightmap argument with the light baked into the quad at data[offset
            // + 6]; this stub ignores the baked value and passes only the argument's lightmap.
            m_5954_(position.x(), position.y(), position.z(), tintRed * brightnesses[vertex] * red,
                    tintGreen * brightnesses[vertex] * green, tintBlue * brightnesses[vertex] * blue, alpha,
                    Float.intBitsToFloat(data[offset + 4]), Float.intBitsToFloat(data[offset + 5]), packedOverlay,
                    lightmap[vertex], normal.x(), normal.y(), normal.z());
        }
    }
}
