// Stand-in for the host (Minecraft 1.20.1 / Forge 47), written from turtlecore's callers.
package net.minecraft.client.renderer;

import java.io.IOException;
import net.minecraft.client.Camera;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger(GameRenderer.class);
    /**
     * Nothing here assigns these shaders, so their getters always give null; in the game they are
     * filled when shaders reload.
     */
    private static ShaderInstance particleShader;
    private static ShaderInstance positionTexColorShader;
    private static ShaderInstance rendertypeSolidShader;
    private static ShaderInstance rendertypeCutoutMippedShader;
    private static ShaderInstance rendertypeCutoutShader;
    private final ResourceManager resourceManager;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private PostChain postEffect;

    public GameRenderer(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public PostChain currentEffect() {
        return this.postEffect;
    }

    public void loadEffect(ResourceLocation location) {
        this.shutdownEffect();
        try {
            this.postEffect = new PostChain(this.resourceManager, location);
        } catch (IOException failure) {
            LOGGER.warn("Failed to load shader: {}", location, failure);
        }
    }

    /**
     * The entity is ignored here; the game also loads the creeper, spider or enderman effect when
     * the camera is one of those.
     */
    public void checkEntityPostEffect(Entity entity) {
        this.shutdownEffect();
    }

    private void shutdownEffect() {
        if (this.postEffect != null) {
            this.postEffect.close();
            this.postEffect = null;
        }
    }

    public Camera m_109153_() {
        return this.mainCamera;
    }

    public LightTexture m_109154_() {
        return this.lightTexture;
    }

    public static ShaderInstance m_172829_() {
        return particleShader;
    }

    public static ShaderInstance m_172814_() {
        return positionTexColorShader;
    }

    public static ShaderInstance m_172640_() {
        return rendertypeSolidShader;
    }

    public static ShaderInstance m_172646_() {
        return rendertypeCutoutMippedShader;
    }

    public static ShaderInstance m_172649_() {
        return rendertypeCutoutShader;
    }
}
