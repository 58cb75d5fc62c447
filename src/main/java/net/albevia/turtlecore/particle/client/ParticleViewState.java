/*
 * Static client-side registry that ties particles and emitter state to the camera perspective.
 * update() compares the level and camera type with the last values it saw. On any change it calls
 * m_107274_ on tracked first-person particles and, when ANIMATION is enabled, clears emitter
 * requests and both animators' anchors. Emitter particles are cleared only when the level changes.
 * Anchor keeps a camera-relative transform valid while the camera moves.
 */
package net.albevia.turtlecore.particle.client;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.phys.Vec3;
import net.albevia.turtlecore.client.animation.FirstPersonAnimator;
import net.albevia.turtlecore.client.animation.ThirdPersonAnimator;
import net.albevia.turtlecore.data.animation.AnimationClip;
import net.albevia.turtlecore.module.CoreModule;
import net.albevia.turtlecore.module.CoreModules;

import org.joml.Matrix4f;

public final class ParticleViewState {
    /**
     * A set backed by a WeakHashMap does not keep particles alive. Entries whose m_107276_ is
     * false are pruned by update() and getFirstPersonCount().
     */
    private static final Set<Particle> FIRST_PERSON_PARTICLES =
            Collections.newSetFromMap(new WeakHashMap<>());

    private static CameraType cameraType;
    private static ClientLevel clientLevel;

    /**
     * Because == binds tighter than ||, this reads as CAMERA, or (perspective == FIRST_PERSON) ==
     * firstPerson. So CAMERA always shows, FIRST_PERSON shows only when firstPerson is true, and
     * every other perspective shows only when it is false.
     */
    public static boolean canDisplay(AnimationClip.AnimationPerspective perspective, boolean firstPerson) {
        return perspective == AnimationClip.AnimationPerspective.CAMERA
                || perspective == AnimationClip.AnimationPerspective.FIRST_PERSON == firstPerson;
    }

    public static boolean canDisplay(AnimationClip.AnimationPerspective perspective) {
        // update() runs first, so a perspective or level change is handled before the decision.
        update();

        return canDisplay(perspective, Minecraft.m_91087_().f_91066_.m_92176_().m_90612_());
    }

    public static void update() {
        Minecraft minecraft = Minecraft.m_91087_();
        CameraType currentCameraType = minecraft.f_91066_.m_92176_();
        // Both checks compare references, so only a different level object or camera type sets off
        // the reset.
        if (clientLevel != minecraft.f_91073_ || cameraType != currentCameraType) {
            if (CoreModules.isEnabled(CoreModule.ANIMATION) && clientLevel != minecraft.f_91073_) {
                AnimationEmitterHandler.clearEmitterParticles();
            }
            // Each tracked particle gets m_107274_ before the set is emptied, not just dropped
            // from tracking.
            FIRST_PERSON_PARTICLES.forEach(Particle::m_107274_);
            FIRST_PERSON_PARTICLES.clear();
            if (CoreModules.isEnabled(CoreModule.ANIMATION)) {
                AnimationEmitterHandler.clearEmitterRequests();
                FirstPersonAnimator.clearEmitterAnchors();
                ThirdPersonAnimator.clearEmitterAnchors();
            }
            cameraType = currentCameraType;
            clientLevel = minecraft.f_91073_;
        }
        FIRST_PERSON_PARTICLES.removeIf(particle -> !particle.m_107276_());
    }

    public static void track(Particle particle, AnimationClip.AnimationPerspective perspective) {
        if (perspective == AnimationClip.AnimationPerspective.FIRST_PERSON) {
            // Only FIRST_PERSON particles are tracked, and tracking them calls requireEnabled for
            // VISUAL_EFFECTS. Particles with other perspectives are ignored.
            CoreModules.requireEnabled(CoreModule.VISUAL_EFFECTS);
            FIRST_PERSON_PARTICLES.add(particle);
        }
    }

    public static int getFirstPersonCount() {
        FIRST_PERSON_PARTICLES.removeIf(particle -> !particle.m_107276_());
        return FIRST_PERSON_PARTICLES.size();
    }

    public static void clearFirstPerson() {
        FIRST_PERSON_PARTICLES.forEach(Particle::m_107274_);
        FIRST_PERSON_PARTICLES.clear();
        if (CoreModules.isEnabled(CoreModule.ANIMATION)) {
            FirstPersonAnimator.clearEmitterAnchors();
        }
    }

    public static void clear() {
        if (CoreModules.isEnabled(CoreModule.ANIMATION)) {
            AnimationEmitterHandler.clearEmitterParticles();
        }
        FIRST_PERSON_PARTICLES.forEach(Particle::m_107274_);
        FIRST_PERSON_PARTICLES.clear();
        // Nulling both fields makes the next update() compare against null instead of the old
        // level and camera type.
        cameraType = null;
        clientLevel = null;
    }

    public static final class Anchor {
        private final Matrix4f cameraRelativeMatrix;
        private final Vec3 capturedCameraPosition;

        public Anchor(Matrix4f cameraRelativeMatrix, Vec3 capturedCameraPosition) {
            // The matrix is copied, so later changes to the caller's matrix do not move the
            // anchor.
            this.cameraRelativeMatrix = new Matrix4f(cameraRelativeMatrix);
            this.capturedCameraPosition = capturedCameraPosition;
        }

        /**
         * The translation column is shifted by the captured camera position minus the current one.
         * If the camera was captured at x = 10 and is now at x = 12, the x translation drops by 2,
         * which keeps the same world point.
         */
        public Matrix4f getRelativeMatrix(Vec3 currentCameraPosition) {
            Vec3 delta = capturedCameraPosition.m_82546_(currentCameraPosition);
            return new Matrix4f(cameraRelativeMatrix)
                    .m30(cameraRelativeMatrix.m30() + (float) delta.f_82479_)
                    .m31(cameraRelativeMatrix.m31() + (float) delta.f_82480_)
                    .m32(cameraRelativeMatrix.m32() + (float) delta.f_82481_);
        }
    }
}
