/*
 * Converts between animation-clip part transforms, JOML matrices and the arm parts of a player
 * model, so held items and arms can be posed against each other in third person and in view space.
 * Part transforms become matrices through apply and createTransformMatrix, and model parts become
 * matrices through getModelMatrix. The reverse direction decomposes matrices back into angles with
 * setModelRotation and getRigidTransform. Item matrices are built per arm from the frame's grip
 * mode, sometimes from arm matrices recorded per model by captureBase. applyThirdPersonArms and
 * aimSupportGrip then move arms to follow items or grip points, using aimArm, align and
 * solvePairedReach for the geometry; only createViewMatrices restores the model's prior pose
 * afterwards.
 */
package net.albevia.turtlecore.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.albevia.turtlecore.client.renderer.model.ModelPoseSnapshot;
import net.albevia.turtlecore.client.screen.animation.preview.AnimationPreviewRenderer;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.data.animation.GripSettings;
import net.albevia.turtlecore.data.animation.PoseFrame;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class GripTransforms {
    /**
     * Below this smallest axis scale, setModelRotation zeroes the rotation instead of dividing
     * matrix entries by a near-zero scale.
     */
    private static final float MIN_DECOMPOSITION_SCALE = 1.0E-6f;

    /**
     * Works out to 1 - 1/1000^2 = 1 - 1e-6, the same float as MAX_RIGID_ROTATION_SINE; at or above
     * it setModelRotation treats the yaw sine as gimbal-locked.
     */
    private static final float MAX_ROTATION_SINE = 1.0f - (float) (1.0 / Math.pow(1_000.0, 2.0));

    private static final float MAX_RIGID_ROTATION_SINE = 0.999999f;

    /**
     * A squared length of 1e-5 is a length of about 0.0032; shorter projections are treated as
     * parallel to the axis.
     */
    private static final float MIN_PERPENDICULAR_LENGTH_SQUARED = 1.0E-5f;

    /**
     * Squared 1e-8 is a distance of 1e-4 blocks from the arm pivot, below which aimArm leaves the
     * arm unchanged.
     */
    private static final float MIN_AIM_LENGTH_SQUARED = 1.0E-8f;

    /**
     * solvePairedReach returns null when its two centres are closer than this.
     */
    private static final float MIN_REACH_DISTANCE = 1.0E-4f;

    // Arm matrices captured from the unanimated model, keyed weakly by model instance
    private static final Map<PlayerModel<?>, EnumMap<HumanoidArm, Matrix4f>> BASE_ARMS = new WeakHashMap<>();

    /**
     * Any value other than LEFT, including null, maps to the right-hand part; the same holds for
     * getItemPart and getGripPart.
     */
    public static AnimationClip.AnimationPart getArmPart(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? AnimationClip.AnimationPart.LEFT_ARM : AnimationClip.AnimationPart.RIGHT_ARM;
    }

    public static AnimationClip.AnimationPart getItemPart(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? AnimationClip.AnimationPart.LEFT_ITEM : AnimationClip.AnimationPart.RIGHT_ITEM;
    }

    public static AnimationClip.AnimationPart getGripPart(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? AnimationClip.AnimationPart.LEFT_GRIP : AnimationClip.AnimationPart.RIGHT_GRIP;
    }

    /**
     * Runs apply on a fresh PoseStack and copies the resulting matrix, so the caller owns the
     * returned instance.
     */
    public static Matrix4f createTransformMatrix(AnimationClip.PartTransform transform) {
        PoseStack stack = new PoseStack();
        apply(stack, transform);
        return new Matrix4f(stack.m_85850_().m_252922_());
    }

    public static void apply(PoseStack stack, AnimationClip.PartTransform transform) {
        apply(stack, null, transform, false);
    }

    /**
     * The result is translation, then pivot, then the PITCH, YAW and ROLL rotations in that order,
     * then scale, then the inverse pivot; a point at the pivot therefore only moves by the
     * translation. The axes are drawn before scaling, so they show the rotated pivot frame
     * unscaled.
     */
    static void apply(PoseStack stack, @Nullable MultiBufferSource buffers,
                      AnimationClip.PartTransform transform, boolean drawPivotAxis) {
        float pivotX = transform.get(AnimationClip.TransformChannel.PIVOT_X);
        float pivotY = transform.get(AnimationClip.TransformChannel.PIVOT_Y);
        float pivotZ = transform.get(AnimationClip.TransformChannel.PIVOT_Z);
        stack.m_252880_(
                transform.get(AnimationClip.TransformChannel.TRANSLATION_X),
                transform.get(AnimationClip.TransformChannel.TRANSLATION_Y),
                transform.get(AnimationClip.TransformChannel.TRANSLATION_Z));
        // Rotate and scale around the pivot point
        stack.m_252880_(pivotX, pivotY, pivotZ);
        stack.m_252781_(Axis.f_252529_.m_252977_(
                transform.get(AnimationClip.TransformChannel.PITCH)));
        stack.m_252781_(Axis.f_252436_.m_252977_(
                transform.get(AnimationClip.TransformChannel.YAW)));
        stack.m_252781_(Axis.f_252403_.m_252977_(
                transform.get(AnimationClip.TransformChannel.ROLL)));
        if (drawPivotAxis) {
            AnimationPreviewRenderer.renderAxes(stack, buffers);
        }
        stack.m_85841_(
                transform.get(AnimationClip.TransformChannel.SCALE_X),
                transform.get(AnimationClip.TransformChannel.SCALE_Y),
                transform.get(AnimationClip.TransformChannel.SCALE_Z));
        stack.m_252880_(-pivotX, -pivotY, -pivotZ);
    }

    public static AnimationClip.PartTransform aimSupportGrip(PlayerModel<?> model,
                                                             PoseFrame frame,
                                                             HumanoidArm driver,
                                                             HumanoidArm support,
                                                             boolean slim) {
        // This poses the model with the frame and does not restore it, so the caller sees the
        // posed arms afterwards.
        ThirdPersonAnimator.applyPose(model, frame);
        Matrix4f driverMatrix = createThirdPersonItemMatrix(model, frame, driver);
        Matrix4f grip = createTransformMatrix(
                frame.parts.getOrDefault(getGripPart(support), new AnimationClip.PartTransform()));
        // The driver's item matrix times the support's grip transform gives the grip point; only
        // its translation is kept as the aim target.
        Vector3f gripPosition = driverMatrix.mul(grip)
                .getTranslation(new Vector3f());

        ModelPart supportArm = support == HumanoidArm.LEFT ? model.f_102812_ : model.f_102811_;
        // With an identity root the target is already in model space, and alpha 1 turns the arm
        // fully toward it.
        aimArm(supportArm, support, slim, new Matrix4f(), gripPosition, 1.0f);
        return getModelTransform(supportArm);
    }

    public static EnumMap<AnimationClip.AnimationPart, Matrix4f> createViewMatrices(PlayerModel<?> model,
                                                                                    PoseFrame frame,
                                                                                    Matrix4f view) {
        // These arm matrices are read before the frame is applied, so each arm result expresses
        // the frame's change relative to the current pose as view * posed * base^-1.
        EnumMap<HumanoidArm, Matrix4f> bases = new EnumMap<>(HumanoidArm.class);
        for (HumanoidArm arm : HumanoidArm.values()) {
            ModelPart part = arm == HumanoidArm.LEFT ? model.f_102812_ : model.f_102811_;
            bases.put(arm, getModelMatrix(part));
        }
        ModelPoseSnapshot snapshot = ModelPoseSnapshot.capture(model);
        EnumMap<AnimationClip.AnimationPart, Matrix4f> matrices =
                new EnumMap<>(AnimationClip.AnimationPart.class);
        try {
            ThirdPersonAnimator.applyPose(model, frame);
            for (HumanoidArm arm : HumanoidArm.values()) {
                ModelPart part = arm == HumanoidArm.LEFT ? model.f_102812_ : model.f_102811_;
                // invert() changes the stored base matrix in place, which is harmless because each
                // base is read only once.
                matrices.put(getArmPart(arm), new Matrix4f(view).mul(getModelMatrix(part)).mul(bases.get(arm).invert()));
                matrices.put(getItemPart(arm), new Matrix4f(view).mul(createThirdPersonItemMatrix(model, frame, arm)));
            }
            return matrices;
        } finally {
            // Restore the model pose that was active before the frame was applied
            snapshot.apply();
        }
    }

    /**
     * Computes animationArm * viewArm^-1 * authoredItem * grip^-1, which moves the item from the
     * view arm's frame into the animation arm's frame and removes the grip offset; when both arms
     * are equal the result is authoredItem * grip^-1.
     */
    public static Matrix4f followViewArm(Matrix4f animationArm,
                                         Matrix4f viewArm,
                                         Matrix4f authoredItem,
                                         AnimationClip.PartTransform authoredGrip) {
        return new Matrix4f(animationArm)
                .mul(new Matrix4f(viewArm).invert())
                .mul(authoredItem)
                .mul(createTransformMatrix(authoredGrip).invert());
    }

    /**
     * Only this part's own m_104299_ result on an empty stack is captured, without any parent
     * transforms.
     */
    public static Matrix4f getModelMatrix(ModelPart part) {
        PoseStack stack = new PoseStack();
        part.m_104299_(stack);
        return new Matrix4f(stack.m_85850_().m_252922_());
    }

    // Offset from the arm pivot to where the held item sits in the hand
    public static Matrix4f getHeldOffset(HumanoidArm arm) {
        // The rotations come first, so the translation is applied in the rotated frame; for the
        // right arm the matrix translation works out to about (-0.0625, 0.625, -0.125), and aimArm
        // uses it as the palm direction.
        return new Matrix4f()
                .rotateX(-(float) Math.PI / 2.0f)
                .rotateY((float) Math.PI)
                .translate((arm == HumanoidArm.LEFT ? -1 : 1) / 16.0f, 0.125f, -0.625f);
    }

    /**
     * Replaces any earlier entry for this model; call it while the arms are in the pose the item
     * should treat as unanimated.
     */
    public static void captureBase(PlayerModel<?> model) {
        EnumMap<HumanoidArm, Matrix4f> bases = new EnumMap<>(HumanoidArm.class);
        bases.put(HumanoidArm.LEFT, getModelMatrix(model.f_102812_));
        bases.put(HumanoidArm.RIGHT, getModelMatrix(model.f_102811_));
        BASE_ARMS.put(model, bases);
    }

    public static Matrix4f createThirdPersonItemMatrix(PlayerModel<?> model,
                                                       PoseFrame frame,
                                                       HumanoidArm arm) {
        // The grip is dereferenced without a null check, so frame.grips must hold an entry for
        // every arm asked for.
        GripSettings grip = frame.grips.get(arm);
        if (grip.mode == GripSettings.Mode.MODEL) {
            // MODEL mode places the item by its own part transform alone, ignoring the arm.
            return createTransformMatrix(frame.parts.getOrDefault(
                    getItemPart(arm), new AnimationClip.PartTransform()));
        }
        EnumMap<HumanoidArm, Matrix4f> bases = BASE_ARMS.get(model);
        Matrix4f base = bases == null ? null : bases.get(arm);
        // ITEM_FOLLOWS_ARM always starts from the current arm matrix; the other modes prefer the
        // captured base and fall back to the current arm when no base was recorded for this model
        // or arm.
        Matrix4f matrix = grip.mode != GripSettings.Mode.ITEM_FOLLOWS_ARM && base != null
                ? new Matrix4f(base)
                : getModelMatrix(arm == HumanoidArm.LEFT ? model.f_102812_ : model.f_102811_);
        matrix.mul(getHeldOffset(arm));
        if (grip.mode == GripSettings.Mode.ITEM_FOLLOWS_ARM) {
            // Undoing the grip transform here makes the authored grip point, not the item origin,
            // sit at the hand.
            matrix.mul(createTransformMatrix(frame.parts.getOrDefault(
                    getGripPart(arm), new AnimationClip.PartTransform())).invert());
        }
        matrix.mul(createTransformMatrix(frame.parts.getOrDefault(
                getItemPart(arm), new AnimationClip.PartTransform())));
        return matrix;
    }

    public static void applyThirdPersonArms(PlayerModel<?> model,
                                            PoseFrame frame) {
        // Both item matrices are built before any arm is moved, because
        // createThirdPersonItemMatrix may read the current arm matrix and moving one arm first
        // would change the other arm's driver.
        EnumMap<HumanoidArm, Matrix4f> itemMatrices =
                new EnumMap<>(HumanoidArm.class);
        for (HumanoidArm arm : HumanoidArm.values()) {
            itemMatrices.put(arm, createThirdPersonItemMatrix(model, frame, arm));
        }
        for (HumanoidArm arm : HumanoidArm.values()) {
            ModelPart part = arm == HumanoidArm.LEFT
                    ? model.f_102812_ : model.f_102811_;
            GripSettings grip = frame.grips.get(arm);
            if (frame.parts.containsKey(getArmPart(arm))
                    || frame.parts.containsKey(getItemPart(arm))) {
                // The and-assignment can only hide an arm, never make a hidden one visible again.
                part.f_104207_ &= grip.isArmVisible();
            }
            if (grip.mode != GripSettings.Mode.ARM_FOLLOWS_ITEM) {
                continue;
            }
            AnimationClip.PartTransform gripTransform = frame.parts.getOrDefault(
                    getGripPart(arm), new AnimationClip.PartTransform());
            // The arm is placed at driver item * grip and then shifted 0.625 blocks down its own Y
            // axis, reusing the held-offset depth.
            Matrix4f armMatrix = new Matrix4f(itemMatrices.get(grip.resolveDriver(arm)))
                    .mul(createTransformMatrix(gripTransform))
                    .translate(0.0f, -0.625f, 0.0f);
            Vector3f position = armMatrix.getTranslation(new Vector3f());
            // The JOML scale is each column's length, which is also what setModelRotation divides
            // each column by.
            Vector3f scale = armMatrix.getScale(new Vector3f());
            // Model part positions are in pixels, matrices in blocks
            part.m_104227_(position.x * 16.0f, position.y * 16.0f, position.z * 16.0f);
            part.f_233553_ = scale.x;
            part.f_233554_ = scale.y;
            part.f_233555_ = scale.z;
            setModelRotation(part, armMatrix, scale.x, scale.y, scale.z);
        }
    }

    public static Quaternionf getModelRotation(ModelPart part) {
        // f_104205_ is used as the Z angle, f_104204_ as Y and f_104203_ as X, composed as Z then
        // Y then X.
        return new Quaternionf().rotationZYX(part.f_104205_, part.f_104204_, part.f_104203_);
    }

    /**
     * Pivot channels are left as a new PartTransform holds them, and angles are stored via
     * Math.toDegrees.
     */
    public static AnimationClip.PartTransform getModelTransform(ModelPart part) {
        AnimationClip.PartTransform transform = new AnimationClip.PartTransform();
        transform.set(AnimationClip.TransformChannel.TRANSLATION_X, part.f_104200_);
        transform.set(AnimationClip.TransformChannel.TRANSLATION_Y, part.f_104201_);
        transform.set(AnimationClip.TransformChannel.TRANSLATION_Z, part.f_104202_);
        transform.set(AnimationClip.TransformChannel.PITCH, (float) Math.toDegrees(part.f_104203_));
        transform.set(AnimationClip.TransformChannel.YAW, (float) Math.toDegrees(part.f_104204_));
        transform.set(AnimationClip.TransformChannel.ROLL, (float) Math.toDegrees(part.f_104205_));
        transform.set(AnimationClip.TransformChannel.SCALE_X, part.f_233553_);
        transform.set(AnimationClip.TransformChannel.SCALE_Y, part.f_233554_);
        transform.set(AnimationClip.TransformChannel.SCALE_Z, part.f_233555_);
        return transform;
    }

    /**
     * Reads the angles straight from the matrix entries without dividing by scale, so the result
     * is only right for unit-scale matrices; pivot and scale channels are not set. Example: m20 =
     * 1 gives yaw 90 degrees, roll 0, and pitch from m12 and m11.
     */
    public static AnimationClip.PartTransform getRigidTransform(Matrix4f matrix) {
        AnimationClip.PartTransform transform = new AnimationClip.PartTransform();
        float yawSin = Mth.m_14036_(matrix.m20(), -1.0f, 1.0f);
        float yaw = (float) Math.asin(yawSin);
        // Near gimbal lock the roll is folded into the pitch
        float pitch = Math.abs(yawSin) < MAX_RIGID_ROTATION_SINE
                ? (float) Math.atan2(-matrix.m21(), matrix.m22())
                : (float) Math.atan2(matrix.m12(), matrix.m11());
        float roll = Math.abs(yawSin) < MAX_RIGID_ROTATION_SINE
                ? (float) Math.atan2(-matrix.m10(), matrix.m00()) : 0.0f;
        transform.set(AnimationClip.TransformChannel.TRANSLATION_X, matrix.m30());
        transform.set(AnimationClip.TransformChannel.TRANSLATION_Y, matrix.m31());
        transform.set(AnimationClip.TransformChannel.TRANSLATION_Z, matrix.m32());
        transform.set(AnimationClip.TransformChannel.PITCH, (float) Math.toDegrees(pitch));
        transform.set(AnimationClip.TransformChannel.YAW, (float) Math.toDegrees(yaw));
        transform.set(AnimationClip.TransformChannel.ROLL, (float) Math.toDegrees(roll));
        return transform;
    }

    /**
     * Removes the component along axis using a plain dot product, so axis must be unit length for
     * the result to be perpendicular. Example: vector (0,2,0) on axis (0,1,0) projects to zero,
     * and the fallback returns (1,0,0).
     */
    public static Vector3f perpendicular(Vector3f vector, Vector3f axis) {
        Vector3f result = new Vector3f(vector)
                .sub(new Vector3f(axis).mul(vector.dot(axis)));
        if (result.lengthSquared() < MIN_PERPENDICULAR_LENGTH_SQUARED) {
            // Vector is parallel to the axis, fall back to any axis not aligned with it
            result = Math.abs(axis.x) < 0.9f ? new Vector3f(1.0f, 0.0f, 0.0f)
                    : new Vector3f(0.0f, 0.0f, 1.0f);
            result.sub(new Vector3f(axis).mul(result.dot(axis)));
        }
        return result.normalize();
    }

    /**
     * First turns source onto aim, then twists about aim until the rotated up vector's
     * perpendicular matches target's perpendicular; aim should be unit length for the
     * perpendicular calls.
     */
    public static Quaternionf align(Vector3f source,
                                    Vector3f up,
                                    Vector3f aim,
                                    Vector3f target) {
        Quaternionf aimRotation = new Quaternionf().rotationTo(source, aim);
        Vector3f currentUp = perpendicular(aimRotation.transform(new Vector3f(up)), aim);
        Vector3f targetUp = perpendicular(target, aim);
        // atan2 of aim·(a×b) and a·b gives the signed twist angle from currentUp to targetUp,
        // covering the full -pi to pi range.
        float angle = (float) Math.atan2(
                aim.dot(new Vector3f(currentUp).cross(targetUp)),
                currentUp.dot(targetUp));
        return new Quaternionf().rotationAxis(angle, aim).mul(aimRotation);
    }

    public static void setModelRotation(ModelPart part, Quaternionf rotation) {
        setModelRotation(part, new Matrix4f().rotation(rotation), 1.0f, 1.0f, 1.0f);
    }

    private static void setModelRotation(ModelPart part,
                                         Matrix4f matrix,
                                         float scaleX,
                                         float scaleY,
                                         float scaleZ) {
        // The smallest scale decides, and zero or negative scales also take this branch.
        float scale = Math.min(scaleX, Math.min(scaleY, scaleZ));
        if (scale <= MIN_DECOMPOSITION_SCALE) {
            part.m_171327_(0.0f, 0.0f, 0.0f);
            return;
        }
        // Each column is divided by its own scale to recover rotation-only entries, and the sine
        // is clamped so rounding just past ±1 cannot make asin return NaN.
        float yawSin = Mth.m_14036_(-matrix.m02() / scaleX, -1.0f, 1.0f);
        float yaw = (float) Math.asin(yawSin);
        float pitch;
        float roll;
        if (Math.abs(yawSin) < MAX_ROTATION_SINE) {
            pitch = (float) Math.atan2(
                    matrix.m12() / scaleY, matrix.m22() / scaleZ);
            roll = (float) Math.atan2(matrix.m01() / scaleX, matrix.m00() / scaleX);
        } else {
            // At gimbal lock pitch and roll share one degree of freedom, so all of it is placed in
            // roll.
            pitch = 0.0f;
            roll = (float) Math.atan2(-matrix.m10() / scaleY, matrix.m11() / scaleY);
        }
        part.m_171327_(pitch, yaw, roll);
    }

    public static Vector3f getArmPivot(ModelPart arm,
                                       HumanoidArm side,
                                       boolean slim) {
        // Slim arms shift the pivot half a pixel outward, +0.5 for the right arm and -0.5 for the
        // left; for example, a right slim arm at x = -5 gives (-5 + 0.5) / 16 = -0.28125 blocks.
        float centre = slim ? side == HumanoidArm.RIGHT ? 0.5f : -0.5f : 0.0f;
        return new Vector3f(
                (arm.f_104200_ + centre) / 16.0f,
                arm.f_104201_ / 16.0f,
                arm.f_104202_ / 16.0f);
    }

    public static void aimArm(ModelPart arm,
                              HumanoidArm side,
                              boolean slim,
                              Matrix4f root,
                              Vector3f target,
                              float alpha) {
        // The target is moved into the model space of root and made relative to the arm pivot, so
        // modelTarget is a direction from the shoulder.
        Vector3f modelTarget = new Matrix4f(root).invert()
                .transformPosition(new Vector3f(target))
                .sub(getArmPivot(arm, side, slim));
        if (modelTarget.lengthSquared() < MIN_AIM_LENGTH_SQUARED) {
            return;
        }
        Vector3f palm = getHeldOffset(side).getTranslation(new Vector3f());
        Quaternionf base = getModelRotation(arm);
        // The palm direction rotated by the arm's current rotation is the axis that must end up
        // pointing at the target.
        Vector3f heldAxis = base.transform(new Vector3f(palm)).normalize();
        // The shortest rotation from that axis to the target is applied on top of the current
        // rotation.
        Quaternionf targetRotation = new Quaternionf()
                .rotationTo(heldAxis, modelTarget.normalize())
                .mul(base);
        // alpha 0 keeps the current rotation and alpha 1 applies the full aim; the blend is then
        // decomposed back into the part's angles.
        setModelRotation(arm, base.slerp(targetRotation, alpha));
    }

    // Intersects the two reach spheres and picks the point on their circle closest to the pole
    @Nullable
    public static Vector3f solvePairedReach(Vector3f source,
                                            Vector3f target,
                                            Vector3f referenceCentre,
                                            Vector3f poleCentre,
                                            float sourceLength,
                                            float targetLength) {
        if (!Float.isFinite(sourceLength) || !Float.isFinite(targetLength)
            || sourceLength <= 0.0f || targetLength <= 0.0f) {
            return null;
        }
        // The target is shifted by referenceCentre into source's space, while poleCentre is used
        // as given.
        Vector3f displacement = new Vector3f(target)
                .sub(referenceCentre);
        Vector3f axis = new Vector3f(displacement).sub(source);
        float distance = axis.length();
        // Rejects centres that are too close together, spheres that cannot meet or only touch from
        // outside (distance at least the sum), and one sphere lying inside the other (distance
        // below the difference).
        if (!Float.isFinite(distance) || distance < MIN_REACH_DISTANCE
            || distance >= sourceLength + targetLength
            || distance < Math.abs(sourceLength - targetLength)) {
            return null;
        }
        axis.div(distance);
        // This is the distance from source to the circle's plane along the axis. Example: lengths
        // 3 and 4 at distance 5 give (9 - 16 + 25) / 10 = 1.8, and a radius of sqrt(9 - 3.24) =
        // 2.4.
        float projection = (sourceLength * sourceLength
                - targetLength * targetLength + distance * distance)
                / (2.0f * distance);
        Vector3f centre = new Vector3f(source).add(new Vector3f(axis).mul(projection));
        // Clamping at zero keeps float rounding at the boundary from reaching a square root of a
        // negative number.
        float radiusSquared = Math.max(0.0f,
                sourceLength * sourceLength - projection * projection);
        float radius = Mth.m_14116_(radiusSquared);
        // The pole direction is projected into the circle's plane and scaled to the radius; if the
        // pole lies on the axis, perpendicular's fallback picks the direction.
        return perpendicular(new Vector3f(poleCentre).sub(centre), axis)
                .mul(radius)
                .add(centre);
    }
}
