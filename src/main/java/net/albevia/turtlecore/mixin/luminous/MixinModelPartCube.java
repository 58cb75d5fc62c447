/*
 * Redirects each Matrix4f.transform call inside ModelPart.Cube.compile. Before the pose transform
 * runs, LuminousRenderer.expandCubeVertex can adjust the vertex using six of the cube's fields;
 * the original transform is then applied.
 */
package net.albevia.turtlecore.mixin.luminous;

import net.minecraft.client.model.geom.ModelPart;
import net.albevia.turtlecore.client.renderer.LuminousRenderer;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ModelPart.Cube.class)
public abstract class MixinModelPartCube {
    @Redirect(method = "compile",
            at = @At(value = "INVOKE",
                    target = "Lorg/joml/Matrix4f;transform(Lorg/joml/Vector4f;)Lorg/joml/Vector4f;",
                    remap = false))
    private Vector4f turtlecore$expandLuminousCube(Matrix4f pose, Vector4f vertex) {
        ModelPart.Cube cube = (ModelPart.Cube) (Object) this;
        // The vertex is changed in place before the pose is applied, so any adjustment happens in
        // the cube's local space.
        LuminousRenderer.expandCubeVertex(vertex,
                cube.f_104335_,
                cube.f_104336_,
                cube.f_104337_,
                cube.f_104338_,
                cube.f_104339_,
                cube.f_104340_);
        // Returning pose.transform(vertex) keeps the redirected call's result identical in kind to
        // the original call.
        return pose.transform(vertex);
    }
}
