// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import com.mojang.blaze3d.platform.GlStateManager;

public class RenderSystem {
    private static final ConcurrentLinkedQueue<RenderCall> RECORDING_QUEUE = new ConcurrentLinkedQueue<>();
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final ResourceLocation[] SHADER_TEXTURES = new ResourceLocation[12];
    private static final Vector3f[] SHADER_LIGHT_DIRECTIONS = {new Vector3f(), new Vector3f()};
    private static final PoseStack MODEL_VIEW_STACK = new PoseStack();
    private static Thread renderThread;
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static final Matrix3f INVERSE_VIEW_ROTATION = new Matrix3f();
    private static ShaderInstance shader;

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static boolean isOnRenderThreadOrInit() {
        return renderThread == null || isOnRenderThread();
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThreadOrInit()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static void recordRenderCall(RenderCall call) {
        RECORDING_QUEUE.add(call);
    }

    public static void replayQueue() {
        RenderCall call;
        while ((call = RECORDING_QUEUE.poll()) != null) call.execute();
    }

    /**
     * Just runs the task, without switching the graphics mode to Fancy around it as the game does.
     */
    public static void runAsFancy(Runnable runnable) {
        runnable.run();
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    /**
     * Resolves the supplier at once on any thread, whereas the game records it as a render call
     * when called off the render thread.
     */
    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        SHADER_TEXTURES[unit] = texture;
    }

    public static void setShaderLights(Vector3f first, Vector3f second) {
        SHADER_LIGHT_DIRECTIONS[0].set(first);
        SHADER_LIGHT_DIRECTIONS[1].set(second);
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static PoseStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static void applyModelViewMatrix() {
        modelViewMatrix = new Matrix4f(MODEL_VIEW_STACK.m_85850_().m_252922_());
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    /**
     * Always the identity matrix here; the game keeps it in step with the camera.
     */
    public static Matrix3f getInverseViewRotationMatrix() {
        return INVERSE_VIEW_ROTATION;
    }

    /**
     * This and the state calls below do nothing here, unlike the game, which sets the matching GL
     * state.
     */
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor sourceFactor, GlStateManager.DestFactor destFactor,
                                         GlStateManager.SourceFactor sourceAlphaFactor, GlStateManager.DestFactor destAlphaFactor) {
    }

    public static void blendEquation(int mode) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean flag) {
    }

    public static void depthFunc(int function) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableScissor(int x, int y, int width, int height) {
    }

    public static void disableScissor() {
    }

    public static void activeTexture(int texture) {
    }

    public static void clear(int mask, boolean checkError) {
    }
}
