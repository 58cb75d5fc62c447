/*
 * Keeps a private list of particles for a first-person view, apart from the world's usual draw
 * path. spawn asks the particle engine, through IParticleEngineAccessor, for a particle, scales
 * it, switches its physics off, damps its speed, stores it here and registers it with
 * ParticleViewState. tick() advances the stored particles and drops dead ones. render() sorts the
 * drawable ones by atlas and writes them as flat quads through the caller's pose, at interpolated
 * positions. spawn and render both check ParticleViewState.canDisplay for the first-person
 * perspective, and getSize, tick and render all prune the shared list.
 */
package net.albevia.turtlecore.particle.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.albevia.turtlecore.api.IParticleAccessor;
import net.albevia.turtlecore.api.IParticleEngineAccessor;
import net.albevia.turtlecore.api.ITextureSheetParticleAccessor;
import net.albevia.turtlecore.data.animation.AnimationClip;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class FirstPersonParticleSystem {
    private static final ResourceLocation PARTICLE_ATLAS = TextureAtlas.f_118260_;
    private static final ResourceLocation BLOCK_ATLAS = TextureAtlas.f_118259_;
    /**
     * Halves whatever m_5902_ returns at draw time, on top of the sizeScale that spawn passes to
     * m_6569_.
     */
    private static final float FIRST_PERSON_SIZE_SCALE = 0.5F;
    /**
     * Multiplies each spawn speed, so an xSpeed of 0.4 becomes 0.1.
     */
    private static final float FIRST_PERSON_VELOCITY_SCALE = 0.25F;
    /**
     * Written as the light value of every vertex, so every particle drawn here gets the same value
     * wherever it stands.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    /**
     * Filled only by spawn, and read by tick() and render(). Any entry whose m_107276_ returns
     * false is removed by getSize, tick or render.
     */
    private final List<Particle> particles = new ArrayList<>();

    /**
     * Calls m_107274_ on each held particle before dropping the references.
     */
    public void clear() {
        this.particles.forEach(Particle::m_107274_);
        this.particles.clear();
    }

    /**
     * Prunes first, so the count covers only particles whose m_107276_ is still true.
     */
    public int getSize() {
        this.particles.removeIf(particle -> !particle.m_107276_());
        return this.particles.size();
    }

    public void spawn(ParticleOptions type,
                      double x, double y, double z,
                      double xSpeed, double ySpeed, double zSpeed) {
        spawn(type, x, y, z, xSpeed, ySpeed, zSpeed, 1.0F);
    }

    /**
     * Returns silently when there is no level, when first-person display is not allowed, or when
     * the engine accessor yields null. In each of those cases nothing is stored or tracked.
     */
    public void spawn(ParticleOptions type,
                      double x, double y, double z,
                      double xSpeed, double ySpeed, double zSpeed, float sizeScale) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        if (!ParticleViewState.canDisplay(AnimationClip.AnimationPerspective.FIRST_PERSON)) {
            return;
        }

        Particle particle = ((IParticleEngineAccessor)minecraft.f_91061_).createCoreParticle(type, x, y, z, xSpeed, ySpeed, zSpeed);
        if (particle == null) {
            return;
        }

        particle.m_6569_(sizeScale);
        ((IParticleAccessor)particle).setHasPhysics(false);
        particle.m_172260_(
                xSpeed * FIRST_PERSON_VELOCITY_SCALE,
                ySpeed * FIRST_PERSON_VELOCITY_SCALE,
                zSpeed * FIRST_PERSON_VELOCITY_SCALE
        );

        // The particle is held in two places: this list drives ticking and drawing, and
        // ParticleViewState.track registers it under the first-person perspective.
        this.particles.add(particle);
        ParticleViewState.track(particle, AnimationClip.AnimationPerspective.FIRST_PERSON);
    }

    /**
     * Walks backwards so that remove(i) never shifts an index still to be visited. A particle that
     * dies during its own m_5989_ call is dropped in the same pass, and one that is already dead
     * is removed without being ticked.
     */
    public void tick() {
        for (int i = this.particles.size() - 1; i >= 0; i--) {
            Particle particle = this.particles.get(i);
            if (particle.m_107276_()) {
                particle.m_5989_();
            }
            if (!particle.m_107276_()) {
                this.particles.remove(i);
            }
        }
    }

    public void render(PoseStack poseStack, float partialTick) {
        this.particles.removeIf(particle -> !particle.m_107276_());
        // Dead particles are gone by this point, so an empty list, or a perspective that may not
        // be shown, returns before any render state is touched.
        if (!ParticleViewState.canDisplay(AnimationClip.AnimationPerspective.FIRST_PERSON) || this.particles.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LightTexture lightTexture = minecraft.f_91063_.m_109154_();

        // Particles of type f_107434_, and any that are not a TextureSheetParticle, are skipped.
        // f_107429_ goes to the block atlas and three other types go to the particle atlas. Any
        // remaining type is left out with no error.
        List<TextureSheetParticle> particleAtlasParticles = new ArrayList<>();
        List<TextureSheetParticle> blockAtlasParticles = new ArrayList<>();
        for (Particle particle : this.particles) {
            ParticleRenderType renderType = particle.m_7556_();
            if (renderType == ParticleRenderType.f_107434_) {
                continue;
            }
            if (!(particle instanceof TextureSheetParticle textureSheetParticle)) {
                continue;
            }

            if (renderType == ParticleRenderType.f_107429_) {
                blockAtlasParticles.add(textureSheetParticle);
            } else if (renderType == ParticleRenderType.f_107430_
                    || renderType == ParticleRenderType.f_107431_
                    || renderType == ParticleRenderType.f_107432_) {
                particleAtlasParticles.add(textureSheetParticle);
            }
        }

        // Nothing to draw, so the light texture and the render state stay untouched.
        if (particleAtlasParticles.isEmpty() && blockAtlasParticles.isEmpty()) {
            return;
        }

        // Paired with m_109891_ in the finally block, so it is undone even if drawing throws.
        // Blending is disabled and the depth mask is reset there too.
        lightTexture.m_109896_();
        try {
            RenderSystem.enableDepthTest();
            RenderSystem.activeTexture(33986);
            RenderSystem.activeTexture(33984);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.depthMask(true);
            RenderSystem.setShader(GameRenderer::m_172829_);

            // A copy, so transformPosition works on a matrix apart from the pose stack's own
            // entry.
            Matrix4f poseMatrix = new Matrix4f(poseStack.m_85850_().m_252922_());

            // Each call binds its own atlas and builds its own batch, so the particle atlas batch
            // and the block atlas batch never share a texture.
            renderTextureSheetParticles(poseMatrix, particleAtlasParticles, PARTICLE_ATLAS, partialTick);
            renderTextureSheetParticles(poseMatrix, blockAtlasParticles, BLOCK_ATLAS, partialTick);
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            lightTexture.m_109891_();
        }
    }

    /**
     * Binds the atlas to shader texture slot 0 and opens a QUADS buffer in
     * DefaultVertexFormat.f_85813_. It then writes four vertices for each particle and lets
     * m_85914_ finish the batch. An empty list returns before any buffer is opened.
     */
    private static void renderTextureSheetParticles(Matrix4f poseMatrix,
                                                   List<TextureSheetParticle> particles,
                                                   ResourceLocation textureAtlas,
                                                   float partialTick) {
        if (particles.isEmpty()) {
            return;
        }

        RenderSystem.setShaderTexture(0, textureAtlas);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder bufferBuilder = tesselator.m_85915_();
        bufferBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);

        for (TextureSheetParticle particle : particles) {
            renderTextureSheetParticle(bufferBuilder, poseMatrix, particle, partialTick);
        }

        tesselator.m_85914_();
    }

    /**
     * Particles without a sprite are skipped. Position is interpolated between the previous and
     * current values: previous x 1.0, x 2.0 and partialTick 0.25 give 1.25. Roll is interpolated
     * the same way.
     */
    private static void renderTextureSheetParticle(BufferBuilder bufferBuilder,
                                                   Matrix4f poseMatrix,
                                                   TextureSheetParticle particle,
                                                   float partialTick) {
        TextureAtlasSprite sprite = ((ITextureSheetParticleAccessor)particle).getSprite();
        if (sprite == null) {
            return;
        }

        IParticleAccessor particleAccessor = (IParticleAccessor)particle;
        float x = (float)Mth.m_14139_(partialTick, particleAccessor.getPreviousX(), particleAccessor.getX());
        float y = (float)Mth.m_14139_(partialTick, particleAccessor.getPreviousY(), particleAccessor.getY());
        float z = (float)Mth.m_14139_(partialTick, particleAccessor.getPreviousZ(), particleAccessor.getZ());
        float size = particle.m_5902_(partialTick) * FIRST_PERSON_SIZE_SCALE;
        float red = particleAccessor.getRed();
        float green = particleAccessor.getGreen();
        float blue = particleAccessor.getBlue();
        float alpha = particleAccessor.getAlpha();
        float roll = Mth.m_14179_(partialTick, particleAccessor.getPreviousRoll(), particleAccessor.getRoll());

        // Corners (+1,-1), (+1,+1), (-1,+1), (-1,-1) take u from m_118410_ on the +x side and from
        // m_118409_ on the -x side, and v from m_118412_ at -y and from m_118411_ at +y.
        addParticleVertex(bufferBuilder, poseMatrix, x, y, z, size, 1.0F, -1.0F,
                sprite.m_118410_(), sprite.m_118412_(), red, green, blue, alpha, roll);
        addParticleVertex(bufferBuilder, poseMatrix, x, y, z, size, 1.0F, 1.0F,
                sprite.m_118410_(), sprite.m_118411_(), red, green, blue, alpha, roll);
        addParticleVertex(bufferBuilder, poseMatrix, x, y, z, size, -1.0F, 1.0F,
                sprite.m_118409_(), sprite.m_118411_(), red, green, blue, alpha, roll);
        addParticleVertex(bufferBuilder, poseMatrix, x, y, z, size, -1.0F, -1.0F,
                sprite.m_118409_(), sprite.m_118412_(), red, green, blue, alpha, roll);
    }

    /**
     * Scales the corner offset by size and, for a nonzero roll, rotates it in the x-y plane: a
     * roll of π/2 turns the corner (size, -size) into (size, size). The offset is added to x and y
     * only, so each quad lies flat in the x-y plane of the coordinates given to poseMatrix, and
     * that matrix alone sets which way the quad faces.
     */
    private static void addParticleVertex(BufferBuilder bufferBuilder,
                                          Matrix4f poseMatrix,
                                          float x,
                                          float y,
                                          float z,
                                          float size,
                                          float xOffset,
                                          float yOffset,
                                          float u,
                                          float v,
                                          float red,
                                          float green,
                                          float blue,
                                          float alpha,
                                          float roll) {
        float scaledX = xOffset * size;
        float scaledY = yOffset * size;
        if (roll != 0.0F) {
            float sine = Mth.m_14031_(roll);
            float cosine = Mth.m_14089_(roll);
            float rotatedX = scaledX * cosine - scaledY * sine;
            float rotatedY = scaledX * sine + scaledY * cosine;
            scaledX = rotatedX;
            scaledY = rotatedY;
        }

        Vector3f position = poseMatrix.transformPosition(scaledX + x, scaledY + y, z, new Vector3f());
        bufferBuilder.m_5483_(position.x(), position.y(), position.z())
                .m_7421_(u, v)
                .m_6122_(toChannel(red), toChannel(green), toChannel(blue), toChannel(alpha))
                .m_85969_(FULL_BRIGHT)
                .m_5752_();
    }

    /**
     * Scales to 0-255, truncates, then limits the result to that range: 0.5 gives 127, 1.2 gives
     * 306 and then 255, and negative values give 0.
     */
    private static int toChannel(float value) {
        return Mth.m_14045_((int)(value * 255.0F), 0, 255);
    }
}
