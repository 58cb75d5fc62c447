// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ItemTransform {
    public static final ItemTransform f_111754_ = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));
    public final Vector3f f_111755_;
    public final Vector3f f_111756_;
    public final Vector3f f_111757_;
    public final Vector3f rightRotation;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this(rotation, translation, scale, new Vector3f());
    }

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale, Vector3f rightRotation) {
        this.f_111755_ = new Vector3f(rotation);
        this.f_111756_ = new Vector3f(translation);
        this.f_111757_ = new Vector3f(scale);
        this.rightRotation = new Vector3f(rightRotation);
    }

    public void m_111763_(boolean leftHand, PoseStack poseStack) {
        if (this == f_111754_) {
            return;
        }
        float flip = leftHand ? -1.0F : 1.0F;
        poseStack.m_252880_(flip * this.f_111756_.x(), this.f_111756_.y(), this.f_111756_.z());
        poseStack.m_252781_(rotation(this.f_111755_, flip));
        poseStack.m_85841_(this.f_111757_.x(), this.f_111757_.y(), this.f_111757_.z());
        poseStack.m_252781_(rotation(this.rightRotation, flip));
    }

    private static Quaternionf rotation(Vector3f degrees, float flip) {
        float toRadians = (float) Math.PI / 180.0F;
        return new Quaternionf().rotationXYZ(degrees.x() * toRadians, degrees.y() * toRadians * flip, degrees.z() * toRadians * flip);
    }
}
